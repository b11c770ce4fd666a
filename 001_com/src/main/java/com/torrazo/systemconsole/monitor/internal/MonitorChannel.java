package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.monitor.IControllableMonitorService;
import com.torrazo.systemconsole.monitor.IMemoryRange;
import com.torrazo.systemconsole.monitor.IMonitorChannel;
import com.torrazo.systemconsole.monitor.IMonitorListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Forwards listener and period calls to the monitor service given by its factory and holds no
 * state of its own.
 */
public class MonitorChannel extends BaseChannel implements IMonitorChannel
{
	private ISystemNode node;
	private IControllableMonitorService monitorEngine;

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
		monitorEngine.addMonitorListener(monitor_listener, reads, safe_areas);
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
	}

	@Override
	public void setPeriod(long period) throws IllegalArgumentException
	{
		monitorEngine.setPeriod(period);
	}

	/**
	 * Does nothing, so listeners added through this channel stay registered on the service after
	 * close.
	 */
	@Override
	protected void doClose(Exception ex)
	{
	}
}
