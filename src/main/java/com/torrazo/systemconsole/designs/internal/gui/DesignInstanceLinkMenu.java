/*
 * Attaches a popup menu to each added child that carries IDesignInstance itself. The popup holds
 * one submenu, labelled with the instance's design name. Its items come from makeItems: one per
 * device under the devices location that has a JTAG connection and a match other than NEVER with
 * the instance's design. Choosing an item links that device to the design through DeviceLinker.
 * Removal needs no work.
 */
package com.torrazo.systemconsole.designs.internal.gui;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignInstance;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceLinker;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Gives each design instance node a context menu that links the instance's design to one of the
 * compatible devices.
 */
public class DesignInstanceLinkMenu implements ISystemNode.INodeListener
{
    @Override
    public void childrenAdded(ISystemNode node, List<ISystemNode> added)
    {
        ISystemConsole console = node.getInterface(ISystemConsole.class);
        for (ISystemNode instanceNode : added) {
            // Route.THIS asks only this node, and children without the interface get no menu.
            final IDesignInstance instance = instanceNode.getInterface(IDesignInstance.class, IInterfaceContext.Route.THIS);
            if (instance == null)
                continue;
            JPopupMenu menu = new JPopupMenu();
            // The label is formatted by makeName from the design's node name.
            SystemConsolePopupMenuListener linkMenu = new SystemConsolePopupMenuListener(console,
                    DeviceLinkMenu.makeName(DesignMenuStrings.LINK_INSTANCE_TO, instance.getDesign().getNode()))
            {
                @Override
                List<JMenuItem> getItems()
                {
                    return makeItems(sys, instance.getDesign());
                }
            };
            menu.add(linkMenu.getMenu());
            // The listener is added as a submenu and also registered on the popup, so it receives
            // the popup's show and hide events.
            menu.addPopupMenuListener(linkMenu);
            // Stored on the node so other code can fetch it with getInterface(JPopupMenu.class).
            instanceNode.putInterface(JPopupMenu.class, menu);
        }
    }

    /** One item per linkable device that the design may match. */
    List<JMenuItem> makeItems(ISystemConsole sys, final IDesign design)
    {
        List<JMenuItem> result = new ArrayList<JMenuItem>();
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        for (ISystemNode n : fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.devices).getChildren()) {
            final IDevice device = n.getInterface(IDevice.class, IInterfaceContext.Route.THIS);
            // isLinkableDevice rejects null devices and devices without JTAG before
            // checkCompatibility runs, so device is never null there.
            if (!DeviceLinkMenu.isLinkableDevice(device)
                    || design.checkCompatibility(device, false).getDeviceMatch() == IDesign.MatchResult.NEVER)
                continue;
            result.add(new JMenuItem(new SystemConsoleAction(sys, device.getDeviceName(), false) {
                @Override
                protected void runAction()
                {
                    // Links the device to the instance's design, not to the instance node.
                    DeviceLinker.link(device, design);
                }
            }));
        }
        return result;
    }

    @Override
    public void childrenRemoved(ISystemNode node, List<ISystemNode> removed)
    {
    }
}
