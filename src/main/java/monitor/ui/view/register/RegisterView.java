/*
 * Swing panel that shows a debug session's registers in a table and lets the user edit values when
 * no debug action is running. It follows the session lifecycle: at start it subscribes to debugger
 * and register events, binds the registers and enables editing; before end it discards open edits
 * and locks editing; at end it unsubscribes; at clear it unbinds the registers and removes the
 * format popup.
 */
package monitor.ui.view.register;

import java.math.BigInteger;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.project.Architecture;
import monitor.ui.components.NumberFormatPopupMenu;

@SuppressWarnings("serial")
public class RegisterView extends JPanel implements DebugEventListener, RegisterListener, SessionListener, TableModelListener {

	public RegisterView() {

		initComponents();
		// Gives the viewport the table's background so the area below the last row matches the
		// rows.
		scrollPane.getViewport().setBackground(table.getBackground());

		Globals.gArch.addSessionListener(this);

		// The model comes from an overridable factory so subclasses can supply their own; the
		// default model starts with no registers, so the table stays empty until a session starts.
		tableModel = createTableModel();
		tableModel.addTableModelListener(this);

		table.setModel(tableModel);
		table.getTableHeader().setReorderingAllowed(false);

		tableModel.fireTableDataChanged();
		table.sizeColumnToFit(0, true);
		table.sizeColumnToFit(1, true);

		// cancelEditing relies on this editor being installed on the value column.
		table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).setCellEditor(new ValueEditor(table));

		TableCellRenderer cellRenderer = new CellRenderer();
		table.getColumnModel().getColumn(TableModel.COL_REGISTER_NAME).setCellRenderer(cellRenderer);
		table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).setCellRenderer(cellRenderer);

		// The popup menu must exist before a format can be selected; unsigned hexadecimal is the
		// starting display format.
		createNumberFormatPopupMenu();
		numberFormatPopupMenu.selectNumberFormat(NumberFormat.UNSIGNED_HEXADECIMAL);
	}

	/**
	 * Any model event, such as a format change or a single row update, refits the value column,
	 * since the width of the shown values can change.
	 */
	public void tableChanged(TableModelEvent event) {
		table.sizeColumnToFit(1, true);
	}

	public void onSessionPreStart(Architecture arch) {
	}

	public void onSessionStart(Architecture arch) {
		arch.getDebugger().addDebugEventListener(this);
		arch.getDebugger().getRegisters().addRegisterListener(this);
		tableModel.setRegisters(arch.getDebugger().getRegisters());
		table.sizeColumnToFit(0, true);
		tableModel.setEditingEnabled(true);
		scrollPane.setComponentPopupMenu(mnuNumberFormat);
		table.setComponentPopupMenu(mnuNumberFormat);
	}

	public void onSessionPreEnd(Architecture arch) {
		// Discards any open edit first so no typed value is written to the registers of a session
		// that is ending.
		cancelEditing();
		tableModel.setEditingEnabled(false);
	}

	public void onSessionEnd(Architecture arch) {
		arch.getDebugger().removeDebugEventListener(this);
		arch.getDebugger().getRegisters().removeRegisterListener(this);
	}

	public void onSessionClear(Architecture arch) {
		// With no registers the model reports zero rows, so the table empties.
		tableModel.setRegisters(null);
		scrollPane.setComponentPopupMenu(null);
		table.setComponentPopupMenu(null);
	}

	public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue) {
		// Register ids and row positions differ, so the id goes through the model's map; for
		// example id 0x20 is row 0, and only that row is repainted.
		int row = tableModel.mapRegIdToRowIndex(regId);
		tableModel.fireTableRowsUpdated(row, row);
	}

	public void onDebugActionStart(Debugger debugger) {
		// Editing stays locked while the debugger runs an action and is unlocked again in
		// onDebugActionEnd.
		cancelEditing();
		tableModel.setEditingEnabled(false);
	}

	public void onDebugActionEnd(Debugger debugger) {
		tableModel.setEditingEnabled(true);
	}

	/**
	 * Step, continue and reset need no handling here; editing and repaint follow the action and
	 * register events above.
	 */
	public void onSingleStepStart(Debugger debugger) {
	}

	public void onSingleStepEnd(Debugger debugger) {
	}

	public void onContinueStart(Debugger debugger) {
	}

	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
	}

	public void onSystemReset(Debugger debugger) {
	}

	protected TableModel createTableModel() {
		return new TableModel();
	}

	protected void createNumberFormatPopupMenu() {
		// Turns the menu's radix and sign choice into a NumberFormat for the model;
		// setNumberFormat refreshes all rows, which in turn refits the value column.
		numberFormatPopupMenu = new NumberFormatPopupMenu(mnuNumberFormat) {
			@Override
			protected void numberFormatSelected(int radix, boolean sign) {
				tableModel.setNumberFormat(NumberFormat.fromParameters(radix, sign));
			}
		};
	}

	protected void cancelEditing() {
		table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).getCellEditor().cancelCellEditing();
	}

	protected TableModel tableModel;
	protected NumberFormatPopupMenu numberFormatPopupMenu;

	private void initComponents() {

		mnuNumberFormat = new javax.swing.JPopupMenu();
		scrollPane = new javax.swing.JScrollPane();
		table = new monitor.ui.components.Table();

		table.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][] {

			},
			new String [] {

			}
		));
		// Columns keep their fitted widths instead of stretching to the panel, scrolling
		// horizontally when wider; the monospaced font keeps digits aligned.
		table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		table.setFont(new java.awt.Font("Monospaced", 0, 12));
		scrollPane.setViewportView(table);

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
		);
	}

	javax.swing.JPopupMenu mnuNumberFormat;
	javax.swing.JScrollPane scrollPane;
	monitor.ui.components.Table table;
}
