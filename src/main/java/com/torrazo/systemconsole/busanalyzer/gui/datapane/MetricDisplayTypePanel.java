/*
 * Tree view of the metric grouping: the root comes from NodeManager and each row is drawn by a
 * MetricsCellRenderer built from the stored chart type and zoom level. Changing either setting or
 * the viewed rows rebuilds the renderer, while new data only repaints, since the renderer pulls
 * node histories each time a row is painted.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.CustomTree;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

class MetricDisplayTypePanel extends CustomTree implements IDisplayTypePanel
{
  private final NodeManager nodeManager = NodeManager.getNodeManager();
  private final DefaultTreeModel model = new DefaultTreeModel(null);
  
  private EChartType chartType = EChartType.LINE_CHART;
  private TreeCellRenderer treeCellRenderer;
  private int zoomLevel = 100;

  public MetricDisplayTypePanel()
  {
    setModel(model);
    updateTree();
  }

  
  public void setChartType(EChartType chartType)
  {
    this.chartType = chartType;
    updateTree();
  }
  
  
  /**
   * A new renderer is needed because MetricsCellRenderer fixes its chart sizes when constructed.
   */
  public void setZoomLevel(int zoomLevel)
  {
    this.zoomLevel =  zoomLevel;
    treeCellRenderer = new MetricsCellRenderer(chartType, this.zoomLevel);
    setCellRenderer(treeCellRenderer);
    repaint();
  }
  
  
  public void updateViewed()
  {
    updateTree();
  }



  public void updateData()
  {
    repaint();
  }



  private void updateTree()
  {
    DefaultMutableTreeNode root = nodeManager.getDataTreeRoot(EDisplayType.METRIC_DISPLAY);
    model.setRoot(root);

    // getRowCount is reread on each pass, so rows revealed by expanding a parent are expanded too.
    for (int i = 0; i < getRowCount(); i++)
      expandRow(i);
    
    treeCellRenderer = new MetricsCellRenderer(chartType, zoomLevel);
    setCellRenderer(treeCellRenderer);
  }
}
