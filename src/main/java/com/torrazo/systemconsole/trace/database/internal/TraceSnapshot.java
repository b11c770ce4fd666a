/*
 * Holds a fixed copy of a list of trace events and answers queries over all of them or over one
 * monitor's events, keeping their original order.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.ITraceSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TraceSnapshot implements ITraceSnapshot {

	private final List<ITraceEvent> events;

	public TraceSnapshot(List<ITraceEvent> events)
	{
		// Copies the list, so later changes to the caller's list do not affect the snapshot.
		this.events = new ArrayList<ITraceEvent>(events);
	}

	@Override
	public List<ITraceEvent> getEvents(int monitorId)
	{
		// Builds a new mutable list on each call.
		List<ITraceEvent> filteredEvents = new ArrayList<ITraceEvent>();
		for (ITraceEvent e : events)
			if (e.getMonitorId() == monitorId)
				filteredEvents.add(e);

		return filteredEvents;
	}

	@Override
	public List<ITraceEvent> getEvents()
	{
		// A read-only view over the snapshot's own copy.
		return Collections.unmodifiableList(events);
	}
}
