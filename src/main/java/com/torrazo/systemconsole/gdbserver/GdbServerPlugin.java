/*
 * Adds two nodes on install and removes them on uninstall: a Tcl extension node under the
 * "scripting" contribution point, whose extension offers the gdbserver service, and a control
 * panel tool on the desktop. The two node fields record what was added. Repeated installs
 * therefore do not duplicate either node, and uninstall detaches exactly those nodes from their
 * parents.
 */
package com.torrazo.systemconsole.gdbserver;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.gdbserver.gui.GDBServerControlPanel;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;
import com.torrazo.ui.app.IDesktopEditorTool;

import java.util.Collections;

/**
 * Installs the gdbserver service type into the Tcl extension registry and the GDB server control
 * panel on the desktop.
 */
public class GdbServerPlugin extends SystemPluginProvider
{
    private ISystemNode extNode;
    private ISystemNode panelNode;

    @Override
    public boolean isInstalled()
    {
        // Only the extension node counts here. Without a scripting point the plugin reports itself
        // as not installed, even though the panel was added.
        return extNode != null;
    }

    @Override
    public void install(ISystemConsole sys) throws Exception
    {
        if (extNode != null)
            return;
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        ISystemNode scripting = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions)
                .getChildByName("scripting");
        if (scripting != null)
        {
            extNode = new SystemNode("GDB Server TCL Extension");
            extNode.putInterface(ISystemConsoleTclExtension.class, new GdbServerTclExtension(sys));
            scripting.addChild(extNode);
        }
        // The panel has its own guard because, when no scripting point exists, install can run
        // again and must not add a second panel.
        if (panelNode != null)
            return;
        // Add the GDB server control panel to the desktop
        ISystemNode desktopNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
        panelNode = new SystemNode("GDB Server Control Panel");
        panelNode.putInterface(IDesktopEditorTool.class, new GDBServerControlPanel("GDB Server Control Panel"));
        desktopNode.addChild(panelNode);
    }

    @Override
    public void uninstall(ISystemConsole sys) throws Exception
    {
        if (extNode != null)
        {
            // Each node is removed through its parent and its field is cleared, so a later install
            // adds it afresh.
            extNode.getParent().removeChildren(Collections.singletonList(extNode));
            extNode = null;
        }
        if (panelNode != null)
        {
            panelNode.getParent().removeChildren(Collections.singletonList(panelNode));
            panelNode = null;
        }
    }
}
