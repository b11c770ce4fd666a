/*
 * Builds the one-line text the generic trace records for a stop at a program counter. The line
 * holds the address as eight hex digits, then the symbol there when the debugger has a symbol
 * table and one matches, then the disassembled instruction.
 */
package monitor.architecture.nios2.debugger.trace;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.trace.Trace;

/**
 * Records each Nios II stop as its address, the symbol there and the instruction.
 */
public class NTrace extends Trace {

	public NTrace(Debugger debugger) {
		super(debugger);
	}

	@Override
	protected String describe(BigInteger pc) {
		StringBuilder text = new StringBuilder(String.format("0x%08x", pc.longValue()));
		String symbol = debugger.getSymbols() != null ? debugger.getSymbols().getSymbol(pc) : null;
		if (symbol != null)
			text.append(" <").append(symbol).append('>');
		try {
			Instruction instr = debugger.getDisassembler().disassemble(pc);
			text.append("  ").append(instr.getInstructionString());
		} catch (Exception e) {
			// Any failure to disassemble still produces a line, ending in "???" in place of the
			// instruction.
			text.append("  ???");
		}
		return text.toString();
	}
}
