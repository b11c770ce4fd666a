/*
 * Wraps one delegate view and forwards sizes, painting, position mapping and document updates to
 * it, so subclasses can override single methods to decorate it. The delegate is this view's only
 * child, and it is parented to this view both when it is set and whenever this view gets a parent.
 * While no delegate is set, the view has no children and zero spans, and positions map to the
 * whole allocation or to the start offset.
 */
package com.torrazo.systemconsole.internal.plugin.gui.console;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A view that shows an element through a delegate view; sizes, painting, positions and document
 * changes are forwarded to the delegate, so subclasses can add to them.
 */
public class DecoratorView extends View {

    /**
     * May be null; each method that calls into it checks for null first.
     */
    private View delegate;

    /**
     * A view of the element whose delegate is set later with setDelegate.
     */
    public DecoratorView(Element elem) {
        super(elem);
    }

    /**
     * A view decorating the given view.
     */
    public DecoratorView(View delegate) {
        super(delegate.getElement());
        setDelegate(delegate);
    }

    public void setDelegate(View delegate) {
        this.delegate = delegate;
        if (delegate != null) {
            // Making this view the delegate's parent lets lookups that walk up the view tree, such
            // as for the container or the view factory, pass through the decorator.
            delegate.setParent(this);
        }
    }

    /**
     * The delegate is parented again, so that a delegate made before this view had a parent
     * loads its children with the view factory now reachable.
     */
    @Override
    public void setParent(View parent) {
        super.setParent(parent);
        // A null parent is not passed on, so the delegate keeps this view as its parent.
        if (delegate != null && parent != null) {
            delegate.setParent(this);
        }
    }

    @Override
    public int getViewCount() {
        return delegate == null ? 0 : 1;
    }

    @Override
    public View getView(int n) {
        // Index 0 is the only child; the delegate, or null, is returned for any n.
        return delegate;
    }

    @Override
    public int getViewIndex(int pos, Position.Bias b) {
        return delegate == null ? -1 : 0;
    }

    @Override
    public Shape getChildAllocation(int index, Shape a) {
        // The single child gets the whole allocation unchanged.
        return a;
    }

    @Override
    public float getPreferredSpan(int axis) {
        return delegate == null ? 0 : delegate.getPreferredSpan(axis);
    }

    @Override
    public float getMinimumSpan(int axis) {
        return delegate == null ? 0 : delegate.getMinimumSpan(axis);
    }

    @Override
    public float getMaximumSpan(int axis) {
        return delegate == null ? 0 : delegate.getMaximumSpan(axis);
    }

    @Override
    public float getAlignment(int axis) {
        // Without a delegate, the View default alignment is used.
        return delegate == null ? super.getAlignment(axis) : delegate.getAlignment(axis);
    }

    @Override
    public void setSize(float width, float height) {
        if (delegate != null) {
            delegate.setSize(width, height);
        }
    }

    @Override
    public void paint(Graphics g, Shape allocation) {
        if (delegate != null) {
            delegate.paint(g, allocation);
        }
    }

    @Override
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        return delegate == null ? a : delegate.modelToView(pos, a, b);
    }

    @Override
    public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
        // Without a delegate, every point maps to the element's start offset.
        return delegate == null ? getStartOffset() : delegate.viewToModel(x, y, a, biasReturn);
    }

    @Override
    public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet)
            throws BadLocationException {
        return delegate == null ? super.getNextVisualPositionFrom(pos, b, a, direction, biasRet)
                : delegate.getNextVisualPositionFrom(pos, b, a, direction, biasRet);
    }

    @Override
    public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        if (delegate != null) {
            // Updates are passed on with this view's allocation and factory unchanged.
            delegate.insertUpdate(e, a, f);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        if (delegate != null) {
            delegate.removeUpdate(e, a, f);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        if (delegate != null) {
            delegate.changedUpdate(e, a, f);
        }
    }
}
