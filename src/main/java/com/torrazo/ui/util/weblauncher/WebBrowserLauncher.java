package com.torrazo.ui.util.weblauncher;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a URL in the desktop's browser, or a local path (file or folder) with its desktop
 * application. Failures are logged.
 */
public class WebBrowserLauncher {

    public static void openUrl(final String url) {
        // Opening can block, so it runs on its own thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    File file = new File(url);
                    if (file.exists()) {
                        Desktop.getDesktop().open(file);
                    } else {
                        Desktop.getDesktop().browse(new URI(url));
                    }
                } catch (Exception e) {
                    Logger.getLogger("com.torrazo.debug.core").log(Level.WARNING, "Unable to open " + url, e);
                }
            }
        }, "open " + url).start();
    }
}
