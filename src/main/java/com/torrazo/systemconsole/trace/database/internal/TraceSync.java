/*
 * Holds the clock parameters for one monitor, taken at a given local timestamp. TraceEvent passes
 * the period and offset to TraceUtils.convertToGlobalTime to turn local timestamps into global
 * ones.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceSync;

/**
 * Contains timing information for a particular monitor. globalTimestamp = period * localTimestamp + offset.
 */
public class TraceSync implements ITraceSync {
    private final int period;
    private final long offset;
    private final int monitorId;
    /**
     * Records the local time at which the sync was taken; the conversion itself does not use it.
     */
    private final long localTimeStamp;

    public TraceSync(int monitorId, long localTimeStamp, int period, long offset)
    {
        this.period = period;
        this.offset = offset;
        this.monitorId = monitorId;
        this.localTimeStamp = localTimeStamp;

        // Checked only when assertions are enabled; a zero period would map every local timestamp
        // to the offset.
        assert this.period != 0;
    }

    @Override
    public long getTimeOffset()
    {
        return offset;
    }

    @Override
    public int getClockPeriod()
    {
        return period;
    }

    @Override
    public long getLocalTimeStamp()
    {
        return localTimeStamp;
    }

    @Override
    public int getMonitorId()
    {
        return monitorId;
    }
}
