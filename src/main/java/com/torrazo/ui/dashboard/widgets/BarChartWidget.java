/*
 * Builds a vertical JFreeChart bar chart over the inherited category dataset, themes it with the
 * shared chart theme and shows it through a ChartPanel.
 */
package com.torrazo.ui.dashboard.widgets;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PlotOrientation;

public class BarChartWidget extends CategoryDatasetBasedChartWidget {

  public static final String TYPENAME = "barChart";

  BarChartWidget() {
    // Legend off, tooltips on, URLs off; the title and axis label strings are placeholders that
    // the inherited setters overwrite.
    chart = ChartFactory.createBarChart("title", "labelX", "labelY", dataset,
        PlotOrientation.VERTICAL, false, true, false);
    ChartThremeFactory.createTheme().apply(chart);

    ChartPanel chartPanel = new ChartPanel(chart);
    setComponent(chartPanel);
  }
}
