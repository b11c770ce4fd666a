package monitor.architecture.nios2.ui.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;

/**
 * Shows Nios II instructions as assembly text; branch and call targets get the symbol at the
 * target, as in "call 0x100 &lt;delay&gt;".
 */
public class NInstructionDisplayManager extends InstructionDisplayManager {

	@Override
	public String getDisplayText(Instruction instruction, Symbols symbols) {
		String text = instruction.getInstructionString();
		BigInteger target = instruction.getTargetAddress();
		String symbol = (target != null && symbols != null) ? symbols.getSymbol(target) : null;
		return symbol != null ? text + " <" + symbol + ">" : text;
	}
}
