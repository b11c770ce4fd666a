/*
 * Plugin provider that disables itself on construction and always reports itself as not installed;
 * install and uninstall do nothing.
 */
package com.torrazo.systemconsole.internal.plugin.gui;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.SystemPluginProvider;

/**
 * Plugin for the GUI widgets; disabled on creation and installs nothing.
 */
public class GuiPlugin extends SystemPluginProvider {
    public GuiPlugin() {
        try {
            // A failure to disable is printed, and construction still completes.
            setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean isInstalled() {
        return false;
    }

    @Override
    public void install(ISystemConsole sys) throws Exception {
    }

    @Override
    public void uninstall(ISystemConsole sys) throws Exception {
    }
}
