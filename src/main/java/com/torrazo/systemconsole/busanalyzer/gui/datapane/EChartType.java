/*
 * Chart styles for the data panel; each supplies its button label and builds a new chart panel of
 * its kind with the given title.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

enum EChartType
{
  LINE_CHART
  {
    public String toString()    { return "Line"; }
    public IChartPanel createComponent(String title) { return new LineChartPanel(title); }
  },
  
  PIE_CHART
  {
    public String toString()    { return "Pie"; }
    public IChartPanel createComponent(String title) { return new PieChartPanel(title); }
  };
  
  public abstract IChartPanel createComponent(String title);
}
