/*
 * Represents a DWARF unspecified type entry with no accessors of its own; its one override
 * dispatches visitors to visitUnspecifiedType.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IUnspecifiedType;

import java.util.Map;

/**
 * The DW_TAG_unspecified_type entry: a unspecified type.
 */
public class UnspecifiedType extends DebugInformationEntry implements IUnspecifiedType {

	public UnspecifiedType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Arguments pass unchanged to the parent constructor.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Hands over this entry as IUnspecifiedType.
		v.visitUnspecifiedType(this);
	}
}
