/*
 * Models a DWARF procedure entry; it adds only visitor dispatch to the base entry.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.IDwarfProcedure;
import com.torrazo.systemconsole.program.model.IProgramVisitor;

import java.util.Map;

/**
 * The DW_TAG_dwarf_procedure entry: a dwarf procedure.
 */
public class DwarfProcedure extends DebugInformationEntry implements IDwarfProcedure {

	public DwarfProcedure(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		// The base constructor registers the entry's interfaces and names it after the last path
		// part of DW_AT_name.
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// Selects the visitor's DWARF-procedure method.
		v.visitDwarfProcedure(this);
	}
}
