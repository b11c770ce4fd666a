package monitor.ui.components;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table whose columns can be sized to fit their contents.
 */
@SuppressWarnings("serial")
public class Table extends JTable {

	/** Sets the column's width to the widest of its cells (and header). */
	public void sizeColumnToFit(int column, boolean includeHeader) {
		if (column >= getColumnCount())
			return;
		TableColumn tableColumn = getColumnModel().getColumn(column);
		int width = 0;
		if (includeHeader) {
			TableCellRenderer header = getTableHeader().getDefaultRenderer();
			width = header.getTableCellRendererComponent(this, tableColumn.getHeaderValue(), false, false, -1, column)
					.getPreferredSize().width;
		}
		for (int row = 0; row < getRowCount(); row++) {
			Component c = prepareRenderer(getCellRenderer(row, column), row, column);
			width = Math.max(width, c.getPreferredSize().width);
		}
		tableColumn.setPreferredWidth(width + getIntercellSpacing().width + 8);
	}
}
