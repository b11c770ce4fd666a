/*
 * Fills the menu bar through a MenuBuilder in a fixed order, taking each item's action from the UI
 * manager by event id. The Open Recent Project sub-menu is kept in a static field so it can be
 * rebuilt or disabled later.
 */
package monitor.ui;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import monitor.Globals;
import monitor.ui.docking.DockableWindow;

/**
 * Builds the main menus from the event actions: File, Settings, Actions, Windows and Help.
 */
public class Menu {

	/**
	 * Null until buildMenus runs; both static methods below do nothing while it is null.
	 */
	private static JMenu recentProjectMenu;

	public static boolean buildMenus(MenuBuilder menuBuilder) {
		UIManager ui = Globals.gUIManager;

		// Each addItem goes into the menu most recently started by addMenu, so the order of these
		// calls decides where every item lands.
		menuBuilder.addMenu("File", KeyEvent.VK_F);
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_CONFIG_NEW));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_CONFIG_LOAD));
		// addSubMenu leaves File as the current menu, so Save and Exit still go into File after
		// the sub-menu.
		recentProjectMenu = menuBuilder.addSubMenu("Open Recent Project");
		updateOpenRecentProjectMenu();
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_CONFIG_SAVE));
		menuBuilder.addSeparator();
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_EXIT));

		menuBuilder.addMenu("Settings", KeyEvent.VK_S);
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_CONFIG_SYSTEM));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_CONFIG_PROGRAM));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_REGENERATE_BSP));

		menuBuilder.addMenu("Actions", KeyEvent.VK_A);
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_PROG_COMPILE));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_PROG_LOAD));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_PROG_COMPILE_LOAD));
		menuBuilder.addSeparator();
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_CONNECT));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_CONTINUE));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_STOP));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_RESTART));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_RESET_SYSTEM));
		menuBuilder.addSeparator();
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_END_SESSION));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION));
		menuBuilder.addSeparator();
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_DOWNLOAD_SYSTEM));

		menuBuilder.addMenu("Windows", KeyEvent.VK_W);
		// Windows without a menu item are left out of the Windows menu.
		for (DockableWindow wnd : ui.getRegisteredDockableWindows())
			if (wnd.getMenuItem() != null)
				menuBuilder.addItem(wnd.getMenuItem());

		menuBuilder.addMenu("Help", KeyEvent.VK_H);
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_TUTORIAL));
		menuBuilder.addItem(ui.getEventAction(EventNames.EVENT_ABOUT));
		// Always reports success.
		return true;
	}

	public static void openRecentProjectMenuSetEnable(boolean enable) {
		if (recentProjectMenu != null)
			recentProjectMenu.setEnabled(enable);
	}

	/** Lists the named recent-project slots in their current order. */
	public static void updateOpenRecentProjectMenu() {
		if (recentProjectMenu == null)
			return;
		// Rebuilt from scratch on each call, so repeated updates do not pile up duplicate items.
		recentProjectMenu.removeAll();
		for (Object id : EventNames.EVENT_CONFIG_LOAD_RECENT) {
			Action action = Globals.gUIManager.getEventAction(id);
			Object name = action.getValue(Action.NAME);
			// Slots whose action has no name or an empty one are skipped; with three recent
			// projects named, only three items appear, in list order.
			if (name != null && name.toString().length() > 0)
				recentProjectMenu.add(new JMenuItem(action));
		}
	}

	private Menu() {}
}
