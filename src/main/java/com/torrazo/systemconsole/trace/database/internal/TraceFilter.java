/*
 * An immutable filter made of a time window, an optional collection of monitor ids and a set of
 * flags, built only through the static factory methods. Each factory fixes the flag combination:
 * all include EXCLUDE_DISK, and others add DONT_FILTER_MONITORS, DONT_FILTER_TIME or
 * USE_LOCAL_TIME. Consumers read the flags through onlyMatchingFlags.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class TraceFilter implements ITraceFilter
{
	private final long startTime, endTime;

	private final Collection<Integer> monitorIds;

	private final Set<Flag> onlyMatching;

	public static TraceFilter timeWindowInMemory(long startGlobalTime, long endGlobalTime, Collection<Integer> monitorIds)
	{
		// EnumSet.copyOf on a plain collection needs at least one element, and the singleton
		// supplies it.
		return new TraceFilter(startGlobalTime, endGlobalTime, monitorIds,
				Collections.singleton(Flag.EXCLUDE_DISK));
	}

	public static TraceFilter timeWindowInMemory(long startGlobalTime, long endGlobalTime)
	{
		// The empty monitor list is paired with DONT_FILTER_MONITORS instead of meaning "no
		// monitors".
		return new TraceFilter(startGlobalTime, endGlobalTime, Collections.<Integer> emptyList(),
				EnumSet.of(Flag.EXCLUDE_DISK, Flag.DONT_FILTER_MONITORS));
	}

	public static TraceFilter allInMemoryEvents()
	{
		// Monitor ids stay null here, so getMonitorIds returns null for this filter, and every
		// flag is set.
		return new TraceFilter(0, Long.MAX_VALUE, null, EnumSet.allOf(Flag.class));
	}

	public static TraceFilter allInMemoryEvents(Collection<Integer> monitorIds)
	{
		return new TraceFilter(0, Long.MAX_VALUE, monitorIds, EnumSet.of(Flag.EXCLUDE_DISK,
				Flag.DONT_FILTER_TIME));
	}

	public static TraceFilter timeWindowInMemoryLocalTime(long startTimeStamp, long endTimeStamp, Collection<Integer> monitorIds)
	{
		// The bounds are local timestamps, marked by USE_LOCAL_TIME.
		return new TraceFilter(startTimeStamp, endTimeStamp, monitorIds, EnumSet.of(Flag.EXCLUDE_DISK,
				Flag.USE_LOCAL_TIME));
	}

	public static TraceFilter timeWindowInMemoryLocalTime(long startTimeStamp, long endTimeStamp)
	{
		return new TraceFilter(startTimeStamp, endTimeStamp, Collections.<Integer> emptyList(),
				EnumSet.of(Flag.EXCLUDE_DISK, Flag.DONT_FILTER_MONITORS, Flag.USE_LOCAL_TIME));
	}

	@Override
	public long getStartTime()
	{
		return startTime;
	}

	@Override
	public long getEndTime()
	{
		return endTime;
	}

	@Override
	public Collection<Integer> getMonitorIds()
	{
		return monitorIds;
	}

	private TraceFilter(long startTime, long endTime, Collection<Integer> monitorIds,
			Set<Flag> onlyMatching)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		// Copies the ids into a read-only list, so later changes to the caller's collection do not
		// affect the filter; null is kept as null.
		this.monitorIds = monitorIds == null?null:Collections.unmodifiableList(new ArrayList<Integer>(monitorIds));
		this.onlyMatching = Collections.unmodifiableSet(EnumSet.copyOf(onlyMatching));

		// Rejects a negative start; for example, start 10 with end 5 fails the next check, while
		// an equal start and end is allowed.
		if (this.startTime < 0)
			throw new IllegalArgumentException("Negative startTime " + this.startTime + " not allowed. ");

		if (this.startTime > this.endTime)
			throw new IllegalArgumentException("endTime " + this.endTime + " precedes " + this.startTime
					+ " startTime");
	}

	@Override
	public Set<Flag> onlyMatchingFlags()
	{
		return onlyMatching;
	}

}
