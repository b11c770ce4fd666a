package com.torrazo.systemconsole.monitor;

import java.nio.ByteBuffer;

/**
 * Timings here are in nanoseconds while periods are set in microseconds, so divide deltaT by 1000
 * before comparing it with the period.
 */
public interface IReadResult {

	/**
	 * Returns an byte array containing all data read from the wanted
	 * SystemNodes during this read. <br>
	 * <b>Warning:</b> If this method is called outside of the thread that
	 * delivers {@link IMonitorServiceEvent}s, this method will throw an
	 * {@link IllegalStateException}!!!
	 */
	public byte[] getDataArray();

	public ByteBuffer getDataAsByteBuffer();
	
	public IMemoryRange getAssociatedMemoryRange();

	/**
	 * Returns the actual DeltaT between this read and the last in nanoseconds.
	 */
	public long getDeltaT();

	/**
	 * Returns the duration it took to perform this read in nanoseconds.
	 */
	public long getReadDuration();

}
