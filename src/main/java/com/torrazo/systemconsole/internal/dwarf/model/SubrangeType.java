/*
 * Represents a DWARF subrange type entry and exposes its lower bound, upper bound and count, each
 * converted independently from its own attribute by intValue.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.ISubrangeType;

import java.util.Map;

/**
 * The DW_TAG_subrange_type entry: a subrange type.
 */
public class SubrangeType extends DebugInformationEntry implements ISubrangeType {

	public SubrangeType(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitSubrangeType(this);
	}

	@Override
	public Integer getLowerBound() {
		return converter().intValue(getValue(Attribute.DW_AT_lower_bound), this);
	}

	@Override
	public Integer getUpperBound() {
		return converter().intValue(getValue(Attribute.DW_AT_upper_bound), this);
	}

	@Override
	public Integer getCount() {
		// Nothing is derived from the other bounds: with a lower bound of 0 and an upper bound of
		// 9, getCount still returns only what DW_AT_count converts to, not 10.
		return converter().intValue(getValue(Attribute.DW_AT_count), this);
	}
}
