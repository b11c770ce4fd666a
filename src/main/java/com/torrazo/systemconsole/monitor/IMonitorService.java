package com.torrazo.systemconsole.monitor;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The IMonitorService service module is used to get multiple registers once
 * every <code>period</code> microseconds.
 * 
 */
public interface IMonitorService {
	/**
	 * This constant is used to optimise the reads at a fixed number of bytes
	 * at a time. Its purpose is to reduce the amount of times the JTAG address
	 * has to be resent.
	 */
	public final static int MEMORY_ACCESS_ALIGNMENT_CONSTANT = 4;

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
	public void addMonitorListener(IMonitorListener monitorListener, Map<ISystemNode, List<IMemoryRange>> rangeBySystemNode, Map<ISystemNode, Collection<IMemoryRange>> otherRangesBySystemNode)
			throws IllegalArgumentException;

	/**
	 * Removes an {@link IMonitorListener} previously added from the monitor
	 * channel.
	 * 
	 * @param monitorListener
	 */
	public void removeMonitorListener(IMonitorListener monitorListener);

	/**
	 * Returns the period of the monitor.
	 */
	public long getPeriod();

}
