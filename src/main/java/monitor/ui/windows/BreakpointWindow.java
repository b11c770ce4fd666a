/*
 * Dockable Breakpoints window whose table model reads the debugger's breakpoint list on every
 * call, so the rows follow that list. Session start binds the debugger and registers a listener
 * that refreshes the table on the event thread; session clear drops it. Add evaluates the typed
 * text and builds an instruction breakpoint from the instruction disassembled there. Remove
 * deletes the breakpoint in the selected row.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.math.BigInteger;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.project.Architecture;
import monitor.ui.docking.DockableWindow;

/**
 * Window listing the session's breakpoints: each can be enabled, given a condition or removed,
 * and new ones are added by address or symbol.
 */
@SuppressWarnings("serial")
public class BreakpointWindow extends DockableWindow {

	public BreakpointWindow(String id) {
		super(id, "Breakpoints", new View());
	}

	private static class View extends JPanel implements SessionListener {
		private Debugger debugger;
		private final AbstractTableModel model = new AbstractTableModel() {
			public int getRowCount() {
				// With no debugger or breakpoint list there are zero rows, so the other model
				// methods that dereference the debugger are not reached.
				return debugger != null && debugger.getBreakpoints() != null ? breakpoints().getBreakpoints().size() : 0;
			}

			public int getColumnCount() {
				return COLUMNS.length;
			}

			@Override
			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			@Override
			public Class<?> getColumnClass(int column) {
				// A Boolean column class makes JTable show and edit Enabled as a check box.
				return column == 0 ? Boolean.class : String.class;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				// The address column is read-only; the others can be edited only while no debug
				// action runs.
				return column != 1 && !debugger.areDebugActionsInProgress();
			}

			public Object getValueAt(int row, int column) {
				Breakpoint bp = breakpoints().getBreakpoints().get(row);
				switch (column) {
				case 0:
					return bp.isEnabled();
				case 1:
					return "0x" + bp.getAddress().toString(16);
				default:
					// A breakpoint with no condition shows an empty cell.
					return bp.getCondition() != null ? bp.getCondition().getSingleLineExpressionString() : "";
				}
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				Breakpoint bp = breakpoints().getBreakpoints().get(row);
				try {
					// The Enabled column goes through the collection's setEnabled. Any other
					// editable column parses the text as a new condition. Failures are logged.
					if (column == 0)
						breakpoints().setEnabled(bp, (Boolean)value);
					else
						bp.setCondition(new Expression(debugger.getExpressionEvaluator(), value.toString()));
				} catch (Exception e) {
					Logger.error("ERROR: Could not change the breakpoint. (" + e.getMessage() + ")");
				}
			}
		};
		private final JTable table = new JTable(model);

		View() {
			super(new BorderLayout());
			add(new JScrollPane(table), BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton add = new JButton("Add...");
			add.addActionListener(e -> addBreakpoint());
			JButton remove = new JButton("Remove");
			remove.addActionListener(e -> removeBreakpoint());
			buttons.add(add);
			buttons.add(remove);
			add(buttons, BorderLayout.SOUTH);
			Globals.gArch.addSessionListener(this);
		}

		private Breakpoints breakpoints() {
			return debugger.getBreakpoints();
		}

		/**
		 * Add and Remove need an open session with no debug action running.
		 */
		private boolean usable() {
			return debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress();
		}

		private void addBreakpoint() {
			if (!usable())
				return;
			String text = JOptionPane.showInputDialog(this, "Instruction address or symbol:", "Add breakpoint",
					JOptionPane.QUESTION_MESSAGE);
			// Cancel returns null, and blank input is ignored.
			if (text == null || text.trim().length() == 0)
				return;
			try {
				// The text is evaluated as an expression to get the address, and the instruction
				// there is disassembled to build the breakpoint. Any failure is shown in an error
				// dialog.
				BigInteger address = new Expression(debugger.getExpressionEvaluator(), text).evaluate();
				breakpoints().addBreakpoint(new InstructionBreakpoint(breakpoints(), address, debugger.getDisassembler().disassemble(address)));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Could not add the breakpoint. (" + e.getMessage() + ")", "Add breakpoint",
						JOptionPane.ERROR_MESSAGE);
			}
		}

		private void removeBreakpoint() {
			// The selected row is used as an index into the breakpoint list; the table has no
			// sorter, so view rows match list positions.
			int row = table.getSelectedRow();
			if (!usable() || row < 0)
				return;
			try {
				breakpoints().removeBreakpoint(breakpoints().getBreakpoints().get(row));
			} catch (Exception e) {
				Logger.error("ERROR: Could not remove the breakpoint. (" + e.getMessage() + ")");
			}
		}

		public void onSessionStart(Architecture arch) {
			debugger = arch.getDebugger();
			debugger.getBreakpoints().addChangeListener(() -> SwingUtilities.invokeLater(() -> model.fireTableDataChanged()));
			// Refreshes once at once, so the table shows the new session's existing breakpoints.
			SwingUtilities.invokeLater(() -> model.fireTableDataChanged());
		}

		public void onSessionClear(Architecture arch) {
			debugger = null;
			SwingUtilities.invokeLater(() -> model.fireTableDataChanged());
		}
	}

	/**
	 * Column order matches the indices that the model switches on.
	 */
	private static final String[] COLUMNS = { "Enabled", "Address", "Condition" };
}
