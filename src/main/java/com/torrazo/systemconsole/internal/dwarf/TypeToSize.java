/*
 * Finds byte sizes by visiting a debug entry. Base and aggregate types report their byte-size
 * attribute. Pointers and references use the unit's address size. Typedefs, qualifiers and data
 * entries recurse into their type, and arrays multiply the element size by each dimension.
 * convertToSize sets size to -1 before visiting, so any kind that no method here handles gives -1.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.dwarf.IDebugInformationEntry;
import com.torrazo.systemconsole.program.model.IArrayType;
import com.torrazo.systemconsole.program.model.IBaseType;
import com.torrazo.systemconsole.program.model.IClassType;
import com.torrazo.systemconsole.program.model.IConstType;
import com.torrazo.systemconsole.program.model.IEnumerationType;
import com.torrazo.systemconsole.program.model.IFormalParameter;
import com.torrazo.systemconsole.program.model.IMember;
import com.torrazo.systemconsole.program.model.IPointerType;
import com.torrazo.systemconsole.program.model.IProgramObject;
import com.torrazo.systemconsole.program.model.IReferenceType;
import com.torrazo.systemconsole.program.model.IStructureType;
import com.torrazo.systemconsole.program.model.ISubrangeType;
import com.torrazo.systemconsole.program.model.ITypedef;
import com.torrazo.systemconsole.program.model.IUnionType;
import com.torrazo.systemconsole.program.model.IVariable;
import com.torrazo.systemconsole.program.model.IVolatileType;
import com.torrazo.systemconsole.program.model.ProgramVisitor;

/**
 * Works out the size in bytes of a type entry, or of the type of a data entry; -1 if unknown.
 */
public class TypeToSize extends ProgramVisitor {

	private final IDebugInformationEntry type;
	private int size;

	public TypeToSize() {
		this(null, null);
	}

	/**
	 * @param memory the memory the value lives in (not needed for the size), may be null
	 */
	public TypeToSize(IDebugInformationEntry type, IRegion memory) {
		this.type = type;
	}

	public int getSize() {
		return convertToSize(type);
	}

	public int convertToSize(IDebugInformationEntry die) {
		// The reset lets one instance be reused; a null entry gives -1.
		size = -1;
		if (die != null)
			die.accept(this);
		return size;
	}

	private int sizeOf(IDebugInformationEntry die) {
		// A new visitor is used for the nested type, so recursing does not overwrite the size
		// field of the one in progress.
		return new TypeToSize().convertToSize(die);
	}

	private void bytes(Integer n) {
		// A missing byte-size attribute gives -1.
		size = n != null ? n : -1;
	}

	@Override
	protected void visitChildren(IProgramObject pobj) {
		// only the kinds below have a size
	}

	@Override
	public void visitBaseType(IBaseType t) {
		bytes(t.getByteSize());
	}

	@Override
	public void visitStructureType(IStructureType t) {
		bytes(t.getByteSize());
	}

	@Override
	public void visitUnionType(IUnionType t) {
		bytes(t.getByteSize());
	}

	@Override
	public void visitClassType(IClassType t) {
		bytes(t.getByteSize());
	}

	@Override
	public void visitEnumerationType(IEnumerationType t) {
		bytes(t.getByteSize());
	}

	@Override
	public void visitPointerType(IPointerType t) {
		// The size of a pointer is the address size, not the size of what it points to.
		size = pointerSize(t);
	}

	@Override
	public void visitReferenceType(IReferenceType t) {
		size = pointerSize(t);
	}

	@Override
	public void visitTypedef(ITypedef t) {
		size = sizeOf(t.getType());
	}

	@Override
	public void visitConstType(IConstType t) {
		size = sizeOf(t.getType());
	}

	@Override
	public void visitVolatileType(IVolatileType t) {
		size = sizeOf(t.getType());
	}

	@Override
	public void visitVariable(IVariable v) {
		size = sizeOf(v.getType());
	}

	@Override
	public void visitFormalParameter(IFormalParameter v) {
		size = sizeOf(v.getType());
	}

	@Override
	public void visitMember(IMember m) {
		size = sizeOf(m.getType());
	}

	/**
	 * Element size times the element count of every dimension.
	 */
	@Override
	public void visitArrayType(IArrayType t) {
		int n = sizeOf(t.getType());
		for (ISystemNode c : t.getNode().getChildren()) {
			if (c instanceof ISubrangeType) {
				ISubrangeType r = (ISubrangeType) c;
				Integer lower = r.getLowerBound(), upper = r.getUpperBound(), count = r.getCount();
				// count is used first. Otherwise upper minus lower plus 1, with a missing lower
				// bound taken as 0. With no bounds at all, the dimension is 0. For example,
				// int[2][3] with a 4-byte int gives 4*2*3 = 24, and upper 9 gives 10.
				int dim = count != null ? count : upper != null ? upper - (lower != null ? lower : 0) + 1 : 0;
				// An unknown element size stays -1 rather than being multiplied.
				if (n >= 0)
					n *= dim;
			}
		}
		size = n;
	}

	static int pointerSize(IDebugInformationEntry die) {
		// The address size is found through the entry's node, falling back to 4 when that node has
		// no compilation unit header.
		CompilationUnitHeader h = die.getNode().getInterface(CompilationUnitHeader.class);
		return h != null ? h.getAddressSize() : 4;
	}
}
