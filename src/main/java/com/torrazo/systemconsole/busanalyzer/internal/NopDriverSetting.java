package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * A dummy class provided for storing and accessing properties that DO NOT have coordination with the ptfcore
 * hardware.
 *
 */
public class NopDriverSetting implements IDriverSetting {

    /**
     * List of listeners to be notified
     */
    private final List<IDriverSettingListener> listeners = new ArrayList<>();
    /**
     * Name of this "driver setting"
     */
    private final String name;
    /**
     * generic storage, stored as a long -- the Listeners need to know how to interpret the data
     * according to the type.
     */
    private long currentValue;
    /**
     * Type of data currently stored in currentValue
     */
    private EDriverSettingType type;

    /**
     * The value lives only in memory, and nothing is sent to hardware.
     */
    NopDriverSetting(String settingName, long defaultValue, EDriverSettingType type) {
        name = settingName;
        this.currentValue = defaultValue;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getValue() {
        // Never null, since the value is a primitive held from construction.
        return currentValue;
    }

    @Override
    public void setValue(long value) throws IllegalArgumentException {
        // Always notifies, even when the value is unchanged, and never throws.
        this.currentValue = value;
        alertListeners(value);
    }

    @Override
    public EDriverSettingType getType() {
        return type;
    }

    @Override
    public void registerListener(IDriverSettingListener listener) {
        // No duplicate check is made, so a listener registered twice is notified twice.
        listeners.add(listener);
    }

    /**
     * Notify all listeners that the value of the property changed
     *
     * @param newValue The new value of the driver setting
     */
    private void alertListeners(long newValue) {
        for (IDriverSetting.IDriverSettingListener listener : listeners) {
            listener.settingChanged(newValue);
        }
    }
}
