/*
 * A label drawn in a fixed blue foreground shared through LABEL_COLOR.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Color;

import javax.swing.JLabel;

class BlueLabel extends JLabel {
	
	static Color LABEL_COLOR = new Color(0, 70, 213);
	
	BlueLabel(String text) {
		
		super(text);
		setForeground(LABEL_COLOR);
	}
}
