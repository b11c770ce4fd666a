/*
 * Dockable window with a two-column table of watch expressions and their values, plus buttons to
 * add and remove watches. The table model keeps no copy of the watches: every call reads the
 * current debugger's expression evaluator, so a refresh only needs fireTableDataChanged. The
 * debugger field is set at session start, where a change listener is also hooked on the evaluator.
 * It is set to null when the session is cleared, which makes the row count zero.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.project.Architecture;
import monitor.ui.docking.DockableWindow;

/**
 * Window listing watched expressions with their values after each stop.
 */
@SuppressWarnings("serial")
public class WatchWindow extends DockableWindow {

	public WatchWindow(String id) {
		super(id, "Watches", new View());
	}

	private static class View extends JPanel implements SessionListener {
		private Debugger debugger;
		private final AbstractTableModel model = new AbstractTableModel() {
			public int getRowCount() {
				return debugger != null && debugger.getExpressionEvaluator() != null
						? debugger.getExpressionEvaluator().getWatches().size() : 0;
			}

			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int column) {
				return column == 0 ? "Expression" : "Value";
			}

			public Object getValueAt(int row, int column) {
				// The field is copied into a local so the null check and the later calls use the
				// same debugger even if the session is cleared in between.
				Debugger d = debugger;
				if (d == null || d.getExpressionEvaluator() == null)
					return null;
				Expression e = d.getExpressionEvaluator().getWatches().get(row);
				if (column == 0)
					return e.getSingleLineExpressionString();
				// A value is shown as unsigned hexadecimal through the global architecture's
				// register formatter; an expression without a value shows its error text instead.
				return e.getValue() != null ? Globals.gArch.convertRegisterValueToString(e.getValue(),
						NumberFormat.UNSIGNED_HEXADECIMAL, true, true) : e.getError();
			}
		};
		private final JTable table = new JTable(model);

		View() {
			super(new BorderLayout());
			add(new JScrollPane(table), BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton add = new JButton("Add...");
			add.addActionListener(e -> {
				if (debugger == null || !debugger.isInSession())
					return;
				String text = JOptionPane.showInputDialog(this, "Expression:", "Add watch", JOptionPane.QUESTION_MESSAGE);
				// A cancelled dialog returns null and blank text is skipped; a watch is added only
				// for non-blank input.
				if (text != null && text.trim().length() > 0)
					debugger.getExpressionEvaluator().addWatch(text);
			});
			JButton remove = new JButton("Remove");
			remove.addActionListener(e -> {
				int row = table.getSelectedRow();
				// A row of -1 means nothing is selected; otherwise the row indexes the evaluator's
				// watch list, which is the list the table rows are read from.
				if (debugger != null && row >= 0)
					debugger.getExpressionEvaluator().removeWatch(debugger.getExpressionEvaluator().getWatches().get(row));
			});
			buttons.add(add);
			buttons.add(remove);
			add(buttons, BorderLayout.SOUTH);
			Globals.gArch.addSessionListener(this);
		}

		public void onSessionStart(Architecture arch) {
			debugger = arch.getDebugger();
			// Evaluator changes may arrive off the event thread, so each refresh is posted with
			// invokeLater; the extra refresh below shows the existing watches at once.
			debugger.getExpressionEvaluator().addChangeListener(() -> SwingUtilities.invokeLater(() -> model.fireTableDataChanged()));
			SwingUtilities.invokeLater(() -> model.fireTableDataChanged());
		}

		public void onSessionClear(Architecture arch) {
			debugger = null;
			SwingUtilities.invokeLater(() -> model.fireTableDataChanged());
		}
	}
}
