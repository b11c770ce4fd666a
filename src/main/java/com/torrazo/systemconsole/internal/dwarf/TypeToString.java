/*
 * Prints a type entry as C-style text by visiting it. Named kinds print their name, with a struct,
 * union, enum or class keyword where the kind has one. Pointer, const and volatile wrap the text
 * of the type they refer to, arrays add one bracket pair per subrange, and data entries print
 * their type. Each nested type is printed by a fresh TypeToString, and a null type reads "void".
 */
package com.torrazo.systemconsole.internal.dwarf;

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
import com.torrazo.systemconsole.program.model.IStructureType;
import com.torrazo.systemconsole.program.model.ISubrangeType;
import com.torrazo.systemconsole.program.model.ISubroutineType;
import com.torrazo.systemconsole.program.model.ITypedef;
import com.torrazo.systemconsole.program.model.IUnionType;
import com.torrazo.systemconsole.program.model.IVariable;
import com.torrazo.systemconsole.program.model.IVolatileType;
import com.torrazo.systemconsole.program.model.ProgramVisitor;

/**
 * Writes a type the way C declares it, e.g. "unsigned int", "struct point *", "char[16]".
 */
public class TypeToString extends ProgramVisitor {

	private String text;

	public String convertToString(IDebugInformationEntry die) {
		// A missing type reads as "void". For example, a pointer whose type is null prints "void
		// *".
		text = "void";
		if (die != null)
			die.accept(this);
		return text;
	}

	private String of(IDebugInformationEntry die) {
		// A new visitor is used for the nested type, so printing it does not overwrite the text of
		// the outer one.
		return new TypeToString().convertToString(die);
	}

	@Override
	protected void visitChildren(IProgramObject pobj) {
		// Instead of walking child entries, this prints the entry's own name, or "?" when it has
		// none.
		text = pobj.getName() != null ? pobj.getName() : "?";
	}

	@Override
	public void visitBaseType(IBaseType t) {
		text = t.getName();
	}

	@Override
	public void visitTypedef(ITypedef t) {
		text = t.getName();
	}

	@Override
	public void visitStructureType(IStructureType t) {
		// Anonymous aggregates print a placeholder, for example "struct {...}".
		text = "struct " + (t.getName() != null ? t.getName() : "{...}");
	}

	@Override
	public void visitUnionType(IUnionType t) {
		text = "union " + (t.getName() != null ? t.getName() : "{...}");
	}

	@Override
	public void visitClassType(IClassType t) {
		text = "class " + t.getName();
	}

	@Override
	public void visitEnumerationType(IEnumerationType t) {
		text = "enum " + (t.getName() != null ? t.getName() : "{...}");
	}

	@Override
	public void visitPointerType(IPointerType t) {
		// The suffix wraps whatever the target prints. For example, a pointer to const char gives
		// "const char *".
		text = of(t.getType()) + " *";
	}

	@Override
	public void visitConstType(IConstType t) {
		text = "const " + of(t.getType());
	}

	@Override
	public void visitVolatileType(IVolatileType t) {
		text = "volatile " + of(t.getType());
	}

	@Override
	public void visitSubroutineType(ISubroutineType t) {
		// A subroutine type prints as "function", with no parameters or return type.
		text = "function";
	}

	@Override
	public void visitArrayType(IArrayType t) {
		StringBuilder sb = new StringBuilder(of(t.getType()));
		for (ISystemNode c : t.getNode().getChildren()) {
			if (c instanceof ISubrangeType) {
				ISubrangeType r = (ISubrangeType) c;
				Integer upper = r.getUpperBound(), count = r.getCount();
				// count is used first, and otherwise upper+1. Neither gives "[]", and the lower
				// bound is not read. For example, subranges with upper 3 and with count 16 on int
				// give "int[4][16]".
				sb.append('[').append(count != null ? count.toString() : upper != null ? Integer.toString(upper + 1) : "").append(']');
			}
		}
		text = sb.toString();
	}

	@Override
	public void visitVariable(IVariable v) {
		// Data entries print the type they hold, not their own name.
		text = of(v.getType());
	}

	@Override
	public void visitFormalParameter(IFormalParameter v) {
		text = of(v.getType());
	}

	@Override
	public void visitMember(IMember m) {
		text = of(m.getType());
	}
}
