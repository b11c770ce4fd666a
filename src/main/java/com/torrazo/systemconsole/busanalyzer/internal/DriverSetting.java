package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.scripting.slave.SlaveScriptEngine;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.TclUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Implementation of the IDriverSetting interface.
 *
 */
class DriverSetting implements IDriverSetting{

    // pointer to the console
    private final ISystemConsole sys;

    // listeners
    private final List<IDriverSettingListener> listeners;
    // driver setting name
    private final String name;
    // type (obtained from setting tcl)
    private final EDriverSettingType type;
    // script generator
    private final DriverTclGenerator generator;

    /**
     * Default constructor
     * @param sys the system console
     * @param settingName name of the property
     * @param monitorName name of the monitor instance
     * @param userScript get_names routine in the tcl_script format
     * @param managerNodePath path to the manager node instance
     */
    DriverSetting(ISystemConsole sys, String settingName, String monitorName, String userScript, String managerNodePath) {
        this.name = settingName;
        this.sys  = sys;
        listeners = new ArrayList<>();
        generator = new DriverTclGenerator(monitorName, managerNodePath, userScript);
        // The type is inferred from the script text: any occurrence of "boolean" anywhere in it
        // makes the setting BOOLEAN, and everything else is NUMBER.
        if (userScript.contains("boolean")) {
            type = EDriverSettingType.BOOLEAN;
        } else
            type = EDriverSettingType.NUMBER;
    }

    /**
     * Get the name of the setting driver as it shows in the getSettingNames and
     * get_value routines
     *
     * @return name of the setting property
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Get the value of the setting property.
     *
     * @return value of the setting property
     */
    @Override
    public Long getValue() {
        Long res = null;

        // A new script engine is created for every read, and only the trace_read_monitor command
        // is exposed to it.
        final SlaveScriptEngine engine = SlaveScriptEngine.create(sys, DriverSetting.this,
                Arrays.asList("trace_read_monitor"));
        Future<String> future = engine.executeScript(generator.generateReadScript(), false);
        try {
            String resultList = future.get();
            // The reply is a Tcl list of entries, each itself a list of words such as "value 3
            // range {} hints {} enum {}".
            List<String> results = TclUtilities.splitTclList(resultList);
            for (String result : results) {
                List<String> words = TclUtilities.splitTclList(result);
                // Only an entry whose first word is "value" is used. Any other entry is skipped,
                // and null is returned if none matches.
                if (words.size() > 1 && words.get(0).equals("value")) {
                    // Strips a trailing run of zeros after the point, so "5.000" parses as 5.
                    // "5.5" stays non-integral and is skipped.
                    String value = words.get(1).replaceFirst("\\.0+$", "");
                    if (AltString.stringIsInt(value)) {
                        res = AltString.stringToLong(value);
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            SystemConsole.logWarning("DriverSetting thread interrupted blocking while waiting for results");
            // Restores the interrupt flag for the caller. The result stays null.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failed script is reported here and null is returned, rather than being thrown.
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Set the value of the setting property.
     *
     * @param value the new value to be set
     * @throw IllegalArgumentException when command did not execute
     */
    @Override
    public void setValue(long value) throws IllegalArgumentException {
        boolean success = false;

        // Writing needs both the read and the write monitor commands exposed.
        final SlaveScriptEngine engine = SlaveScriptEngine.create(sys, DriverSetting.this,
                Arrays.asList("trace_read_monitor", "trace_write_monitor"));
        final Future<String> future = engine.executeScript(generator.generateWriteScript(value), false);
        try {
            future.get();
            success = true;
        } catch (ExecutionException e) {
            // Any script failure reaches the caller as an IllegalArgumentException that wraps the
            // cause.
            throw new IllegalArgumentException(e);
        } catch (InterruptedException e) {
            SystemConsole.logWarning("DriverSetting thread interrupted blocking while writing");
            Thread.currentThread().interrupt();
        }

        // Listeners hear only about writes that completed, so an interrupted write notifies
        // nobody.
        if (success) {
            alertListeners(value);
        }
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

    /**
     * Obtain the data type of the property. READ-ONLY.
     *
     * @return return the data type of the property
     */
    @Override
    public EDriverSettingType getType() {
        return type;
    }

    /**
     * Description of the setting built from the name and the type of the property
     *
     * @return property description
     */
    @Override
    public String toString() {
        return name + " (" + type.toString() + ")";
    }

    /**
     * Register a listener to monitor changes on this settings value
     *
     * @param listener listener to register
     */
    @Override
    public void registerListener(IDriverSettingListener listener) {
        // No duplicate check is made, so a listener registered twice is notified twice.
        listeners.add(listener);
    }
}
