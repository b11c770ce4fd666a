/*
 * Models a base type entry; its byte size and encoding are converted on each call from the
 * DW_AT_byte_size and DW_AT_encoding attributes.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.BaseTypeEncoding;
import com.torrazo.systemconsole.program.model.IBaseType;
import com.torrazo.systemconsole.program.model.IProgramVisitor;

import java.util.Map;

/**
 * The DW_TAG_base_type entry: a base type.
 */
public class BaseType extends DebugInformationEntry implements IBaseType {

	public BaseType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Calls the visitor's base-type method with this entry.
		v.visitBaseType(this);
	}

	@Override
	public Integer getByteSize() {
		// Nothing is cached, so each call converts the attribute again through the TypeConverter
		// interface found on this node.
		return converter().intValue(getValue(Attribute.DW_AT_byte_size), this);
	}

	@Override
	public BaseTypeEncoding getEncoding() {
		// A missing DW_AT_encoding reaches the converter as null.
		return converter().baseTypeEncodingValue(getValue(Attribute.DW_AT_encoding), this);
	}
}
