package com.torrazo.systemconsole.monitor;

/**
 * The three makers differ only in the grouping policy used to batch memory reads. Use the method
 * names exactly as they are spelled.
 */
public interface IControllableMonitorServiceFactory {
	
	/**
	 * This method returns an IControllableMonitorService.
	 *
	 * @return A IControllableMonitorService.
	 */
	public IControllableMonitorService makeControllableMonitorServicWithStandardGroupingPolicy(); 
	
	/**
	 * This method returns an IControllableMonitorService.
	 *
	 * @return A IControllableMonitorService.
	 */
	public IControllableMonitorService makeControllableMonitorServicWithNoGroupingPolicy(); 

	
	
	/**
	 * This method returns an IControllableMonitorService.
	 *
	 * @return A IControllableMonitorService.
	 */
	public IControllableMonitorService makeControllableMonitorServiceWithCustomGroupingPolicy(IMemoryAccessGroupper groupper); 

}
