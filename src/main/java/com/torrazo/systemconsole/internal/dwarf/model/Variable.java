/*
 * Represents a DWARF variable entry and resolves its type from DW_AT_type and its location from
 * DW_AT_location through the converter; its superclass is ProgramVariable.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IType;
import com.torrazo.systemconsole.program.model.IVariable;

import java.util.Map;

/**
 * The DW_TAG_variable entry: a variable.
 */
public class Variable extends ProgramVariable implements IVariable {

	public Variable(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Subprogram.getVariables relies on this call, because its collector adds the entry when
		// visitVariable is reached.
		v.visitVariable(this);
	}

	@Override
	public IType getType() {
		return converter().typeValue(getValue(Attribute.DW_AT_type), this);
	}

	@Override
	public ILocation getLocation() {
		// Reads DW_AT_location, whereas Member uses DW_AT_data_member_location and Subprogram's
		// frame base uses DW_AT_frame_base.
		return converter().locationValue(getValue(Attribute.DW_AT_location), this);
	}
}
