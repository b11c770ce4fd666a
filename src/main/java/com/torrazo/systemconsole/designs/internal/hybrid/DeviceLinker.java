package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IInterfaceContext.Route;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignInstance;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.util.Collections;

/**
 * Links designs to devices, and makes virtual devices holding design instances.
 */
public class DeviceLinker {

	/**
	 * Link a design to a device. A null design returns the device to auto-linking.
	 */
	public static void link(IDevice device, IDesign design) {
		DeviceTreeBuilder builder = getBuilder(device);
		if (design == null) {
			builder.autoLink(getListener(device.getNode()).isHopeful());
		} else {
			builder.link(design, false);
		}
	}

	/**
	 * Link the instance held by a virtual device to a real device.
	 */
	public static void linkInstance(IDevice device, VirtualDevice vdev) {
		IDesignInstance instance = findInstance(vdev.getNode());
		if (instance == null)
			throw new IllegalStateException("No design instance at " + vdev.getNode().getPath());
		getBuilder(device).linkInstance(instance);
	}

	/**
	 * Make a virtual device under /devices holding a new instance of the design.
	 *
	 * @param instanceName name of the virtual device; the design's name if null or empty
	 * @return the virtual device's node
	 */
	public static ISystemNode instantiate(IDesign design, String instanceName) {
		ISystemFilesystem fs = design.getNode().getInterface(ISystemFilesystem.class);
		ISystemNode devices = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.devices);
		String name = (instanceName == null || instanceName.isEmpty()) ? design.getNode().getName() : instanceName;
		if (devices.getChildByName(name) != null) {
			int i = 2;
			while (devices.getChildByName(name + i) != null)
				i++;
			name = name + i;
		}
		ISystemNode node = new SystemNode(name);
		VirtualDevice vdev = new VirtualDevice(node, design);
		node.putInterface(IDevice.class, vdev);
		node.putInterface(VirtualDevice.class, vdev);
		node.putInterface(DeviceTreeBuilder.DeviceLinkState.class, new DeviceTreeBuilder.DeviceLinkState(design, false));
		devices.addChild(node);
		try {
			design.instantiate(node, design.getNode().getName());
		} catch (Exception e) {
			devices.removeChildren(Collections.singletonList(node));
			throw new RuntimeException(e.getMessage(), e);
		}
		ServiceManager.addServiceInstanceLink(fs, node, IDevice.class);
		return node;
	}

	/**
	 * Remove a virtual device; devices linked to its instance are unlinked.
	 */
	public static void deleteInstance(VirtualDevice vdev) {
		ISystemNode devices = vdev.getNode().getParent();
		IDesignInstance instance = findInstance(vdev.getNode());
		for (ISystemNode n : devices.getChildren()) {
			DeviceTreeBuilder builder = n.getInterface(DeviceTreeBuilder.class, Route.THIS);
			if (builder != null && instance != null && builder.getLinkedInstance() == instance)
				builder.link(null, false);
		}
		devices.removeChildren(Collections.singletonList(vdev.getNode()));
	}

	/**
	 * Tell the devices that the designs under parent have changed.
	 */
	public static void fireDesignChanged(ISystemNode parent) {
		parent.fireNodeChanged(IDesign.class);
	}

	public static void setHopefulLink(ISystemConsole sys, boolean hopeful) {
		getListener(sys.getVirtualFilesystem().getRoot()).setHopeful(hopeful);
	}

	/**
	 * @return the name of the design linked to the device, or null
	 */
	public static String getDesignName(IDevice device) {
		DeviceTreeBuilder.DeviceLinkState state = device.getNode().getInterface(DeviceTreeBuilder.DeviceLinkState.class, Route.THIS);
		IDesign design = state != null ? state.getLinkedDesign() : null;
		return design != null ? design.getNode().getName() : null;
	}

	private static DeviceTreeBuilder getBuilder(IDevice device) {
		DeviceTreeBuilder builder = device.getNode().getInterface(DeviceTreeBuilder.class, Route.THIS);
		if (builder == null)
			throw new IllegalArgumentException("Cannot link designs to " + device.getNode().getPath());
		return builder;
	}

	private static DevicesListener getListener(ISystemNode anyNode) {
		ISystemFilesystem fs = anyNode.getInterface(ISystemFilesystem.class);
		return fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.devices).getInterface(DevicesListener.class, Route.THIS);
	}

	private static IDesignInstance findInstance(ISystemNode node) {
		for (ISystemNode child : node.getChildren()) {
			IDesignInstance instance = child.getInterface(IDesignInstance.class, Route.THIS);
			if (instance != null)
				return instance;
		}
		return null;
	}
}
