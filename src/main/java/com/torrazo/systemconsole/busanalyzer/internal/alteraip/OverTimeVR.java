package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.Arrays;
import java.util.List;

/**
 * Displays a count value as "number per certain amount of time". Good for calculating things like "number of read transactions per
 * 100 milliseconds". The granularity of the measurement is the same as the sampling rate of the IP being tracked.
 *
 */
public class OverTimeVR extends AbstractVirtualRegister implements IVirtualSWRegister {

    private final ITraceDecoder.ITraceDecodeKey required;
    private final long targetTime; // in milliseconds
    private Long prev = null;
    private Long cur = null;

    /**
     * Null disables both the warm-up phase and the upper-bound check.
     */
    private final Long sampleRate; // optional
    /**
     * Holds sample deltas in picoseconds, used to estimate the average time between samples.
     */
    private final CircularQueue<Long> deltas;

    /**
     * Used as picoseconds per millisecond (10^9), since deltas are in picoseconds.
     */
    private static final long MILLI_PER_PICO = 1000000000;  // 10^9

    /**
     * @param name
     * @param required
     * @param milliseconds
     */
    public OverTimeVR(String name, ITraceDecoder.ITraceDecodeKey required, long milliseconds) {
        this(name, required, milliseconds, null);
    }

    /**
     * This variant allows passing in the sampling rate of the IP being tracked so that values
     * above the theoretical maximum are discarded
     *
     * @param name
     * @param required
     * @param milliseconds
     * @param sampleRate
     */
    public OverTimeVR(String name, ITraceDecoder.ITraceDecodeKey required, long milliseconds, Long sampleRate) {
        super(name, String.format("Per %d ms", milliseconds));

        this.required = required;
        this.targetTime = milliseconds;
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

    /**
     * Counts rejected over-maximum results and is used to throttle the warning.
     */
    int errorCount = 0;

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#getResult(long)
     */
    @Override
    public Number getResult(long delta) {
        // With a sample rate, the first five calls only collect deltas and return null. Once five
        // are queued, no more are added, so the average stays fixed.
        if (sampleRate != null && deltas.size() < 5) {
            deltas.add(delta);
            return null;
        }

        // Needs both samples, a nonzero delta and a non-decreasing count. Otherwise it returns
        // null and prev and cur are kept.
        if (prev != null & cur != null && (delta != 0 && cur >= prev)) {
            double cyclesPerSecond = Double.MAX_VALUE;
            if (sampleRate != null) {
                // sample rate
                double picosecondsPerSample = deltas.avg();

                // 1 / p * 10^12 per second
                double cyclesPerSample = sampleRate.longValue();

                double cyclesPerPicosecond = (cyclesPerSample / picosecondsPerSample);
                // 10E11 equals 10^12, the picoseconds in one second.
                cyclesPerSecond = cyclesPerPicosecond * 10E11; // 10^12 picoseconds in a sec
            }

            // Count change per picosecond, scaled to targetTime milliseconds. For example, 500
            // counts over 10^9 ps with targetTime 100 gives 500/10^9*10^9*100 = 50000.
            long res = (long) ( (double) (cur - prev) / (delta) * MILLI_PER_PICO * targetTime);

            // Cleared before the range check, so a rejected sample is not reused.
            prev = null; cur = null;

            double maxPerTargetTime = cyclesPerSecond / 1000.0 * targetTime;
            if (res > maxPerTargetTime && sampleRate != null) {
                // only log this message once every 1000 times to avoid overhead
                if (errorCount % 1000 == 0)
                    SystemConsole.logWarning(String.format("** Value greater than maximum theoretical! (%d > %f) (Sample rate: %d)", res, maxPerTargetTime, sampleRate));

                errorCount++;
                return null;
            }

            return res > 0 ? res : 0;
        }
        return null;
    }
}
