/*
 * Factory that returns a new MonitorChannel for the system node and monitor service given at
 * construction, and reports IMonitorChannel as the channel type it produces.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.monitor.IControllableMonitorService;
import com.torrazo.systemconsole.monitor.IMonitorChannel;
import com.torrazo.systemconsole.monitor.IMonitorChannelFactory;

import java.util.List;

public class MonitorChannelFactory implements IMonitorChannelFactory
{

	private ISystemNode node;
	private IControllableMonitorService monitorEngine;

	/**
	 * Package-private, so only code in this package can build the factory.
	 */
	MonitorChannelFactory(ISystemNode myNode, IControllableMonitorService engine)
	{
		node = myNode;
		monitorEngine = engine;
	}

	@Override
	public IMonitorChannel create(List<IClaim> claims) throws Exception
	{
		// Each call builds a separate channel that shares the same node and engine.
		return new MonitorChannel(node, monitorEngine);
	}

	@Override
	public Class<IMonitorChannel> getFlavour()
	{
		return IMonitorChannel.class;
	}

}
