/*
 * Gives every child of the container the same bounds, the whole area inside the insets, and
 * reports a container size big enough for the largest child in each dimension.
 */
package com.torrazo.systemconsole.trace.gui.controlbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays every child of a container (a layered pane) over its whole inner area; sizes are the
 * largest of the children's.
 */
public class TraceLayoutManager implements LayoutManager {

	/**
	 * Nothing is tracked per component, because each layout reads parent.getComponents() afresh,
	 * so add and remove need no bookkeeping.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Dimension d = new Dimension();
		for (Component c : parent.getComponents()) {
			Dimension p = c.getPreferredSize();
			// Width and height are maximized separately, so children of 100x20 and 40x60 give
			// 100x60 before insets.
			d.width = Math.max(d.width, p.width);
			d.height = Math.max(d.height, p.height);
		}
		return withInsets(parent, d);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		Dimension d = new Dimension();
		for (Component c : parent.getComponents()) {
			Dimension m = c.getMinimumSize();
			d.width = Math.max(d.width, m.width);
			d.height = Math.max(d.height, m.height);
		}
		return withInsets(parent, d);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		for (Component c : parent.getComponents()) {
			// When the insets are larger than the parent's size, the width or height passed here
			// goes negative.
			c.setBounds(in.left, in.top, parent.getWidth() - in.left - in.right,
					parent.getHeight() - in.top - in.bottom);
		}
	}

	private static Dimension withInsets(Container parent, Dimension d) {
		Insets in = parent.getInsets();
		d.width += in.left + in.right;
		d.height += in.top + in.bottom;
		return d;
	}
}
