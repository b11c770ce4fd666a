package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.core.IDesign;

import java.util.Collection;
import java.util.Collections;

/**
 * A device with no hardware behind it, holding an instance of a design (see
 * DeviceLinker.instantiate). Its instance can later be linked to a real device.
 */
public class VirtualDevice implements IDevice {
	private final ISystemNode node;
	private final IDesign design;

	VirtualDevice(ISystemNode node, IDesign design) {
		this.node = node;
		this.design = design;
	}

	public IDesign getDesign() {
		return design;
	}

	@Override
	public ISystemNode getNode() {
		return node;
	}

	@Override
	public String getDeviceName() {
		return node.getName();
	}

	@Override
	public <T> T getProperty(DeviceProperty name, Class<T> cls) {
		return null;
	}

	@Override
	public Collection<IDeviceConnection> getConnections() {
		return Collections.emptyList();
	}

	@Override
	public IDeviceConnection getConnection(IDeviceConnection.Type connType) {
		return null;
	}
}
