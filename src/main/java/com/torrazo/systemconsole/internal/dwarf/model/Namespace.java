/*
 * Represents a DWARF namespace entry; it reads no attributes itself and only routes visitors to
 * visitNamespace.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.program.model.INamespace;
import com.torrazo.systemconsole.program.model.IProgramVisitor;

import java.util.Map;

/**
 * The DW_TAG_namespace entry: a namespace.
 */
public class Namespace extends DebugInformationEntry implements INamespace {

	public Namespace(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		// The visitor receives this entry already typed as INamespace, so no cast is needed on its
		// side.
		v.visitNamespace(this);
	}
}
