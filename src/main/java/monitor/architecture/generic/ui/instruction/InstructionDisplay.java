package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

/**
 * A view that shows the program's instructions.
 */
public interface InstructionDisplay {
	/** Shows the instructions around the address. */
	public void displayInstruction(BigInteger address);
}
