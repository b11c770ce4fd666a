/*
 * Shows disassembled instructions around an address, with symbol labels and source lines placed
 * before the instruction they belong to. The program-counter row is highlighted, and clicks toggle
 * instruction breakpoints. Session callbacks bind and release the debugger. Stops and
 * program-counter changes reload the rows through displayInstruction, which runs load on the event
 * thread. Breakpoint changes only repaint the table.
 */
package monitor.ui.view.disassembly;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.project.Architecture;

/**
 * The program's instructions around an address, with the symbols and source lines in front of
 * them. The instruction at the program counter is highlighted; double-clicking an instruction
 * sets or clears a breakpoint on it.
 */
@SuppressWarnings("serial")
public class DisassemblyView extends JPanel implements InstructionDisplay, SessionListener, DebugEventListener, RegisterListener {

	/**
	 * A row whose instruction is null is a label or source line, and it carries the address of the
	 * instruction that follows it.
	 */
	private static class Row {
		final BigInteger address;
		final Instruction instruction;
		final String text;

		Row(BigInteger address, Instruction instruction, String text) {
			this.address = address;
			this.instruction = instruction;
			this.text = text;
		}
	}

	private final List<Row> rows = new ArrayList<Row>();
	private final AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Object getValueAt(int row, int column) {
			Row r = rows.get(row);
			// Label and source rows fill only the Disassembly column and leave the other three
			// blank.
			if (r.instruction == null)
				return column == 3 ? r.text : "";
			switch (column) {
			case 0:
				return hasBreakpoint(r.address) ? "\u25cf" : "";
			case 1:
				// Formats the address as at least eight hex digits, so 0x1000 is shown as
				// 00001000.
				return String.format("%08x", r.address.longValue());
			case 2:
				return String.format("%08x", r.instruction.getValue());
			default:
				return r.text;
			}
		}
	};
	private final JTable table = new JTable(model);
	private Debugger debugger;

	public DisassemblyView() {
		super(new BorderLayout());
		table.setFont(new Font("Monospaced", Font.PLAIN, 12));
		table.setShowGrid(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.getColumnModel().getColumn(0).setMaxWidth(20);
		table.getColumnModel().getColumn(1).setPreferredWidth(80);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(400);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int row, int col) {
				super.getTableCellRendererComponent(t, value, sel, focus, row, col);
				Row r = rows.get(row);
				// Selected rows keep the selection colour. Other rows are pale yellow at the
				// program counter and white elsewhere; outside a session the address is null, so
				// every row stays white.
				if (!sel)
					setBackground(r.instruction != null && r.address.equals(getCurrentInstructionAddress())
							? PC_COLOR : Color.WHITE);
				// The breakpoint marker is red, label and source rows are dark blue, and
				// instructions are black.
				setForeground(col == 0 ? Color.RED : r.instruction == null ? SOURCE_COLOR : Color.BLACK);
				return this;
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				// The marker column toggles on a single click, while the other columns need a
				// double click. A click below the last row gives -1 and is ignored.
				if (row >= 0 && e.getClickCount() == (table.columnAtPoint(e.getPoint()) == 0 ? 1 : 2))
					toggleBreakpoint(rows.get(row));
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
		Globals.gArch.addSessionListener(this);
	}

	/** The program counter, or null outside a session. */
	public BigInteger getCurrentInstructionAddress() {
		Registers regs = debugger != null ? debugger.getRegisters() : null;
		return regs != null ? regs.getValue(regs.getProgramCounter()) : null;
	}

	public void displayInstruction(final BigInteger address) {
		// Deferred so that the row list is rebuilt on the event thread, whichever thread reported
		// the stop.
		SwingUtilities.invokeLater(() -> load(address));
	}

	private void load(BigInteger address) {
		// Outside a session, or without a disassembler, the previous rows stay.
		if (debugger == null || !debugger.isInSession() || debugger.getDisassembler() == null)
			return;
		int size = Globals.gArch.getInstructionSize();
		// Starts 16 instructions before the address, clamped at zero and rounded down to the
		// instruction size. With size 4 and address 0x1000, the start is 0xFC0; with address 0x45,
		// it is 0x45-64=5, which rounds down to 4.
		BigInteger start = address.subtract(BigInteger.valueOf(BEFORE * size)).max(BigInteger.ZERO);
		start = start.subtract(start.mod(BigInteger.valueOf(size)));
		List<Row> newRows = new ArrayList<Row>();
		try {
			// 64 instructions are decoded, but labels and source lines can make the row count
			// larger.
			for (Instruction instr : debugger.getDisassembler().disassemble(start, COUNT)) {
				BigInteger a = instr.getAddress();
				String symbol = debugger.getSymbols() != null ? debugger.getSymbols().getSymbol(a) : null;
				if (symbol != null)
					newRows.add(new Row(a, null, symbol + ":"));
				String[] source = debugger.getSourceCode() != null ? debugger.getSourceCode().getSourceLines(a) : null;
				if (source != null)
					for (String line : source)
						newRows.add(new Row(a, null, line));
				newRows.add(new Row(a, instr, Globals.gArch.getUserInterface().getInstructionDisplayManager()
						.getDisplayText(instr, debugger.getSymbols())));
			}
		} catch (Exception e) {
			// On failure, the rows already decoded are kept and one error row is appended at the
			// start address.
			newRows.add(new Row(start, null, "Cannot disassemble @ 0x" + start.toString(16) + ": " + e.getMessage()));
		}
		rows.clear();
		rows.addAll(newRows);
		model.fireTableDataChanged();
		// Scrolls first to eight rows after the target and then to eight rows before it, each
		// clamped to the table, so the target is shown with context on both sides. If the address
		// has no instruction row, the view does not scroll.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).instruction != null && rows.get(i).address.equals(address)) {
				table.scrollRectToVisible(table.getCellRect(Math.min(i + 8, rows.size() - 1), 0, true));
				table.scrollRectToVisible(table.getCellRect(Math.max(i - 8, 0), 0, true));
				break;
			}
	}

	private boolean hasBreakpoint(BigInteger address) {
		return debugger != null && debugger.getBreakpoints() != null
				&& debugger.getBreakpoints().hasBreakpoint(InstructionBreakpoint.TYPE, address);
	}

	private void toggleBreakpoint(Row row) {
		// Ignores label and source rows. Also ignores clicks when no session is open or while
		// debug actions are running.
		if (row.instruction == null || debugger == null || !debugger.isInSession() || debugger.areDebugActionsInProgress())
			return;
		Breakpoints breakpoints = debugger.getBreakpoints();
		try {
			// An existing instruction breakpoint at the address is removed; otherwise one is
			// created from the row's instruction. Errors are logged, and the table is refreshed
			// either way.
			Breakpoint bp = breakpoints.getBreakpoint(InstructionBreakpoint.TYPE, row.address);
			if (bp != null)
				breakpoints.removeBreakpoint(bp);
			else
				breakpoints.addBreakpoint(new InstructionBreakpoint(breakpoints, row.address, row.instruction));
		} catch (Exception e) {
			Logger.error("ERROR: Could not change the breakpoint @ 0x" + row.address.toString(16) + ". (" + e.getMessage() + ")");
		}
		model.fireTableDataChanged();
	}

	/**
	 * Pre-start binds the debugger so that debug events arrive; register and breakpoint listeners
	 * are added only at start.
	 */
	public void onSessionPreStart(Architecture arch) {
		debugger = arch.getDebugger();
		debugger.addDebugEventListener(this);
	}

	public void onSessionStart(Architecture arch) {
		debugger.getRegisters().addRegisterListener(this);
		debugger.getBreakpoints().addChangeListener(() -> SwingUtilities.invokeLater(() -> model.fireTableDataChanged()));
		displayInstruction(getCurrentInstructionAddress());
	}

	/**
	 * Detaches listeners but keeps the debugger and rows; onSessionClear is what drops both.
	 */
	public void onSessionEnd(Architecture arch) {
		debugger.removeDebugEventListener(this);
		debugger.getRegisters().removeRegisterListener(this);
	}

	public void onSessionClear(Architecture arch) {
		debugger = null;
		SwingUtilities.invokeLater(() -> {
			rows.clear();
			model.fireTableDataChanged();
		});
	}

	public void onSingleStepEnd(Debugger debugger) {
		displayInstruction(getCurrentInstructionAddress());
	}

	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		displayInstruction(getCurrentInstructionAddress());
	}

	public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue) {
		// Only a change of the program counter moves the view, straight to the new value.
		if (regId == registers.getProgramCounter())
			displayInstruction(newValue);
	}

	private static final String[] COLUMNS = { "", "Address", "Opcode", "Disassembly" };
	private static final int BEFORE = 16;
	private static final int COUNT = 64;
	private static final Color PC_COLOR = new Color(255, 255, 160);
	private static final Color SOURCE_COLOR = new Color(0, 0, 160);
}
