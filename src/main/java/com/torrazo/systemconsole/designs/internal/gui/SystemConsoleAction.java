/*
 * Swing action whose click hands the subclass's runAction to the console as a MUTATOR-priority
 * task, logging any exception that runAction throws. It also reports a fixed selected state, so
 * radio button menu items built from it show the state chosen at construction.
 */
package com.torrazo.systemconsole.designs.internal.gui;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

abstract class SystemConsoleAction extends AbstractAction
{
    private final ISystemConsole sys;
    /**
     * Set once in the constructor and reported through getValue; this class provides no way to
     * change it.
     */
    private final boolean selected;

    SystemConsoleAction(ISystemConsole sys, String name, boolean selected)
    {
        super(name);
        this.sys = sys;
        this.selected = selected;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        sys.addTask(new SystemTask(TaskPriority.MUTATOR) {
            @Override
            public void run()
            {
                try {
                    SystemConsoleAction.this.runAction();
                } catch (Exception ex) {
                    SystemConsole.logSevere(ex.getMessage(), ex);
                }
            }
        });
    }

    // Reports the fixed selection state for radio button menu items
    @Override
    public Object getValue(String key)
    {
        // "SwingSelectedKey" is the value of Action.SELECTED_KEY, which Swing buttons built from
        // an action read as their selected state.
        if ("SwingSelectedKey".equals(key))
            return selected;
        return super.getValue(key);
    }

    protected abstract void runAction();
}
