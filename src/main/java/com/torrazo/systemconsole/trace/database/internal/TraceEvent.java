/*
 * Holds one captured trace event: its monitor id, local timestamp, kind and, for data kinds only,
 * its raw bytes. Global time and decoded data are worked out lazily through the owning database.
 * Global time comes from the monitor's sync record, and decoded data from the monitor's decoder,
 * which also receives earlier events found by walking weak previous links. The database sets the
 * previous link and the sequence number through package-private setters.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.ITraceSync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class TraceEvent implements ITraceEvent
{
	// limit the amount of reentrant decoding to protect against decode routines calling the decoder themselves.
	private final static ThreadLocal<Integer> activeDecodes = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};

	/**
	 * Once this many decodes are active on a thread, further decodes are skipped and return null.
	 */
	private final static int DECODE_LIMIT = 10;

	/**
	 * Only these kinds carry a data array; the constructor enforces this both ways.
	 */
	private final static EnumSet<Kind> eventsWithData = EnumSet.of(Kind.DATA, Kind.DATA_CORRUPTION);
	private final long timeStamp;
	private final int monitorId;
	private final byte[] data;
	private final Kind kind;
	private final ITraceDatabase db;
	/**
	 * Caches the first accepted decode; compareAndSet keeps the first result when threads race.
	 */
	private final AtomicReference<ITraceDecodedData> decoded = new AtomicReference<ITraceDecodedData>();
	private volatile long sequenceNo;
	/**
	 * -1 means not yet computed.
	 */
	private volatile long globalTime = -1L;
	/**
	 * A weak link, so the chain does not keep older events alive; once one is collected, the walk
	 * back stops early.
	 */
	private volatile WeakReference<ITraceEvent> previousEvent;

	public TraceEvent(int monitorId, long timeStamp, byte[] data, Kind kind, ITraceDatabase db)
	{
		this.monitorId = monitorId;
		this.timeStamp = timeStamp;
		this.data = data;
		this.kind = kind;
		this.db = db;

		if (this.kind == null)
			throw new IllegalArgumentException("Trace event kind must not be null");

		if (this.db == null)
			throw new IllegalArgumentException("Trace database must not be null");

		// DATA with null data throws, and any other kind with a non-null array throws.
		boolean shouldHaveData = TraceEvent.eventsWithData.contains(kind);

		if (shouldHaveData && this.data == null)
			throw new IllegalArgumentException("Data array must not be null for event kind " + this.kind);

		if (!shouldHaveData && this.data != null)
			throw new IllegalArgumentException("Data array must be null for event kind " + this.kind);
	}

	@Override
	public long getLocalTimeStamp()
	{
		return timeStamp;
	}

	@Override
	public int getMonitorId()
	{
		return monitorId;
	}

	@Override
	public byte[] getRawData()
	{
		return data;
	}

	@Override
	public Kind getKind()
	{
		return kind;
	}

	@Override
	public long getSequenceNumber()
	{
		return sequenceNo;
	}

	@Override
	public String toString()
	{
		switch (kind)
		{
		case DATA:
			return "Monitor: " + monitorId + ", Time: " + timeStamp + ", Data: " + Arrays.toString(data);
		case DATA_CORRUPTION:
			return "Monitor: " + monitorId + ", Time: " + timeStamp + ", Data: " + Arrays.toString(data) + " (TRUNCATED)";
		default:
			return "Monitor: " + monitorId + ", Time: " + timeStamp + " (" + kind.toString() + ")";
		}

	}

	@Override
	public long getGlobalTime()
	{
		// Any negative value counts as not computed, so a converted result below zero is
		// recomputed on each call.
		if (globalTime < 0)
		{
			ITraceSync sync = db.getTraceSync(this);
			// With no sync record yet, -1 is returned and nothing is cached, so a later call can
			// try again.
			if (null == sync)
				return globalTime;

			// For example, period 4, local timestamp 100 and offset 50 give 450.
			globalTime = TraceUtils.convertToGlobalTime(timeStamp, sync);
		}

		return globalTime;
	}

	@Override
	public ITraceDecodedData getDecodedData()
	{
		ITraceDecodedData dd = decoded.get();

		if (dd == null)
		{
			ITraceDecoder decoder = db.getDecoder(monitorId);
			if (decoder != null)
			{

				// The list is filled nearest-first, and it can be shorter than requested when the
				// chain ends or a link has been collected.
				int prevCount = decoder.getNumPreviousEvents();
				List<ITraceEvent> previousEventList;
				if (prevCount > 0)
				{
					previousEventList = new ArrayList<ITraceEvent>(prevCount);
					// previousEvent is read directly here, so setPreviousEvent must have been
					// called before a decoder that wants previous events runs.
					TraceEvent pe = (TraceEvent) previousEvent.get();
					while (prevCount > 0 && pe != null)
					{
						previousEventList.add(pe);
						pe = (TraceEvent) pe.previousEvent.get();
						prevCount--;
					}
				} else
					previousEventList = Collections.emptyList();

				Integer active = activeDecodes.get();

				// At the limit, dd stays null and null is returned, which breaks decoders that
				// call back into decoding.
				if (active < DECODE_LIMIT)
				{
					try
					{
						activeDecodes.set(active + 1);
						// Any Throwable from the decoder is swallowed, leaving dd null.
						dd = decoder.decode(this, previousEventList);
					}
					// Don't let a 3rd party decoder crash any system console threads!
					catch (Throwable e)
					{
					}
					finally
					{
						// Restores the count even when decode throws, so the thread's counter does
						// not drift upward.
						activeDecodes.set(active);
					}
				}

				// Only results with a null or NORMAL decode level are cached; other levels are
				// returned but decoded again on the next call.
				if (dd != null && (dd.getDecodeLevel() == null || dd.getDecodeLevel().equals(ITraceDecodedData.DecodeLevel.NORMAL)))
					decoded.compareAndSet(null, dd);
			}
		}

		return dd;
	}

	@Override
	public boolean isDecoded()
	{
		// True only once a result has been cached, not just returned.
		return decoded.get() != null;
	}

	void setPreviousEvent(ITraceEvent previous)
	{
		previousEvent = new WeakReference<ITraceEvent>(previous);
	}

	void setSequenceNumber(long number)
	{
		sequenceNo = number;
	}

	ITraceEvent getPreviousEvent()
	{
		return previousEvent.get();
	}
}
