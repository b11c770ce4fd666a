package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.scripting.TCLCommand;

import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Utilities class impl. Contains one-off utility functions to get things easy.
 */
class Utilities {
    /**
     * The "GX: " prefix marks fine-level messages from this package.
     */
    static void logFine (String msg) {
        SystemConsole.logFine ("GX: " + msg);
    }
    static void logInfo(String msg) {
        SystemConsole.logInfo(msg);
    }
    static void logWarning(String msg) {
        SystemConsole.logWarning(msg);
    }
    static void logSevere(String msg, Throwable t) {
        SystemConsole.logSevere(msg, t);
    }

    static void promptMsgDialogBox(UserMsgPromptException e) {
        // Dialog option, these are constants from JOptionPane.
        // Option defined according to the error level of the input exception
        int dialogIcon = JOptionPane.INFORMATION_MESSAGE;
        // Tittle of the prompt dialog box, based on level as well.
        String title = null;

        // Levels are compared by identity, so only these three constants open a dialog.
        if (e.getLevel() == Level.INFO) {
            dialogIcon = JOptionPane.INFORMATION_MESSAGE;
            title = "Information";
        } else if (e.getLevel() == Level.WARNING) {
            dialogIcon = JOptionPane.WARNING_MESSAGE;
            title = "Warning";
        } else if (e.getLevel() == Level.SEVERE) {
            dialogIcon = JOptionPane.ERROR_MESSAGE;
            title = "Error";
        }

        // As long as we have some title, prompt it up.
        if (null != title) {
            // A null parent gives a dialog with no owner window. The call is modal and returns
            // once the user closes the dialog.
            JOptionPane.showMessageDialog (
                    null,
                    e.getMessage(),
                    title,
                    dialogIcon);
        } else {
            // Other levels are only logged quietly.
            logFine (e.toString());
        }
    }

    /**
     * Any other level, including OFF and null, is dropped without logging.
     */
    static void logMsg(TCLCommand.UserMsgLogException e) {
        if (e.getLevel() == Level.INFO) {
            logInfo(e.getMessage());
        } else if (e.getLevel() == Level.WARNING) {
            logWarning(e.getMessage());
        } else if (e.getLevel() == Level.SEVERE) {
            // A null throwable means only the message is logged, with no stack trace.
            logSevere(e.getMessage(), null);
        }
    }

    /**
     * Generic exceptions go only to the fine level, with the "GX: " prefix.
     */
    static void logMsg(Exception e) {
        logFine(e.toString());
    }
}
