/*
 * Represents a DWARF pointer type entry whose one extra accessor resolves the pointed-to type from
 * DW_AT_type.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IPointerType;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IType;

import java.util.Map;

/**
 * The DW_TAG_pointer_type entry: a pointer type.
 */
public class PointerType extends DebugInformationEntry implements IPointerType {

	public PointerType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitPointerType(this);
	}

	@Override
	public IType getType() {
		// The raw DW_AT_type value goes to the converter's typeValue together with this entry, the
		// same lookup that Typedef, VolatileType, Member and Variable use.
		return converter().typeValue(getValue(Attribute.DW_AT_type), this);
	}
}
