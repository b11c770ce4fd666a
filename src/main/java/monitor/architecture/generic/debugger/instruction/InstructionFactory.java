package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * Decodes the instruction word found at an address.
 */
public interface InstructionFactory {
	public Instruction createInstruction(BigInteger address, long value);
}
