package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.Set;
import java.util.TreeSet;

/**
 * A class to track when overflows happen for a certain key
 *
 */
public class KeyOverflowTracker {

    private final ITraceDecoder.ITraceDecodeKey key;
    private Long previousValue = null;
    /**
     * Starts at 0, so a first packet with a timestamp of 0 or less is rejected.
     */
    private long previousTs;
    // sorted timestamps at which an overflow was detected
    private Set<Long> overflowTimestamps;

    /***
     * Mitigating out of order packets helps prevent "underflow" jumps to huge numbers, but may skip some genuine overflows
     */
    boolean MITIGATE_OOO_PACKETS = false;


    /**
     * Standard constructor
     * @param key The key this tracker is tracking
     */
    public KeyOverflowTracker(ITraceDecoder.ITraceDecodeKey key){
        // The one-argument form turns mitigation on, although the field itself defaults to false.
        this(key, true);
    }

    public KeyOverflowTracker(ITraceDecoder.ITraceDecodeKey key, boolean mitigateOOO) {
        this.key = key;
        previousTs = 0;
        overflowTimestamps = new TreeSet<>();
        MITIGATE_OOO_PACKETS = mitigateOOO;
    }


    /**
     * Is this packet valid?
     * Only compares the current packet's timestamp to the previous timestamp,
     * which is ONLY set if the packet is valid.
     *
     * @param value The value of the packet
     * @param ts    The current timestamp of the packet
     * @return true if the packet is valid
     */
    private boolean isPacketValid(long value, long ts) {
        boolean ret = true;
        // Timestamps must strictly increase, so a packet with an equal timestamp is rejected.
        if (ts <= previousTs) {
            // out of order timestamp!
            ret = false;
        }
        return ret;
    }

    /**
     * Is this packet out of order?
     * A drop in value counts as out of order when the previous value was below 60% (max value up to 64)
     * or 70% (larger max values) of the key's max value.
     *
     * @param value The value of the packet
     * @param ts    The current timestamp of the packet
     * @return true if the packet is an OOO packet
     */
    private boolean isPacketOOO(long value, long ts) {
        if (previousValue != null && value < previousValue) {
            long maxVal = key.getMaxValue().longValue();
            // Example: with max 255 and previous 100, that is 39.2%, below 70, so the drop is
            // treated as out of order. With previous 240 (94%) it counts as a wrap. With max 64
            // the cut is 60%.
            double percentOff = (double) previousValue / maxVal * 100;
            return (maxVal <= 64) ? (percentOff < 60) : (percentOff < 70);
        } else {
            return false;
        }
    }


    /**
     * Set the new data point for the counter. The tracker will then
     * automatically take into account overflow as needed.
     *
     * @param value Value for this data point
     * @param ts    Timestamp of this data point
     */
    public void setNewValue(long value, long ts) {
        // With mitigation on, an out-of-order packet is dropped entirely: neither the previous
        // value nor the timestamp changes.
        if (!MITIGATE_OOO_PACKETS || !isPacketOOO(value, ts)) {
            if (isPacketValid(value, ts)) {
                // Any decrease among accepted packets is recorded as one wraparound at this
                // timestamp.
                if (previousValue != null && value < previousValue) {
                    overflowTimestamps.add(ts);
                }
                previousValue = value;
                previousTs = ts;
            }
        }
    }

    public Long getValueWithOverflowConsidered(Number val) {
        // With no time bound, every recorded overflow is applied.
        return getValueWithOverflowConsidered(val, Long.MAX_VALUE);
    }

    /**
     * Returns the value that is passed in with any overflows which happened up to this point taken into account
     * @param val The value to be overflow corrected
     * @param atTime The time to consider overflow occurrences up to.
     * @return the overflow corrected value
     * @throws ArithmeticException if the overflowed value results in a long overflow
     */
    public Long getValueWithOverflowConsidered(Number val, long atTime) throws ArithmeticException {
        long ret = val.longValue();
        long additional = key.getMaxValue().longValue();
        // Each overflow at or before atTime adds max+1. Example: max 255, two overflows, val 10
        // gives 10 + 2*256 = 522.
        for (long time : overflowTimestamps) {
            if (time <= atTime) {
                ret += additional + 1;
                // A sum past Long.MAX_VALUE wraps to a negative value, which is what this catches.
                if (ret < 0) {
                    throw new ArithmeticException("Warning: value has rolled over!");
                }
            }
        }
        return ret;
    }
}
