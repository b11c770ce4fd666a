/*
 * Desktop editor tool whose Swing component is a ChannelManager built for the given system
 * console, docked in the center area. getTclDump asks that manager for a Tcl dump; if this fails,
 * it prints the stack trace and returns null.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;

public class TransceiverGui extends AbstractDesktopEditorTool<ISystemConsole> {

    private ISystemConsole system = null;
    private ChannelManager manager = null;

    @Override
    public JComponent getComponent() {
        return manager;
    }

    public TransceiverGui(String name, ISystemConsole sys) {
        super(name);
        system = sys;
        // The manager is created here, so getComponent returns it from construction onward.
        manager = new ChannelManager(system, this);
    }

    @Override
    public IDesktopEditor.DockArea getPreferredDockArea() {
        return IDesktopEditor.DockArea.CENTER;
    }

    public String getTclDump() {
        String ret = null;
        try {
            ret = manager.createTclDump();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
