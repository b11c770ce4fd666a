/*
 * Models a class type entry that reports its byte size from DW_AT_byte_size.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IClassType;
import com.torrazo.systemconsole.program.model.IProgramVisitor;

import java.util.Map;

/**
 * The DW_TAG_class_type entry: a class type.
 */
public class ClassType extends DebugInformationEntry implements IClassType {

	public ClassType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Stores the attributes and source span through the base constructor.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Selects the visitor's class-type method.
		v.visitClassType(this);
	}

	@Override
	public Integer getByteSize() {
		// Conversion is done by the TypeConverter registered on this node, with this entry passed
		// as context.
		return converter().intValue(getValue(Attribute.DW_AT_byte_size), this);
	}
}
