/*
 * Keys of the desktop's texts; each constant prints as the resource string looked up for it, not
 * as its name.
 */
package com.torrazo.systemconsole.gui.desktop;

import com.torrazo.utilities.StringResource;

/**
 * Texts of the desktop window.
 */
public enum DesktopStrings {
    HELP,
    HELP_SYSTEM_CONSOLE,
    HELP_SYSTEM_CONSOLE_ACCELERATOR,
    HELP_SYSTEM_CONSOLE_MNEMONIC,
    ABOUT,
    ABOUT_TEXT_FORMAT;

    @Override
    public String toString() {
        return StringResource.getResourceString(this);
    }
}
