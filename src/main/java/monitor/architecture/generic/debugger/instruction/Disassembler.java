/*
 * Decodes instructions at a target address: it checks the address against the architecture's
 * instruction size, reads all the words in one memory request through the debugger, and hands each
 * word with its own address to the instruction factory, which picks the concrete instruction type.
 */
package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;

/**
 * Reads instruction words from the target and decodes them.
 */
public class Disassembler {

	private final Debugger debugger;
	private final InstructionFactory factory;

	public Disassembler(Debugger debugger, InstructionFactory factory) {
		this.debugger = debugger;
		this.factory = factory;
	}

	public Instruction disassemble(BigInteger address) throws InstructionAddressException, MemoryAddressException {
		return disassemble(address, 1)[0];
	}

	/** Decodes count consecutive instructions starting at the address. */
	public Instruction[] disassemble(BigInteger address, int count) throws InstructionAddressException, MemoryAddressException {
		int size = debugger.getArchitecture().getInstructionSize();
		// Negative addresses and addresses that are not a multiple of the instruction size are
		// rejected before any read; with size 4, 0x1002 fails because 0x1002 mod 4 is 2.
		if (address.signum() < 0 || address.mod(BigInteger.valueOf(size)).signum() != 0)
			throw new InstructionAddressException("Address 0x" + address.toString(16) + " is not aligned to an instruction.");
		BigInteger[] words;
		try {
			words = debugger.readMemoryValues(address, count, size);
		} catch (DebuggerException e) {
			throw new MemoryAddressException("Could not read memory @ 0x" + address.toString(16) + ". (" + e.getMessage() + ")");
		}
		Instruction[] instructions = new Instruction[count];
		for (int i = 0; i < count; i++) {
			if (words[i] == Memory.UNMAPPED_VALUE)
				throw new MemoryAddressException("Address 0x" + address.toString(16) + " is not mapped to memory.");
			// The i-th word sits i*size bytes past the start, and the product is taken as long so
			// a large count cannot overflow int.
			instructions[i] = factory.createInstruction(address.add(BigInteger.valueOf((long)i * size)), words[i].longValue());
		}
		return instructions;
	}
}
