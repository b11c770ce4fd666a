/*
 * Builds device link trees and keeps them current. One listener watches both the devices node and
 * the designs node. Real devices added under devices get a DeviceTreeBuilder. Any design addition,
 * removal or change refreshes every device's builder using the shared hopeful flag.
 */
package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IInterfaceContext.Route;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;

import java.util.List;

/**
 * Gives every device that appears under /devices a DeviceTreeBuilder, and refreshes the devices'
 * links whenever the loaded designs change.
 */
public class DevicesListener implements ISystemNode.INodeListener2 {
	private final ISystemNode devices;
	private final ISystemNode designs;
	private boolean hopeful;

	public static DevicesListener createAndInstall(ISystemConsole sys) {
		ISystemFilesystem fs = sys.getVirtualFilesystem();
		DevicesListener dl = new DevicesListener(
				fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.devices),
				fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.designs));
		// Stored on the devices node, where DeviceLinker looks the listener up to read or set the
		// hopeful flag.
		dl.devices.putInterface(DevicesListener.class, dl);
		AbstractNodeListener.attach(dl.devices, dl);
		AbstractNodeListener.attach(dl.designs, dl);
		return dl;
	}

	private DevicesListener(ISystemNode devices, ISystemNode designs) {
		this.devices = devices;
		this.designs = designs;
	}

	public void uninstall() {
		devices.removeNodeListener(this);
		designs.removeNodeListener(this);
		// Clearing the interface stops DeviceLinker's lookups from finding a listener that no
		// longer listens.
		devices.putInterface(DevicesListener.class, null);
	}

	boolean isHopeful() {
		return hopeful;
	}

	/**
	 * Whether a design whose usercode is the default may still auto-link.
	 */
	void setHopeful(boolean hopeful) {
		this.hopeful = hopeful;
		// The flag feeds each device's auto-link matching, so every builder is refreshed at once.
		refreshAll();
	}

	void refreshAll() {
		for (ISystemNode n : devices.getChildren()) {
			DeviceTreeBuilder builder = n.getInterface(DeviceTreeBuilder.class, Route.THIS);
			if (builder != null)
				builder.refresh(hopeful);
		}
	}

	@Override
	public void childrenAdded(ISystemNode parent, List<ISystemNode> children) {
		// Additions anywhere other than the devices node are treated as design changes.
		if (parent != devices) {
			refreshAll();
			return;
		}
		for (ISystemNode n : children) {
			IDevice device = n.getInterface(IDevice.class, Route.THIS);
			// Virtual devices are skipped because they hold their own instance. An existing
			// builder means the node was already attached.
			if (device != null && !(device instanceof VirtualDevice)
					&& n.getInterface(DeviceTreeBuilder.class, Route.THIS) == null)
				DeviceTreeBuilder.attach(device, this);
		}
	}

	@Override
	public void childrenRemoved(ISystemNode parent, List<ISystemNode> children) {
		if (parent == designs)
			refreshAll();
	}

	@Override
	public void nodeChanged(ISystemNode parent, Object state) {
		if (parent == designs)
			refreshAll();
	}
}
