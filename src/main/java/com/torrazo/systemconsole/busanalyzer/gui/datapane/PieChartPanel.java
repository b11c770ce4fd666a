package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;

import java.awt.Component;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Creates a pie chart panel from the given data.
 * 
 */
class PieChartPanel extends ChartPanel implements IChartPanel
{
	private final DefaultPieDataset	dataset	= new DefaultPieDataset();

	/**
	 * Constructor.
	 * 
	 * @param title
	 *            Title of the chart.
	 */
	PieChartPanel(final String title)
	{
		// The chart is attached after the super call because the dataset field is not yet
		// initialised while the superclass constructor runs.
		super(null);
		final Plot plot = new PiePlot(this.dataset);
		final JFreeChart chart = new JFreeChart(title,
				plot);
		setChart(chart);
	}

	@Override
	public void updateData(final CheckableNode checkableNode,
			final List<String> metricList)
	{
		// Cleared first so that metrics no longer in the list, or with no value, drop out of the
		// pie. Values must parse as doubles, or Double.valueOf throws.
		this.dataset.clear();
		for (final String metric : metricList)
		{
			final String value = checkableNode.getMetric(metric);
			if (value != null)
				this.dataset.setValue(metric,
						Double.valueOf(value));
		}
	}

	@Override
	public void updateData(final List<CheckableNode> checkableNodeList,
			final String metric)
	{
		// Cleared first so that nodes no longer in the list, or with no value for the metric, drop
		// out of the pie.
		this.dataset.clear();
		for (final CheckableNode checkableNode : checkableNodeList)
		{
			final String value = checkableNode.getMetric(metric);
			if (value != null)
				this.dataset.setValue(checkableNode.getName(),
						Double.valueOf(value));
		}
	}

	@Override
	public Component getComponent()
	{
		return this;
	}

	@Override
	public String getTitle()
	{
		return getChart().getTitle().getText();
	}
}
