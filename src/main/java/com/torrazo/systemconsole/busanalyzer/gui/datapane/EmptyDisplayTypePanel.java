/*
 * Placeholder shown while no rows are viewed: one prompt label, with every IDisplayTypePanel call
 * doing nothing so DataPanel can call them in any state.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class EmptyDisplayTypePanel extends JPanel implements IDisplayTypePanel
{
  EmptyDisplayTypePanel()
  {
    super(new MigLayout());
    
    add(new JLabel("<<Select one or more rows above>>"));
  }
  

  public void setChartType(EChartType chartType) {}
  
  
  public void setZoomLevel(int zoomValue) {}
  
  
  public void updateViewed() {}



  public void updateData() {}
}
