/*
 * Wraps a scrolling option table, bound to the shared NodeManager, in a panel that it fills
 * completely.
 */
package com.torrazo.systemconsole.busanalyzer.gui.optionpane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class OptionPanel extends JPanel {

    private final NodeManager nodeManager = NodeManager.getNodeManager();

    public OptionPanel () {
        super(new MigLayout("insets 0"));

        OptionTable optionTable = new OptionTable(nodeManager);
        add(new JScrollPane(optionTable), "newline, push, grow");

    }

}
