/*
 * Lays out the trace display: a control bar with a display-range combo on top, then a split pane
 * with the system panel above a data panel made of an axis strip and a scrollable chart, and a
 * horizontal scroll bar at the bottom. The combo writes the slice range and the scroll bar writes
 * the slice offset into the shared NodeManager. NodeManager and MetricManager events drive the
 * chart, and "data" events also resize the scroll bar. A chart change listener keeps the scroll
 * bar aligned under the plotted area.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.AxisComponent;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.PanningMouseListener;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.ScrollingMouseListener;
import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.ZoomingMouseListener;
import com.torrazo.systemconsole.busanalyzer.gui.monitorpane.MetricManager;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.SystemPanel;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceControlBar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;

/**
 * Trace Data Display panel
 * 
 * 
 */
public class SimplePanel extends JPanel
{
	/**
	 * Shared singletons, so every SimplePanel reads and writes the same node and metric state.
	 */
	private static NodeManager				nodeManager		= NodeManager.getNodeManager();
	private static MetricManager			metricManager	= MetricManager.getMetricManager();

	private CombinedDisplayTypePanel		chartPanel;
	private JScrollBar						scrollBar;
	private JComboBox						sampleDepthComboBox;
	/**
	 * Set while updateScrollBar pushes values into the scroll bar, so the change events that call
	 * fires are not treated as user scrolling.
	 */
	private boolean							updatingScrollBar;

	/**
	 * Constructor.
	 * 
	 * @param traceControlBar
	 * 
	 */
	public SimplePanel(final TraceControlBar traceControlBar)
	{
		// With hidemode 3 an invisible component takes no space, so the hidden scroll bar leaves
		// no gap.
		super(new MigLayout("insets 0, hidemode 3, gap 2"));

		final List<Component> componentList = new ArrayList<Component>();
		componentList.add(new JLabel("Display range:"));
		this.sampleDepthComboBox = new JComboBox<Object>(ESliceRange.values());
		this.sampleDepthComboBox.setSelectedItem(ESliceRange.getDefaultRange());
		componentList.add(this.sampleDepthComboBox);
		this.sampleDepthComboBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				final ESliceRange sliceRange = (ESliceRange) SimplePanel.this.sampleDepthComboBox.getSelectedItem();
				SimplePanel.nodeManager.setMillisecondsSliceRange(sliceRange.toMilliseconds());
			}
		});
		add(traceControlBar.initialise(componentList,
				true),
				"wrap");

		final SystemPanel systemPanel = new SystemPanel();
		final JPanel dataPanel = new JPanel(new MigLayout("insets 0, gap 0"));
		this.chartPanel = new CombinedDisplayTypePanel();

		// The listener objects are not kept; PopupMenuMouseListener registers itself on the panel
		// in its constructor.
		new ZoomingMouseListener(this.chartPanel,
				this.sampleDepthComboBox);
		new MouseWheelZoomingMouseListener(this.chartPanel,
				this.sampleDepthComboBox);
		new PopupMenuMouseListener(this.chartPanel);

		final AxisComponent axisComponent = new AxisComponent(this.chartPanel);
		dataPanel.add(axisComponent,
				"gapleft 2, wrap");

		final JScrollPane scrollPane = new JScrollPane(this.chartPanel);
		new PanningMouseListener(scrollPane);
		dataPanel.add(scrollPane,
				"push, grow");
		final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				systemPanel,
				dataPanel);
		splitPane.setDividerLocation(150);
		add(splitPane,
				"push, grow, wrap");
		this.scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
		this.scrollBar.setVisible(false);
		this.scrollBar.getModel().addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				updateSliceOffset();
			}
		});
		add(this.scrollBar,
				"growx");
		new ScrollingMouseListener(this.chartPanel,
				this.scrollBar);

		// "checked" changes which nodes are shown, while "data" means new samples, which also
		// change the event range the scroll bar spans.
		nodeManager.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt)
			{
				if (evt.getPropertyName().equals("checked"))
					SimplePanel.this.chartPanel.updateViewed();
				else if (evt.getPropertyName().equals("data"))
				{
					SimplePanel.this.chartPanel.updateData();
					updateScrollBar();
				}
			}
		});

		metricManager.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt)
			{
				if (evt.getPropertyName().equals("metrics"))
					SimplePanel.this.chartPanel.updateViewed();
			}
		});

		// chartChanged fires on every chart change, so the constraint string is cached and the
		// layout is touched only when the data area's position actually moves.
		this.chartPanel.getChart().addChangeListener(new ChartChangeListener()
		{

			private String	constraint	= "";

			@Override
			public void chartChanged(final ChartChangeEvent arg0)
			{
				final Dimension parentSize = SimplePanel.this.scrollBar.getParent().getSize();
				final Rectangle2D dataArea = SimplePanel.this.chartPanel.getScreenDataArea();
				// Example: data area at x = 50, width 700, in an 800-wide parent gives gapleft 65
				// and gapright 47.
				final int leftGap = (int) dataArea.getX() + 15;
				final int rightGap = (int) (parentSize.width - dataArea.getX() - dataArea.getWidth() - 3);
				final String newConstraint = "growx, gapleft " + leftGap + ", gapright " + rightGap;
				if (!this.constraint.equals(newConstraint))
				{
					this.constraint = newConstraint;
					final MigLayout layout = (MigLayout) SimplePanel.this.scrollBar.getParent().getLayout();
					layout.setComponentConstraints(SimplePanel.this.scrollBar,
							this.constraint);
				}
			}
		});
	}

	/**
	 * Maps the slice onto the scroll bar: extent is the slice length and the bar spans the whole
	 * event range. Example: event range 10000 ms, slice 2000 ms gives max 8000 and values (offset,
	 * 2000, 0, 10000).
	 */
	private void updateScrollBar()
	{
		final int extent = nodeManager.getMillisecondsSliceRange();
		final int min = 0;
		// Clamped at zero when the events fit within one slice, which hides the bar below.
		int max = nodeManager.getMillisecondsEventRange() - extent;
		if (max < 0)
			max = 0;
		final int eventRange = nodeManager.getMillisecondsSliceOffset();
		final int value;
		// An offset of -1 means following the newest data, so the thumb is placed at the right
		// end.
		if (eventRange == -1)
			value = max;
		else
			value = eventRange;
		if (max == 0)
			this.scrollBar.setVisible(false);
		else
		{
			this.updatingScrollBar = true;
			this.scrollBar.setValues(value,
					extent,
					min,
					max + extent);
			this.updatingScrollBar = false;
			this.scrollBar.setVisible(true);
		}
	}

	/**
	 * Writes the thumb position back as the slice offset.
	 */
	private void updateSliceOffset()
	{
		// Changes made by the setValues call in updateScrollBar are not written back, so it does
		// not feed back into nodeManager.
		if (!this.updatingScrollBar)
		{
			final int oldVal = nodeManager.getMillisecondsSliceOffset();
			final int newVal;
			// A thumb touching the right end is stored as -1 (follow newest): value 8000 plus
			// extent 2000 equal to maximum 10000 gives -1.
			if (this.scrollBar.getValue() + this.scrollBar.getModel().getExtent() == this.scrollBar.getMaximum())
				newVal = -1;
			else
				newVal = this.scrollBar.getValue();
			// Only a real change is written, so redundant change events do not reach NodeManager.
			if (oldVal != newVal)
				nodeManager.setMillisecondsSliceOffset(newVal);
		}
	}
}
