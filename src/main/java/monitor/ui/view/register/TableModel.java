/*
 * Table model with one row per register, showing name and value, over a Registers set that may be
 * absent. Rows follow a fixed display order, with an inverse map from register id back to row.
 * Edits arrive as text, are parsed in the current number format and written through the registers,
 * and are allowed only while editing is enabled.
 */
package monitor.ui.view.register;

import java.math.BigInteger;

import javax.swing.table.AbstractTableModel;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;

@SuppressWarnings("serial")
public class TableModel extends AbstractTableModel {

	public static final int COL_REGISTER_NAME = 0;
	public static final int COL_REGISTER_VALUE = 1;

	public int mapRowIndexToRegId(int row) {
		return REGISTER_ID_MAP[row];
	}

	public int mapRegIdToRowIndex(int regId) {
		return REGISTER_INDEX_MAP[regId];
	}

	public int getDisplayRegisterCount() {
		return registers.getCount();
	}

	public void setRegisters(Registers registers) {
		this.registers = registers;
		fireTableDataChanged();
	}

	public Registers getRegisters() {
		return registers;
	}

	public void setEditingEnabled(boolean editingEnabled) {
		this.editingEnabled = editingEnabled;
	}

	public boolean getEditingEnabled() {
		return editingEnabled;
	}

	public String getColumnName(int column) {
		return DEFAULT_COLUMN_NAMES[column];
	}

	public int getRowCount() {
		// Null registers, as between sessions, give an empty table.
		return registers != null ? registers.getCount() : 0;
	}

	public int getColumnCount() {
		return DEFAULT_COLUMN_NAMES.length;
	}

	public boolean isCellEditable(int row, int col) {
		// Short-circuiting means registers is not consulted while editing is disabled or for the
		// name column.
		return editingEnabled && col == COL_REGISTER_VALUE && registers.isEditable(mapRowIndexToRegId(row));
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
		fireTableDataChanged();
	}

	public Object getValueAt(int row, int column) {
		int regId = mapRowIndexToRegId(row);
		if (column == COL_REGISTER_NAME)
			return registers.getName(regId);
		else if (column == COL_REGISTER_VALUE)
			return registers.getValue(regId);
		else
			throw new IllegalArgumentException("Invalid column index.");
	}

	public void setValueAt(Object value, int row, int column) {
		if (column == COL_REGISTER_VALUE) {
			BigInteger regValue;
			try {
				// Text is read in the format currently shown, so what the user types matches what
				// was displayed; an invalid number or a rejected write is logged and the register
				// keeps its value.
				regValue = registers.getDebugger().getArchitecture().convertStringToRegisterValue((String) value, numberFormat);
			}
			catch (NumberFormatException e) {
				Logger.error("ERROR: Register value '" + value + "' is not valid. (" + e + ")");
				return;
			}
			try {
				registers.setValue(mapRowIndexToRegId(row), regValue);
			}
			catch (DebuggerException e) {
				Logger.error("ERROR: Could not set register value. (" + e + ")");
				return;
			}
		}
	}

	public static final String[] DEFAULT_COLUMN_NAMES = { "Reg", "Value" };

	private Registers registers;
	private boolean editingEnabled;
	private NumberFormat numberFormat;

	/**
	 * Display order: register 0x20 first, then 0x00 through 0x1F, then 0x21 through 0x26; 39
	 * entries covering ids 0x00 to 0x26 once each.
	 */
	private static final int[] REGISTER_ID_MAP = {
		0x20, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
		0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10,
		0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19,
		0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F,

		// special registers
		0x21, 0x22, 0x23, 0x24, 0x25, 0x26
	};

	private static final int[] REGISTER_INDEX_MAP = new int[REGISTER_ID_MAP.length];

	static {
		// Inverts the order map; because the ids are exactly 0 to 38, each once, every slot of the
		// 39-entry array is filled, for example id 0x00 maps to row 1 and 0x21 to row 33.
		for (int row = 0; row < REGISTER_INDEX_MAP.length; row++)
			REGISTER_INDEX_MAP[REGISTER_ID_MAP[row]] = row;
	}
}
