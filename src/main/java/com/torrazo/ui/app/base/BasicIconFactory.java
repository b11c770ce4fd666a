/*
 * Loads editor icons on demand: getIcon builds a resource path from the lower-cased constant name
 * and wraps the image found there, or returns null when none exists.
 */
package com.torrazo.ui.app.base;

import java.net.URL;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons of the basic editors, read from icons/&lt;type in lower case&gt;.png next to this class.
 */
public class BasicIconFactory {

    public static enum IconType {
        HIDE_TOOL_WINDOW, HIDE_TOOL_WINDOW_INACTIVE,
        FLOATING, FLOATING_INACTIVE,
        FIX, FIX_INACTIVE,
        DOCKED, DOCKED_INACTIVE,
        MAXIMIZE, MAXIMIZE_INACTIVE,
        MINIMIZE, MINIMIZE_INACTIVE,
        AUTOHIDE_ON, AUTOHIDE_ON_INACTIVE,
        AUTOHIDE_OFF, AUTOHIDE_OFF_INACTIVE,
        FIND, CLEAR_SELECTION
    }

    public Icon getIcon(IconType type) {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so FIX_INACTIVE
        // becomes icons/fix_inactive.png.
        URL url = BasicIconFactory.class.getResource("icons/" + type.name().toLowerCase(Locale.ROOT) + ".png");
        return url == null ? null : new ImageIcon(url);
    }
}
