package com.torrazo.ui.dashboard.widgets;

import javax.swing.JLabel;

/**
 * Read-only text label.
 */
public class LabelWidget extends Widget {
	public static final String TYPENAME = "label";

	private JLabel label = new JLabel();

	LabelWidget() {
		setComponent(label);
		// The initial text is the type name, like the other text widgets.
		setText(TYPENAME);
	}

	public void setText(String text) {
		label.setText(text);
	}

	public String getText() {
		return label.getText();
	}
}
