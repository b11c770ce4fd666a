package com.torrazo.ui.dashboard.widgets;

import java.text.NumberFormat;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.util.TableOrder;

/**
 * Represents a multiple 3D pie chart, one pie per dataset row.
 */
public class PieChartWidget extends CategoryDatasetBasedChartWidget {
    
    /**
     * The type name for instantiating the PieChart widget in the tcl layer.
     */
    public static final String TYPENAME = "pieChart";

    PieChartWidget() {
        // TableOrder.BY_ROW draws one pie per dataset row; legend off, tooltips on, URLs off.
        chart =  ChartFactory.createMultiplePieChart3D("title", dataset, 
                TableOrder.BY_ROW, false, true, false);
        ChartThremeFactory.createTheme().apply(chart);

        // The cast holds because createMultiplePieChart3D builds a MultiplePiePlot. Its inner pie
        // chart is the template for every pie, so the label setting below applies to all of them.
        MultiplePiePlot multiPlot = (MultiplePiePlot) chart.getPlot();
        JFreeChart pieChart = multiPlot.getPieChart();
        
        PiePlot plot = (PiePlot) pieChart.getPlot();
        // Labels show key, value and percentage, e.g. "Read 30 (25%)", formatted for the default
        // locale.
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} {1} ({2})", NumberFormat.getNumberInstance(), NumberFormat.getPercentInstance()));
        
        ChartPanel chartPanel = new ChartPanel(chart);
        setComponent(chartPanel);
    }
    
    // pie plots have no x/y axes, so these are no-ops
    public void setLabelX(String label) {}
    /**
     * Callers get null for these properties.
     */
    public String getLabelX() { return null; }
    public void setLabelY(String label) {}
    public String getLabelY() { return null; }
    public void setRange(List<String> range) {}
    public List<String> getRange() { return null; }
}
