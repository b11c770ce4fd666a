/*
 * Steps the sample depth combo box by mouse wheel over a chart's data area, registering itself on
 * that chart in the constructor. Positive rotation, toward the user, raises the selected index.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComboBox;

import org.jfree.chart.ChartPanel;

public class MouseWheelZoomingMouseListener implements MouseWheelListener
{
  private final ChartPanel chartPanel;
  private final JComboBox sampleDepthComboBox;
  
  public MouseWheelZoomingMouseListener(CombinedDisplayTypePanel chartPanel, JComboBox sampleDepthComboBox)
  {
    this.chartPanel = chartPanel;
    this.sampleDepthComboBox = sampleDepthComboBox;
    this.chartPanel.addMouseWheelListener(this);
  }
  
  
  public void mouseWheelMoved(MouseWheelEvent e)
  {
    if (chartPanel.getScreenDataArea().contains(e.getPoint()))
    {
      int rotation = e.getWheelRotation();
      int originalIndex = sampleDepthComboBox.getSelectedIndex();
      int index = originalIndex;
      
      index += rotation;
      
      // Clamped to the list ends; for example index 0 with rotation -2 gives -2, clamped to 0, so
      // nothing changes.
      if (index < 0)
        index = 0;
      
      int max = sampleDepthComboBox.getItemCount() - 1;
      if (index > max)
        index = max;
      
      // The selection is set only when the clamped index differs from the current one.
      if (index != originalIndex)
        sampleDepthComboBox.setSelectedIndex(index);
    }
  }
}
