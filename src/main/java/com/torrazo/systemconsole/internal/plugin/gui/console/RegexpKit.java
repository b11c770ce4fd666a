/*
 * Editor kit whose view factory draws plain documents as a vertical box of line views and draws
 * RegexpDocument wrappers as a paragraph of label views, one per styled run. It holds one
 * RegexpContext that every wrapper made by createWrappedElement shares.
 */
package com.torrazo.systemconsole.internal.plugin.gui.console;

import javax.swing.text.BoxView;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit that applies styles to text
 * using regular expressions.
 */
public class RegexpKit extends DefaultEditorKit implements ViewFactory {

    private RegexpContext regexpContext;

    public RegexpKit() {
        this(new RegexpContext());
    }

    public RegexpKit(RegexpContext context) {
        regexpContext = context;
    }

    @Override
    public ViewFactory getViewFactory() {
        return this;
    }

    public RegexpContext getRegexpContext() {
        return regexpContext;
    }

    public Element createWrappedElement(Element e) {
        return new RegexpDocument(e, regexpContext);
    }

    /**
     * The element's document picks the kind of view: wrapper roots and runs get the regexp views,
     * other branch elements the root box, and other leaves a RegexpView.
     */
    @Override
    public View create(Element elem) {
        if (elem.getDocument() instanceof RegexpDocument) {
            if (elem.isLeaf()) {
                return createRegexpLeafView(elem);
            } else {
                return createRegexpRootView(elem);
            }
        } else {
            if (!elem.isLeaf()) {
                return createRootView(elem);
            } else {
                return createLineView(elem);
            }
        }
    }

    /**
     * Vertical box that never grows taller than its preferred height and aligns its children to
     * the left edge; subclasses may replace it.
     */
    protected View createRootView(Element elem) {
        return new BoxView(elem, View.Y_AXIS) {

            @Override
            public float getMaximumSpan(int axis) {
                if (axis == View.Y_AXIS) {
                    return getPreferredSpan(axis);
                } else {
                    return super.getMaximumSpan(axis);
                }
            }

            @Override
            public float getAlignment(int axis) {
                if (axis == View.X_AXIS) {
                    return 0;
                } else {
                    return super.getAlignment(axis);
                }
            }
        };
    }

    protected View createLineView(Element elem) {
        return new RegexpView(elem, this);
    }

    protected View createRegexpRootView(Element elem) {
        return new ParagraphView(elem);
    }

    protected View createRegexpLeafView(Element elem) {
        return new javax.swing.text.LabelView(elem);
    }

}
