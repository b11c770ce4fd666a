package com.torrazo.systemconsole.trace.database;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The interface to an object that stores all the data needed to display trace
 * data.
 * 
 */
@ISystemPlugin.Service(name = "trace_db", isScriptable = true, isLegacy = false,
      secondaryInterfaces = { ITraceDatabase.class })
public interface ITraceDatabase
{
    /**
     * This symbol enumerates all the key types that might be added to the
     * monitor infos.
     * 
     */
    public static enum MonitorInfoKey
    {
        /** Persisted.  Integer */
        ID(Integer.class, false, true),
        /** Persisted.  Integer */
        SYNC_MONITOR_ID(Integer.class, false, true),
        /** Persisted.  String */
        NAME(String.class, false, true),
        /** Persisted.  String */
        TYPE(String.class, false, true),
        /** Persisted.  String */
        FULL_HPATH(String.class, false, true),
        /** Persisted.  ITraceDatabase.MonitorSlaveMap */
        SLAVE_MAP(ITraceDatabase.MonitorSlaveMap.class, true, true),
        /** Persisted.  String */
        DRIVER_SETUP(String.class, true, true),
        /** Not persisted.  ITraceDatabase.MonitorDecodeKeys */
        DECODE_KEYS(ITraceDatabase.MonitorDecodeKeys.class, false, false);
        /**
         * type is the class of the value expected under this key in a monitor info map. The flags
         * are fixed per constant: only SLAVE_MAP and DRIVER_SETUP are visible to decoders, and
         * only DECODE_KEYS is not saved.
         */
        final Class<?> type;
        final boolean visibleToDecoder;
        private final boolean saved;

        MonitorInfoKey(Class<?> type, boolean visibleToDecoder, boolean saved)
        {
            this.type = type;
            this.visibleToDecoder = visibleToDecoder;
            this.saved = saved;
        }

        /**
         * Callers can check a value taken from a monitor info map against this class before
         * casting it.
         */
        public Class<?> getType()
        {
            return type;
        }

        public boolean isVisibleToDecoder()
        {
            return visibleToDecoder;
        }

        /**
         * False only for DECODE_KEYS, so decode key information is never written out and must be
         * rebuilt after a load.
         */
        public boolean isSaved()
        {
            return saved;
        }

    }

    // Wraps the slave map stored under SLAVE_MAP. The map is held by reference, so later changes
    // made by the caller show through getSlaves.
    public static class MonitorSlaveMap
    {
        private final Map<BigInteger, ISlavePeripheral> slaves;

        public MonitorSlaveMap(Map<BigInteger, ISlavePeripheral> slaves)
        {
            this.slaves = slaves;
        }

        public Map<BigInteger, ISlavePeripheral> getSlaves()
        {
            return slaves;
        }
    }

    // Wraps the key information stored under DECODE_KEYS, in the same shape that
    // ITraceDecoder.getKeyInfo returns. The map is held by reference, not copied.
    public static class MonitorDecodeKeys<E extends Enum<E>>
    {
        private final Map<Enum<E>, ITraceDecoder.ITraceDecodeKey> keys;

        public MonitorDecodeKeys(Map<Enum<E>, ITraceDecoder.ITraceDecodeKey> keys)
        {
            this.keys = keys;
        }

        public Map<Enum<E>, ITraceDecoder.ITraceDecodeKey> getKeys()
        {
            return keys;
        }
    }

    /**
     * Add events to this trace database. The events may be out of order, and must
     * be in order before data can be requested.
     * @param events  events to add
     */
    void addEvents(List<ITraceEvent> events);

    /**
     * Get a snapshot of the contents of the event database.
     * @param filter to filter the events included in the snapshot
     * @return a snapshot
     */
    ITraceSnapshot getSnapshot(ITraceFilter filter);

    /**
     * Set the maximum events in this database. If more events are added, the earliest events
     * will be removed.
     * @param maxEvents
     */
    void setMaxSize(long maxEvents);

    /**
     * Get the maximum events in this database. If more events are added, the earliest events
     * will be removed.
     * 
     * @return maxSize
     */
    long getMaxSize();

    /**
     * Get the actual size of the database.
     * 
     * @return the event count
     */
    long getSize();

    /**
     * Add a trace sync to the database. The trace sync is not used immediately, but affects what
     * data comes out when the database is iterated.
     * 
     * @param sync
     */
    void addTraceSync(ITraceSync sync);

    /**
     * Get the trace sync that affects a particular event.
     * @param ev the event
     * @return the trace sync
     */
    ITraceSync getTraceSync(ITraceEvent ev);

    /**
     * Set the decoder for a monitor (add it if the ID is unrecognised, or replace
     * it if it has been set before)
     * 
     * @param monitorId the monitor with the decode requirement
     * @param decoder the decoder to use
     * @param regValues the values of the configuration registers
     */
    void setDecoder(int monitorId, ITraceDecoder decoder, Map<Integer, Integer> regValues);

    /**
     * Get the decoder for a monitor
     * 
     * @param monitorId
     * @return null if none has been set
     */
    ITraceDecoder getDecoder(int monitorId);

    /**
     * Get the list of monitor IDs that have decoders set. The decoder is created
     * on demand, but some events from the same monitor may still need to be
     * decoded as with a decoder with different register settings.
     * 
     * @return a set of all the monitor IDs with decoders set
     */
    Set<Integer> getMonitorIds();

    /**
     * Set the monitor information that will be used to decode a monitor.
     * Harmless information keys can be freely set by
     * the code from callbacks. Key information should only be changed by
     * the master service.
     * 
     * @param monitorId
     * @param infos
     */
    void setMonitorInfo(int monitorId, Map<MonitorInfoKey, Object> infos);

    /**
     * Get the monitor information for a monitor ID.
     * 
     * @param monitorId
     * @return a map with all keys set, or null if the monitor ID isn't recognised.
     */
    Map<MonitorInfoKey, Object> getMonitorInfo(int monitorId);

    /**
     * Save the database as a Tcl file. Save the list of events as a list of
     * {@code [list monitor_id timestamp raw_data...]} elements. Save the
     * SlaveMap as a module of trace events, each of which is saved as
     * {@code [list name base size last]}. That is, the last peripheral address map used for the
     * trace monitor is saved.
     * 
     * @param filename where to save it
     */
    void saveDatabase(String filename) throws IOException;

    /**
     * Load the database from a Tcl file.
     * 
     * @param sys 
     * @param filename where to load it from
     * @throws IOException 
     * @throws LoadDatabaseException if the file wasn't written by the saveDatabase
     *   method, that is, it could not be decoded
     */
    void loadDatabase(ISystemConsole sys, String filename) throws IOException, LoadDatabaseException;
}
