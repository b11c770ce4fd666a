/*
 * Builds right-click menus for device nodes as they appear under the node this listener watches.
 * For each added node that exposes an IDevice, it attaches a new JPopupMenu to that node as an
 * interface. Virtual devices get a submenu for linking real devices to them, plus a delete action.
 * Other devices get submenus for linking to a design and for programming with a design's SOF file.
 * The make...Menu methods fill these submenus from the current children of the console's devices
 * and designs filesystem locations, and each item wraps a SystemConsoleAction so the chosen change
 * runs as a console task.
 */
package com.torrazo.systemconsole.designs.internal.gui;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceLinker;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceTreeBuilder;
import com.torrazo.systemconsole.designs.internal.hybrid.VirtualDevice;
import com.torrazo.systemconsole.designs.internal.quartus_designs.DeviceMatch;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOFFile;
import com.torrazo.systemconsole.internal.core.SystemNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Holds no state of its own; each childrenAdded call builds its menus independently of earlier
 * calls.
 */
public class DeviceLinkMenu implements ISystemNode.INodeListener
{
    /**
     * Placeholder design that wraps a node with an empty name, answers MAYBE for any device and
     * cannot be instantiated; the Unlink action uses it when an auto-link design exists.
     */
    public static class BlankDesign implements IDesign
    {
        private final ISystemNode node;

        public BlankDesign()
        {
            node = new SystemNode("");
        }

        @Override
        public ISystemNode getNode()
        {
            return node;
        }

        @Override
        public IDeviceMatch checkCompatibility(IDevice device, boolean hopeful)
        {
            // Answers MAYBE for every device and ignores the hopeful flag.
            return new DeviceMatch(MatchResult.MAYBE);
        }

        @Override
        public ISystemNode instantiate(ISystemNode parent, String instanceName) throws Exception
        {
            // Instantiating always throws, so no instance can be created from this design.
            throw new UnsupportedOperationException();
        }
    }

    public DeviceLinkMenu()
    {
    }

    /**
     * Skips added nodes that lack an IDevice interface and gives every other added node a fresh
     * popup menu.
     */
    @Override
    public void childrenAdded(ISystemNode node, List<ISystemNode> added)
    {
        // The console is looked up once from the parent node and shared by all submenus and
        // actions built in this call.
        ISystemConsole console = node.getInterface(ISystemConsole.class);
        for (ISystemNode deviceNode: added) {
            final IDevice device = deviceNode.getInterface(IDevice.class);
            if (device == null)
                continue;
            JPopupMenu menu = new JPopupMenu();
            // The runtime type picks the layout: a VirtualDevice gets link-from and delete
            // entries, and any other device gets link-to and program entries.
            boolean virtual = (device instanceof VirtualDevice);
            if (virtual) {
                SystemConsolePopupMenuListener linkPopupMenu = new SystemConsolePopupMenuListener(console,
                        DesignMenuStrings.LINK_FROM_DEVICE.toString())
                {
                    @Override
                    List<JMenuItem> getItems()
                    {
                        return makeVirtualDeviceMenu(sys, device);
                    }
                };
                menu.add(linkPopupMenu.getMenu());
                // Each submenu listener is also registered as a popup listener on the outer menu,
                // and its items come from getItems, which here delegates to makeVirtualDeviceMenu.
                menu.addPopupMenuListener(linkPopupMenu);
                menu.add(new SystemConsoleAction(console, DesignMenuStrings.DELETE_VIRTUAL.toString(), false) {
                    @Override
                    protected void runAction()
                    {
                        // Runs through SystemConsoleAction, so the deletion happens inside a
                        // queued console task rather than in the click handler itself.
                        DeviceLinker.deleteInstance((VirtualDevice) device);
                    }
                });
            } else {
                SystemConsolePopupMenuListener linkPopupMenu = new SystemConsolePopupMenuListener(console,
                        DesignMenuStrings.LINK_DEVICE_TO.toString())
                {
                    @Override
                    List<JMenuItem> getItems()
                    {
                        return makeDeviceMenu(sys, device);
                    }
                };
                menu.add(linkPopupMenu.getMenu());
                menu.addPopupMenuListener(linkPopupMenu);

                SystemConsolePopupMenuListener programPopupMenu = new SystemConsolePopupMenuListener(console,
                        DesignMenuStrings.PROGRAM_DEVICE.toString())
                {
                    @Override
                    List<JMenuItem> getItems()
                    {
                        return makeProgramDeviceMenu(sys, device);
                    }
                };
                menu.add(programPopupMenu.getMenu());
                menu.addPopupMenuListener(programPopupMenu);
            }
            deviceNode.putInterface(JPopupMenu.class, menu);
        }
    }

    /**
     * Builds the link-to entries for a real device in this order: an optional auto-link entry,
     * then each design whose match is not NEVER followed by the virtual devices made from that
     * design, then Unlink. A device without a JTAG connection gets an empty list.
     */
    List<JMenuItem> makeDeviceMenu(ISystemConsole sys, IDevice device)
    {
        if (!isLinkableDevice(device)) {
            return Collections.emptyList();
        }
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        List<JMenuItem> result = new ArrayList<>();
        // Groups the virtual devices under the devices location by their design, so each group can
        // be listed right after its design's entry; the grouping relies on IDesign equality as a
        // HashMap key.
        Map<IDesign, List<VirtualDevice>> virtualDevices = new HashMap<>();
        for (ISystemNode node: fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.devices).getChildren()) {
            IDevice dev = node.getInterface(IDevice.class, IInterfaceContext.Route.THIS);
            if (dev instanceof VirtualDevice) {
                VirtualDevice vdev = (VirtualDevice) dev;
                IDesign design = vdev.getDesign();
                List<VirtualDevice> deviceList = virtualDevices.get(design);
                if (deviceList == null)
                    virtualDevices.put(design, deviceList = new ArrayList<>());
                deviceList.add(vdev);
            }
        }
        // Link state is read only from the device node itself (Route.THIS); without it there is no
        // linked design, no auto-link design and autoLinked is false, so only Unlink ends up
        // selected.
        DeviceTreeBuilder.DeviceLinkState deviceLinkState = device.getNode().getInterface(DeviceTreeBuilder.DeviceLinkState.class, IInterfaceContext.Route.THIS);
        final IDesign linkedDesign = deviceLinkState != null ? deviceLinkState.getLinkedDesign() : null;
        boolean autoLinked = deviceLinkState != null && deviceLinkState.isAutoLinked();
        final IDesign autoLinkDesign = deviceLinkState != null ? deviceLinkState.getAutoLinkDesign() : null;
        if (autoLinkDesign != null) {
            // The auto-link design's name is inserted into the AUTO_LINK format to label the
            // entry, which is selected when the device is currently auto-linked.
            String autoLinkMessage = String.format(DesignMenuStrings.AUTO_LINK.toString(), autoLinkDesign.getNode().getName());
            result.add(new JRadioButtonMenuItem(new SystemConsoleAction(sys, autoLinkMessage, autoLinked) {
                @Override
                protected void runAction() {
                    // Same request that Unlink sends when no auto-link design exists: a link with
                    // a null design.
                    DeviceLinker.link(device, null);
                }
            }));
        }
        Collection<ISystemNode> designNodes = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.designs).getChildren();
        for (final ISystemNode designNode: designNodes) {
            final IDesign design = designNode.getInterface(IDesign.class, IInterfaceContext.Route.THIS);
            // Designs without an IDesign interface or with a NEVER match are left out, while MAYBE
            // and YES both appear. An entry is selected only when it is the linked design by
            // reference and the link is not automatic, so an auto-linked device shows its
            // auto-link entry selected instead.
            if (design != null && design.checkCompatibility(device, false).getDeviceMatch() != IDesign.MatchResult.NEVER) {
                result.add(new JRadioButtonMenuItem(new SystemConsoleAction(sys, design.getNode().getName(),
                        linkedDesign == design && !autoLinked)
                {
                    @Override
                    public void runAction()
                    {
                        DeviceLinker.link(device, design);
                    }
                }));
                // Virtual devices of this design follow its entry and are always shown unselected.
                List<VirtualDevice> deviceList = virtualDevices.get(design);
                if (deviceList != null) {
                    for (final VirtualDevice vdev: deviceList) {
                        result.add(new JRadioButtonMenuItem(new SystemConsoleAction(sys, vdev.getNode().getName(), false) {
                            @Override
                            public void runAction()
                            {
                                DeviceLinker.linkInstance(device, vdev);
                            }
                        }));
                    }
                }
            }
        }
        // Evaluated when the menu is built, not when Unlink is clicked, so the choice between
        // BlankDesign and null reflects the link state at build time.
        final boolean hasAutoLinkDesign = autoLinkDesign != null;
        // With an auto-link design present, unlinking links to a blank design instead of clearing the link
        result.add(new JRadioButtonMenuItem(new SystemConsoleAction(sys, DesignMenuStrings.UNLINK.toString(),
                linkedDesign == null && !autoLinked)
        {
            @Override
            protected void runAction()
            {
                DeviceLinker.link(device, hasAutoLinkDesign ? new BlankDesign() : null);
            }
        }));
        return result;
    }

    /**
     * Offers each design whose match is not NEVER and that has exactly one SOF file. A disabled
     * placeholder is added when none qualify, and a device without a JTAG connection gets an empty
     * list.
     */
    List<JMenuItem> makeProgramDeviceMenu(ISystemConsole sys, IDevice device)
    {
        if (!isProgrammableDevice(device)) {
            return Collections.emptyList();
        }
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        List<JMenuItem> result = new ArrayList<>();
        boolean hasSuitableDesigns = false;
        Collection<ISystemNode> designNodes = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.designs).getChildren();
        for (final ISystemNode designNode: designNodes) {
            final IDesign design = designNode.getInterface(IDesign.class, IInterfaceContext.Route.THIS);
            // A node without an IDesign interface is treated as NEVER, so it drops out along with
            // the incompatible designs.
            IDesign.MatchResult compat = design != null ? design.checkCompatibility(device, false).getDeviceMatch() : IDesign.MatchResult.NEVER;
            if (compat == IDesign.MatchResult.NEVER) {
                continue;
            }
            SOFFile sofFileNode = getSofFileNode(design);
            if (sofFileNode == null) {
                continue;
            }
            // The file is taken when the menu is built, and the action programs that same File
            // object when clicked.
            final File sofFile = sofFileNode.getFile();
            // Selection marks a YES match. For example, design A (YES) and design B (MAYBE), each
            // with one SOF file, give two entries with only A selected.
            result.add(new JRadioButtonMenuItem(new SystemConsoleAction(sys, design.getNode().getName(),
                    compat == IDesign.MatchResult.YES)
            {
                @Override
                public void runAction()
                {
                    // The JTAG connection and its IDeviceProgram service are looked up when the
                    // task runs, not when the menu is built.
                    final IDeviceConnection jtagConn = device.getConnection(IDeviceConnection.Type.JTAG);
                    final IDeviceProgram deviceProgram = jtagConn.getNode().getInterface(IDeviceProgram.class, IInterfaceContext.Route.THIS);
                    try {
                        deviceProgram.programDevice(sofFile);
                    } catch (Exception e) {
                        // Programming exceptions are caught and printed here, so they never reach
                        // SystemConsoleAction's severe logging.
                        e.printStackTrace();
                    }
                }
            }));
            hasSuitableDesigns = true;
        }
        // The placeholder appears only when every design was skipped, including when the designs
        // location has no children.
        if (!hasSuitableDesigns) {
            JRadioButtonMenuItem noDesignsItem = new JRadioButtonMenuItem(DesignMenuStrings.NO_COMPATIBLE_DESIGNS.toString());
            noDesignsItem.setEnabled(false);
            result.add(noDesignsItem);
        }
        return result;
    }

    // Returns the design's SOF file only when it has exactly one
    private SOFFile getSofFileNode(IDesign design) {
        List<SOFFile> sofFiles = new ArrayList<SOFFile>();
        List<ISystemNode> children = design.getNode().getChildren();
        for (ISystemNode child : children) {
            SOFFile sofFile = child.getInterface(SOFFile.class, IInterfaceContext.Route.THIS);
            if (sofFile != null) {
                sofFiles.add(sofFile);
            }
        }
        // Zero SOF children and several SOF children both give null; for example, a design with
        // two SOF files is left out of the program menu.
        return sofFiles.size() == 1 ? sofFiles.get(0) : null;
    }

    /**
     * Lists each device under the devices location that has a JTAG connection and is not NEVER for
     * the virtual device's design. Callers must pass a VirtualDevice, because the cast below
     * requires it.
     */
    List<JMenuItem> makeVirtualDeviceMenu(ISystemConsole sys, IDevice vdevice)
    {
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        List<JMenuItem> result = new ArrayList<>();
        List<ISystemNode> deviceNodes = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.devices).getChildren();
        for (ISystemNode node: deviceNodes) {
            IDevice device = node.getInterface(IDevice.class, IInterfaceContext.Route.THIS);
            if (!isLinkableDevice(device))
                continue;
            final VirtualDevice vdev = (VirtualDevice) vdevice;
            // Compatibility is judged by the design the virtual device came from, not by any
            // design linked to the real device.
            if (vdev.getDesign().checkCompatibility(device, false).getDeviceMatch() == IDesign.MatchResult.NEVER)
                continue;
            result.add(new JMenuItem(new SystemConsoleAction(sys, device.getDeviceName(), false) {
                @Override
                public void runAction()
                {
                    DeviceLinker.linkInstance(device, vdev);
                }
            }));
        }
        return result;
    }

    /**
     * Fills the format's placeholder with the node's name; a null node passes a null name to
     * String.format.
     */
    static String makeName(DesignMenuStrings format, ISystemNode node)
    {
        String nodeName = (node != null) ? node.getName() : null;
        return String.format(format.toString(), nodeName);
    }

    /**
     * Devices leaving the tree trigger no cleanup; menus already attached to removed nodes are not
     * detached here.
     */
    @Override
    public void childrenRemoved(ISystemNode node, List<ISystemNode> removed)
    {
    }

    /**
     * A device is linkable only if it is non-null and offers a JTAG connection.
     */
    static boolean isLinkableDevice(IDevice device)
    {
        return device != null && device.getConnection(IDeviceConnection.Type.JTAG) != null;
    }

    /**
     * Uses the same JTAG test as isLinkableDevice, so any device offered for linking is also
     * offered for programming.
     */
    static boolean isProgrammableDevice(IDevice device)
    {
        return device != null && device.getConnection(IDeviceConnection.Type.JTAG) != null;
    }
}
