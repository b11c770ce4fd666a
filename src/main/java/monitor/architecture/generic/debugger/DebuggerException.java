package monitor.architecture.generic.debugger;

/**
 * Thrown when the debugger cannot carry out an operation on the target.
 */
@SuppressWarnings("serial")
public class DebuggerException extends Exception {

	public DebuggerException(String message) {
		super(message);
	}
}
