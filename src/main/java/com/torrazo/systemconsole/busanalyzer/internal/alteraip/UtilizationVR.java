package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.Arrays;
import java.util.List;

/**
 * Reports a count value as a percentage of the cycles available in 1/10th of a second,
 * based on the IP's sample rate and the average time between samples.
 */
public class UtilizationVR extends AbstractVirtualRegister implements IVirtualSWRegister {

    private final ITraceDecoder.ITraceDecodeKey required;
    private final long sampleRate;
    /**
     * Only the first five accepted deltas are ever queued, and they fix the estimated time per
     * sample.
     */
    private final CircularQueue<Long> deltas;
    /**
     * cur is used directly, with no previous value subtracted.
     */
    private Long cur;

    /**
     * Constructs a util VR
     * @param name
     * @param required
     * @param sampleRate
     */
    public UtilizationVR(String name, ITraceDecoder.ITraceDecodeKey required, long sampleRate) {
        super(name, 100, "%");

        this.required = required;
        this.sampleRate = sampleRate;
        this.deltas = new CircularQueue<Long>(10);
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
        // previous values are not used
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
    public Number getResult(long delta) {
        // The first five calls only collect deltas and return null even if cur is set.
        if (cur != null && deltas.size() >= 5) {
            // sample rate
            double picosecondsPerSample = deltas.avg();

            double cyclesPerSample = sampleRate;

            double cyclesPerPicosecond = (cyclesPerSample / picosecondsPerSample);
            // For example, sampleRate 1000 and 10^9 ps per sample gives 10^-6 cycles/ps, which is
            // 10^5 cycles per 100 ms. A cur of 25000 then gives 25.0%.
            double cyclesPer100MilliSecond = cyclesPerPicosecond * 1E11; // 10^11 picoseconds in 1/10th of a second

            Double ret = cur / cyclesPer100MilliSecond * 100.;
            // Rounds to two decimals.
            ret = (double) Math.round(ret * 100.) / 100.;

            // discard values outside 0..100 beyond a small error margin
            if (ret > 100 + .9 || ret < -0.1)
                ret = null;

            // Cleared even when the range check dropped the value, so each cur yields at most one
            // result.
            cur = null;
            return ret;
        } else if (deltas.size() < 5)
            deltas.add(delta);

        return null;
    }
}
