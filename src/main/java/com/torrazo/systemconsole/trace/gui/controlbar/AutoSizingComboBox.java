/*
 * Combo box that reports a fixed 200-pixel width with the default height as both minimum and
 * preferred size, and reports that preferred size from getSize instead of its laid-out bounds.
 */
package com.torrazo.systemconsole.trace.gui.controlbar;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

class AutoSizingComboBox extends JComboBox {

	public AutoSizingComboBox(ComboBoxModel model) {
		super(model);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension minimumSize = super.getMinimumSize();
		minimumSize.width = 200;
		return minimumSize;
	}

	@Override
	public Dimension getSize() {
		return super.getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

}
