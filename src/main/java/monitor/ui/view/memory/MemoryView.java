/*
 * Shows 64 rows of four 4-byte words after an address column. displayAddress aligns the start to a
 * row, and updateMemoryDisplay clamps it, reads all words in one call, and refreshes the table on
 * the event thread. A session start binds the debugger. When the last running debug action ends,
 * the memory is set to DO_DIFF mode and reread, and the renderer colours words reported as
 * changed. Editing a cell parses hex, writes one word and rereads.
 */
package monitor.ui.view.memory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.math.BigInteger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.NumberFormat;
import monitor.project.Architecture;

/**
 * Memory words in rows of four, from a start address chosen with the goto panel. Words that
 * changed since the previous read are red; a word is changed by editing its cell.
 */
@SuppressWarnings("serial")
public class MemoryView extends JPanel implements MemoryDisplay, SessionListener, DebugEventListener {

	private final GotoAddressPanel gotoAddressPanel;
	private BigInteger startAddress = BigInteger.ZERO;
	/**
	 * Words from the last read in row order; an empty array gives the table no rows, which happens
	 * outside a session or after a failed read.
	 */
	private BigInteger[] values = new BigInteger[0];
	private Debugger debugger;

	private final AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount() {
			return values.length / WORDS_PER_ROW;
		}

		public int getColumnCount() {
			return WORDS_PER_ROW + 1;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Address" : String.format("+0x%x", (column - 1) * WORD_SIZE);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// The address column and unmapped words are never editable; other cells are editable
			// only in an idle session.
			return column > 0 && debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress()
					&& values[row * WORDS_PER_ROW + column - 1] != Memory.UNMAPPED_VALUE;
		}

		public Object getValueAt(int row, int column) {
			if (column == 0)
				return Globals.gArch.convertMemoryAddressValueToString(addressOf(row, 1), NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
			BigInteger value = values[row * WORDS_PER_ROW + column - 1];
			// Unmapped words are recognised by identity with the UNMAPPED_VALUE constant and shown
			// as dashes.
			return value == Memory.UNMAPPED_VALUE ? "--------"
					: Globals.gArch.convertMemoryWordValueToString(value, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			BigInteger address = addressOf(row, column);
			try {
				BigInteger word = Globals.gArch.convertStringToMemoryWordValue(value.toString().trim(), NumberFormat.UNSIGNED_HEXADECIMAL);
				// Exactly WORD_SIZE bytes are written. A parse or write error is logged, and the
				// display is reread either way.
				debugger.getMemory().writeValue(address, word, WORD_SIZE);
			} catch (Exception e) {
				Logger.error("ERROR: Could not write memory @ 0x" + address.toString(16) + ". (" + e.getMessage() + ")");
			}
			updateMemoryDisplay();
		}
	};
	private final JTable table = new JTable(model);

	public MemoryView() {
		super(new BorderLayout());
		gotoAddressPanel = new GotoAddressPanel(this);
		add(gotoAddressPanel, BorderLayout.NORTH);
		table.setFont(new Font("Monospaced", Font.PLAIN, 12));
		table.getTableHeader().setReorderingAllowed(false);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int row, int col) {
				super.getTableCellRendererComponent(t, value, sel, focus, row, col);
				boolean changed = col > 0 && debugger != null && debugger.getMemory() != null
						&& debugger.getMemory().isChanged(addressOf(row, col));
				setForeground(changed ? Color.RED : col == 0 ? Color.GRAY : Color.BLACK);
				return this;
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
		Globals.gArch.addSessionListener(this);
	}

	public GotoAddressPanel getGotoAddressPanel() {
		return gotoAddressPanel;
	}

	private BigInteger addressOf(int row, int column) {
		// Column 1 is a row's first word: row 2, column 3 gives start + (2*4+2)*4 = start+40.
		return startAddress.add(BigInteger.valueOf((long)(row * WORDS_PER_ROW + column - 1) * WORD_SIZE));
	}

	public void displayAddress(BigInteger address) {
		// Rounds down to a 16-byte row boundary, so 0x1234 becomes 0x1230.
		startAddress = address.subtract(address.mod(BigInteger.valueOf(WORD_SIZE * WORDS_PER_ROW)));
		updateMemoryDisplay();
	}

	public void updateMemoryDisplay() {
		if (debugger == null || !debugger.isInSession() || debugger.getMemory() == null)
			return;
		int count = ROWS * WORDS_PER_ROW;
		// The highest start whose 256 words still fit is max address + 1 - 1024; for a maximum of
		// 0xFFFFFFFF that is 0xFFFFFC00.
		BigInteger last = Globals.gArch.getMaxMemoryAddress().add(BigInteger.ONE).subtract(BigInteger.valueOf((long)count * WORD_SIZE));
		startAddress = startAddress.min(last);
		try {
			values = debugger.getMemory().readValues(startAddress, count, WORD_SIZE);
		} catch (Exception e) {
			values = new BigInteger[0];
			Logger.error("ERROR: Could not read memory @ 0x" + startAddress.toString(16) + ". (" + e.getMessage() + ")");
		}
		SwingUtilities.invokeLater(() -> model.fireTableDataChanged());
	}

	public void onSessionPreStart(Architecture arch) {
		debugger = arch.getDebugger();
		debugger.addDebugEventListener(this);
	}

	public void onSessionStart(Architecture arch) {
		SwingUtilities.invokeLater(() -> updateMemoryDisplay());
	}

	public void onSessionEnd(Architecture arch) {
		debugger.removeDebugEventListener(this);
	}

	public void onSessionClear(Architecture arch) {
		debugger = null;
		values = new BigInteger[0];
		SwingUtilities.invokeLater(() -> model.fireTableDataChanged());
	}

	public void onDebugActionEnd(Debugger debugger) {
		SwingUtilities.invokeLater(() -> {
			if (!debugger.areDebugActionsInProgress()) {
				// Runs only once no action is still pending, and puts memory into DO_DIFF mode
				// before rereading.
				debugger.getMemory().setOperationMode(false, Memory.DiffMode.DO_DIFF);
				updateMemoryDisplay();
			}
		});
	}

	private static final int WORD_SIZE = 4;
	private static final int WORDS_PER_ROW = 4;
	private static final int ROWS = 64;
}
