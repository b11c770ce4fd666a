/*
 * Presents a yes/no driver option through a single check box, which both renders and edits the
 * cell; 0 means unchecked and any other value means checked.
 */
package com.torrazo.systemconsole.busanalyzer.gui.optionpane;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class BooleanTableItem extends AbstractTableItem {

    /**
     * This one box is shared by renderer and editor, so each use first resets its selected and
     * enabled state.
     */
    private JCheckBox checkBox = new JCheckBox();

	/**
	 * Constructor
	 * 
	 * @param setting {@link IDriverSetting}
	 */
	BooleanTableItem (IDriverSetting setting) {
		super(setting);
	}

	@Override
    Long getEditorComponentCurrentValue () {
        // A commit always stores exactly 1 or 0.
        return checkBox.isSelected() ? 1L : 0L;
	}

    @Override
    TableCellEditor getEditor (final boolean isRunning) {
        return new DefaultCellEditor(checkBox) {
            @Override
            public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
                Long optionValue = getOptionValue();
                if (optionValue == null) {
                    // A multiple-values (null) option starts its edit unchecked, so committing
                    // without a click stores 0.
                    checkBox.setSelected(false);
                } else {
                    checkBox.setSelected(!(optionValue.equals(0L)));
                }
                checkBox.setEnabled(!isRunning);
                return checkBox;
            }

            @Override
            public boolean isCellEditable (EventObject anEvent) {
                // While the driver is running, the cell cannot be edited at all.
                return !isRunning;
            }
        };
    }

    @Override
    Component getComponent(boolean isRunning) {

        Long optionValue = getOptionValue();
        if (optionValue == null) {
            // A null value shows the grey multiple-values label instead of the box.
            return new JLabel(EnumUtilities.GREY_MULTIPLE_VALUES_TEXT);
        } else {

            checkBox.setEnabled(true);
            checkBox.setSelected(!optionValue.equals(0L));
            checkBox.setEnabled(!isRunning);
            return checkBox;
        }

    }

}
