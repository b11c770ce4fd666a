package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the provider class which indicates what keys a trace monitor
 * is providing and the settings associated
 *
 */
public class Provider implements IProvider {

    private List<ITraceDecoder.ITraceDecodeKey> provided;
    private List<IDriverSetting> settings;
    private List<IVirtualSWRegister> vRegs;

    private String name;
    private String truncName;

    /**
     * Copy of the monitor id
     */
    private final int monitorId;

    /**
     * Default constructor
     * @param name Provider full name
     * @param monitorId Copy of the monitor id
     * @param sources The sources list that this provider provides
     */
    Provider(String name, int monitorId, List<ITraceDecoder.ITraceDecodeKey> sources, List<IDriverSetting> settings){
        // The full name also serves as the mini name.
        this(name, name, monitorId, sources, settings, Collections.emptyList());
    }


    Provider(String name, String truncName, int monitorId, List<ITraceDecoder.ITraceDecodeKey> sources, List<IDriverSetting> settings) {
        this(name, truncName, monitorId, sources, settings, Collections.emptyList());
    }

    Provider(String name, String truncName, int monitorId, List<ITraceDecoder.ITraceDecodeKey> sources) {
        this(name, truncName, monitorId, sources, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Default constructor
     * @param name Provider full name
     * @param truncName Shortened name for the provider
     * @param monitorId Copy of the monitor id
     * @param sources The sources list that this provider provides
     * @param settings The settings this provider has
     * @param vRegs The virtual registers this provider has; if provider does not have registers vRegs must be an empty list, not null
     */
    public Provider(String name, String truncName, int monitorId, List<ITraceDecoder.ITraceDecodeKey> sources, List<IDriverSetting> settings, List<IVirtualSWRegister> vRegs) {
        this.name = name;
        this.truncName = truncName;
        // Sources are copied, so later changes to the caller's list are not seen.
        provided = new ArrayList<>(sources);
        // A null settings list becomes empty, so getSettings never returns null.
        if (settings == null) {
            settings = Collections.emptyList();
        }
        // This is an unmodifiable view, not a copy, so changes the caller makes to its own list
        // still show through.
        this.settings = Collections.unmodifiableList(settings);
        this.monitorId = monitorId;
        // vRegs must not be null, because the ArrayList copy constructor throws on null.
        this.vRegs = new ArrayList<>(vRegs);
    }


    /**
     * Get the full name of the IProvider -- This should normally be the instance name
     * @return friendly provider name
     */
    @Override
    public String getFullName() {
        return name;
    }


    /**
     * Obtain a list of the driver settings that can be modified for this Provider.
     * @return list of driver settings
     */
    @Override
    public List<IDriverSetting> getSettings() {
        return settings;
    }

    @Override
    public int getMonitorId() {
        return monitorId;
    }

    @Override
    public String getMiniName() {
        return truncName;
    }

    /**
     * Get the list of decoded keys that this ITraceProvider provides
     *
     * @return the list of decode keys (NOTE: this list is NOT backed by the actual data structures)
     */

    @Override
    public List<ITraceDecoder.ITraceDecodeKey> getSources() {
        // A fresh copy is returned on every call.
        return new ArrayList<>(provided);
    }

    /**
     * Provide a formatted String representation of this provider for display
     * @return formatted string representation of provider
     */
    @Override
    public String toString(){
        String ret = name + " providing " + provided.size() + " sources";
        for(IDriverSetting setting : settings){
            // Calls getValue on each setting. For a DriverSetting, that runs a Tcl script per
            // setting.
            ret += "\n"+ setting.getName()+ " = " + setting.getValue();
        }
        return ret + '\n';
    }


    @Override
    public List<IVirtualSWRegister> getVirtualRegs() {
        // Returns the internal list itself, so callers share it with this provider.
        return vRegs;
    }
}
