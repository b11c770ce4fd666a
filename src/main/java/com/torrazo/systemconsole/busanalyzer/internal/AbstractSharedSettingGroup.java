/*
 * Ties several driver settings to one setting that lives on the hardware. add attaches a listener
 * to each member, and when a member changes, the listener copies the new value to the hardware
 * setting, but only if the subclass's checkRequirementsMet returns true. Name, type and value are
 * all read from the hardware setting, not from the members.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSharedSettingGroup {
    protected final List<IDriverSetting> settingsInGroup = new ArrayList<IDriverSetting>();
    protected final IDriverSetting hardwareBackingSetting; // the setting that is on the hardware, all settings need to reflect the hardware

    public AbstractSharedSettingGroup(IDriverSetting hardware) {
        this.hardwareBackingSetting = hardware;
    }

    /**
     * The listener is attached before the setting joins the list, and the requirements are checked
     * again after each addition; the result of that check is not used here.
     */
    void add(IDriverSetting setting) {
        setting.registerListener(new SettingGroupListener());
        settingsInGroup.add(setting);
        checkRequirementsMet();
    }

    void setValue(long value) {
        hardwareBackingSetting.setValue(value);
    }

    IDriverSetting.EDriverSettingType getType() {
        return hardwareBackingSetting.getType();
    }

    Long getValue() {
        return hardwareBackingSetting.getValue();
    }

    String getName() {
        return hardwareBackingSetting.getName();
    }

    /**
     * Subclasses decide from settingsInGroup whether a change may reach the hardware; the listener
     * calls this on every member change.
     */
    abstract boolean checkRequirementsMet();

    protected class SettingGroupListener implements IDriverSetting.IDriverSettingListener {
        @Override
        public void settingChanged(long newValue) {
            if (AbstractSharedSettingGroup.this.checkRequirementsMet()) {
                AbstractSharedSettingGroup.this.setValue(newValue);
            }
        }
    }
}
