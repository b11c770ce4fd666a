/*
 * Desktop editor tool that shows transceiver test results in a sortable report table, docked in
 * the centre area. The constructor builds the result table model and wraps it in a row sorter with
 * typed comparators. It then hands both to a TableReportPanelModel, titled with the tool's name,
 * and builds the view from that model. getComponent and getTable return the same view.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.gui.TableReportPanelModel;
import com.torrazo.systemconsole.gui.TableReportPanelModel.ComparatorDate;
import com.torrazo.systemconsole.gui.TableReportPanelModel.ComparatorDouble;
import com.torrazo.systemconsole.gui.TableReportPanelModel.ComparatorInteger;
import com.torrazo.systemconsole.gui.TableReportPanelModel.ComparatorLong;
import com.torrazo.systemconsole.gui.TableReportPanelModel.ComparatorStringNumber;
import com.torrazo.systemconsole.gui.TableReportPanelView;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class TableReportEditor extends AbstractDesktopEditorTool<ISystemConsole> {
	private TableReportPanelView tableGui = null;
	private TableReportPanelModel panelModel = null;
	private TransceiverTestResultTableModel tableModel = null;
	
	@Override
	public JComponent getComponent() {
		return tableGui;
	}
	
	
	public TableReportPanelView getTable(){
		return this.tableGui;		
	}
	
	
	public TransceiverTestResultTableModel getTableModel(){
		return this.tableModel;		
	}
	
	public TableReportEditor(String name) {
		super(name);
		panelModel = new TableReportPanelModel();
		tableModel = new TransceiverTestResultTableModel();
		// Columns without a comparator below use TableRowSorter's default ordering; the indices
		// are model column indices and must match the column order of
		// TransceiverTestResultTableModel.
		TableRowSorter<TableModel> tableContentSorter = new TableRowSorter<TableModel>(tableModel);

		// add the comparators
		tableContentSorter.setComparator(0, new ComparatorDate());
		tableContentSorter.setComparator(18, new ComparatorDouble());
		tableContentSorter.setComparator(6, new ComparatorInteger());
		tableContentSorter.setComparator(8, new ComparatorInteger());
		tableContentSorter.setComparator(17, new ComparatorLong());
		tableContentSorter.setComparator(14, new ComparatorStringNumber());
		tableContentSorter.setComparator(3, new ComparatorInteger());
		tableContentSorter.setComparator(5, new ComparatorInteger());
		tableContentSorter.setComparator(4, new ComparatorInteger());
		tableContentSorter.setComparator(16, new ComparatorLong());
		tableContentSorter.setComparator(2, new ComparatorInteger());

		// set the model and the comparators in the generic table model
		panelModel.setTableContentSorter(tableContentSorter);
		// getTableModel returns this same instance, which both the sorter and the panel model
		// wrap.
		panelModel.setTableContent(tableModel);
		
		panelModel.setTitle(name);
		
		tableGui= new TableReportPanelView(panelModel);
	

	}

	@Override
	public IDesktopEditor.DockArea getPreferredDockArea() {
		// Asks the desktop to place this report in the centre dock area.
		return IDesktopEditor.DockArea.CENTER;
	}
}
