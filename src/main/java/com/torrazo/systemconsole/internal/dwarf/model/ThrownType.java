/*
 * Represents a DWARF thrown type entry that adds no accessors; dispatch to visitThrownType is its
 * only behaviour beyond the inherited one.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IThrownType;

import java.util.Map;

/**
 * The DW_TAG_thrown_type entry: a thrown type.
 */
public class ThrownType extends DebugInformationEntry implements IThrownType {

	public ThrownType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Forwards the abbreviation, attribute map and region unchanged.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitThrownType(this);
	}
}
