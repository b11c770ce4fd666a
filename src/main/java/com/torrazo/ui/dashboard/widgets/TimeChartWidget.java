/*
 * Plots a live time series: each setLatest call appends a value stamped with the current
 * millisecond, and the chart built by ChartFactory draws from that series. The chart has no
 * legend, shows tooltips and has no URLs. Its placeholder title and axis labels are meant to be
 * replaced through the setters. Range settings are handed to CategoryDatasetBasedChartWidget
 * together with the range axis.
 */
package com.torrazo.ui.dashboard.widgets;

import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class TimeChartWidget extends Widget {

	public static final String TYPENAME = "timeChart";
	private JFreeChart chart;

	private TimeSeriesCollection dataset;
	private TimeSeries series = new TimeSeries("");

	/**
	 * Last value passed to setLatest, 0.0 before any call; the chart itself draws only from the
	 * series.
	 */
	private double latest;

	TimeChartWidget() {
		TimeSeriesCollection dataset = new TimeSeriesCollection(series);
		this.chart =
				ChartFactory.createTimeSeriesChart("title", "labelX", "labelY",
						dataset, false, true, false);
		ChartThremeFactory.createTheme().apply(chart);

		ChartPanel chartPanel = new ChartPanel(this.chart);

		this.setComponent(chartPanel);
	}

	public void setTitle(String title) {
		chart.setTitle(title);
	}

	public String getTitle() {
		return chart.getTitle().getText();
	}

	public void setLabelX(String label) {
		((XYPlot) chart.getPlot()).getDomainAxis().setLabel(label);
	}

	public String getLabelX() {
		return ((XYPlot) chart.getPlot()).getDomainAxis().getLabel();
	}

	public void setLabelY(String label) {
		((XYPlot) chart.getPlot()).getRangeAxis().setLabel(label);
	}

	public String getLabelY() {
		return ((XYPlot) chart.getPlot()).getRangeAxis().getLabel();
	}

	public void setLatest(double value) {
		// Each value is stamped with the current millisecond. A second value within the same
		// millisecond replaces the earlier one in the TimeSeries.
		series.addOrUpdate(new Millisecond(), value);

		// Keep for getter
		this.latest = value;
	}

	public double getLatest() {
		return this.latest;
	}

	public void setMaximumItemCount(int count) {
		// Once the series holds more items than this count, the oldest items are dropped first.
		series.setMaximumItemCount(count);
	}

	public int getMaximumItemCount() {
		return series.getMaximumItemCount();
	}

	public void setRange(List<String> range) {
		CategoryDatasetBasedChartWidget.genericSetRange(
				chart.getXYPlot().getRangeAxis(), range);
	}

	public List<String> getRange() {
		return CategoryDatasetBasedChartWidget
				.genericGetRange(chart.getXYPlot().getRangeAxis());
	}
}
