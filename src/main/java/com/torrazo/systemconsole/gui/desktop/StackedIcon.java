/*
 * Draws several icons on top of each other at the same origin, the first at the bottom, and
 * reports the first icon's size as its own. create drops null entries but requires a non-null
 * first icon, so the base icon always sets the size; later icons that are larger can paint outside
 * that area.
 */
package com.torrazo.systemconsole.gui.desktop;

import java.awt.Component;
import java.awt.Graphics;
import java.util.List;

import javax.swing.Icon;

public class StackedIcon implements Icon {

	private final Icon[] stack;
	private final int width;
	private final int height;

	public static StackedIcon create(List<Icon> icons) {
		return create(icons.toArray(new Icon[icons.size()]));
	}

	public static StackedIcon create(Icon... icons) {
		// For example, create(base, null, overlay) yields the two-icon stack [base, overlay],
		// while create(null, x) throws.
		if (icons.length == 0 || icons[0] == null)
			throw new IllegalArgumentException(
			        "Must provide a base icon");
		int n = 0;
		for (Icon icon : icons)
			if (icon != null)
				n++;
		Icon[] stack = new Icon[n];
		int j = 0;
		for (Icon icon : icons)
			if (icon != null)
				stack[j++] = icon;
		return new StackedIcon(stack);
	}
	
	private StackedIcon(Icon[] icons) {
		stack = icons;
		width = stack[0].getIconWidth();
		height = stack[0].getIconHeight();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		for(Icon icon : stack) {
			icon.paintIcon(c, g, x, y);
		}
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
