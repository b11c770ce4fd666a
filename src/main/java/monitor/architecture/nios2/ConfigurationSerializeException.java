package monitor.architecture.nios2;

/**
 * Thrown when a project configuration cannot be written or read.
 */
@SuppressWarnings("serial")
public class ConfigurationSerializeException extends Exception {

	public ConfigurationSerializeException(String message) {
		super(message);
	}
}
