package com.torrazo.ui.util;

import com.torrazo.ui.util.weblauncher.WebBrowserLauncher;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Swing helpers.
 */
public class UiUtils {

    public static void invokeAndWait(Runnable job) {
        invokeAndWait(job, null);
    }

    /**
     * Runs the job on the event dispatch thread and waits for it. A failure is logged to the
     * logger, or printed when there is none.
     */
    public static void invokeAndWait(Runnable job, Logger logger) {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                job.run();
            } else {
                SwingUtilities.invokeAndWait(job);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException | RuntimeException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (logger != null) {
                logger.log(Level.SEVERE, cause.getMessage(), cause);
            } else {
                cause.printStackTrace();
            }
        }
    }

    /**
     * Places the window in the middle of the bounds.
     */
    public static void centerDialog(Rectangle bounds, Window window) {
        window.setLocation(bounds.x + (bounds.width - window.getWidth()) / 2,
                bounds.y + (bounds.height - window.getHeight()) / 2);
    }

    public static String getStackTrace(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public static void openUrl(String url) {
        WebBrowserLauncher.openUrl(url);
    }
}
