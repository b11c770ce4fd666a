/*
 * Dockable window titled Disassembly that wraps a new DisassemblyView.
 */
package monitor.ui.windows;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;

/**
 * Window holding the disassembly view.
 */
@SuppressWarnings("serial")
public class DisassemblyWindow extends DockableWindow {

	public DisassemblyWindow(String id) {
		super(id, "Disassembly", new DisassemblyView());
	}

	public DisassemblyView getDisassemblyView() {
		// The view is child 0 because DockableWindow adds the content as its only child.
		return (DisassemblyView)getComponent(0);
	}
}
