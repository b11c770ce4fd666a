/*
 * Renders register table cells. BigInteger values are first turned into text using the model's
 * number format, and the default label rendering then draws them. Value cells are red when the
 * register mapped to that row is marked changed. The table's model must be this package's
 * TableModel.
 */
package monitor.ui.view.register;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows register names, and values in the table model's number format; values changed by the
 * last stop are red.
 */
@SuppressWarnings("serial")
class CellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		TableModel model = (TableModel)table.getModel();
		if (value instanceof BigInteger)
			value = format(model, (BigInteger)value);
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		boolean changed = column == TableModel.COL_REGISTER_VALUE
				&& model.getRegisters().isChanged(model.mapRowIndexToRegId(row));
		setForeground(changed ? Color.RED : Color.BLACK);
		return this;
	}

	static String format(TableModel model, BigInteger value) {
		// With no number format, the value is plain lowercase hex without a prefix, so 255 is
		// shown as "ff".
		if (model.getNumberFormat() == null)
			return value.toString(16);
		return model.getRegisters().getDebugger().getArchitecture()
				.convertRegisterValueToString(value, model.getNumberFormat(), true, true);
	}
}
