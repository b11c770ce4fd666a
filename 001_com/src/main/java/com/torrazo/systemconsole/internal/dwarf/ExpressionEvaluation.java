/*
 * Holds the stack and operand reader used while a DWARF location expression is evaluated for one
 * debug entry in one location context. The constructor seeds the stack from the context's partial
 * results. The push, pop and pushRegister methods work on the top of the stack, and the arg
 * methods take operands in order from the shared DwarfBuffer. getResults hands back the stack as
 * regions, giving a size to a lone entry that has none. frameBaseValue climbs from the entry to
 * its enclosing subprogram and evaluates that subprogram's frame base in the same context.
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
	
	/**
	 * The head of the list is the top of the stack: push, pushRegister and pop all use the first
	 * element.
	 */
	protected final LinkedList<SubRegion> stack;
	
	protected final DwarfBuffer buff;

	private final DebugInformationEntry die;
	
	public ExpressionEvaluation(ILocation.ILocationContext context, DwarfBuffer buff,DebugInformationEntry die) throws Exception {
		this.context = context;
		this.buff = buff;
		this.die = die;
		this.stack = new LinkedList<SubRegion>();
		initializeStack(context);
	}

	protected void initializeStack(ILocation.ILocationContext pcontext)
			throws Exception {
		// Clearing first means that seeding again replaces the earlier contents instead of adding
		// to them; only the start address of each partial result is carried over, in that result's
		// address space.
		stack.clear();
		List<IRegion> partial = pcontext.getPartialResults();
		if (partial != null) {
			for (IRegion r : partial) {
				IAddress a = r.getStart();
				stack.add(new SubRegion(a.getAddressSpace(),a.getLowerValue()));
			}
		}
	}

	@Override
	public long frameBaseValue() throws Exception {
		DebugInformationEntry fbdie = die;
		ILocation fb = null;
		ISubprogram fcn = null;
		// Walks up the parent nodes until an entry that is an ISubprogram; a parent with no
		// DebugInformationEntry interface ends the walk with fcn still null.
		while (fbdie != null) {
			if (fbdie instanceof ISubprogram) {
				fcn = (ISubprogram) fbdie;
				break;
			}
			ISystemNode n = fbdie.getParent();
			fbdie = n != null ? n.getInterface(DebugInformationEntry.class) : null;
		}
		if (fcn == null) throw new Exception("Unable to locate function holding frame base");
		fb = fcn.getFrameBase();
		if (fb == null) throw new Exception("Missing DW_AT_frame_base attribute");
		ByteBuffer b = fb.getValue(context);
		// The value that the frame base location gives is read as an unsigned 32-bit number.
		long addr = Utility.getUnsigned32(b);
		return addr;
	}

	public List<IRegion> getResults() throws Exception {
		// Only a single result for a known entry is sized, and only if its length is zero: a
		// register gets length 1, and memory gets the byte size of the entry's type, with a
		// negative size treated as failure.
		if (stack.size() == 1 && die != null) {
			SubRegion r = stack.getFirst();
			if (r.getLength() == 0) {
				if (r.getStart().getAddressSpace() == context.getRegisters())
					r.setLength(1);
				else {
					TypeToSize typesize = new TypeToSize(die,context.getMemory());
					int size = typesize.getSize();
					if (size < 0) throw new Exception("Unable to determine size");
					r.setLength(size);
				}
			}
		}
		// Returns a new list, so callers can change it without changing the stack, though the
		// regions in it are shared.
		return new LinkedList<IRegion>(stack);
	}

	@Override
	public ILocation.ILocationContext getLocationContext() {
		return context;
	}

	@Override
	public void push(long value) {
		IRegion mem = context.getMemory();
		// A pushed value is stored as a region in memory whose start is the value, so pop right
		// after push(v) gives v back.
		stack.addFirst(new SubRegion(mem,value));
	}

	@Override
	public long pop() {
		SubRegion r = stack.pop();
		return r.getStart().getLowerValue();
	}

	@Override
	public long regUnsignedValue(int registerID) throws Exception {
		IRegion registers = context.getRegisters();
		// registerID is used as a plain index into the register set's list of descendants.
		IRegion reg = (IRegion) registers.getDescendants().get(registerID);
		return reg.getPrimitiveUnsignedValue();
	}

	@Override
	public long memUnsignedValue(long addr) throws Exception {
		IRegion mem = context.getMemory();
		// Reads one 4-byte word at addr.
		IRegion value = mem.createSubRegionInBytes(null, mem.createAddress(addr), 4);
		return value.getPrimitiveUnsignedValue();
	}

	@Override
	public void pushRegister(int registerID) throws Exception {
		IRegion registers = context.getRegisters();
	    IRegion reg = (IRegion) registers.getDescendants().get(registerID);
	    // Pushes the register's own region in register space, not its contents, so a later pop
	    // returns the register's start within that space.
	    stack.addFirst(new SubRegion(reg.getName(),registers,reg.getStart(),reg.getEnd()));
	}

	/**
	 * Each arg method consumes its operand from buff, so operands must be read in the order the
	 * expression encodes them.
	 */
	@Override
	public long arg8u() {
		return buff.get8u();
	}

	@Override
	public long arg8s() {
		return buff.get8s();
	}

	@Override
	public long arg4u() {
		return buff.get4u();
	}

	@Override
	public long arg4s() {
		// sign-extend the 32-bit value
		return (int) buff.get4u();
	}

	@Override
	public long arg1u() {
		return buff.get1u();
	}

	@Override
	public long arg1s() {
		return buff.get1s();
	}

	@Override
	public long arg2u() {
		return buff.get2u();
	}

	@Override
	public long arg2s() {
		return buff.get2s();
	}

	@Override
	public long argLEB128u() {
		return buff.getLEB128u();
	}

	@Override
	public long argLEB128s() {
		return buff.getLEB128s();
	}

}
