/*
 * A chart that plots either several metrics of one node or one metric across several nodes, and
 * exposes its Swing component and title.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;

import java.awt.Component;
import java.util.List;

interface IChartPanel
{
  public void updateData(CheckableNode checkableNode, List<String> metrics);
  
  public void updateData(List<CheckableNode> checkableNodeList, String metric);
  
  public Component getComponent();
  
  public String getTitle();
}
