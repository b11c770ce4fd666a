/*
 * Shows the system display as a tree whose leaf rows are drawn by SystemCellRenderer. Since that
 * renderer fixes chart type and zoom when built, a new one is installed whenever either changes or
 * the tree is rebuilt. Defaults are line charts at zoom 100.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane;

import com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets.CustomTree;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

/**
 * Detail pane for use when the data display is set to system display.
 * 
 * 
 */
class SystemDisplayTypePanel extends CustomTree implements IDisplayTypePanel
{
	private final NodeManager		nodeManager	= NodeManager.getNodeManager();

	private final DefaultTreeModel	model;
	private EChartType				chartType	= EChartType.LINE_CHART;
	private TreeCellRenderer		treeCellRenderer;
	private int						zoomLevel	= 100;

	/**
	 * Constructor
	 */
	public SystemDisplayTypePanel()
	{
		super();
		this.model = new DefaultTreeModel(null);
		setModel(this.model);
		updateTree();
	}

	@Override
	public void setChartType(final EChartType newChartType)
	{
		this.chartType = newChartType;
		this.treeCellRenderer = new SystemCellRenderer(this.chartType,
				this.zoomLevel);
		setCellRenderer(this.treeCellRenderer);
		repaint();
	}

	@Override
	public void setZoomLevel(final int newZoomLevel)
	{
		this.zoomLevel = newZoomLevel;
		this.treeCellRenderer = new SystemCellRenderer(this.chartType,
				this.zoomLevel);
		setCellRenderer(this.treeCellRenderer);
		repaint();
	}

	@Override
	public void updateViewed()
	{
		updateTree();
	}

	@Override
	public void updateData()
	{
		// A repaint is enough, because the renderer refills its charts from each node whenever a
		// row is drawn.
		repaint();
	}

	private void updateTree()
	{
		final DefaultMutableTreeNode root = this.nodeManager.getDataTreeRoot(EDisplayType.SYSTEM_DISPLAY);
		this.model.setRoot(root);
		// getRowCount grows as rows expand, so the loop also reaches newly revealed children and
		// expands the whole tree.
		for (int i = 0; i < getRowCount(); i++)
			expandRow(i);
		this.treeCellRenderer = new SystemCellRenderer(this.chartType,
				this.zoomLevel);
		setCellRenderer(this.treeCellRenderer);
	}

}
