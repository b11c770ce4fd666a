package com.torrazo.systemconsole.designs.internal;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceTreeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Decorator that applies a set of extra commands to any node
 * with the IDevice interface.
 */
public class DeviceDesignsDecorator {

    /**
     * Checks if there is an IDevice available at the node.
     */
    public static DeviceDesignsDecorator create(ISystemNode node) {
        // As in DesignDecorator, only an IDevice on the node itself counts. A null return means
        // these commands do not apply.
        IDevice dev = node.getInterface(IDevice.class, IInterfaceContext.Route.THIS);
        return dev == null ? null : new DeviceDesignsDecorator(dev);
    }

    private DeviceDesignsDecorator(IDevice device) {
        this.device = device;
    }
    
    /**
     * Obtain a list of the paths of all connections that this device has.
     * 
     * @return The result, which should never be null. 
     */
    @ISystemPlugin.Command(name="get_connections",help="DEVICE_GET_CONNECTIONS")
    public List<String> getConnections() {
        // Each connection contributes its node's path. No connections give an empty list.
        Collection<IDeviceConnection> conns = device.getConnections();
        List<String> result = new ArrayList<String>();
        for (IDeviceConnection conn : conns)
            result.add(conn.getNode().getPath());
        return result;
    }

    /**
     * Obtain the design that is currently linked to that specific device.
     * 
     * @return path of the design, or null if no design exists.
     */
    @ISystemPlugin.Command(name="get_design",help="DEVICE_GET_DESIGN")
    public String getDesign() {
        // The linked design is read from the DeviceLinkState on the device node itself. Having no
        // link state and having no linked design both give null.
        DeviceTreeBuilder.DeviceLinkState linkState = device.getNode().getInterface(DeviceTreeBuilder.DeviceLinkState.class, IInterfaceContext.Route.THIS);
        IDesign design = linkState == null ? null : linkState.getLinkedDesign();
        return design == null ? null : design.getNode().getPath();
    }

    @ISystemPlugin.Command(name="download_sof", remoteSafe=false, help="DEVICE_DOWNLOAD_SOF")
    public void downloadSof(String sofPath) throws Exception {
        // Obtain JTAG connection
        IDeviceConnection conn = device.getConnection(IDeviceConnection.Type.JTAG);
        // The checks run in order: JTAG connection, programmer interface, then file existence. The
        // first missing piece determines the error, and the device is programmed only if all three
        // pass.
        if (conn == null) {
            throw new Exception("This device does not have a JTAG connection");
        }
        IDeviceProgram programmer = conn.getNode().getInterface(IDeviceProgram.class);
        if (programmer == null) {
            throw new Exception("The device at path " + device.getNode().getPath() +
                    " does not support programming SOFs." );
        }
        File sofFile = new File(sofPath);
        if (!sofFile.exists()) {
            throw new Exception("Specified SOF file doesn't exist: " + sofFile);
        }
        programmer.programDevice(sofFile);
    }

    private final IDevice device;
}
