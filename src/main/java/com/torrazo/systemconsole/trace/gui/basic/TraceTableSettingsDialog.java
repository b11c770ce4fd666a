package com.torrazo.systemconsole.trace.gui.basic;

import com.torrazo.systemconsole.trace.database.ITraceDatabase;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Dialog for choosing which monitors' events are requested from the database. Its inner model
 * lists monitor ids with an included checkbox and the name, type and path read from the database.
 * The dialog listens to its own model: each single-cell change is forwarded to the parent panel's
 * monitor filter info as a filter-in or a filter-out for that monitor. updateMonitors replaces the
 * list and marks every monitor as included. That change only repaints and does not notify the
 * parent.
 */
final class TraceTableSettingsDialog extends JDialog implements TableModelListener, ActionListener {
	private static final long serialVersionUID = 1L;

	// Some references...
	private TraceTableViewPanel parent;

	// UI objects...
	private JPanel pane;
	private JPanel idFilterPane;
	private JTable idTable;
	private MonitorTableModel model;
	private JButton selectAllButton, deselectAllButton, closeButton;

	// Data members...
	private ITraceDatabase db;

	/**
	 * This goes through the table's model, which is the same MonitorTableModel held in the model
	 * field.
	 */
	public void updateMonitors(Collection<Integer> ids) {
		((MonitorTableModel) idTable.getModel()).updateMonitors(ids);
	}

	// Table model used by the dialog...
	class MonitorTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * The id column is the last model column. Removing it from the view therefore leaves view
		 * columns 0 to 3 matching model columns 0 to 3.
		 */
		static final int ID_COLUMN = 4;
		static final int NAME_COLUMN = 1;
		static final int TYPE_COLUMN = 2;
		static final int HPATH_COLUMN = 3;
		static final int INCLUDED_COLUMN = 0;

		String[] columnNames = { "", "Name", "Type", "Path", "Id" };

		/**
		 * Inclusion is keyed by monitor id rather than by row.
		 */
		ConcurrentHashMap<Integer, Boolean> includedMap = new ConcurrentHashMap<Integer, Boolean>();
		CopyOnWriteArrayList<Integer> monitorIds = new CopyOnWriteArrayList<Integer>();

		@Override
		public int getRowCount() {
			return monitorIds.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Negative indexes give null; a row past the end makes the list throw.
			if ((rowIndex >= 0) && (columnIndex >= 0)) {
				int monId = monitorIds.get(rowIndex);
				// Monitor info is fetched for every cell, including the checkbox and id columns
				// that do not use it.
				Map<ITraceDatabase.MonitorInfoKey, Object> monInfo = db.getMonitorInfo(monId);
				switch (columnIndex) {
				case INCLUDED_COLUMN:
					// The nested call returns monId, so this is the included flag for this row's
					// monitor.
					return includedMap.get((Integer) getValueAt(rowIndex, ID_COLUMN));
				case NAME_COLUMN:
					return monInfo.get(ITraceDatabase.MonitorInfoKey.NAME);
				case TYPE_COLUMN:
					return monInfo.get(ITraceDatabase.MonitorInfoKey.TYPE);
				case HPATH_COLUMN:
					return monInfo.get(ITraceDatabase.MonitorInfoKey.FULL_HPATH);
				case ID_COLUMN:
					return monId;
				default:
					return null;
				}
			} else {
				return null;
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case INCLUDED_COLUMN:
				return Boolean.class;
			case NAME_COLUMN:
				return String.class;
			case TYPE_COLUMN:
			case HPATH_COLUMN:
				return String.class;
			case ID_COLUMN:
				return Integer.class;
			default:
				return null;
			}
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the checkbox column can be edited; the other columns are read only.
			if (col == INCLUDED_COLUMN) { return true; }
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// The cell update fired here reaches tableChanged with a concrete column, which is
			// what drives the parent's filter.
			includedMap.put((Integer) getValueAt(row, ID_COLUMN), (Boolean) value);
			fireTableCellUpdated(row, col);
		}

		private void updateMonitors(Collection<Integer> ids) {
			// Any earlier deselection is lost: every id in the new collection starts out included.
			// The full data change fires with column -1, which tableChanged treats as repaint
			// only.
			monitorIds.clear();
			monitorIds.addAll(ids);
			includedMap.clear();
			for (Integer id : ids) {
				includedMap.put(id, true);
			}
			fireTableDataChanged();
		}
	}

	/**
	 * Constructs a new dialog
	 * 
	 * @param aFrame
	 * @param parent
	 * @param db
	 */
	public TraceTableSettingsDialog(Dialog aFrame, TraceTableViewPanel parent, final ITraceDatabase db) {
		super(aFrame);
		this.parent = parent;
		this.db = db;
		setTitle(TraceViewMenu.TRACE_TABLE_TITLE + " Filter Settings");

		// ID filter panel
		idFilterPane = new JPanel(new BorderLayout());
		idFilterPane.setBorder(BorderFactory.createTitledBorder("Get events for the selected monitors from the database"));

		pane = new JPanel(new BorderLayout());
		pane.add(idFilterPane, BorderLayout.CENTER);

		model = new MonitorTableModel();
		idTable = new JTable(model);
		idTable.setFillsViewportHeight(true);
		// The dialog listens to its own model, so edits to the checkbox update the parent's filter
		// straight away.
		idTable.getModel().addTableModelListener(this);
		// The sorter reorders only the view, but model events carry model rows, so tableChanged
		// reads the model with the matching indexes.
		idTable.setAutoCreateRowSorter(true);
		idTable.setShowHorizontalLines(false);
		idTable.setShowVerticalLines(false);
		// Only the view column is removed; the model keeps column 4, which setValueAt and
		// tableChanged read to get the monitor id.
		idTable.removeColumn(idTable.getColumnModel().getColumn(MonitorTableModel.ID_COLUMN));

		// This runs after the id column is removed, so it sizes the four visible columns.
		setUpColumnWidths();

		selectAllButton = new JButton("Select All");
		selectAllButton.addActionListener(this);
		deselectAllButton = new JButton("Deselect All");
		deselectAllButton.addActionListener(this);
		closeButton = new JButton("Close");
		closeButton.addActionListener(this);
		// Bottom-part of filter panel contains buttons. Split it into two parts - one with selection buttons and another with close
		// button
		JPanel buttonPanel = new JPanel(new BorderLayout());
		idFilterPane.add(buttonPanel, BorderLayout.SOUTH);

		JPanel selectionButtonPanel = new JPanel(new FlowLayout());
		selectionButtonPanel.add(selectAllButton);
		selectionButtonPanel.add(deselectAllButton);
		buttonPanel.add(selectionButtonPanel, BorderLayout.WEST);

		JPanel closeButtonPanel = new JPanel(new FlowLayout());
		closeButtonPanel.add(closeButton);
		buttonPanel.add(closeButtonPanel, BorderLayout.EAST);

		// Add scroll pane to table
		JScrollPane tableScrollPane = new JScrollPane(idTable);
		idFilterPane.add(tableScrollPane);
		setContentPane(pane);
		// A preferred size takes effect only when the dialog is packed.
		setPreferredSize(new Dimension(850, 400));
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// A column of -1 comes from a full data change such as updateMonitors. A concrete column
		// here can only be the editable checkbox, so the cell holds a Boolean.
		if (e.getColumn() == -1) {
			// All columns changed, repaint the whole table
			idTable.repaint();
		} else {
			// Example: unchecking monitor 7 stores {7=false}, fires an update for column 0, and
			// this branch falls through to filterOutMonitor(7).
			if ((Boolean) idTable.getModel().getValueAt(e.getFirstRow(), e.getColumn())) {
				parent.getMonitorFilterInfo().filterInMonitor((Integer) idTable.getModel().getValueAt(e.getFirstRow(), MonitorTableModel.ID_COLUMN));
			} else {
				parent.getMonitorFilterInfo().filterOutMonitor((Integer) idTable.getModel().getValueAt(e.getFirstRow(), MonitorTableModel.ID_COLUMN));
			}
		}
	}

	/**
	 * View column 0 is the checkbox; case 3 falls into default, which only breaks.
	 */
	private void setUpColumnWidths() {
		TableColumn column = null;
		for (int i = 0; i < idTable.getColumnCount(); i++) {
			column = idTable.getColumnModel().getColumn(i);
			switch (i) {
			case 0:
				column.setPreferredWidth(30);
				break;
			case 1:
				column.setPreferredWidth(200); // Name
				break;
			case 2:
				column.setPreferredWidth(200); // Type
				break;
			case 3:
				column.setPreferredWidth(300); // Path
			default:
				break;
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each row is set one at a time, so the parent receives one filter call per monitor.
		if (e.getSource() == selectAllButton) {
			TableModel m = idTable.getModel();
			for (int r = 0; r < m.getRowCount(); r++) {
				m.setValueAt(true, r, MonitorTableModel.INCLUDED_COLUMN);
			}
		}
		if (e.getSource() == deselectAllButton) {
			TableModel m = idTable.getModel();
			for (int r = 0; r < m.getRowCount(); r++) {
				m.setValueAt(false, r, MonitorTableModel.INCLUDED_COLUMN);
			}
		}
		if (e.getSource() == closeButton) {
			// The dialog is hidden, not disposed, so its checkbox state remains when it is shown
			// again.
			setVisible(false);
		}
	}

	JTable getMonitorTable() {
		return idTable;
	}

	MonitorTableModel getMonitorModel() {
		return model;
	}

}
