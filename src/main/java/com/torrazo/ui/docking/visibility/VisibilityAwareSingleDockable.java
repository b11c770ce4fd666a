/*
 * Single dockable that uses one name as both its id and title, has no extra actions, and forwards
 * shown, hidden and getName calls to a wrapped visibility-aware item.
 */
package com.torrazo.ui.docking.visibility;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CAction;

import javax.swing.JComponent;

public class VisibilityAwareSingleDockable extends DefaultSingleCDockable implements IVisibilityAware {
    
    private final IVisibilityAware visibilityAwareItem;

    public VisibilityAwareSingleDockable(String name, JComponent component, IVisibilityAware visibilityAwareItem) {
        super(name, name, component, new CAction[] {});
        this.visibilityAwareItem = visibilityAwareItem;
    }

    @Override
    public void shown() {
        this.visibilityAwareItem.shown();
    }

    @Override
    public void hidden() {
        this.visibilityAwareItem.hidden();
    }

    /**
     * The name comes from the wrapped item, so it can differ from the id passed to the
     * constructor.
     */
    @Override
    public String getName() {
        return visibilityAwareItem.getName();
    }
    
}
