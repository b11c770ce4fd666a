package monitor.architecture.generic.debugger;

import java.awt.Color;

/**
 * Message types of the debugger's output, with their default colours.
 */
public class DebuggerOutput {

	public static final Object INFO = "dbg_info";
	public static final Object WARNING = "dbg_warning";
	public static final Object ERROR = "dbg_error";
	public static final Object FORCED_HALT = "dbg_forced_halt";
	public static final Object BREAKPOINT = "dbg_breakpoint";
	/** Commands sent to the debugger back end. */
	public static final Object COMMAND = "dbg_command";
	/** Responses received from the debugger back end. */
	public static final Object RESPONSE = "dbg_response";

	public static final Color DEFAULT_INFO_COLOR = Color.BLACK;
	public static final Color DEFAULT_WARNING_COLOR = new Color(255, 128, 0);
	public static final Color DEFAULT_ERROR_COLOR = Color.RED;
	public static final Color DEFAULT_FORCED_HALT_COLOR = new Color(128, 0, 128);
	public static final Color DEFAULT_BREAKPOINT_COLOR = Color.BLUE;
	public static final Color DEFAULT_COMMAND_COLOR = new Color(0, 0, 160);
	public static final Color DEFAULT_RESPONSE_COLOR = new Color(0, 120, 0);

	private DebuggerOutput() {}
}
