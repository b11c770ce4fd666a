package com.torrazo.systemconsole.trace.database;

/**
 * One event returned from the database
 * 
 * 
 */
public interface ITraceEvent
{
    /**
     * Separates normally recorded data from events that only mark corruption or host-side loss.
     */
    public enum Kind
    {
        /** Data was recorded normally */
        DATA,
        /** The source says that the trace timing was undertimed at the point the event was generated */
        DATA_CORRUPTION,
        /** The host could not store all the data and so event loss occurred */
        EVENT_LOSS;
    }

    /**
     * Get the local timestamp of the trace event
     * 
     * @return
     */
    long getLocalTimeStamp();

    /**
     * Get the monitor id that produced this trace event
     * 
     * @return
     */
    int getMonitorId();

    /**
     * Get the raw event data
     * 
     * @return
     */
    byte[] getRawData();
    
    /**
     * Get the kind of data recorded.
     * @return
     */
    Kind getKind();

    long getSequenceNumber();

    /**
     * By the ITraceSync contract, global time is the local timestamp plus the applicable sync's
     * time offset, so it is never less than the local timestamp.
     */
    long getGlobalTime();
    
    /**
     * Get the decoded form of the data, if it has been decoded.
     * @return
     */
    ITraceDecodedData getDecodedData();
    
    /**
     * Was this event decoded?
     * @return
     */
    boolean isDecoded();
}
