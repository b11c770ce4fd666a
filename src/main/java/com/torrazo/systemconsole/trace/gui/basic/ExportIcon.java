/*
 * Paints a 16x16 export icon: a two-column by three-row grid with a light gray top band, and a
 * right-pointing arrow over its lower right corner. When disabled, the grid and the arrow are both
 * drawn in gray instead of black and blue.
 */
package com.torrazo.systemconsole.trace.gui.basic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ExportIcon implements Icon {
	private static final int WIDTH = 16;
	private static final int HEIGHT = 16;
	private final boolean enabled;

	public ExportIcon(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(Color.LIGHT_GRAY);
		// A raised light gray band three pixels tall fills the top row of the grid, from y+2 to
		// y+5.
		g.fill3DRect(x, y + 2, 6, 3, true);

		g.setColor(enabled ? Color.BLACK : Color.GRAY);
		g.drawLine(x, y + 2, x + 6, y + 2);
		g.drawLine(x, y + 5, x + 6, y + 5);
		g.drawLine(x, y + 8, x + 6, y + 8);
		g.drawLine(x, y + 11, x + 6, y + 11);
		g.drawLine(x, y + 2, x, y + 11);
		g.drawLine(x + 3, y + 2, x + 3, y + 11);
		g.drawLine(x + 6, y + 2, x + 6, y + 11);

		g.setColor(enabled ? Color.BLUE : Color.GRAY);
		// The triangle has its base on x+9, from y+6 to y+16, and its tip at (x+15, y+11); the
		// rectangle below is the arrow's shaft, overlapping the grid's right edge.
		int[] xs = { x + 9, x + 9, x + 15 };
		int[] ys = { y + 6, y + 16, y + 11 };
		g.fillPolygon(xs, ys, xs.length);
		g.fillRect(x + 5, y + 10, 5, 3);
	}

	public int getIconWidth() {
		return WIDTH;
	}

	public int getIconHeight() {
		return HEIGHT;
	}
}
