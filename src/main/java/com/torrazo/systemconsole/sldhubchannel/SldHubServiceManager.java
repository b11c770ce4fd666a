/*
 * Listens to the debug-marker service node and, for each added node whose debug marker matches the
 * hub agent's type and which offers a debug channel factory, reads that controller's hub on a new
 * thread. install must run first: it finds the marker service node and attaches the listener
 * inside a MUTATOR task. The hub nodes are built off the task thread, but they are added to the
 * tree, and interfaces are put on the controller, only inside a later MUTATOR task.
 */
package com.torrazo.systemconsole.sldhubchannel;

import com.torrazo.systemconsole.agentlist.AgentList;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the SLD hub controllers reached through debug channels (nodes marked as agent
 * SldHubChannel.MFG_ID:TYPE_CODE), reads their hub and puts a node for each node of the hub under
 * the controller, with a JTAG channel factory and a debug marker. The controller becomes the JTAG
 * device of those nodes, with a channel factory for its whole chain, as the JTAG server finds
 * devices: the parents of the nodes it serves.
 */
class SldHubServiceManager implements ISystemNode.INodeListener
{
	private final ISystemConsole sys;
	private ISystemNode markerService;

	SldHubServiceManager(ISystemConsole sys)
	{
		this.sys = sys;
	}

	void install()
	{
		// If there is no IDebugMarker service node, no listener is attached and uninstall does
		// nothing.
		markerService = ServiceManager.findServiceTypeNode(sys.getVirtualFilesystem(), IDebugMarker.class);
		if (markerService != null)
		{
			sys.addTask(new SystemTask(TaskPriority.MUTATOR)
			{
				@Override
				public void run()
				{
					AbstractNodeListener.attach(markerService, SldHubServiceManager.this);
				}
			});
		}
	}

	void uninstall()
	{
		if (markerService != null)
			markerService.removeNodeListener(this);
	}

	@Override
	public void childrenAdded(ISystemNode parent, List<ISystemNode> added)
	{
		// The agent lookup is repeated on every event; if no hub agent is registered, added nodes
		// are ignored.
		AgentList.AgentInfo hubAgent = AgentList.getAgentInfo(SldHubChannel.MFG_ID, SldHubChannel.TYPE_CODE);
		if (hubAgent == null)
			return;
		for (ISystemNode link : added)
		{
			// The entry is asked for its ISystemNode interface on itself; a null node or a missing
			// marker skips the entry.
			final ISystemNode node = link.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
			IDebugMarker marker = node != null ? node.getInterface(IDebugMarker.class, IInterfaceContext.Route.THIS) : null;
			if (marker != null && marker.hasDebugTypeNameOf(hubAgent.getDebugTypeName())
					&& node.getInterface(IDebugChannelFactory.class) != null)
			{
				// One reader thread per matching controller, attached to the console before it
				// starts.
				Thread reader = new Thread("SLD hub reader")
				{
					@Override
					public void run()
					{
						readHub(node);
					}
				};
				sys.attachThread(reader);
				reader.start();
			}
		}
	}

	@Override
	public void childrenRemoved(ISystemNode parent, List<ISystemNode> removed)
	{
	}

	private void readHub(final ISystemNode controller)
	{
		final List<ISystemNode> nodes = new ArrayList<ISystemNode>();
		try
		{
			// An index-0 factory without hub info opens the one channel that SldHubInfo reads; any
			// failure in this block logs the error and leaves the controller and tree unchanged.
			SldHubChannelFactory hub = new SldHubChannelFactory(controller, 0, null);
			SldHubInfo info = new SldHubInfo((SldHubChannel) hub.create(
					Collections.singletonList(new IJtagChannelFactory.JtagClaim(0, true))));
			for (int i = 0; i < info.nodeInfo.length; i++)
			{
				// Hub entry i becomes node_(i+1) with factory index i+1, so index 0 stays with the
				// controller; e.g. the first entry is node_1 with index 1.
				ISystemNode node = new SystemNode(String.format("node_%d", i + 1));
				node.putInterface(IJtagChannelFactory.class, new SldHubChannelFactory(controller, i + 1, info));
				MarkerBuilder.putMarker(node, AnnotationParser.getServiceName(IJtagChannelFactory.class));
				node.putInterface(IDebugMarker.class, DebugMarker.createForSld(info.nodeInfo[i].nodeInfo));
				nodes.add(node);
			}
		}
		catch (Exception e)
		{
			SystemConsole.logSevere("Unable to read the SLD hub of " + controller.getPath(), e);
			return;
		}
		// All tree changes go in one MUTATOR task that runs after every node is built, so either
		// all hub nodes are added or none.
		sys.addTask(new SystemTask(TaskPriority.MUTATOR)
		{
			@Override
			public void run()
			{
				ISystemFilesystem fs = controller.getInterface(ISystemFilesystem.class);
				// The controller gets its own index-0 factory and a JTAG device, then the new
				// nodes are appended after its existing children.
				controller.putInterface(IJtagChannelFactory.class, new SldHubChannelFactory(controller, 0, null));
				controller.putInterface(IJtagDevice.class, new SldHubChannelJtagDevice(controller));
				controller.addChildren(controller.getChildren().size(), nodes);
				for (ISystemNode node : nodes)
				{
					// Each new node is linked as an instance of both services in the controller's
					// filesystem.
					ServiceManager.addServiceInstanceLink(fs, node, IJtagChannelFactory.class);
					ServiceManager.addServiceInstanceLink(fs, node, IDebugMarker.class);
				}
			}
		});
	}
}
