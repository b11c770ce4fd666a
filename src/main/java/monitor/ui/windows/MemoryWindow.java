/*
 * Dockable window titled Memory that wraps a new MemoryView.
 */
package monitor.ui.windows;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.memory.MemoryView;

/**
 * Window holding the memory view.
 */
@SuppressWarnings("serial")
public class MemoryWindow extends DockableWindow {

	public MemoryWindow(String id) {
		super(id, "Memory", new MemoryView());
	}

	public MemoryView getMemoryView() {
		// Child 0 is the content given to DockableWindow.
		return (MemoryView)getComponent(0);
	}
}
