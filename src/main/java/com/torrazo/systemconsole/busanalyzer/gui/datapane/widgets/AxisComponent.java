/*
 * AWT component that paints a chart panel's domain axis along its own top edge, lined up with the
 * panel's screen data area, and repaints whenever that axis changes. It turns on tick marks and
 * the axis line only while it draws, then turns them off again.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.ui.RectangleEdge;

public class AxisComponent extends Component implements AxisChangeListener {
  private final ChartPanel chartPanel;
  private final ValueAxis axis;

  public AxisComponent(ChartPanel chartPanel) {

    this.chartPanel = chartPanel;

    axis = chartPanel.getChart().getXYPlot().getDomainAxis();
    axis.addChangeListener(this);
  }

  @Override
  public void paint(Graphics g) {
    Rectangle2D area = chartPanel.getScreenDataArea();
    RectangleEdge edge = RectangleEdge.TOP;
    PlotRenderingInfo info = new ChartRenderingInfo().getPlotInfo();

    // Both listeners are detached while the visibility flags change, since each change fires an
    // axis event that would otherwise repaint this component again and notify the plot.
    axis.removeChangeListener(this);
    axis.removeChangeListener(chartPanel.getChart().getXYPlot());
    axis.setTickMarksVisible(true);
    axis.setAxisLineVisible(true);

    axis.draw((Graphics2D) g, 14, area, area, edge, info);

    axis.setAxisLineVisible(false);
    axis.setTickMarksVisible(false);
    axis.addChangeListener(chartPanel.getChart().getXYPlot());
    axis.addChangeListener(this);
  }

  public Dimension getMinimumSize() {
    return new Dimension(0, 15);
  }

  public Dimension getPreferredSize() {
    return new Dimension(chartPanel.getWidth(), 0);
  }

  public void axisChanged(AxisChangeEvent event) {
    repaint();
  }
}
