/*
 * Represents a DWARF template value parameter entry; neither its type nor its constant value is
 * read here, and its only override routes visitors to visitTemplateValueParameter.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.ITemplateValueParameter;

import java.util.Map;

/**
 * The DW_TAG_template_value_parameter entry: a template value parameter.
 */
public class TemplateValueParameter extends DebugInformationEntry implements ITemplateValueParameter {

	public TemplateValueParameter(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// The visitor sees this entry typed as ITemplateValueParameter.
		v.visitTemplateValueParameter(this);
	}
}
