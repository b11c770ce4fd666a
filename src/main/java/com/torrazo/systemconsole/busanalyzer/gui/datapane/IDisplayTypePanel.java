/*
 * Calls DataPanel makes on whichever grouping panel it shows.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

interface IDisplayTypePanel
{
  public void setChartType(EChartType chartType);
  
  public void setZoomLevel(int zoomValue);
  
  public void updateViewed();


  public void updateData();
}
