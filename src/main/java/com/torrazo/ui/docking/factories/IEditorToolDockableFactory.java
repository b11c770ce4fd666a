/*
 * Defines a DockingFrames factory that filters which tool ids it handles and creates single
 * dockables for them. It also describes the starting layout as named stacks with a default
 * rectangle for each stack, and looks up tools by name.
 */
package com.torrazo.ui.docking.factories;

import bibliothek.gui.dock.common.SingleCDockableFactory;
import bibliothek.gui.dock.common.perspective.CStackPerspective;
import bibliothek.util.Filter;

import com.torrazo.ui.app.IEditorTool;

import java.awt.Rectangle;
import java.util.Collection;
import java.util.Map;

public interface IEditorToolDockableFactory<T> extends Filter<String>, SingleCDockableFactory {

    public Collection<IEditorTool<T>> getTools();
    
    public Map<String,CStackPerspective> getStacks();
    
    public Rectangle getDefaultStackRectangle(String stackName);

    IEditorTool<T> getTool(String toolName);

}
