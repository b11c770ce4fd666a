/*
 * Represents a DWARF subroutine type entry; it exposes no return type or parameter accessors and
 * only routes visitors to visitSubroutineType.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.ISubroutineType;

import java.util.Map;

/**
 * The DW_TAG_subroutine_type entry: a subroutine type.
 */
public class SubroutineType extends DebugInformationEntry implements ISubroutineType {

	public SubroutineType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Arguments are forwarded unchanged to DebugInformationEntry.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// The visitor receives this entry as ISubroutineType.
		v.visitSubroutineType(this);
	}
}
