/*
 * Shows a read-only Swing table whose cells, headers, widths, alignment, sorting and selection are
 * driven through string and int properties. Column and cell accessors act on a cursor:
 * setColumnIndex and setRowIndex pick the target, and later calls such as setColumnHeader or
 * setCellText read those fields, so the index must be set first. Sorting stays off until
 * setRowSorterEnabled(true) creates a TableRowSorter over the model. That call also attaches a
 * popup menu whose one item clears the sort. Per-column numeric comparators can only be chosen
 * after the sorter exists.
 */
package com.torrazo.ui.dashboard.widgets;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class TableWidget extends Widget {
	public final static String TYPENAME = "table";
	
	private static final String UNDO_SORT_CMD = "Undo Sort";
	private static final String ALIGNMENT_STR_LEADING = "leading";
	private static final String ALIGNMENT_STR_LEFT = "left";
	private static final String ALIGNMENT_STR_CENTER = "center";
	private static final String ALIGNMENT_STR_RIGHT = "right";
	private static final String ALIGNMENT_STR_TRAILING = "trailing";
	private static final String COMPARATOR_TYPE_STR_INT = "int";
	private static final String COMPARATOR_TYPE_STR_INT_ALT = "integer";
	private static final String COMPARATOR_TYPE_STR_FLOAT = "float";
	private static final String COMPARATOR_TYPE_STR_FLOAT_ALT = "double";

	JTable view = new JTable();
	
	// make our tables always be uneditable
	DefaultTableModel model = new DefaultTableModel() {
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	
	private TableRowSorter<TableModel> tableContentSorter;
	/**
	 * Column cursor read by every column accessor and by setCellText and getCellText; starts at 0.
	 */
	private int columnIndex;
	/**
	 * Row cursor read by setCellText and getCellText; starts at 0.
	 */
	private int rowIndex;
	/**
	 * Both comparators are created on first request by getComparaterByType, and one instance of
	 * each is shared by every column given that type.
	 */
	private ComparatorStringInteger comparatorInteger;
	private ComparatorStringDouble comparatorDouble;
	private JPopupMenu popupMenu;
	private PopupListener popupListener;
	
    
	TableWidget() {
		view.setModel(model);
		// The sorter stays detached until setRowSorterEnabled(true), so clicking a header does not
		// sort by default.
		view.setRowSorter(null);
		// With auto-resize off, columns keep the preferred widths set by setColumnWidth instead of
		// being stretched to fill the panel.
		view.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		view.setDragEnabled(false);
		view.getTableHeader().setReorderingAllowed(false);

		JPanel container = new JPanel();
		container.setLayout(new BorderLayout());
		// A JTable shows its header automatically only inside a JScrollPane; without one the
		// header has to be placed in the layout by hand, here above the rows.
		container.add(view.getTableHeader(), BorderLayout.PAGE_START);
		container.add(view, BorderLayout.CENTER);

		this.setComponent(container);

		// Widget.setEnabled acts on the stored component, so this has to run after setComponent.
		this.setEnabled(true);
	}

	public void setHeaderResizingAllowed(boolean resizingAllowed) {
		this.view.getTableHeader().setResizingAllowed(resizingAllowed);
	}

	public boolean getHeaderResizingAllowed() {
		return this.view.getTableHeader().getResizingAllowed();
	}

	public void setHeaderReorderingAllowed(boolean reorderingAllowed) {
		this.view.getTableHeader().setReorderingAllowed(reorderingAllowed);
	}

	public boolean getHeaderReorderingAllowed() {
		return this.view.getTableHeader().getReorderingAllowed();
	}

	public void setRowSorterEnabled(boolean enabled) {
		if (enabled) {
			if (tableContentSorter == null) {
				// The sorter is created once and kept when sorting is disabled, so comparators
				// chosen by setColumnRowSorterType survive a disable and re-enable cycle.
				tableContentSorter = new TableRowSorter<TableModel>(model);
			}
			view.setRowSorter(tableContentSorter);
			
			if (popupMenu == null) {
				// create popup menu
				popupMenu = new JPopupMenu();
				JMenuItem menuItem = new JMenuItem(UNDO_SORT_CMD, KeyEvent.VK_U);
				menuItem.addActionListener(new UndoSortActionListener());
				popupMenu.add(menuItem);
				
				// create popup listener
				popupListener = new PopupListener();
			}
			
			// add popup listener
			this.view.removeMouseListener(popupListener);
			// Removing before adding keeps a single registration when sorting is enabled
			// repeatedly; otherwise each call would stack another copy of the listener.
			this.view.addMouseListener(popupListener);
		} else {
			if (this.view.getRowSorter() != null) {
				// clear the current sort order before removing the sorter
				this.view.getRowSorter().setSortKeys(null);
			}
			// The listener removal below also runs when sorting is disabled before it was ever
			// enabled; popupListener is then null, and AWT ignores a null listener.
			view.setRowSorter(null);
			
			// remove popup listener
			this.view.removeMouseListener(popupListener);
		}
	}

	public boolean getRowSorterEnabled() {
		return (this.view.getRowSorter() != null);
	}
	
	public void setShowGrid(boolean showGrid) {
		this.view.setShowGrid(showGrid);
	}
	
	public boolean getShowGrid() {
		// True only when both horizontal and vertical lines are on; setShowGrid turns both on or
		// off together.
		return (this.view.getShowHorizontalLines() && this.view.getShowVerticalLines());
	}
	
	public void setShowHorizontalLines(boolean showHorizontalLines) {
		this.view.setShowHorizontalLines(showHorizontalLines);
	}

	public boolean getShowHorizontalLines() {
		return this.view.getShowHorizontalLines();
	}
	
	public void setShowVerticalLines(boolean showVerticalLines) {
		this.view.setShowVerticalLines(showVerticalLines);
	}

	public boolean getShowVerticalLines() {
		return this.view.getShowVerticalLines();
	}
	
	public void setRowCount(int count) {
		// Rows added by growing the count hold null cells; shrinking drops rows from the end.
		this.model.setRowCount(count);
	}
	
	public int getRowCount() {
		return this.model.getRowCount();
	}
	
	public void setColumnCount(int count) {
		// Changing the column count makes the JTable rebuild its columns from the model. That
		// replaces header text, widths, renderers and resizable flags set earlier through the
		// column accessors, so set the count before those.
		this.model.setColumnCount(count);
	}
	
	public int getColumnCount() {
		return this.model.getColumnCount();
	}
	
	public void setColumnIndex(int index) {
		this.columnIndex = index;
	}
	
	public int getColumnIndex() {
		return this.columnIndex;
	}
	
	public void setColumnHeader(String text) {
		// getColumn takes a view position while setCellText uses a model index; the two agree
		// unless header reordering was enabled and columns were dragged.
		this.view.getColumnModel().getColumn(this.columnIndex).setHeaderValue(text);
	}
	
	public String getColumnHeader() {
		return this.view.getColumnModel().getColumn(this.columnIndex).getHeaderValue().toString();
	}
	
	public void setColumnWidth(int width) {
		this.view.getColumnModel().getColumn(this.columnIndex).setPreferredWidth(width);
	}
	
	public int getColumnWidth() {
		return this.view.getColumnModel().getColumn(this.columnIndex).getPreferredWidth();
	}

	public void setColumnWidthResizable(boolean isResizable) {
		this.view.getColumnModel().getColumn(this.columnIndex).setResizable(isResizable);
	}

	public boolean setColumnWidthResizable() {
		return this.view.getColumnModel().getColumn(this.columnIndex).getResizable();
	}

	public void setColumnHorizontalAlignment(String alignmentStr) {
		// Any string other than left, center, right or trailing, compared ignoring case, gives
		// LEADING; for example "Middle" becomes LEADING.
		int alignment = convertAlignmentStr(alignmentStr);
		
		// A new renderer is installed on each call and replaces whatever renderer the column had.
		DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
        cellRenderer.setHorizontalAlignment(alignment);
        this.view.getColumnModel().getColumn(this.columnIndex).setCellRenderer(cellRenderer);
	}

	public String getColumnHorizontalAlignment() {
		// The cast expects the DefaultTableCellRenderer that setColumnHorizontalAlignment
		// installed for this column.
		DefaultTableCellRenderer cellRenderer = (DefaultTableCellRenderer)this.view.getColumnModel().getColumn(this.columnIndex).getCellRenderer();
		int alignment = cellRenderer.getHorizontalAlignment();
		
		return convertAlignment(alignment);
	}
	
	public void setColumnRowSorterType(String type) {
		// The sorter exists once setRowSorterEnabled(true) has run at least once, even if sorting
		// was disabled again afterwards.
		if (tableContentSorter != null) {
			// An unrecognised type yields null and leaves the column's current comparator in
			// place; TableRowSorter keys comparators by model column.
			Comparator<?> comparator = getComparaterByType(type);
			if (comparator != null) {
				tableContentSorter.setComparator(this.columnIndex, comparator);
			}
		} else {
			// tableContentSorter is not enabled. Throws an error for now
			throw new RuntimeException(Messages.getString("TableWidget.ROW_SORTER_DISABLED"));
		}
	}

	public String getColumnRowSorterType() {
		// With no sorter, or a comparator of neither numeric class, "string" is returned; "int"
		// and "integer" both read back as "int", and "float" and "double" both as "float".
		String ret = "string";
		Comparator<?> comparator = null;
		if (tableContentSorter != null) {
			comparator = tableContentSorter.getComparator(this.columnIndex);
			if (comparator instanceof ComparatorStringInteger) {
				// type is integer
				ret = COMPARATOR_TYPE_STR_INT;
			} else if (comparator instanceof ComparatorStringDouble) {
				// type is double
				ret = COMPARATOR_TYPE_STR_FLOAT;
			}
		}
		return ret;
	}
	
	public void setRowIndex(int index) {
		this.rowIndex = index;
	}
	
	public int getRowIndex() {
		return this.rowIndex;
	}
	
	public void setCellText(String text) {
		// Row and column are model indices, so the same call writes the same cell whatever the
		// current sort order.
		this.model.setValueAt(text, this.rowIndex, this.columnIndex);
	}
	
	public String getCellText() {
		// Cells never written hold null, so this expects the cell at the cursor to have been set
		// first.
		return this.model.getValueAt(this.rowIndex, this.columnIndex).toString();
	}
	
	/**
	 * Indices are view rows, which differ from model rows while sorted. The first entry replaces
	 * the selection and each later one is added to it. A non-numeric entry throws after earlier
	 * entries were applied. An empty list changes nothing.
	 */
	public void setSelectedRows(List<String> selected) {
		boolean extend = false;
		for(String selectionString: selected) {
			try {
				int selection = Integer.parseInt(selectionString);
				if (extend) {
					this.view.getSelectionModel().addSelectionInterval(selection, selection);
				} else {
					this.view.changeSelection(selection, -1, false, false);
				}
				extend = true;
			}
			catch(NumberFormatException e) {
				throw new IllegalArgumentException(selectionString + " is not a proper row index.");
			}
		}
	}
	
	public List<String> getSelectedRows() {
		ArrayList<String> result = new ArrayList<String>();
		// JTable reports view indices in ascending order, the same index space setSelectedRows
		// accepts.
		for(int r: this.view.getSelectedRows()) {
			result.add(String.format("%d", r));
		}
		return result;
	}
	
	// begin: convert alignment helper functions
	private int convertAlignmentStr(String alignmentStr) {
		int ret = SwingConstants.LEADING;
		
		if (alignmentStr.equalsIgnoreCase(ALIGNMENT_STR_LEFT)) {
			ret = SwingConstants.LEFT;
		} else if (alignmentStr.equalsIgnoreCase(ALIGNMENT_STR_CENTER)) {
			ret = SwingConstants.CENTER;
		} else if (alignmentStr.equalsIgnoreCase(ALIGNMENT_STR_RIGHT)) {
			ret = SwingConstants.RIGHT;
		} else if (alignmentStr.equalsIgnoreCase(ALIGNMENT_STR_TRAILING)) {
			ret = SwingConstants.TRAILING;
		}
		
		return ret;
	}
	
	private String convertAlignment(int alignment) {
		// Unknown ints fall back to "leading", so only the four listed constants read back as
		// anything else.
		String ret = ALIGNMENT_STR_LEADING;
		
		if (alignment == SwingConstants.LEFT) {
			ret = ALIGNMENT_STR_LEFT;
		} else if (alignment == SwingConstants.CENTER) {
			ret = ALIGNMENT_STR_CENTER;
		} else if (alignment == SwingConstants.RIGHT) {
			ret = ALIGNMENT_STR_RIGHT;
		} else if (alignment == SwingConstants.TRAILING) {
			ret = ALIGNMENT_STR_TRAILING;
		}
		
		return ret;
	}
	// end: convert alignment helper functions
	
	private Comparator<?> getComparaterByType(String type) {
		Comparator<?> ret = null;
		
		// Type names match ignoring case; for example "Integer" and "INT" both give the integer
		// comparator.
		if (type.equalsIgnoreCase(COMPARATOR_TYPE_STR_INT) || type.equalsIgnoreCase(COMPARATOR_TYPE_STR_INT_ALT)) {
			if (this.comparatorInteger == null) {
				this.comparatorInteger = new ComparatorStringInteger();
			}
			ret = this.comparatorInteger;
		} else if (type.equalsIgnoreCase(COMPARATOR_TYPE_STR_FLOAT) || type.equalsIgnoreCase(COMPARATOR_TYPE_STR_FLOAT_ALT)) {
			if (this.comparatorDouble == null) {
				this.comparatorDouble = new ComparatorStringDouble();
			}
			ret = this.comparatorDouble;
		}
		
		return ret;
	}
	
	public static class ComparatorStringInteger implements Comparator<String> {
		public int compare(String o1, String o2) {
			// A pair where either string fails to parse compares as equal (0). For example
			// compare("10", "9") gives 1, so 9 sorts before 10, whereas plain string order would
			// put "10" first.
			int ret = 0;
			
			try {
				Integer i1 = Integer.parseInt(o1);
				Integer i2 = Integer.parseInt(o2);
				ret = i1.compareTo(i2);
			} catch (NumberFormatException e) {
			}
			
			return ret;
		}
	}
	
	public static class ComparatorStringDouble implements Comparator<String> {
		public int compare(String s1, String s2) {
			// The same rule with doubles: compare("2.5", "10") gives -1, and "abc" against any
			// value gives 0.
			int ret = 0;
			
			try {
				Double d1 = Double.parseDouble(s1);
				Double d2 = Double.parseDouble(s2);
				ret = d1.compareTo(d2);
			} catch (NumberFormatException e) {
			}
			
			return ret;
		}
	}
	
	/**
	 * A menu item listener
	 */
	private class UndoSortActionListener implements ActionListener {
		/**
		 * This item can only be reached while sorting is enabled, since the popup listener is
		 * removed when sorting is disabled.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// restore the unsorted order
			view.getRowSorter().setSortKeys(null);
		}
	}
	
	/**
	 *  Listener for popup menu to show up
	 */
	private class PopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}
		
		private void showPopup(MouseEvent e) {
			// Which of press or release counts as the popup trigger depends on the platform, so
			// both events are checked.
			if (e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
}
