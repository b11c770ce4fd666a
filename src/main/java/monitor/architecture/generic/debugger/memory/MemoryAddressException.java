package monitor.architecture.generic.debugger.memory;

/**
 * Thrown when memory at an address cannot be read.
 */
@SuppressWarnings("serial")
public class MemoryAddressException extends Exception {

	public MemoryAddressException(String message) {
		super(message);
	}
}
