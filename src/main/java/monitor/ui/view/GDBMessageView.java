package monitor.ui.view;

import monitor.project.Architecture;

/**
 * Shows the packets exchanged with the GDB server during a session.
 */
@SuppressWarnings("serial")
public class GDBMessageView extends MessageView {

	private final Architecture arch;

	public GDBMessageView(Architecture arch) {
		super(true);
		this.arch = arch;
	}

	public Architecture getArchitecture() {
		return arch;
	}
}
