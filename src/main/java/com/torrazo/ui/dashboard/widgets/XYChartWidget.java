/*
 * Shows a JFreeChart XY line chart as a dashboard widget and fills it from text specs. The
 * constructor builds the chart over the shared DefaultXYDataset field, applies a theme, stops the
 * value axis from always including zero, and installs a ChartPanel as the widget component.
 * setSeries adds, replaces or removes one named series in that dataset, keeping only the newest
 * maximumItemCount points. Title, axis label, legend and range accessors read and write the
 * chart's plot directly.
 */
package com.torrazo.ui.dashboard.widgets;

import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.DefaultXYDataset;

public class XYChartWidget extends CategoryDatasetBasedChartWidget {

    public static final String TYPENAME = "xyChart";
    private DefaultXYDataset dataset = new DefaultXYDataset();
    private JFreeChart chart;
    private int maximumItemCount;
    
    public XYChartWidget() {
        chart = ChartFactory.createXYLineChart("", "", "", dataset, PlotOrientation.VERTICAL, true, true, false);
        ChartThremeFactory.createTheme().apply(chart);
        // Integer.MAX_VALUE means setSeries keeps every point until a smaller limit is set.
        this.maximumItemCount = Integer.MAX_VALUE;
        ((NumberAxis)chart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
        ChartPanel panel = new ChartPanel(chart);
        this.setComponent(panel);
    }

    /**
     * The first element is the series key and each later element is one point as "x y". The
     * caller's list loses its first element. An empty list throws IndexOutOfBoundsException.
     */
    public void setSeries(List<String> seriesSpec) {
        String key = seriesSpec.get(0);
        seriesSpec.remove(0);
        // difference is the number of oldest points to drop. For example, 10 points with a limit
        // of 4 give difference 6 and size 4, and the loop copies entries 6 to 9 into slots 0 to 3.
        int difference = seriesSpec.size() - this.maximumItemCount;
        difference = difference >= 0 ? difference : 0;
        int size = difference > 0 ? this.maximumItemCount : seriesSpec.size();
        double[] x = new double[size];
        double[] y = new double[size];
        
        int s = seriesSpec.size();
        for (int i = difference; i < s; i++) {
            String v = seriesSpec.get(i);
            // All leading and trailing whitespace is stripped, so that split does not
            // yield an empty first token.
            v = v.replaceAll("^\\s+|\\s+$", "");
            // Each entry needs at least two whitespace-separated numbers. Extra tokens are
            // ignored, a single token throws ArrayIndexOutOfBoundsException, and non-numeric text
            // throws NumberFormatException.
            String[] values = v.split("\\s+");
            x[i-difference] = Double.parseDouble(values[0]);
            y[i-difference] = Double.parseDouble(values[1]);
        }
        // An empty spec, or a limit of zero, removes the series instead of adding an empty one. A
        // series with the same key is replaced, not merged.
        if (size > 0) {
            dataset.addSeries(key, new double[][] {x, y});
        } else {
            dataset.removeSeries(key);
        }
    }

    /**
     * The count should be zero or more, because setSeries allocates its arrays with this size
     * whenever there are more points than it allows.
     */
    public void setMaximumItemCount(int count) {
        this.maximumItemCount = count;
    }

    public int getMaximumItemCount() {
        return this.maximumItemCount;
    }
    
    @Override
    public void setTitle(String title) {
        chart.setTitle(title);
    }

    @Override
    public String getTitle() {
        return chart.getTitle().getText();
    }

    @Override
    public void setLabelX(String label) {
        ((XYPlot)chart.getPlot()).getDomainAxis().setLabel(label);
    }

    @Override
    public String getLabelX() {
        return ((XYPlot)chart.getPlot()).getDomainAxis().getLabel();
    }

    @Override
    public void setLabelY(String label) {
        ((XYPlot)chart.getPlot()).getRangeAxis().setLabel(label);
    }

    @Override
    public String getLabelY() {
        return ((XYPlot)chart.getPlot()).getRangeAxis().getLabel();
    }

    public void setShowLegend(boolean show) {
        // The renderer's base flag is used, so the setting covers every series that has no
        // per-series legend override.
        chart.getXYPlot().getRenderer().setBaseSeriesVisibleInLegend(show);
    }
    
    public boolean getShowLegend() {
        return chart.getXYPlot().getRenderer().getBaseSeriesVisibleInLegend();
    }

    @Override
    public void setRange(List<String> range) {
        genericSetRange(chart.getXYPlot().getRangeAxis(), range);
    }

    @Override
    public List<String> getRange() {
        return genericGetRange(chart.getXYPlot().getRangeAxis());
    }
    
}
