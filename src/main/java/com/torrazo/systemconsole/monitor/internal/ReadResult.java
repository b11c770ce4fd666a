package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IMemoryRange;
import com.torrazo.systemconsole.monitor.IReadResult;

import java.nio.ByteBuffer;

/**
 * a container to store a chunk of data from a measurement
 */
public class ReadResult
    implements IReadResult {

    /**
     * Keeps a clone rather than the caller's MemoryCache, so this result does not share that
     * object. delta_time and read_duration are in milliseconds.
     */
    public ReadResult(MemoryCache cache, long delta_time, long read_duration) {
        this.cache = cache.clone();
        this.delta_time = delta_time;
        this.read_duration = read_duration;
    }

    private final MemoryCache cache;
    private final long delta_time;
    private final long read_duration;



    /**
     * The data array, the buffer and the range all come from the cloned cache.
     */
    @Override
    public byte[] getDataArray() {
        return cache.getDataArray();
    }

    @Override
    public ByteBuffer getDataAsByteBuffer() {
        return cache.getData();
    }

    @Override
    public IMemoryRange getAssociatedMemoryRange() {
        return cache.getMemoryRange();
    }


    /**
     * returns how long ago before this IReadResult was generated
     * the read operation was initiated
     * @return delta in ms
     */
    @Override
    public long getDeltaT() {
        return this.delta_time;
    }

    @Override
    public long getReadDuration() {
        return this.read_duration;
    }
}
