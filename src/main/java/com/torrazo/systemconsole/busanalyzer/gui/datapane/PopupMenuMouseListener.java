/*
 * Shows a right-click pop-up menu on a chart panel, but only for clicks left of the plotted data
 * area. The constructor registers the listener on the panel, so callers need only construct it.
 * Each item hands off to a static helper elsewhere, passing the chart panel as the dialog parent.
 * The menu is rebuilt on every qualifying click.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.MultilineNumberAxis;
import com.torrazo.systemconsole.busanalyzer.gui.monitorpane.MetricManager;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.ResultsXYSeries;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;

/**
 * Adds a pop-up menu to a ChartPanel
 */
public class PopupMenuMouseListener implements MouseListener
{
	private final ChartPanel	chartPanel;

	public PopupMenuMouseListener(final ChartPanel chartPanel)
	{
		this.chartPanel = chartPanel;
		this.chartPanel.addMouseListener(this);
	}

	@Override
	public void mouseClicked(final MouseEvent e)
	{
		if (e.getButton() != MouseEvent.BUTTON3)
			return;
		// Clicks right of the data area's left edge are ignored: with the area starting at x = 60,
		// a click at x = 40 (or exactly 60) opens the menu and one at x = 80 returns.
		if (e.getPoint().x > this.chartPanel.getScreenDataArea().getX())
			return;

		final JPopupMenu pop = new JPopupMenu();

		// The check state is read from MultilineNumberAxis each time the menu is built, and
		// choosing the item calls its static toggle rather than using this item's own state.
		final JCheckBoxMenuItem mItem = new JCheckBoxMenuItem("Show long names",
				MultilineNumberAxis.isExpanded());
		mItem.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(final ActionEvent arg0)
			{
				MultilineNumberAxis.toggle();
			}
		});
		pop.add(mItem);

		final Action showMetricsA = new AbstractAction("Select visible metrics...")
		{
			@Override
			public void actionPerformed(final ActionEvent arg0)
			{
				MetricManager.showMetricSelectionDialog(PopupMenuMouseListener.this.chartPanel);
			}
		};
		pop.add(showMetricsA);

		final Action setAW = new AbstractAction("Set averaging window size...")
		{
			@Override
			public void actionPerformed(final ActionEvent arg0)
			{
				ResultsXYSeries.showSetAveragingWindowSizeDialog(PopupMenuMouseListener.this.chartPanel);
			}
		};
		pop.add(setAW);

		// Export casts the panel to CombinedDisplayTypePanel, so the listener must be built on
		// one, as SimplePanel does; with any other ChartPanel, choosing this item throws
		// ClassCastException.
		final Action exp = new AbstractAction("Export data...")
		{
			@Override
			public void actionPerformed(final ActionEvent arg0)
			{
				((CombinedDisplayTypePanel) PopupMenuMouseListener.this.chartPanel).showExportDialog();
			}
		};
		pop.add(exp);

		pop.show(this.chartPanel,
				e.getX(),
				e.getY());
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{

	}

	@Override
	public void mouseReleased(final MouseEvent e)
	{

	}

	@Override
	public void mouseEntered(final MouseEvent e)
	{

	}

	@Override
	public void mouseExited(final MouseEvent e)
	{

	}

}
