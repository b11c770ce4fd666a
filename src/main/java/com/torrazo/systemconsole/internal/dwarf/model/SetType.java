/*
 * Represents a DWARF set type entry; it reads no attributes itself and only dispatches visitors to
 * visitSetType.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.ISetType;

import java.util.Map;

/**
 * The DW_TAG_set_type entry: a set type.
 */
public class SetType extends DebugInformationEntry implements ISetType {

	public SetType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Arguments are forwarded unchanged.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Double dispatch lets the visitor handle sets without casting.
		v.visitSetType(this);
	}
}
