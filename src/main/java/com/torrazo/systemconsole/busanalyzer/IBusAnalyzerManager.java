package com.torrazo.systemconsole.busanalyzer;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceControlBar;

import java.util.Set;

/**
 * This interface defines the manager required to operate the GUI.
 */
@ISystemPlugin.Service(
   name = "bus_analyzer"
)
public interface IBusAnalyzerManager extends TraceControlBar.ITraceControlBarCallbacks
{
   /**
    * Start capturing data.
    */
   public void startCapture();

   /**
    * Stop capturing data.
    */
   public void stopCapture();

   /**
    * Check the running state of data capture.
    */
   public boolean isCapturing();

   /**
    * Get the last timestamp in the capture.
    */
   public long getLastGlobalTime();

   /**
    * Get the data provider.
    */
   public IDataProvider getDataProvider();

   /**
    * Get the key group manager.
    */
   public IKeyGroupManager getKeyGroupManager();

   /**
    * Get the start time of the definition of 0.
    */
   public long getStartTime();

   /**
    * Get the end time of the definition of 100.
    */
   public long getStopTime();

   /**
    * Get the set of available databases.
    */
   public Set<String> getDatabaseNodePaths();

   /**
    * ID of the selected database.
    * 
    * Pass null for no database selected.
    */
   public void selectedDatabase(String id);
}
