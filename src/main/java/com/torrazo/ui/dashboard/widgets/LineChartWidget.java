package com.torrazo.ui.dashboard.widgets;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PlotOrientation;

/**
 * Represents a line chart over a category dataset
 */
public class LineChartWidget extends CategoryDatasetBasedChartWidget {
    
    /**
     * The type name for instantiating the line chart widget in the tcl layer.
     */
    public static final String TYPENAME = "lineChart";
    
    LineChartWidget() {
        // Legend off, tooltips on, URLs off; the title and axis label strings are initial values.
        chart =  ChartFactory.createLineChart("title", "labelX", "labelY", 
                dataset, PlotOrientation.VERTICAL, false, true, false);
        // The theme goes on the chart before it is wrapped in a panel.
        ChartThremeFactory.createTheme().apply(chart);
        
        ChartPanel chartPanel = new ChartPanel(chart);
        setComponent(chartPanel);
    }
}
