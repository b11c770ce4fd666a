/*
 * Represents a DWARF variant part entry that adds no accessors; its only override sends visitors
 * to visitVariantPart.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IVariantPart;

import java.util.Map;

/**
 * The DW_TAG_variant_part entry: a variant part.
 */
public class VariantPart extends DebugInformationEntry implements IVariantPart {

	public VariantPart(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Forwards its three arguments unchanged.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// The visitor receives this entry typed as IVariantPart.
		v.visitVariantPart(this);
	}
}
