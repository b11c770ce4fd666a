/*
 * Contract for a trace tree view that can swap its root node and expose its Swing component.
 */
package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

import javax.swing.JComponent;

public interface IHView
{
    void changeRootNode(ITraceDisplayNode rootNode);
    JComponent getComponent();
}
