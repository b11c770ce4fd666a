package monitor.ui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Adds icon buttons bound to actions, and separators, to a tool bar in order.
 */
public class ToolBarBuilder {

	private final JToolBar toolBar;

	public ToolBarBuilder(JToolBar toolBar) {
		this.toolBar = toolBar;
	}

	public JButton addButton(Action action) {
		JButton button = toolBar.add(action);
		button.setHideActionText(true);
		button.setFocusable(false);
		return button;
	}

	public void addSeparator() {
		toolBar.addSeparator();
	}
}
