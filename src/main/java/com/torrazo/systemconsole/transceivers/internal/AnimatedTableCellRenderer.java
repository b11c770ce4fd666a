/*
 * Renders table cells with a per-row status colour and an animated progress icon. A 100 ms timer
 * advances a shared frame index and repaints the whole table. A slower poll timer reads the column
 * 0 colour of each view row from the model, which must implement ITableTooltipProvider, into a map
 * keyed by view row. When the table has four columns, the renderer remaps that row colour per
 * column and picks plain or bang frames from the result. A hierarchy listener stops both timers
 * while the table is hidden.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.UIManager;

public class AnimatedTableCellRenderer extends RightAlignTableCellRenderer {
	ImageIcon[] icons = new ImageIcon[]{
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress1.png")),
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress2.png")),
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress3.png")),
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress4.png")),
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress5.png")),
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress6.png"))
	};

	/**
	 * Plain frames 0 to 2 are reused here; only the last three carry the bang marker.
	 */
	ImageIcon[] iconsBang = new ImageIcon[] {
			icons[0],
			icons[1],
			icons[2],
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress4bang.png")),
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress5bang.png")),
			new ImageIcon(AnimatedTableCellRenderer.class.getResource("images/progress6bang.png")),
	};

	int iconIndex = 0;

	/**
	 * All cells share one index, so every animated cell shows the same frame, and the repaint
	 * covers the whole table, not only the coloured rows.
	 */
	Timer timer = new Timer(100,new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			iconIndex++;
			if (iconIndex == icons.length)
			{
				iconIndex = 0;
			}
			mTable.repaint();
		}
	});

	// Polls row colors; the polling interval grows when reading the colors is slow
	Timer colorPollTimer = new Timer(1000,new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (mTable.isShowing() == false) {
				return;
			}
			// Clearing and refilling both happen on the event thread, so no paint sees a
			// half-built map unless the loop throws.
			objectColorMap.clear();
			long startTime = System.currentTimeMillis();

			try {
				for (int viewRowIndex=0;viewRowIndex < mTable.getRowCount();viewRowIndex++)
				{
					// Converts each view row to its model row to read column 0, but stores the
					// colour under the view index, which is what the renderer later receives as
					// rowIndex.
					Color cellColor = ((ITableTooltipProvider) mTable.getModel()).getCellColor(mTable.convertRowIndexToModel(viewRowIndex),0);
					objectColorMap.put(viewRowIndex,cellColor);
				}
			} catch (Exception ex) {
				// Any failure, including a model that is not an ITableTooltipProvider, stops
				// polling for good, because pollFailed keeps the hierarchy listener from
				// restarting it. Colours read before the failure stay in the map.
				ex.printStackTrace();
				pollFailed = true;
				colorPollTimer.stop();
			}
			long endTime = System.currentTimeMillis();

			// Examples: a 600 ms read gives 1200; a 300 ms read gives 600, which is raised to
			// 1000; a 2000 ms read gives 4000 and schedules a clear; a 6000 ms read gives 12000,
			// which is capped at 10000.
			int delay = (int)((endTime-startTime) * 2);

			if (delay < 1000) {
				delay = 1000;
			} else if (delay > 3000) {
				// After a slow read, a one-shot timer clears the map one second later, so cells
				// fall back to the default background until the next poll, at least 3 s away. This
				// local variable shadows the animation timer field.
				Timer timer = new Timer(1000 , new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						objectColorMap.clear();
					}
				});
				timer.setRepeats(false);
				timer.start();
				if (delay > 10000) delay = 10000;
			}
			colorPollTimer.setDelay(delay);
		}
	});

	private JTable mTable;
	private boolean pollFailed = false;
	public AnimatedTableCellRenderer(JTable table)
	{
		mTable = table;
		timer.start();
		colorPollTimer.start();
		table.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Only SHOWING_CHANGED matters; the poll restarts only if no earlier poll failed.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
					if (mTable.isShowing()) {
						timer.start();
						if (!pollFailed) colorPollTimer.start();
					} else {
						timer.stop();
						colorPollTimer.stop();
					}
				}
			}
		});
	}
	private final Color defaultBackground = UIManager.getDefaults().getColor("Table.background");
	private Map<Integer, Color> objectColorMap = new HashMap<Integer, Color>();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {

		// color of this row
		Color cellColor = objectColorMap.get(rowIndex);

		// Remapping applies only when the table has exactly four columns; otherwise every cell
		// shows the row colour as read. Column 1 always keeps it. For an orange row: column 0 is
		// yellow, column 1 orange, column 2 green and column 3 yellow.
		if (table.getColumnCount() == 4)
		{
			int columnIndex = mTable.convertColumnIndexToModel(vColIndex);
			if (columnIndex == 0)
			{
				// The tests use ==, so only the Color constants match, and any other Color
				// instance becomes null here.
				if (cellColor == Color.red )
					cellColor = Color.green;
				else if (cellColor == Color.orange)
					cellColor = Color.yellow;
				else
					cellColor = null;
			} else if (columnIndex == 2)
			{
				if (cellColor == Color.red || cellColor == Color.orange || cellColor == Color.yellow)
					cellColor = Color.green;
				else
					cellColor = null;
			} else if (columnIndex == 3)
			{
				if (cellColor == Color.red || cellColor == Color.green)
					cellColor = Color.green;
				else if (cellColor == Color.orange || cellColor == Color.blue )
					cellColor = Color.yellow;
				else
					cellColor = null;
			}
		}

		if (cellColor == null) {
			setBackground(defaultBackground);
		} else {
			// For a selected coloured cell, the darker shade stands in for the selection
			// highlight, and the superclass is told the cell is neither selected nor focused.
			if (isSelected) {
				isSelected = false;
				hasFocus = false;
				setBackground(cellColor.darker());
			} else
			{
				setBackground(cellColor);
			}
			setForeground (Color.black);
		}

		Component cell = super.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, rowIndex, vColIndex);

		// Green shows the current plain frame and yellow the bang frame; other colours get no
		// icon. An uncoloured cell clears any icon left over from the last cell drawn by this
		// shared component.
		if (cellColor != null)
		{
			if (cellColor == Color.green)
			{
				setIcon(icons[iconIndex]);
			} else if (cellColor == Color.yellow) {
				setIcon(iconsBang[iconIndex]);
			} else
				setIcon(null);
		} else if (getIcon() != null)
		{
			setIcon(null);
		}

		return cell;
	}
}
