/*
 * Watches the service-type node for trace capture channel factories and keeps one trace manager
 * node for each capture node that currently has monitors. New capture links arrive through
 * childrenAdded, which subscribes to the capture node's changes and cleanup. Each change then goes
 * through doNodeChanged, which binds, updates or drops the manager. removeUnusedManagers detaches
 * any manager node that no map entry references any more, and after uninstall the uninstalled flag
 * makes later events do nothing.
 */
package com.torrazo.systemconsole.trace.manager.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannelFactory;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceNodeListener implements ISystemNode.INodeListener {
	private final ISystemConsole sys;
	/**
	 * Each capture node seen so far maps to its current manager; a null value marks a node that is
	 * watched but has no monitors, and the key is removed only by the node's cleanup or by
	 * uninstall.
	 */
	private final Map<ISystemNode, TraceManagerChannelFactory> captureNodes = new HashMap<>();
	private final List<TraceManagerChannelFactory> managers = new ArrayList<>();
	/** Set once the plugin is uninstalled; later node events are then ignored. */
	private boolean uninstalled;

	/**
	 * Name passed to TraceManagerChannelFactory.bind for each manager node.
	 */
	private static final String MANAGER = "manager";
  
	TraceNodeListener(ISystemConsole sys) {
		this.sys = sys;
	}
	
	void attach() {
		ISystemFilesystem fs = sys.getVirtualFilesystem();
    	ISystemNode debugSvcNode = ServiceManager.findServiceTypeNode(fs, ITraceCaptureChannelFactory.class);
	    AbstractNodeListener.attach(debugSvcNode, this);
	}
	
	public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
		// We don't need to take action here; we'll keep the Manager node around until the Capture node is destroyed, 
		// and we clean the Manager node up there.
	}

	public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
		if (uninstalled)
			return;
		for (ISystemNode link : added) {
			// Children of the service-type node are links; the capture node itself comes from
			// their ISystemNode interface, and links without one or without a capture factory are
			// skipped.
			ISystemNode captureNode = link.getInterface(ISystemNode.class);
			if (captureNode == null)
				continue;
			
			ITraceCaptureChannelFactory captureFactory = captureNode.getInterface(ITraceCaptureChannelFactory.class);
			if (captureFactory == null)
				continue;
			
			// The listener and cleanup task are added only the first time a capture node is seen,
			// so a second link to the same node doesn't register them twice.
			if (!captureNodes.containsKey(captureNode)) {
				captureNode.addNodeListener(new NodeChangeListener());
				captureNode.addCleanupTask(new NodeCleanup(captureNode));
				captureNodes.put(captureNode, null);
			}
			
			doNodeChanged(captureNode);
		}
	}
	
	class NodeChangeListener implements ISystemNode.INodeListener2  {
		@Override
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			// Ignore
		}

		@Override
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			// Ignore			
		}

		@Override
		public void nodeChanged(ISystemNode node, Object change) {
			// Only changes tagged with the capture factory class trigger a refresh.
			if (change == ITraceCaptureChannelFactory.class && !uninstalled)
				doNodeChanged(node);
		}
	}
		
	private void doNodeChanged(ISystemNode captureNode) {
		ITraceCaptureChannelFactory captureFactory = captureNode.getInterface(ITraceCaptureChannelFactory.class);
		
		TraceManagerChannelFactory existing = captureNodes.get(captureNode);
		
		// Three cases follow. With no monitors, any manager is released and the node is marked
		// unused; with monitors and an existing manager, that manager is notified; with monitors
		// and no manager, a new one is bound. For example, a node gaining its first monitor gets a
		// manager, and losing its last one removes it.
		List<ITraceMonitor> monitors = captureFactory.getMonitors();
		
		if (monitors.isEmpty()) {
			// We have to tear down the Manager node here.
			if (existing != null) {
				existing.removeCaptureController(captureFactory);
			}
			// The entry is set to null rather than removed, so the node keeps its listeners and a
			// later change with monitors binds a fresh manager.
			captureNodes.put(captureNode, null);
			removeUnusedManagers();			
		} else if (existing != null) {
			existing.captureControllerChanged(captureFactory);				
		} else {
			TraceManagerChannelFactory manager = TraceManagerChannelFactory.bind(sys, captureNode, MANAGER, captureFactory);
			captureNodes.put(captureNode, manager);
			managers.add(manager);
		}
	}
	
	class NodeCleanup implements Runnable {
		private final ISystemNode captureNode;

		public NodeCleanup(ISystemNode captureNode) {
			this.captureNode = captureNode;
		}

		@Override
		public void run() {
			// Removing the key drops this node's manager from the referenced set, so
			// removeUnusedManagers detaches it.
			captureNodes.remove(captureNode);			
			removeUnusedManagers();
		}		
	}
	
	void uninstall() {
		uninstalled = true;
		// With the map empty, no manager is referenced, so the next call detaches every bound
		// manager node.
		captureNodes.clear();
		removeUnusedManagers();
	}

	private void removeUnusedManagers() {
		// Clean up and destroy unused manager nodes
		List<TraceManagerChannelFactory> unusedManagers = new ArrayList<>(managers);
		for (TraceManagerChannelFactory manager : captureNodes.values()) {
			unusedManagers.remove(manager);
		}
		
		managers.removeAll(unusedManagers);
		
		for (TraceManagerChannelFactory manager : unusedManagers) {
			ISystemNode node = manager.getNode();
			ISystemNode parent = node.getParent();
			if (parent != null) {
				parent.removeChildren(Collections.singletonList(node));
			}
		}
	}
}
