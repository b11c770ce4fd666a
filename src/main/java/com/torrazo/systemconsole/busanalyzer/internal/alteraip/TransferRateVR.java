/*
 * Converts the change of one count key between two samples into a rate per second, treating the
 * delta passed to getResult as picoseconds. Values for the required key arrive through setPrevKey
 * and setCurKey. getResult uses them up and clears both, so each pair yields at most one result.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.Arrays;
import java.util.List;

/**
 * Calculates the change of a count value per second (deltas are in picoseconds)
 */
class TransferRateVR extends AbstractVirtualRegister implements IVirtualSWRegister {

    private final ITraceDecoder.ITraceDecodeKey required;
    private Long prev = null;
    private Long cur = null;

    /**
     * Constructs a TransferRateVR with targeted time as 1 second
     * @param name
     * @param required
     */
    public TransferRateVR(String name, ITraceDecoder.ITraceDecodeKey required) {
       super(name);
       this.required = required;
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#getInterval()
     */
    @Override
    public int getInterval() {
        return 1;
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#getRequiredKeys()
     */
    @Override
    public List<ITraceDecoder.ITraceDecodeKey> getRequiredKeys() {
        return Arrays.asList(required);
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#setPrevKey(com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey, java.lang.Long)
     */
    @Override
    public void setPrevKey(ITraceDecoder.ITraceDecodeKey key, Long previous) {
        if (key.equals(required))
            this.prev = previous;
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#setCurKey(com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey, java.lang.Long)
     */
    @Override
    public void setCurKey(ITraceDecoder.ITraceDecodeKey key, Long current) {
        if (key.equals(required))
            this.cur = current;
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#getResult(long)
     */
    @Override
    public Long getResult(long delta) {
        // A zero delta returns null and leaves prev and cur in place for a later call.
        if (prev != null & cur != null && delta != 0) {
            // Multiplying by 10^12 turns a per-picosecond rate into a per-second one: prev 0, cur
            // 5000 and delta 10^9 ps (1 ms) give 5000 / 10^9 * 10^12 = 5,000,000.
            long res = (long) ( (double) (cur - prev) / (delta) * (Math.pow(10, 12)));
            // After clearing, calls return null until both values are set again.
            prev = null; cur = null;
            // A counter that went backwards gives a negative difference, which is reported as 0.
            return res > 0 ? res : 0;
        }
        return null;
    }
}
