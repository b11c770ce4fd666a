package monitor.architecture.generic.debugger.breakpoint;

/**
 * Thrown for an address a breakpoint cannot be placed at.
 */
@SuppressWarnings("serial")
public class BreakpointAddressException extends Exception {

	public BreakpointAddressException(String message) {
		super(message);
	}
}
