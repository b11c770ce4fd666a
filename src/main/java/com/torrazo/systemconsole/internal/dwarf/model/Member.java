/*
 * Models one DWARF member entry over its attribute map. Type, name and data member location are
 * each fetched by attribute key, and each raw value is handed, together with this entry, to the
 * shared converter, which turns it into a model object.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.IMember;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IType;

import java.util.Map;

/**
 * The DW_TAG_member entry: a member.
 */
public class Member extends DebugInformationEntry implements IMember {

	public Member(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Calls visitMember, so a visitor gets this entry already typed as IMember and needs no
		// cast.
		v.visitMember(this);
	}

	@Override
	public IType getType() {
		return converter().typeValue(getValue(Attribute.DW_AT_type), this);
	}

	@Override
	public String getMemberName() {
		return converter().stringValue(getValue(Attribute.DW_AT_name), this);
	}

	@Override
	public ILocation getDataMemberLocation() {
		// Reads DW_AT_data_member_location, not DW_AT_location as Variable does.
		return converter().locationValue(getValue(Attribute.DW_AT_data_member_location), this);
	}
}
