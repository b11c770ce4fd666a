/*
 * Groups editor tools by stack name and registers each one by name for DockingFrames. getStacks
 * turns each group into a CStackPerspective of single-dockable ids, and createBackup builds the
 * real dockable for one tool name on demand. includes, getTool and getTools answer from the name
 * registry. getStacks caches its first result, so tools must be added before it is first called to
 * appear in a stack, although later tools are still found by name.
 */
package com.torrazo.ui.docking.factories;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.action.CAction;
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.common.perspective.CStackPerspective;
import bibliothek.gui.dock.common.perspective.SingleCDockablePerspective;

import com.torrazo.ui.app.IEditorTool;
import com.torrazo.ui.docking.visibility.IVisibilityAware;
import com.torrazo.ui.docking.visibility.VisibilityAwareSingleDockable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public abstract class BasicEditorToolDockableFactory<T> implements IEditorToolDockableFactory<T> {

    /**
     * Maps each stack name to its tools in insertion order. A list is only created on the way to
     * adding a non-null tool, so no list in this map is empty.
     */
    Map<String,List<IEditorTool<T>>> layoutStackToolMap = new HashMap<String,List<IEditorTool<T>>>();
    
    /**
     * Keyed by tool name. A second tool with the same name replaces the first here but stays in
     * both stack lists.
     */
    private final Map<String,IEditorTool<T>> addedTools = new HashMap<String,IEditorTool<T>>();
    
    private List<IEditorTool<T>> getStack(String stackName) {
        List<IEditorTool<T>> stack = layoutStackToolMap.get(stackName);
        if (stack == null) {
            stack = new ArrayList<IEditorTool<T>>();
            layoutStackToolMap.put(stackName, stack);
        }
        return stack;
    }
    
    /**
     * A null tool is ignored, and no stack is created for its name.
     */
    public void addTool(String stackName, IEditorTool<T> tool) {

        if (tool != null) {
            List<IEditorTool<T>> stack = getStack(stackName);
            addTool(stack, tool);
        }

    }
    
    public void addTool(List<IEditorTool<T>> stack, IEditorTool<T> tool) {

        if (tool != null) {
            stack.add(tool);
            addedTools.put(tool.getName(), tool);
        }

    }
    
    /**
     * Stays null until the first getStacks call and is never rebuilt after that.
     */
    Map<String,CStackPerspective> stacks = null;
    
    @Override
    public Map<String, CStackPerspective> getStacks() {
        if (stacks == null) {
            stacks = new HashMap<String,CStackPerspective>();
            for (Map.Entry<String,List<IEditorTool<T>>> entry : layoutStackToolMap.entrySet()) {
                CStackPerspective stack = createStack(entry.getValue());
                stacks.put(entry.getKey(), stack);
            }
        }
        return stacks;
    }

    private CStackPerspective createStack(List<IEditorTool<T>> tools) {
        CStackPerspective stack = new CStackPerspective();
        for (IEditorTool<T> tool : tools) {
            stack.add(new SingleCDockablePerspective(tool.getName()));
        }
        // Selects the first tool of each stack. This index exists because every list in the map
        // holds at least one tool.
        stack.setSelection(stack.getDockable(0));
        return stack;
    }

    @Override
    public boolean includes(String toolID) {
        return addedTools.keySet().contains(toolID);
    }

    @Override
    public SingleCDockable createBackup(String toolName) {
        
        // The name must have been registered; otherwise getTool returns null and the next line
        // throws NullPointerException.
        IEditorTool<T> tool = getTool(toolName);
                
        JComponent component = tool.getComponent();        
        
        DefaultSingleCDockable dockable;
        // Visibility-aware tools get a dockable that forwards shown and hidden notifications to
        // them.
        if (tool instanceof IVisibilityAware) {
            dockable = new VisibilityAwareSingleDockable(toolName, component, (IVisibilityAware)tool);
        } else {
            dockable = new DefaultSingleCDockable(toolName, toolName, component, new CAction[] {});
        }
        dockable.setCloseable(true);
        // Runs after the defaults are set, so a subclass can override closeability or add more
        // settings.
        customizeDockable(tool, dockable);
        
        return dockable;
       
    }

    protected void customizeDockable(IEditorTool<T> tool, DefaultCDockable dockable) {

    }

    @Override
    public Collection<IEditorTool<T>> getTools() {
        // Returns the map's live values view, so it reflects tools added later.
        return addedTools.values();
    }
    
    @Override
    public IEditorTool<T> getTool(String toolName) {
        return addedTools.get(toolName);
    }
    
}
