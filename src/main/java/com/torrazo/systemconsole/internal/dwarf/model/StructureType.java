/*
 * Represents a DWARF structure type entry and exposes its byte size and name by converting the
 * DW_AT_byte_size and DW_AT_name attribute values.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IStructureType;

import java.util.Map;

/**
 * The DW_TAG_structure_type entry: a structure type.
 */
public class StructureType extends DebugInformationEntry implements IStructureType {

	public StructureType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitStructureType(this);
	}

	@Override
	public Integer getByteSize() {
		// The converted value is a boxed Integer, so unboxing it into an int throws
		// NullPointerException if it is null.
		return converter().intValue(getValue(Attribute.DW_AT_byte_size), this);
	}

	@Override
	public String getStructureTypeName() {
		// This is the same DW_AT_name lookup that Member and Subprogram use, under a
		// structure-specific method name.
		return converter().stringValue(getValue(Attribute.DW_AT_name), this);
	}
}
