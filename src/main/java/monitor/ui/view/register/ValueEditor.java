/*
 * Text-field editor for register values. It pre-fills the field with the value formatted in the
 * model's number format, passing false for both trailing flags where the renderer passes true.
 */
package monitor.ui.view.register;

import java.awt.Component;
import java.awt.Font;
import java.math.BigInteger;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits a register value as text in the table's number format, without the radix prefix.
 */
@SuppressWarnings("serial")
class ValueEditor extends DefaultCellEditor {

	ValueEditor(JTable table) {
		super(new JTextField());
		((JTextField)getComponent()).setFont(new Font("Monospaced", Font.PLAIN, 12));
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		TableModel model = (TableModel)table.getModel();
		// Without a number format, the BigInteger is passed through unchanged and the field shows
		// its decimal toString.
		if (value instanceof BigInteger && model.getNumberFormat() != null)
			value = model.getRegisters().getDebugger().getArchitecture()
					.convertRegisterValueToString((BigInteger)value, model.getNumberFormat(), false, false);
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
