/*
 * Lists the options of the selected nodes as name and property rows, taken from
 * NodeManager.getSelectedOptions. Cells that hold an AbstractTableItem get that item's own editor
 * and renderer, both told whether the node is running. A committed edit is read back from the
 * item's editor and written to the selected nodes through NodeManager. A "selection" event
 * replaces all rows, and an "action" event only repaints.
 */
package com.torrazo.systemconsole.busanalyzer.gui.optionpane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class OptionTable extends JTable {

    /**
     * Shared by the constructor and every rebuild of the rows, so the headers stay the same.
     */
    private static Object[] columnNames = {"Name", "Property"};
    private final NodeManager nodeManager;

    /**
     * Constructor.
     *
     * @param nodeManager {@link NodeManager} object
     */
    OptionTable (NodeManager nodeManager) {
        super(new DefaultTableModel(nodeManager.getSelectedOptions(), columnNames));

        setRowHeight(30);
        getTableHeader().setReorderingAllowed(false);

        this.nodeManager = nodeManager;
        this.nodeManager.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The whole data vector is replaced, which drops any row objects held from before.
                if (evt.getPropertyName().equals("selection")) {
                    DefaultTableModel model;
                    model = (DefaultTableModel) OptionTable.this.getModel();
                    Object[][] selectedOptions = OptionTable.this.nodeManager.getSelectedOptions();
                    model.setDataVector(selectedOptions, columnNames);
                } else if (evt.getPropertyName().equals("action")){
                    // The node changes the color based on active state
                    OptionTable.this.repaint();
                }
            }
        });

    }

    @Override
    public TableCellEditor getCellEditor (int row, int column) {

        // A cell without an item has no editor, so JTable will not start an edit in it.
        Object value = super.getValueAt(row, column);
        if (value instanceof AbstractTableItem) {
            AbstractTableItem tableItem = (AbstractTableItem) value;
            // The running state is read each time an edit starts, not once.
            return tableItem.getEditor(nodeManager.isNodeRunning());
       } else {
            return null;
        }

    }

    /**
     * This renderer exists so we can gray "Multiple values" if we have multiple nodes selected.
     *
     * @param row    row index
     * @param column column index
     * @return {@link javax.swing.table.TableCellRenderer}
     */
    @Override
    public TableCellRenderer getCellRenderer (int row, int column) {
        Object value = super.getValueAt(row, column);
        if (value instanceof AbstractTableItem) {
            return new TableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                    AbstractTableItem vc = (AbstractTableItem) value;
                    // Returns the item's shared field or box, or a grey label when the value is
                    // null.
                    return vc.getComponent(nodeManager.isNodeRunning());
                }
            };
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public void setValueAt (Object aValue, int row, int column) {

        // The cast relies on only item cells being editable; aValue is ignored and the value is
        // read from the item's editor instead.
        AbstractTableItem tableItem = (AbstractTableItem) super.getValueAt(row, column);
        tableItem.updateOptionValue();
        // A multiple-values cell committed without a number stays null and is not written.
        if (tableItem.getOptionValue() != null)
            this.nodeManager.setSelectedOptions(tableItem.getOptionName(), tableItem.getOptionValue());
    }
}
