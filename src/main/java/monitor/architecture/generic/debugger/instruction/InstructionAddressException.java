package monitor.architecture.generic.debugger.instruction;

/**
 * Thrown for an address that cannot hold an instruction.
 */
@SuppressWarnings("serial")
public class InstructionAddressException extends Exception {

	public InstructionAddressException(String message) {
		super(message);
	}
}
