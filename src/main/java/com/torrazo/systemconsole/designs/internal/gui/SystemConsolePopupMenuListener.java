/*
 * Rebuilds a submenu each time its popup is about to show, from items that subclasses supply
 * through getItems. The items are built in a VIEW-priority task on the console, and the listener
 * waits for that task before replacing the submenu's contents.
 */
package com.torrazo.systemconsole.designs.internal.gui;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

abstract class SystemConsolePopupMenuListener implements PopupMenuListener {
    protected final ISystemConsole sys;
    private final JMenu menu;

    SystemConsolePopupMenuListener(ISystemConsole sys, String text) {
        this.sys = sys;
        menu = new JMenu(text);
    }

    JMenuItem getMenu() {
        return menu;
    }

    /**
     * Called each time the popup opens, and the returned list fully replaces the submenu's
     * previous items.
     */
    abstract List<JMenuItem> getItems();

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        Callable<List<JMenuItem>> callable = new Callable<List<JMenuItem>>() {
            @Override
            public List<JMenuItem> call() throws Exception {
                return getItems();
            }
        };
        try {
            // Blocks the listener's thread until the task yields the list.
            List<JMenuItem> items = sys.addTask(TaskPriority.VIEW, callable).get();
            // Clearing happens only after a successful result, so a failed or interrupted build
            // leaves the previous items in place.
            menu.removeAll();
            for (JMenuItem item : items) {
                menu.add(item);
            }
        } catch (InterruptedException e1) {
            // Restores the interrupt flag swallowed by get, so code further up the thread can
            // still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e1) {
            // Logs the cause, because the wrapping exception only reports that the task failed.
            SystemConsole.logSevere("Could not build submenu items", e1.getCause());
        }
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
