package monitor.ui;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Adds menus, and items bound to actions, to a menu bar in order.
 */
public class MenuBuilder {

	private final JMenuBar menuBar;
	private JMenu menu;

	public MenuBuilder(JMenuBar menuBar) {
		this.menuBar = menuBar;
	}

	/** Starts a new menu; the following items go into it. */
	public JMenu addMenu(String title, int mnemonic) {
		menu = new JMenu(title);
		menu.setMnemonic(mnemonic);
		menuBar.add(menu);
		return menu;
	}

	/** Adds a sub-menu to the current menu. */
	public JMenu addSubMenu(String title) {
		JMenu subMenu = new JMenu(title);
		menu.add(subMenu);
		return subMenu;
	}

	public JMenuItem addItem(Action action) {
		return menu.add(new JMenuItem(action));
	}

	public JMenuItem addItem(JMenuItem item) {
		return menu.add(item);
	}

	public void addSeparator() {
		menu.addSeparator();
	}
}
