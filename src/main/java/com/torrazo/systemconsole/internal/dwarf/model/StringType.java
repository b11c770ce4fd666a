/*
 * Represents a DWARF string type entry; it defines no byte size or length accessor, only dispatch
 * to visitStringType.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IStringType;

import java.util.Map;

/**
 * The DW_TAG_string_type entry: a string type.
 */
public class StringType extends DebugInformationEntry implements IStringType {

	public StringType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Arguments go unchanged to the parent.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// The visitor receives this entry already typed as IStringType.
		v.visitStringType(this);
	}
}
