/*
 * Declares the trace manager channel: capture in a chosen mode, run status, trigger mode, a
 * database size limit and current size, saving to a file, and reading or writing monitor registers
 * by address. Methods carrying a Command annotation are exposed under the names given. The monitor
 * list and register access take ITraceMonitor objects; TraceManagerChannelDecorator offers them as
 * commands that take monitor names instead.
 */
package com.torrazo.systemconsole.trace.manager;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.ITraceMonitor;

import java.util.List;

/**
 * Trace Manager Channel Interface.
 */
public interface ITraceManagerChannel extends IChannel {

    /**
     * Supported modes.
     */
    public enum CaptureMode {
        FIFO, STORE_AND_FORWARD;
    }

    /**
     * Supported trigger mode.
     */
    public enum TriggerMode {
        NONE, PRE, POST, CENTER;
    }

    public enum Status {
        IDLE, RUNNING;
    }

    @ISystemPlugin.Command(name = "start")
    void startAll(CaptureMode mode) throws Exception;

    @ISystemPlugin.Command(name = "stop")
    void stopAll() throws Exception;

    List<ITraceMonitor> getMonitors() throws Exception;

    int readMonitor(ITraceMonitor monitor, int addr) throws Exception;

    void writeMonitor(ITraceMonitor monitor, int addr, int data) throws Exception;

    @ISystemPlugin.Command(name = "get_status")
    Status getStatusAll() throws Exception;

    @ISystemPlugin.Command(name = "set_trigger_mode")
    void setTriggerMode(TriggerMode mode) throws Exception;

    @ISystemPlugin.Command(name = "get_max_db_size")
    long getMaxDatabaseSize();

    @ISystemPlugin.Command(name = "set_max_db_size")
    void setMaxDatabaseSize(long size);

    @ISystemPlugin.Command(name = "get_db_size")
    long getDatabaseSize();

    @ISystemPlugin.Command(name = "save")
    void save(String file) throws Exception;

}
