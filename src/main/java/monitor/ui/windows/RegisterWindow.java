/*
 * Dockable window titled "Registers" whose content is a new RegisterView made for each window
 * instance.
 */
package monitor.ui.windows;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.register.RegisterView;

/**
 * Window holding the register view.
 */
@SuppressWarnings("serial")
public class RegisterWindow extends DockableWindow {

	public RegisterWindow(String id) {
		super(id, "Registers", new RegisterView());
	}
}
