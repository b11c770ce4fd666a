/*
 * Draws each leaf row of the system tree as a strip of charts, one per metric category, reusing
 * the same panel for every row. For a leaf holding a CheckableNode, each chart is refilled with
 * that node's metrics for its category before the panel is returned; other rows get a reused plain
 * label. The preferred size makes each chart a square of zoomLevel pixels.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.SystemManager;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Renders data in a cell When the tree is drawn on screen, map user data back to a node.
 * 
 * 
 */
class SystemCellRenderer extends JPanel implements TreeCellRenderer
{
	private final SystemManager		systemManager	= SystemManager.getSystemManager();

	private final List<IChartPanel>	chartPanelList	= new ArrayList<IChartPanel>();

	private final JLabel			defaultComponent;
	private int						zoomLevel;

	/**
	 * Constructor
	 * 
	 * @param chartType
	 * @param zoomLevel
	 */
	SystemCellRenderer(final EChartType chartType,
			final int zoomLevel)
	{
		super(new MigLayout());
		this.zoomLevel = zoomLevel;
		this.defaultComponent = new JLabel();
		// One chart per category, built once; chart type and zoom are fixed here, so changing
		// either needs a new renderer.
		for (final String metricCategory : this.systemManager.getMetricCategories())
		{
			final IChartPanel chartPanel = chartType.createComponent(metricCategory);
			this.chartPanelList.add(chartPanel);
			add(chartPanel.getComponent(),
					"grow, push");
		}
	}

	@Override
	public Component getTreeCellRendererComponent(final JTree tree,
			final Object value,
			final boolean selected,
			final boolean expanded,
			final boolean leaf,
			final int row,
			final boolean hasFocus)
	{
		// Assumes every tree node is a DefaultMutableTreeNode; any other node type throws
		// ClassCastException.
		final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
		final CheckableNode checkedNode;
		if (treeNode.getUserObject() instanceof CheckableNode)
			checkedNode = (CheckableNode) treeNode.getUserObject();
		else
			checkedNode = null;
		final Component component;
		if (leaf && checkedNode != null)
		{
			// Update data
			for (final IChartPanel chartPanel : this.chartPanelList)
			{
				// The metric list is looked up by the chart's title, so the title must equal the
				// category name the chart was created with.
				final List<String> metricList = this.systemManager.getMetricsForCategory(chartPanel.getTitle());
				chartPanel.updateData(checkedNode,
						metricList);
			}
			component = this;
		}
		else
		{
			this.defaultComponent.setText(value.toString());
			component = this.defaultComponent;
		}
		return component;
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Example: zoom 100 with three categories gives 300 by 100.
		return new Dimension(this.zoomLevel * this.chartPanelList.size(),
				this.zoomLevel);
	}

}
