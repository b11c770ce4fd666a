/*
 * Models a constant entry; it adds only visitor dispatch to the base entry.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IConstant;
import com.torrazo.systemconsole.program.model.IProgramVisitor;

import java.util.Map;

/**
 * The DW_TAG_constant entry: a constant.
 */
public class Constant extends DebugInformationEntry implements IConstant {

	public Constant(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// The base constructor registers the entry's interfaces and names it after DW_AT_name.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Selects the visitor's constant method.
		v.visitConstant(this);
	}
}
