/*
 * Tree node for one metric row: MetricsCellRenderer draws one chart per entry of the metric list,
 * each plotting that metric for every node in the node list. Both lists are kept as passed in.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class MetricTreeNode extends DefaultMutableTreeNode
{
  private final List<CheckableNode> nodeList;
  private final List<String> metricList;



  public MetricTreeNode(List<String> metricList, List<CheckableNode> nodeList)
  {
    this.metricList = metricList;
    this.nodeList = nodeList;
  }



  public List<CheckableNode> getNodeList()
  {
    return nodeList;
  }



  public List<String> getMetricList()
  {
    return metricList;
  }
}
