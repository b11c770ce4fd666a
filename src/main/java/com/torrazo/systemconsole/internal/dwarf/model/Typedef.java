/*
 * Represents a DWARF typedef entry whose one accessor resolves the aliased type from DW_AT_type.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IType;
import com.torrazo.systemconsole.program.model.ITypedef;

import java.util.Map;

/**
 * The DW_TAG_typedef entry: a typedef.
 */
public class Typedef extends DebugInformationEntry implements ITypedef {

	public Typedef(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitTypedef(this);
	}

	@Override
	public IType getType() {
		// Uses the same typeValue lookup as PointerType; whatever the converter returns for the
		// referenced entry is passed on without further unwrapping here.
		return converter().typeValue(getValue(Attribute.DW_AT_type), this);
	}
}
