/*
 * Represents a DWARF namelist item entry with no accessors of its own; its one override sends
 * visitors to visitNamelistItem.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.INamelistItem;
import com.torrazo.systemconsole.program.model.IProgramVisitor;

import java.util.Map;

/**
 * The DW_TAG_namelist_item entry: a namelist item.
 */
public class NamelistItem extends DebugInformationEntry implements INamelistItem {

	public NamelistItem(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Arguments are forwarded unchanged to DebugInformationEntry, and nothing else is stored
		// here.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// The visitor receives this entry typed as INamelistItem.
		v.visitNamelistItem(this);
	}
}
