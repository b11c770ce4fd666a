package com.torrazo.systemconsole.busanalyzer.gui.optionpane;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;

import java.awt.Component;
import java.util.Objects;

import javax.swing.table.TableCellEditor;

/**
 * Value cell for one driver option. A null value means the selected nodes disagree and is shown as
 * multiple values.
 */
public abstract class AbstractTableItem {

	/**
	 * Name associated with option 
	 */
	private final String optionName;

    /**
     * Value associated with option
     */
    private Long optionValue;

    /**
     * Constructor
     *
     * @param setting {@link com.torrazo.systemconsole.busanalyzer.IDriverSetting}
     */
    AbstractTableItem (IDriverSetting setting) {
        this.optionName = setting.getName();
        this.optionValue = setting.getValue();
    }


    /**
     * Gets the name for the option
     *
     * @return option name
     */
    String getOptionName () {
        return this.optionName;
    }

	/**
	 * Get the value of an option
	 * 
	 * @return option value
	 */
	Long getOptionValue () {
		return this.optionValue;
	}


    @Override
    public boolean equals (Object obj) {
        if (obj instanceof AbstractTableItem) {
            AbstractTableItem other = (AbstractTableItem) obj;
            // Compares the value null-safely, so a cleared (null) value equals only another cleared
            // value.
            return this.getOptionName().equals(other.getOptionName()) && Objects.equals(this.getOptionValue(), other.getOptionValue());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode () {
        // The hash depends on the mutable value. It changes after updateOptionValue or
        // clearOptionValue.
        int result = 17;
        result = 31 * result + getOptionName().hashCode();
        result = 31 * result + Objects.hashCode(getOptionValue());
        return result;
    }


    /**
     * Copies the editor component's current value into the option value field
     */
    public void updateOptionValue () {
        // A subclass that cannot convert its editor's value, e.g. non-numeric text, returns the
        // current value, so the stored value is left unchanged.
        this.optionValue = getEditorComponentCurrentValue();
    }

    /**
     * Gets the value of the control used to edit the option
     *
     * @return option value
     */
    abstract Long getEditorComponentCurrentValue ();

    /**
     * Returns the component used to edit the option
     *
     * @param isRunning driver running indicator
     * @return appropriate {@link javax.swing.DefaultCellEditor} component
     */
    abstract TableCellEditor getEditor (boolean isRunning);

    /**
     * Returns the component used to display the component
     *
     * @param isRunning driver running indicator
     * @return appropriate {@link javax.swing.JComponent} component
     */
    abstract Component getComponent (boolean isRunning);

    /**
     * Clears the option value; a cleared value is displayed as multiple values.
     */
    public void clearOptionValue () {
        // Null is the marker that the selected nodes hold differing values. getComponent shows the
        // grey text for it.
        this.optionValue = null;
    }

    /**
     * Factory method which creates the table item matching the type of the setting.
     *
     * @param setting setting for the table item
     * @return new {@link AbstractTableItem}
     */
    public static AbstractTableItem makeTableItem (IDriverSetting setting) {
        // Only NUMBER and BOOLEAN are supported; any other type throws.
        switch (setting.getType()) {
            case NUMBER:
                return new NumberTableItem(setting);
            case BOOLEAN:
                return new BooleanTableItem(setting);
            default:
                throw new RuntimeException("Unknown option type");
        }
    }


}
