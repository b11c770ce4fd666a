package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Puts the JTAG cables it finds, with their devices and nodes, under the connections point, and
 * scans again whenever a rescan of the connections point is requested. The scan runs on its own
 * thread; the tree is changed in the system event thread.
 */
public abstract class JtagConnectionProvider extends SystemNode
{
	/** Cables found by one query; a query that timed out on some cable has timeout set. */
	public static class JtagCableList
	{
		private final List<JtagCable> cables;

		public JtagCableList(List<JtagCable> cables, boolean timeout)
		{
			this.cables = cables;
		}

		public List<JtagCable> getCables()
		{
			return cables;
		}
	}

	private final AtomicReference<Thread> scanner = new AtomicReference<Thread>();
	private final List<JtagCable> cables = new ArrayList<JtagCable>();
	private ISystemNode connections;

	protected JtagConnectionProvider()
	{
		super(null);
	}

	protected abstract List<JtagCable> queryCables() throws Exception;

	public void install(ISystemNode connectionPoint)
	{
		connections = connectionPoint;
		connections.addNodeListener(new ISystemNode.INodeListener2()
		{
			@Override
			public void childrenAdded(ISystemNode parent, List<ISystemNode> children)
			{
			}

			@Override
			public void childrenRemoved(ISystemNode parent, List<ISystemNode> children)
			{
			}

			@Override
			public void nodeChanged(ISystemNode parent, Object state)
			{
				if (state == IRescanRequest.class)
					rescan();
			}
		});
		rescan();
	}

	/** Starts a scan unless one is running. */
	public void rescan()
	{
		Thread thread = new Thread("JTAG cable scanner")
		{
			@Override
			public void run()
			{
				try
				{
					scan();
				}
				finally
				{
					scanner.compareAndSet(this, null);
				}
			}
		};
		if (scanner.compareAndSet(null, thread))
		{
			// Attached from a task, so that commands flushing the executor wait for the scan.
			ISystemExecutor exec = connections.getInterface(ISystemExecutor.class);
			if (exec != null && exec.isEventThread())
				exec.attachThread(thread);
			thread.start();
		}
	}

	private void scan()
	{
		final Map<JtagCable, List<JtagDevice>> found = new LinkedHashMap<JtagCable, List<JtagDevice>>();
		try
		{
			for (JtagCable cable : queryCables())
			{
				List<JtagDevice> devices = cable.queryDevices();
				found.put(cable, devices != null ? devices : Collections.<JtagDevice>emptyList());
			}
		}
		catch (Exception e)
		{
			SystemConsole.logSevere("Error while discovering JTAG connections", e);
			return;
		}
		SystemExecutor.addTaskIfNecessary(connections.getInterface(ISystemExecutor.class), new SystemTask(TaskPriority.MUTATOR)
		{
			@Override
			public void run()
			{
				merge(found);
			}
		});
	}

	/** Cables seen before keep their nodes and merge the new devices; missing ones go. */
	private void merge(Map<JtagCable, List<JtagDevice>> found)
	{
		List<ISystemNode> removed = new ArrayList<ISystemNode>(cables);
		for (Map.Entry<JtagCable, List<JtagDevice>> entry : found.entrySet())
		{
			JtagCable cable = entry.getKey();
			int known = cables.indexOf(cable);
			if (known >= 0)
			{
				cable = cables.get(known);
				removed.remove(cable);
			}
			else
			{
				cables.add(cable);
				connections.addChild(cable);
			}
			cable.mergeDevices(entry.getValue());
		}
		cables.removeAll(removed);
		if (!removed.isEmpty())
			connections.removeChildren(removed);
	}
}
