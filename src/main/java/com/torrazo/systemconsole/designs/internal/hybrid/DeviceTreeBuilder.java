package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IInterfaceContext.Route;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignInstance;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the tree of a device node: under "(link)" one hybrid node per connection of the device,
 * mirroring the connection's nodes, and beside it the instance of the design linked to the device.
 */
public class DeviceTreeBuilder implements ILinkedDesignProvider {
	static final String LINK_NODE_NAME = "(link)";

	/**
	 * Which design a device is linked to. An auto-linked device follows the one loaded design that
	 * matches it (its auto-link design).
	 */
	public static class DeviceLinkState {
		private IDesign linkedDesign;
		private boolean autoLinked;
		private IDesign autoLinkDesign;

		DeviceLinkState(IDesign linkedDesign, boolean autoLinked) {
			this.linkedDesign = linkedDesign;
			this.autoLinked = autoLinked;
		}

		public IDesign getLinkedDesign() {
			return linkedDesign;
		}

		public boolean isAutoLinked() {
			return autoLinked;
		}

		public IDesign getAutoLinkDesign() {
			return autoLinkDesign;
		}
	}

	private final IDevice device;
	private final DeviceLinkState state = new DeviceLinkState(null, true);
	private final DuplicateSystemNode.DuplicateHolder duplicates = new DuplicateSystemNode.DuplicateHolder();
	private final ISystemNode linkNode = new SystemNode(LINK_NODE_NAME);
	private final Map<IDeviceConnection, HybridSystemNode> roots = new HashMap<IDeviceConnection, HybridSystemNode>();
	private IDesignInstance instance;
	/** The node holding the instance: the device node, or a virtual device's node. */
	private ISystemNode instanceOwner;

	/**
	 * Start building the tree of a device node, and keep it up to date as connections come and go.
	 */
	static DeviceTreeBuilder attach(IDevice device, final DevicesListener listener) {
		final DeviceTreeBuilder builder = new DeviceTreeBuilder(device);
		ISystemNode node = device.getNode();
		node.putInterface(DeviceTreeBuilder.class, builder);
		node.putInterface(DeviceLinkState.class, builder.state);
		node.addChild(builder.linkNode);
		final ISystemNode.INodeListener2 nl = new ISystemNode.INodeListener2() {
			@Override
			public void childrenAdded(ISystemNode parent, List<ISystemNode> children) {
			}

			@Override
			public void childrenRemoved(ISystemNode parent, List<ISystemNode> children) {
			}

			@Override
			public void nodeChanged(ISystemNode parent, Object change) {
				if (change == IDevice.class)
					builder.refresh(listener.isHopeful());
			}
		};
		AbstractNodeListener.attach(node, nl);
		builder.refresh(listener.isHopeful());
		return builder;
	}

	private DeviceTreeBuilder(IDevice device) {
		this.device = device;
	}

	@Override
	public IDesignInstance getLinkedInstance() {
		return instance;
	}

	@Override
	public DuplicateSystemNode.DuplicateHolder getDuplicateHolder() {
		return duplicates;
	}

	/** Return to following the auto-link design. */
	void autoLink(boolean hopeful) {
		state.autoLinked = true;
		refresh(hopeful);
	}

	/**
	 * Follow the device's connections, the loaded designs (for auto-linking) and the linked
	 * design's changes.
	 */
	void refresh(boolean hopeful) {
		updateConnections();
		state.autoLinkDesign = findAutoLinkDesign(hopeful);
		if (state.autoLinked && state.linkedDesign != state.autoLinkDesign) {
			link(state.autoLinkDesign, true);
		} else if (state.linkedDesign != null && state.linkedDesign.getNode().getParent() == null) {
			// The linked design was removed.
			link(null, state.autoLinked);
		} else {
			designChanged();
		}
	}

	/**
	 * Link a design, making a new instance of it under the device node. A null design unlinks; a
	 * design that cannot be instantiated links without an instance.
	 */
	void link(IDesign design, boolean autoLinked) {
		IDesignInstance newInstance = null;
		if (design != null) {
			removeInstance();
			try {
				ISystemNode n = design.instantiate(device.getNode(), design.getNode().getName());
				newInstance = n.getInterface(IDesignInstance.class, Route.THIS);
				instanceOwner = device.getNode();
			} catch (UnsupportedOperationException e) {
				// e.g. a blank design: linked, but nothing to instantiate
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		setInstance(design, newInstance, autoLinked);
	}

	/**
	 * Link an instance that lives elsewhere (on a virtual device).
	 */
	void linkInstance(IDesignInstance other) {
		removeInstance();
		setInstance(other.getDesign(), other, false);
	}

	private void setInstance(IDesign design, IDesignInstance newInstance, boolean autoLinked) {
		if (design == null)
			removeInstance();
		instance = newInstance;
		state.linkedDesign = design;
		state.autoLinked = autoLinked;
		designChanged();
		device.getNode().fireNodeChanged(IDesign.class);
	}

	/** Drop the instance, if this device made it. */
	private void removeInstance() {
		if (instance != null && instanceOwner == device.getNode())
			device.getNode().removeChildren(Collections.singletonList(instance.getNode()));
		instance = null;
		instanceOwner = null;
	}

	void designChanged() {
		for (HybridSystemNode root : new ArrayList<HybridSystemNode>(roots.values()))
			root.designChanged();
	}

	/**
	 * One hybrid root for each connection of the device, named by the connection type.
	 */
	private void updateConnections() {
		List<IDeviceConnection> conns = new ArrayList<IDeviceConnection>(device.getConnections());
		List<ISystemNode> gone = new ArrayList<ISystemNode>();
		for (IDeviceConnection conn : new ArrayList<IDeviceConnection>(roots.keySet())) {
			if (!conns.contains(conn))
				gone.add(roots.remove(conn));
		}
		if (!gone.isEmpty())
			linkNode.removeChildren(gone);
		for (IDeviceConnection conn : conns) {
			if (!roots.containsKey(conn) && conn.getNode() != null)
				roots.put(conn, HybridSystemNode.create(this, linkNode, conn.getNode(), conn.getType().name()));
		}
	}

	/**
	 * The one loaded design that surely matches the device, or null.
	 */
	private IDesign findAutoLinkDesign(boolean hopeful) {
		ISystemFilesystem fs = device.getNode().getInterface(ISystemFilesystem.class);
		if (fs == null)
			return null;
		IDesign found = null;
		for (ISystemNode n : fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.designs).getChildren()) {
			IDesign d = n.getInterface(IDesign.class, Route.THIS);
			if (d != null && d.checkCompatibility(device, hopeful).getDeviceMatch() == IDesign.MatchResult.YES) {
				if (found != null)
					return null;
				found = d;
			}
		}
		return found;
	}
}
