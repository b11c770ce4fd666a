/*
 * Models a DWARF subprogram entry. Name, pc bounds, frame base and return type come from the
 * attribute map through the converter. The code region is built lazily from the two pc addresses
 * and cached in a field. Parameters and local variables are recollected from the direct child
 * entries on every call.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.internal.core.SubRegion;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.model.IFormalParameter;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.IProgramObject;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.ISubprogram;
import com.torrazo.systemconsole.program.model.IType;
import com.torrazo.systemconsole.program.model.IVariable;
import com.torrazo.systemconsole.program.model.ProgramVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The DW_TAG_subprogram entry: a function.
 */
public class Subprogram extends DebugInformationEntry implements ISubprogram {

	/**
	 * Holds the lazily built code region. It shadows the constructor parameter of the same name,
	 * which goes only to the superclass, so this field starts null.
	 */
	private IRegion region;

	public Subprogram(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(abbrev, values, region);
	}

	@Override
	public void accept(IProgramVisitor v) {
		v.visitSubprogram(this);
	}

	@Override
	public String getSubprogramName() {
		return converter().stringValue(getValue(Attribute.DW_AT_name), this);
	}

	@Override
	public IAddress getLowPc() {
		return converter().addressValue(getValue(Attribute.DW_AT_low_pc), this);
	}

	@Override
	public IAddress getHighPc() {
		return converter().addressValue(getValue(Attribute.DW_AT_high_pc), this);
	}

	@Override
	public ILocation getFrameBase() {
		return converter().locationValue(getValue(Attribute.DW_AT_frame_base), this);
	}

	@Override
	public IType getType() {
		return converter().typeValue(getValue(Attribute.DW_AT_type), this);
	}

	/**
	 * The code [low pc, high pc) inside the program's region; null for a declaration without code.
	 */
	@Override
	public IRegion getMemoryRegion() {
		IAddress low = getLowPc(), high = getHighPc();
		// The region is created only once both pc values are present. While either is null the
		// method returns null and tries again on the next call. Once built, the region is reused,
		// although getLowPc and getHighPc are still read on each call.
		if (region == null && low != null && high != null)
			region = new SubRegion(getName(), (IRegion) getInterface(IProgram.class), low, high);
		return region;
	}

	@Override
	public List<IFormalParameter> getParameters() {
		// Builds a fresh list on each call, holding only the direct children that implement
		// IFormalParameter, in child order. An entry with no such children yields an empty list.
		List<IFormalParameter> params = new ArrayList<IFormalParameter>();
		for (ISystemNode n : getChildren())
			if (n instanceof IFormalParameter)
				params.add((IFormalParameter) n);
		return params;
	}

	@Override
	public List<IVariable> getVariables() {
		final List<IVariable> vars = new ArrayList<IVariable>();
		// Only direct children are visited. A Variable child reaches visitVariable through its
		// accept and is added, while a nested Subprogram reaches the empty visitSubprogram.
		ProgramVisitor collector = new ProgramVisitor() {
			@Override
			public void visitVariable(IVariable die) {
				vars.add(die);
			}

			@Override
			public void visitSubprogram(ISubprogram die) {
				// nested functions keep their own variables
			}
		};
		for (ISystemNode n : getChildren())
			if (n instanceof IProgramObject)
				((IProgramObject) n).accept(collector);
		return vars;
	}
}
