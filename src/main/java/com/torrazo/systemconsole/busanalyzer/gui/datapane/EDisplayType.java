/*
 * Groupings offered by the data panel, each with its button label and a getPanel that builds a new
 * panel on every call; EMPTY_DISPLAY keeps the default enum name as label and stands for the state
 * with no viewed rows.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

public enum EDisplayType
{
  METRIC_DISPLAY
  {
    public String toString()  { return "Metric"; }
    
    public IDisplayTypePanel getPanel() { return new MetricDisplayTypePanel(); }
  },
  
  
  SYSTEM_DISPLAY
  {
    public String toString()  { return "Component"; }
    
    public IDisplayTypePanel getPanel() { return new SystemDisplayTypePanel(); }
  },
  
  
  COMBINED_DISPLAY
  {
    public String toString()  { return "No grouping"; }
    
    public IDisplayTypePanel getPanel() { return new CombinedDisplayTypePanel(); }
  },
  
  
  EMPTY_DISPLAY
  {
    public IDisplayTypePanel getPanel() { return new EmptyDisplayTypePanel(); }
  };
  
  
  public abstract IDisplayTypePanel getPanel();
}
