/*
 * Wraps one monitor service so that each channel can undo only its own listener registrations when
 * it closes. Add and remove calls go to the service first and then update a set that has its own
 * lock. Closing copies that set, clears it, and removes each copied listener from the service. The
 * period is passed straight through to the service that the factory gives every channel.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.monitor.IControllableMonitorService;
import com.torrazo.systemconsole.monitor.IMemoryRange;
import com.torrazo.systemconsole.monitor.IMonitorChannel;
import com.torrazo.systemconsole.monitor.IMonitorListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Forwards listener and period calls to the monitor service given by its factory and keeps track
 * only of the listeners added through it.
 */
public class MonitorChannel extends BaseChannel implements IMonitorChannel
{
	private ISystemNode node;
	private IControllableMonitorService monitorEngine;
	/**
	 * A HashSet, so a listener added twice is recorded once, and one removal or one close drops
	 * it.
	 */
	private final Set<IMonitorListener> addedListeners = new HashSet<IMonitorListener>();

	MonitorChannel(ISystemNode myNode, IControllableMonitorService monitor)
	{
		super(null);
		node = myNode;
		monitorEngine = monitor;
	}

    @Override
    public void addMonitorListener(IMonitorListener monitor_listener,
                                   Map<ISystemNode, List<IMemoryRange>> reads,
                                   Map<ISystemNode, Collection<IMemoryRange>> safe_areas)
            throws IllegalArgumentException
	{
		// The service is called before the listener is recorded, so if it throws
		// IllegalArgumentException the listener is not tracked and close will not try to remove
		// it.
		monitorEngine.addMonitorListener(monitor_listener, reads, safe_areas);
		synchronized (addedListeners)
		{
			addedListeners.add(monitor_listener);
		}
	}

	@Override
	public ISystemNode getChannelFactoryNode()
	{
		return node;
	}

	@Override
	public void removeMonitorListener(IMonitorListener monitor_listener)
	{
		monitorEngine.removeMonitorListener(monitor_listener);
		synchronized (addedListeners)
		{
			addedListeners.remove(monitor_listener);
		}
	}

	@Override
	public void setPeriod(long period) throws IllegalArgumentException
	{
		monitorEngine.setPeriod(period);
	}

	/**
	 * Removes the listeners added through this channel from the service.
	 */
	@Override
	protected void doClose(Exception ex)
	{
		List<IMonitorListener> toRemove;
		synchronized (addedListeners)
		{
			// The set is copied and cleared under the lock and the listeners are removed outside
			// it, so service calls never run while the set's lock is held.
			toRemove = new ArrayList<IMonitorListener>(addedListeners);
			addedListeners.clear();
		}
		for (IMonitorListener listener : toRemove)
		{
			monitorEngine.removeMonitorListener(listener);
		}
	}
}
