package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Turns instructions into the text shown for them.
 */
public abstract class InstructionDisplayManager {

	/** The text of the instruction, naming symbols where the architecture knows them. */
	public abstract String getDisplayText(Instruction instruction, Symbols symbols);
}
