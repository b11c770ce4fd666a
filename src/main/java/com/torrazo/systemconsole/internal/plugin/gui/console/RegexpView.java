package com.torrazo.systemconsole.internal.plugin.gui.console;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A view to decorate the content of an element based on the contents of that
 * element.
 */
public class RegexpView 
	extends DecoratorView
{
	private RegexpKit kit;
	
	public RegexpView(Element elem, RegexpKit kit) {
		super(elem);
		this.kit = kit;
	}

	
	/**
	 * Each document change goes to the superclass first. Then the delegate is rebuilt from the
	 * changed element and the container is repainted.
	 */
	@Override
	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.changedUpdate(e, a, f);
		contentChanged();
	}

	@Override
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.insertUpdate(e, a, f);
		contentChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.removeUpdate(e, a, f);
		contentChanged();
	}

	/**
	 * Whenever the content of this view has been modified we rebuild the regexp
	 * view.
	 */
	protected void contentChanged() {
		// A new wrapped element and a new delegate are built on every change; the existing
		// delegate is replaced, not updated.
		Element wrapper = kit.createWrappedElement(this.getElement());
		setDelegate(kit.create(wrapper));
		getContainer().repaint();
	}

	@Override
	public void setParent(View v) {
		// The delegate is set before super.setParent, so it is already in place when the
		// superclass handles the new parent.
		Element wrapper = kit.createWrappedElement(this.getElement());
		setDelegate(kit.create(wrapper));
		super.setParent(v);
	}


	@Override
	public ViewFactory getViewFactory() {
	 return kit;
	}


	@Override
	public void paint(Graphics g, Shape allocation) {
		super.paint(g, allocation);
	}
}
