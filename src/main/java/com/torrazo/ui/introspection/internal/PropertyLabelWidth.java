/*
 * Holds a label width as an observable bean; each set fires a labelWidth change to its listeners.
 */
package com.torrazo.ui.introspection.internal;

import org.jdesktop.application.AbstractBean;

/**
 * Bean holding the width of property labels.
 */
public class PropertyLabelWidth extends AbstractBean {

    private int labelWidth;

    public int getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(int labelWidth) {
        int prev = this.labelWidth;
        this.labelWidth = labelWidth;
        // No event is fired when the new width equals the old one.
        firePropertyChange("labelWidth", prev, labelWidth);
    }

}
