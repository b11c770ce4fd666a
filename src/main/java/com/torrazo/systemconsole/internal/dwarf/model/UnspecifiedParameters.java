/*
 * Represents a DWARF unspecified parameters entry; it reads no attributes and only routes visitors
 * to visitUnspecifiedParameters.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IUnspecifiedParameters;

import java.util.Map;

/**
 * The DW_TAG_unspecified_parameters entry: a unspecified parameters.
 */
public class UnspecifiedParameters extends DebugInformationEntry implements IUnspecifiedParameters {

	public UnspecifiedParameters(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Forwards its arguments unchanged to DebugInformationEntry.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// The visitor receives this entry typed as IUnspecifiedParameters, with no cast needed.
		v.visitUnspecifiedParameters(this);
	}
}
