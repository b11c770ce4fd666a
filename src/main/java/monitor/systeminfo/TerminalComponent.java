package monitor.systeminfo;

/**
 * A component that can serve as the program's terminal.
 */
public class TerminalComponent extends SystemComponent {

	public TerminalComponent(String name) {
		super(name);
	}
}
