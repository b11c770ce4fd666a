package monitor.ui.docking;

import java.awt.Component;

import monitor.Globals;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.defaults.DockableComponentWrapper;

/**
 * Gives the docking manager the program's windows by their ids, so saved layouts can be
 * restored.
 */
public class DockableFactory implements org.flexdock.docking.DockableFactory {

	public Component getDockableComponent(String dockableId) {
		return Globals.gUIManager.getComponentFactory().getComponent(dockableId);
	}

	public Dockable getDockable(String dockableId) {
		Component component = getDockableComponent(dockableId);
		if (!(component instanceof DockableWindow))
			return null;
		return DockableComponentWrapper.create(component, dockableId, ((DockableWindow)component).getTabText());
	}
}
