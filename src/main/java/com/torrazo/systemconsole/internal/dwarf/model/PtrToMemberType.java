/*
 * Represents a DWARF pointer-to-member type entry; it adds no accessors, not even for DW_AT_type,
 * and only dispatches to visitPtrToMemberType.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IPtrToMemberType;

import java.util.Map;

/**
 * The DW_TAG_ptr_to_member_type entry: a ptr to member type.
 */
public class PtrToMemberType extends DebugInformationEntry implements IPtrToMemberType {

	public PtrToMemberType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Forwards its arguments unchanged.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// The visitor receives this entry typed as IPtrToMemberType.
		v.visitPtrToMemberType(this);
	}
}
