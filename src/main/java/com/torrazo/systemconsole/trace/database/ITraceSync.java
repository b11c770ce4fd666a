package com.torrazo.systemconsole.trace.database;

/**
 * A trace synchronisation that can translate a local time
 * to a global time.
 * 
 * 
 */
public interface ITraceSync
{
    /**
     * Get the offset to apply to the local time to make the
     * global time. The units are whatever they are, and the
     * global time must be greater than or equal to the
     * local time.
     * @return
     */
    long getTimeOffset();
    
    /**
     * Get the perceived clock period of the monitor from the
     * host perspective.
     * @return the nominal clock period, rounded down
     */
    int getClockPeriod();
    
    /**
     * Get the local timestamp of the trace sync
     * @return
     */
    long getLocalTimeStamp();

    /** 
     * Get the ID of the monitor that produced this event
     * @return monitor ID
     */
    int getMonitorId();

}
