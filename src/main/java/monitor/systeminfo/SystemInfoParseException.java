package monitor.systeminfo;

/**
 * Thrown when a system information file holds data that cannot be understood.
 */
@SuppressWarnings("serial")
public class SystemInfoParseException extends Exception {

	public SystemInfoParseException(String message) {
		super(message);
	}
}
