/*
 * Represents a DWARF volatile type entry whose one accessor resolves the qualified type from
 * DW_AT_type.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IType;
import com.torrazo.systemconsole.program.model.IVolatileType;

import java.util.Map;

/**
 * The DW_TAG_volatile_type entry: a volatile type.
 */
public class VolatileType extends DebugInformationEntry implements IVolatileType {

	public VolatileType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitVolatileType(this);
	}

	@Override
	public IType getType() {
		// This is the same typeValue lookup that PointerType and Typedef use, so a caller walks a
		// chain of such entries one getType call at a time.
		return converter().typeValue(getValue(Attribute.DW_AT_type), this);
	}
}
