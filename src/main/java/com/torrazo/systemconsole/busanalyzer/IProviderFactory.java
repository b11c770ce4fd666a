package com.torrazo.systemconsole.busanalyzer;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;

import java.util.List;
import java.util.Map;

/**
 * This interface allows a bus analyzer extension to produce a list of providers
 * of information.
 */
public interface IProviderFactory
{
   /**
    * Gets a list of providers for a bus analyzer data capture.
    * 
    * Example parameters are the database node path and the monitor identifier.
    */
   public List<IProvider> create(ISystemConsole console, Map<ITraceDatabase.MonitorInfoKey, Object> monitorInfo, ITraceMonitor sender);
}
