package monitor.ui.docking;

import java.awt.BorderLayout;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;

/**
 * A window of the main frame that can be docked, tabbed or floated. Its persistent id is the id
 * it was created under; a check box item in the Windows menu shows and hides it.
 */
@SuppressWarnings("serial")
public class DockableWindow extends JPanel {

	private final String persistentId;
	private final String title;
	private JCheckBoxMenuItem menuItem;

	public DockableWindow(String id, String title, JPanel content) {
		super(new BorderLayout());
		this.persistentId = id;
		this.title = title;
		setName(id);
		add(content, BorderLayout.CENTER);
	}

	public String getPersistentId() {
		return persistentId;
	}

	public String getTitle() {
		return title;
	}

	public String getTabText() {
		return title;
	}

	public JCheckBoxMenuItem getMenuItem() {
		return menuItem;
	}

	/** Binds the window's Windows-menu item: checked while the window is docked. */
	public void initDocking(JCheckBoxMenuItem wndMenuItem) {
		menuItem = wndMenuItem;
		final Dockable dockable = DockingManager.getDockable(persistentId);
		if (dockable != null)
			dockable.getDockingProperties().setDockableDesc(getTabText());
		menuItem.setSelected(true);
		menuItem.addActionListener(e -> {
			if (menuItem.isSelected())
				DockingManager.display(dockable);
			else
				DockingManager.close(dockable);
		});
	}
}
