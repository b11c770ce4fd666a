/*
 * Models a const-qualified type entry whose underlying type comes from DW_AT_type.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IConstType;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IType;

import java.util.Map;

/**
 * The DW_TAG_const_type entry: a const type.
 */
public class ConstType extends DebugInformationEntry implements IConstType {

	public ConstType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Stores the attributes and source span through the base constructor.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Selects the visitor's const-type method.
		v.visitConstType(this);
	}

	@Override
	public IType getType() {
		// Resolved on each call by the node's TypeConverter; an absent DW_AT_type reaches it as
		// null.
		return converter().typeValue(getValue(Attribute.DW_AT_type), this);
	}
}
