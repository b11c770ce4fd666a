/*
 * Holds a metric name and an enabled flag, and builds check boxes whose clicks write their
 * selected state straight back into that flag.
 */
package com.torrazo.systemconsole.busanalyzer.gui.monitorpane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class Metric {
    private final String name;
    private Boolean isEnabled;

    Metric (String name, boolean isEnabled) {
        this.name = name;
        this.isEnabled = isEnabled;
    }

    String getName () {
        return name;
    }

    boolean isEnabled () {
        return this.isEnabled;
    }

    JCheckBox getCheckBox () {
        final JCheckBox checkbox = new JCheckBox(getName(), isEnabled());
        checkbox.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The flag changes on each click, before any dialog is confirmed, so
                        // callers that want Cancel to work must hand out check boxes from copies.
                        isEnabled = checkbox.isSelected();
                    }
                }
        );
        return checkbox;
    }
}
