package com.torrazo.ui.app.base;

import java.net.URL;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon of a log message by its level: error for SEVERE, warning for WARNING, info for the rest.
 */
public class BasicMessageIconProvider {

    public Icon getIcon(Level level) {
        String name = level.intValue() >= Level.SEVERE.intValue() ? "error"
                : level.intValue() >= Level.WARNING.intValue() ? "warning" : "info";
        URL url = BasicMessageIconProvider.class.getResource("icons/" + name + ".png");
        return url == null ? null : new ImageIcon(url);
    }
}
