package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionFactory;

/**
 * Decodes Nios II instruction words: OP 0x3A is R-type, everything else I-type or J-type.
 */
public class NInstructionFactory implements InstructionFactory {

	public Instruction createInstruction(BigInteger address, long value) {
		return (value & 0x3F) == 0x3A ? new RType(address, value) : new NInstruction(address, value);
	}
}
