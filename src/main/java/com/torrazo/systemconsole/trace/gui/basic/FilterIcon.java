/*
 * Paints a 16x16 funnel icon, black when enabled and gray when disabled.
 */
package com.torrazo.systemconsole.trace.gui.basic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class FilterIcon implements Icon {
	private static final int WIDTH = 16;
	private static final int HEIGHT = 16;
	private final boolean enabled;

	public FilterIcon(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(enabled ? Color.BLACK : Color.GRAY);
		int[] xs = { x + 2, x + 8, x + 14 };
		int[] ys = { y + 2, y + 11, y + 2 };
		// The stem runs from (x+7, y+9) to (x+10, y+14), overlapping the tip of the triangle at
		// (x+8, y+11) so the two parts join.
		g.fill3DRect(x + 7, y + 9, 3, 5, true);
		g.fillPolygon(xs, ys, xs.length);
	}

	public int getIconWidth() {
		return WIDTH;
	}

	public int getIconHeight() {
		return HEIGHT;
	}
}
