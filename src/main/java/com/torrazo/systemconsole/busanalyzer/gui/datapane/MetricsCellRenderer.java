/*
 * Tree cell renderer that reuses one panel of charts for every row, since JTree paints each row
 * with the component the renderer returns. The constructor creates as many charts as the largest
 * metric category has metrics; each MetricTreeNode row then fills the charts in order with its
 * metrics across its nodes and hides the rest. Other rows are drawn as a plain label of their
 * text.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.SystemManager;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

class MetricsCellRenderer extends JPanel implements TreeCellRenderer
{
  private final SystemManager systemManager = SystemManager.getSystemManager();
  private JLabel defaultComponent = new JLabel();
  private final List<IChartPanel> chartPanelList = new ArrayList<IChartPanel>();


  MetricsCellRenderer(EChartType chartType, int zoomValue)
  {
    super (new MigLayout());

    // For example, categories of 3 and 5 metrics give 5 charts.
    int maxMetricCount = 0;
    
    for (String category : systemManager.getMetricCategories())
    {
      int metricCount = systemManager.getMetricsForCategory(category).size();
      if (metricCount > maxMetricCount)
        maxMetricCount = metricCount;
    }
    
    for (int i = 0; i < maxMetricCount; ++i)
    {
      IChartPanel chartPanel = chartType.createComponent(null);
      
      // Each chart gets a fixed width and height taken from the zoom value.
      add(chartPanel.getComponent(), "w " + zoomValue + ", h " + zoomValue);
      
      chartPanelList.add(chartPanel);
    }
  }


  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    if (value instanceof MetricTreeNode)
    {
      MetricTreeNode metricTreeNode = (MetricTreeNode)value;

      List<String> metricList = metricTreeNode.getMetricList();
      List<CheckableNode> checkableNodeList = metricTreeNode.getNodeList();
      
      int i = 0;
      
      // With 5 charts and a row of 3 metrics, charts 0 to 2 show metrics 0 to 2 and charts 3 and 4
      // are hidden.
      for (IChartPanel chartPanel : chartPanelList)
      {
        if (i < metricList.size())
        {
          chartPanel.updateData(checkableNodeList, metricList.get(i));
          chartPanel.getComponent().setVisible(true);
        }
        else
          chartPanel.getComponent().setVisible(false);
        
        i += 1;
      }

      return this;
    }
    else
    {
      defaultComponent.setText(value.toString());
      return defaultComponent;
    }
  }
}
