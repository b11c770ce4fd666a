package com.torrazo.systemconsole.trace.database;

import java.util.Collection;
import java.util.Set;

/**
 * A filter of trace events coming out of the rawdb database
 * 
 * 
 */
public interface ITraceFilter
{

    /**
     * Flags returned by onlyMatchingFlags switch individual criteria off or change them. With
     * DONT_FILTER_TIME set, getStartTime and getEndTime play no part. With DONT_FILTER_MONITORS
     * set, getMonitorIds is ignored. USE_LOCAL_TIME compares the range against local rather than
     * global timestamps.
     */
    public static enum Flag
    {
        /**
         * Events that were not recorded on the host should be excluded from the
         * snapshot (this does not affect the filter monitors flags or the filter
         * timerange flags)
         */
        EXCLUDE_DISK,
        /**
         * Events should not be filtered by monitor ID as they come out
         */
        DONT_FILTER_MONITORS,
        /**
         * Events should not be filtered by timestamp
         */
        DONT_FILTER_TIME,
        /**
         * Filter by local timestamps, as opposed to global timestamps
         */
        USE_LOCAL_TIME;
    }

    /**
     * Get the earliest timestamp to include in the events. Note that events are
     * filtered individually, not according to the actual time interval. So if
     * the sync for an event before the start is also events before the start, it
     * may be included anyway. This allows sync to be successful even in a small
     * time window provided by the UI.
     * 
     * @return the earliest timestamp to include
     */
    long getStartTime();

    /**
     * Get the latest timestamp to include in the events. Note that it is
     * possible to include events after the end time in the result. Please see
     * #getStartTime for an explanation.
     * @return the latest timestamp to include
     */
    long getEndTime();

    /**
     * Get the IDs of the monitors to include in the range. If this is null, all
     * monitors are included (if differences in synchronization affect what is
     * included, that might happen). Note that it is
     * possible to include other monitors in the result. Please see
     * #getStartTime for an explanation.
     * @return a set of monitor IDs to include, or all of them if null.
     */
    Collection<Integer> getMonitorIds();

    /**
     * Get which flags are being matched. Any flag in the set must be
     * matched, but a flag not in the set may or may not be matched. The subset
     * of the flags that can be passed is described by {@link Flag}
     * 
     * @return the set of flags that must be matched
     */
    Set<Flag> onlyMatchingFlags();

}
