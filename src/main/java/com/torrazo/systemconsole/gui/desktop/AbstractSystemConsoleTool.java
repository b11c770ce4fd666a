/*
 * Base class for desktop tools over the System Console model; it sends their problems to the
 * "com.torrazo.debug.core" logger.
 */
package com.torrazo.systemconsole.gui.desktop;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the System Console's desktop tools; problems go to the console's log.
 */
public abstract class AbstractSystemConsoleTool extends AbstractDesktopEditorTool<ISystemConsole> {

    public AbstractSystemConsoleTool(String name) {
        super(name);
    }

    protected void log(Level level, String message, Throwable t) {
        Logger.getLogger("com.torrazo.debug.core").log(level, message, t);
    }

    protected void logException(Exception e) {
        // An exception is logged as severe, with its own message as the log text, which may be
        // null.
        log(Level.SEVERE, e.getMessage(), e);
    }
}
