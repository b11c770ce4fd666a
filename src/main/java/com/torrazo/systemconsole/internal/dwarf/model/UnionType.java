/*
 * Represents a DWARF union type entry that exposes only its byte size; unlike StructureType it has
 * no name accessor.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IUnionType;

import java.util.Map;

/**
 * The DW_TAG_union_type entry: a union type.
 */
public class UnionType extends DebugInformationEntry implements IUnionType {

	public UnionType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitUnionType(this);
	}

	@Override
	public Integer getByteSize() {
		// DW_AT_byte_size is converted by intValue, and unboxing a null result into an int would
		// throw NullPointerException.
		return converter().intValue(getValue(Attribute.DW_AT_byte_size), this);
	}
}
