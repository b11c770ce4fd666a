/*
 * Adds a check that the address is non-negative and a multiple of the architecture's instruction
 * size, and keeps the instruction the breakpoint was placed on.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * A breakpoint (type 0) on the instruction at an address.
 */
public class InstructionBreakpoint extends Breakpoint {

	private final Instruction instruction;

	public InstructionBreakpoint(Breakpoints breakpoints, BigInteger address, Instruction instruction)
			throws BreakpointAddressException {
		super(breakpoints, TYPE, address);
		int size = breakpoints.getDebugger().getArchitecture().getInstructionSize();
		// With 4-byte instructions, 0x1002 leaves a remainder of 2 and is rejected, while 0x1004
		// passes.
		if (address.signum() < 0 || address.mod(BigInteger.valueOf(size)).signum() != 0)
			throw new BreakpointAddressException("Address 0x" + address.toString(16) + " is not aligned to an instruction.");
		this.instruction = instruction;
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public static final int TYPE = 0;
}
