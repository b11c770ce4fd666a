/*
 * Line chart whose single XYSeriesCollection is emptied and refilled on each updateData call from
 * the histories of CheckableNode objects, so the plot shows only the latest request. The chart is
 * built in the constructor around that dataset with a DomainAxis, an auto-ranging value axis and a
 * default renderer.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.AutoRangeNumberAxis;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.DomainAxis;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;

import java.awt.Component;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

class LineChartPanel extends ChartPanel implements IChartPanel
{
  private final XYSeriesCollection dataset = new XYSeriesCollection();



  LineChartPanel(String title)
  {
    // No chart exists yet; the plot needs the dataset and axes first, and setChart installs the
    // finished chart.
    super(null);

    ValueAxis domainAxis = new DomainAxis();
    ValueAxis rangeAxis = new AutoRangeNumberAxis("Range");

    XYItemRenderer renderer = new DefaultXYItemRenderer();

    Plot plot = new XYPlot(dataset, domainAxis, rangeAxis, renderer);

    JFreeChart chart = new JFreeChart(title, plot);

    setChart(chart);
  }



  public void updateData(CheckableNode checkableNode, List<String> metrics)
  {
    dataset.removeAllSeries();

    for (String metric : metrics)
    {
      XYSeries series = checkableNode.getHistory(metric, metric);

      // A null history is left out, so the chart may hold fewer series than there are requested
      // metrics.
      if (series != null)
        dataset.addSeries(series);
    }
  }



  public void updateData(List<CheckableNode> checkableNodeList, String metric)
  {
    dataset.removeAllSeries();

    for (CheckableNode checkableNode : checkableNodeList)
    {
      // One series per node for the single metric; a node with no history for it is left out.
      XYSeries series = checkableNode.getHistory(metric, checkableNode.getName());

      if (series != null)
        dataset.addSeries(series);
    }
  }



  public Component getComponent()
  {
    return this;
  }



  public String getTitle()
  {
    return getChart().getTitle().getText();
  }
}
