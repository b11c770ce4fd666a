/*
 * Represents a DWARF try block entry; unlike Subprogram it defines no pc or region accessors, and
 * it only dispatches to visitTryBlock.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.ITryBlock;

import java.util.Map;

/**
 * The DW_TAG_try_block entry: a try block.
 */
public class TryBlock extends DebugInformationEntry implements ITryBlock {

	public TryBlock(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// Arguments go unchanged to the parent constructor.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Hands over this entry as ITryBlock.
		v.visitTryBlock(this);
	}
}
