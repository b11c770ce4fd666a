package com.torrazo.systemconsole.monitor;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Channel form of IMonitorService. addMonitorListener, removeMonitorListener and setPeriod mirror
 * it, but this type does not extend IMonitorService and adds getChannelFactoryNode. Wanted ranges
 * are ordered Lists per node, while the other ranges are plain Collections.
 */
public interface IMonitorChannel extends IChannel {

	/**
	 * Adds an {@link IMonitorListener} to the monitor channel. Whenever the
	 * Monitor has a tick it will return the values of the Ranges added with
	 * this method.
	 * 
	 * @param monitorListener
	 * @param rangeBySystemNode
	 *            The data that will be monitored, by system node.
	 * @param otherRangesBySystemNode
	 * @throws IllegalArgumentException
	 */
	public void addMonitorListener(IMonitorListener monitorListener,
			Map<ISystemNode, List<IMemoryRange>> rangeBySystemNode,
			Map<ISystemNode, Collection<IMemoryRange>> otherRangesBySystemNode)
			throws IllegalArgumentException;

	/**
	 * Removes an {@link IMonitorListener} previously added from the monitor
	 * channel.
	 * 
	 * @param monitorListener
	 */
	public void removeMonitorListener(IMonitorListener monitorListener);

	/**
	 * Sets the period of the monitor.
	 * 
	 * @param periodInMicroseconds
	 * @throws IllegalArgumentException
	 */
	public void setPeriod(long periodInMicroseconds)
			throws IllegalArgumentException;

	/**
	 * Return the monitor factory node.
	 * 
	 * @return the ISystemNode associated with the IMonitorChannelFactory that
	 *         instantiated this IMonitor.
	 */
	public ISystemNode getChannelFactoryNode();
}
