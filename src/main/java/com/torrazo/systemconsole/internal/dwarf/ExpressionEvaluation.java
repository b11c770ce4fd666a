/*
 * Holds the working state for evaluating one DWARF location expression. The state is a stack of
 * SubRegion entries whose top is the list head, seeded from the context's partial results, plus
 * argument readers that take operands from the shared DwarfBuffer. Plain values go onto the stack
 * in the context's memory space, and pushRegister pushes a region in the register space.
 * getResults turns the stack into result regions, giving a lone zero-length entry a size.
 * frameBaseValue climbs the DIE parents to the enclosing subprogram and evaluates its frame base
 * with the same context.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SubRegion;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.dwarf.model.DebugInformationEntry;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.ISubprogram;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class ExpressionEvaluation implements IExpressionEvaluation {

	private ILocation.ILocationContext context;
	protected final LinkedList<SubRegion> stack;

	protected final DwarfBuffer buff;
	private final DebugInformationEntry die;

	public ExpressionEvaluation(ILocation.ILocationContext context,
			DwarfBuffer buff,
			DebugInformationEntry die) throws Exception {
		this.context = context;
		this.buff = buff;
		this.die = die;
		this.stack = new LinkedList<SubRegion>();

		initializeStack(context);
	}

	/**
	 * Keeps only the start address space and lower value of each partial result; appending keeps
	 * their order, so the first partial result ends up as the stack top that push and pop work on.
	 */
	protected void initializeStack(ILocation.ILocationContext pcontext) throws Exception {
		stack.clear();
		List<IRegion> partial = pcontext.getPartialResults();
		if (partial != null) {
			for (IRegion r : partial) {
				IAddress a = r.getStart();
				stack.add(new SubRegion(a.getAddressSpace(), a
						.getLowerValue()));
			}
		}
	}

	public long frameBaseValue() throws Exception {
		//	find the nearest surrounding sub_program
		DebugInformationEntry fbdie = die;
		ISubprogram fcn = null;
		// Walks from this DIE up through its parents and stops at the first ISubprogram; a null
		// parent, or one with no DebugInformationEntry interface, ends the walk with fcn still
		// null.
		while (fbdie != null) {
			if (fbdie instanceof ISubprogram) {
				fcn = (ISubprogram) fbdie;
				break;
			}

			ISystemNode n = fbdie.getParent();
			fbdie = (n != null) ? n
					.getInterface(DebugInformationEntry.class) : null;
		}

		if (fcn == null)
			throw new Exception("Unable to locate function holding frame base");

		ILocation fb = fcn.getFrameBase();
		if (fb == null)
			throw new Exception("Missing DW_AT_frame_base attribute");

		// The frame base is evaluated against this evaluation's own context, so it sees the same
		// registers and memory.
		ByteBuffer b = fb.getValue(this.context);

		return Utility.getUnsigned32(b);
	}

	public List<IRegion> getResults() throws Exception {
		// Make sure there is a minimum size to our region
		if (stack.size() == 1 && this.die != null) {
			SubRegion r = stack.getFirst();
			if (r.getLength() == 0) {
				// Register locations are recognised by identity with the context's register region
				// and get length 1; memory locations take the byte size of the DIE's type, and a
				// negative size fails the evaluation.
				if (r.getStart().getAddressSpace() == this.context
						.getRegisters())
					r.setLength(1);
				else {
					TypeToSize typesize = new TypeToSize(this.die, this.context.getMemory());
					int size = typesize.getSize();
					if (size < 0)
						throw new Exception("Unable to determine size");
					r.setLength(size);
				}
			}
		}

		//	We make a cheap copy of the stack so that the location
		//	expression does not retain pointers beyond is useful
		//	lifetime.
		return new LinkedList<IRegion>(stack);
	}

	public ILocation.ILocationContext getLocationContext() {
		return context;
	}

	public void push(long value) {
		IRegion mem = context.getMemory();
		// Pushes onto the list head, which is the end pop removes from, so push then pop returns
		// the same value.
		stack.addFirst(new SubRegion(mem, value));
	}

	public long pop() {
		SubRegion r = stack.pop();
		// Only the lower value of the start address is returned, so a register entry pops as its
		// register's start.
		return r.getStart().getLowerValue();
	}

	public long regUnsignedValue(int registerID) throws Exception {
		IRegion registers = context.getRegisters();
		// registerID indexes the register region's descendant list directly, so it must lie within
		// that list's bounds.
		IRegion reg = registers.getDescendants().get(registerID);
		return reg.getPrimitiveUnsignedValue();
	}

	public long memUnsignedValue(long addr) throws Exception {
		IRegion mem = context.getMemory();
		// Reads a 4-byte word at addr from the memory region.
		IRegion value = mem.createSubRegionInBytes(null, mem
				.createAddress(addr), 4);
		return value.getPrimitiveUnsignedValue();
	}

	public void pushRegister(int registerID) throws Exception {
		IRegion registers = context.getRegisters();
		IRegion reg = registers.getDescendants().get(registerID);
		stack.addFirst(new SubRegion(reg.getName(), registers, reg.getStart(),
				reg.getEnd()));
	}

	public long arg8u() {
		return buff.get8u();
	}

	public long arg8s() {
		return buff.get8s();
	}

	public long arg4u() {
		return buff.get4u();
	}

	public long arg4s() {
		// Casting to int sign-extends the 32-bit value, so 0xFFFFFFFF becomes -1.
		return (int) buff.get4u();
	}

	public long arg1u() {
		return buff.get1u();
	}

	public long arg1s() {
		return buff.get1s();
	}

	public long arg2u() {
		return buff.get2u();
	}

	public long arg2s() {
		return buff.get2s();
	}

	public long argLEB128u() {
		return buff.getLEB128u();
	}

	public long argLEB128s() {
		return buff.getLEB128s();
	}
}
