package com.torrazo.systemconsole.monitor;

/**
 * This interface extends IMonitorService functionality by allowing the user of
 * the service control over the monitor reads.
 */
public interface IControllableMonitorService extends IMonitorService {
	
	/**
	 * Sets the period of the monitor read in microseconds.
	 * 
	 * @param periodInMicroseconds
	 *            An approximate of the delta t in microseconds between 2
	 *            consecutive monitor reads.
	 * 
	 * @throws IllegalArgumentException
	 *             If the periodInMicroseconds is too small.
	 */
	public void setPeriod(long periodInMicroseconds) throws IllegalArgumentException;

	/**
	 * Forces 1 read of the monitor.
	 * 
	 * @throws Exception
	 *             If the read cannot be performed.
	 */
	public void forceOneRead() throws Exception;

	/**
	 * The return type is IMonitorService, so callers given this result cannot reach setPeriod or
	 * forceOneRead without a cast.
	 */
	public IMonitorService getIMonitorService();

}
