package com.torrazo.systemconsole.trace.manager.internal;

import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannel;

import java.io.IOException;
import java.util.List;

/**
 * A channel giving access to the Trace Manager service; all calls are delegated to the factory.
 */
public final class TraceManagerChannel extends BaseChannel implements
    ITraceManagerChannel {

    /**
     * All device and database state lives in the factory, so channels built from the same factory
     * share it, and closing one releases nothing.
     */
    private final TraceManagerChannelFactory factory;

    /**
     * Package-private so that only code in this package, such as the factory, can create channels.
     */
    TraceManagerChannel(TraceManagerChannelFactory factory) {
        // BaseChannel is given null; everything this channel does goes through the factory
        // instead.
        super(null);
        this.factory = factory;
    }

    /**
     * Starts trace capture on all known devices.
     * @param capture_mode the capture mode of the trace hardware.
     * @throws Exception - for all sorts of errors.
     */
    public void startAll(CaptureMode capture_mode) throws Exception {
        factory.startAll(capture_mode);
    }

    /**
     * Stops trace capture on all devices
     * @throws Exception - for all sorts of errors.
     */
    public void stopAll() throws Exception {
        factory.stopAll();
    }

    /**
     * Gets the status of all devices.
     * @return the status of the devices
     * @throws Exception - for all sorts of errors.
     */
    public Status getStatusAll() throws Exception {
        return factory.getStatusAll();
    }

    /**
     * Sets the trigger mode of all devices
     * @param trigger_mode the new mode of the trigger
     * @throws Exception - for all sorts of errors.
     */
    public void setTriggerMode(TriggerMode trigger_mode) throws Exception {
        factory.setTriggerMode(trigger_mode);
    }

    /**
     * Reads a value from the given register of a given monitor
     * @param monitor - the monitor to access
     * @param offset - the offset of the register
     * @throws Exception - for all sorts of errors.
     */
    public int readMonitor(ITraceMonitor monitor, int offset) throws Exception {
        // The offset is not checked here; any validation is left to the factory.
        return factory.readMonitor(monitor, offset);
    }

    /**
     * Writes a value to the given register of a given monitor
     * @param monitor - the monitor to access
     * @param offset - the offset of the register
     * @param value - the new register value
     * @throws Exception - for all sorts of errors.
     */
    public void writeMonitor(ITraceMonitor monitor, int offset, int value)
        throws Exception {
        factory.writeMonitor(monitor, offset, value);
    }

    /**
     * Return a list of all monitors associated with the trace manager
     * @throws Exception - for all sorts of errors.
     */
    public List<ITraceMonitor> getMonitors() throws Exception {
        return factory.getMonitors();
    }

    /**
     * Nothing to release when the channel closes
     */
    @Override
    protected void doClose(Exception first_e) {
    }

    /**
     * Returns the current maximum size of the Trace Database
     * @return maximum size
     */
    @Override
    public long getMaxDatabaseSize()
    {
        // The database is fetched from the factory on every call rather than cached, so whatever
        // database the factory currently returns is the one used.
        return factory.getDatabase().getMaxSize();
    }

    /**
     * Sets the maximum size of the Trace Database
     * @param maxSize maximum size
     */
    @Override
    public void setMaxDatabaseSize(long maxSize)
    {
        // No range check here; any value, including zero or negative, reaches the database
        // unchanged.
        factory.getDatabase().setMaxSize(maxSize);
    }

    /**
     * Gets the current size of the Trace Database
     * @return current size
     */
    @Override
    public long getDatabaseSize()
    {
        return factory.getDatabase().getSize();
    }

    /**
     * Save the trace database to a file
     * @param filename name of the file to write
     */
    @Override
    public void save(String filename) throws IOException
    {
        // The file name is passed through unchecked, and any IOException from writing reaches the
        // caller.
        factory.getDatabase().saveDatabase(filename);
    }
}
