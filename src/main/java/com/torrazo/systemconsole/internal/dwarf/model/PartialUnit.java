/*
 * Represents a DWARF partial unit entry; it exposes no attributes of its own and only adds
 * dispatch to visitPartialUnit.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IPartialUnit;
import com.torrazo.systemconsole.program.model.IProgramVisitor;

import java.util.Map;

/**
 * The DW_TAG_partial_unit entry: a partial unit.
 */
public class PartialUnit extends DebugInformationEntry implements IPartialUnit {

	public PartialUnit(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// The abbreviation, attribute map and region are handed unchanged to the parent
		// constructor.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitPartialUnit(this);
	}
}
