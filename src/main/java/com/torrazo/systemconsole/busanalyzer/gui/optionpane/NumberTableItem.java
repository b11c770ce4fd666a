/*
 * Presents a numeric driver option through a single text field, which both renders and edits the
 * cell, and parses its text back to a Long when the edit is committed.
 */
package com.torrazo.systemconsole.busanalyzer.gui.optionpane;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

class NumberTableItem extends AbstractTableItem {

    /**
     * This one field is shared by renderer and editor, so each use overwrites its text.
     */
    private JTextField textField = new JTextField();

	
	/**
	 * Constructor
	 * 
	 * @param setting {@link IDriverSetting}
	 */
	NumberTableItem (IDriverSetting setting) {
		super(setting);
	}


	@Override
	Long getEditorComponentCurrentValue () {
		// Empty or non-numeric text, or values beyond the long range, keep the current option
		// value. An edit started from a null value begins empty.
		try {
			return Long.valueOf(textField.getText());
		} catch (NumberFormatException e) {
			return getOptionValue();
		}
	}

	@Override
	TableCellEditor getEditor (final boolean isRunning) {
		return new DefaultCellEditor(textField) {
			@Override
			public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
				Long optionValue = getOptionValue();
				if (optionValue == null) {
					// A null (multiple values) option opens the editor with an empty field.
					textField.setText(null);
				} else {
					textField.setText(optionValue.toString());
				}
				// The field is disabled as well as the cell being made non-editable below, so a
				// running driver blocks input both ways.
				textField.setEnabled(!isRunning);
				return textField;
			}

			@Override
			public boolean isCellEditable (EventObject anEvent) {
				return !isRunning;
			}
		};
	}
	
	@Override
	Component getComponent (boolean isRunning) {
		
		Long optionValue = getOptionValue();
		if (optionValue == null) {
			// A null value shows the grey multiple-values label instead of the field.
			return new JLabel(EnumUtilities.GREY_MULTIPLE_VALUES_TEXT);
        } else {
            // The rendered text is always the stored value, never text typed but not committed.
            textField.setText(getOptionValue().toString());
            textField.setEnabled(!isRunning);
            return textField;
        }
	}
}
