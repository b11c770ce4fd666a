/*
 * Builds ControllableMonitorService instances that all start with a 1000 ms refresh period; the
 * three methods differ only in the memory-access grouper handed over: a default one sized by
 * UNIVERSAL_OPTIMAL_READ_SIZE, none, or the caller's own.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IControllableMonitorService;
import com.torrazo.systemconsole.monitor.IControllableMonitorServiceFactory;
import com.torrazo.systemconsole.monitor.IMemoryAccessGroupper;

public class ControllableMonitorServiceFactory implements
		IControllableMonitorServiceFactory 
{
  
  /// in bytes
  public static final int UNIVERSAL_OPTIMAL_READ_SIZE = 512;
  

	@Override
	public IControllableMonitorService makeControllableMonitorServicWithStandardGroupingPolicy() 
	{
		IMemoryAccessGroupper default_groupper = new GrouppedMemoryAccessGenerator(UNIVERSAL_OPTIMAL_READ_SIZE);
		return new ControllableMonitorService(1000, default_groupper);
	}
	
	@Override
	public IControllableMonitorService makeControllableMonitorServicWithNoGroupingPolicy()
  {
    // With a null grouper the service skips the grouping step and issues one read per aligned
    // requested range of every listener.
    return new ControllableMonitorService(1000, null);
  }

  @Override
  public IControllableMonitorService makeControllableMonitorServiceWithCustomGroupingPolicy(
      IMemoryAccessGroupper groupper)
  {
    return new ControllableMonitorService(1000, groupper);
  }

}
