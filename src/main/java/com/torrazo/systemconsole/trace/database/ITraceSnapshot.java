package com.torrazo.systemconsole.trace.database;

import java.util.List;

/**
 * A snapshot of trace events from the database at one instance in time
 * 
 * 
 */
public interface ITraceSnapshot
{
    /**
     * Get the events as they are currently.
     * 
     * @return the events. It is safe to keep hold of the result
     */
    java.util.List<ITraceEvent> getEvents();

    /**
     * Get the events for a particular monitor as they are currently.
     * 
     * @param monitorId
     * @return the events. It is safe to keep hold of the result
     */
    java.util.List<ITraceEvent> getEvents(int monitorId);

}
