/*
 * Shows a single value on a JFreeChart meter with a chord-shaped dial inside a ChartPanel,
 * starting at 50 on a 0 to 100 scale with ticks every 10. The value, tick size, title and bounds
 * map directly onto the dataset, plot and chart. It also supplies the look-and-feel panel font
 * that the chart theme uses.
 */
package com.torrazo.ui.dashboard.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;

public class Dial extends Widget {

  public static String TYPENAME = "dial";
  private DefaultValueDataset dataset = new DefaultValueDataset();
  private MeterPlot plot = new MeterPlot(dataset);
  private JFreeChart chart;

  Dial() {
    plot.setUnits("");
    plot.setDialShape(DialShape.CHORD);
    plot.setTickLabelsVisible(true);
    plot.setTickSize(0.1);
    chart = new JFreeChart("", plot);
    // The theme is applied before the needle, tick and dial paints below, so those settings are
    // not overwritten by it.
    ChartThremeFactory.createTheme().apply(chart);

    plot.setNeedlePaint(Color.BLACK);
    plot.setTickLabelsVisible(true);
    plot.setTickPaint(Color.BLACK);
    // A fully transparent dial background lets the themed plot background show through.
    plot.setDialBackgroundPaint(new Color(0,0,0,0));
    ChartPanel chartPanel = new ChartPanel(chart);

    // Null preferred and maximum sizes leave those sizes to the panel's own computation, while the
    // minimum is fixed at 100x100.
    Dimension dim = null;
    chartPanel.setMinimumSize(new Dimension(100, 100));
    chartPanel.setPreferredSize(dim);
    chartPanel.setMaximumSize(dim);
    setComponent(chartPanel);

    setTickSize(10.0);
    setMin(0.0);
    setMax(100.0);
    setValue(50.0);
  }

  /**
   * The value is not clamped to the min/max range.
   */
  public void setValue(double value) {
    dataset.setValue(value);
  }

  public double getValue() {
    Number value = dataset.getValue();
    // Returns 0 when the dataset holds no value.
    return value != null ? value.doubleValue() : 0;
  }

  public void setTickSize(double size) {
    plot.setTickSize(size);
  }

  public double getTickSize() {
    return plot.getTickSize();
  }

  public void setTitle(String title) {
    chart.setTitle(title);
  }

  public String getTitle() {
    return chart.getTitle().getText();
  }

  /**
   * The upper bound is kept; JFreeChart's Range rejects a lower bound above the upper, so with
   * 0..100, setMin(150) throws IllegalArgumentException.
   */
  public void setMin(double min) {
    Range r = plot.getRange();
    plot.setRange(new Range(min, r.getUpperBound()));
  }

  public double getMin() {
    return plot.getRange().getLowerBound();
  }

  /**
   * The lower bound is kept; as with setMin, a max below the current min makes Range throw.
   */
  public void setMax(double max) {
    Range r = plot.getRange();
    plot.setRange(new Range(r.getLowerBound(), max));
  }

  public double getMax() {
    return plot.getRange().getUpperBound();
  }

  /**
   * Reads Panel.font from the current look and feel; the result can be null, which
   * ChartThremeFactory checks before using it.
   */
  static Font getSystemFont() {
    UIDefaults defaults = UIManager.getLookAndFeel().getDefaults();
    Font internalFrameFont = defaults.getFont("Panel.font");
    return internalFrameFont;
  }

}
