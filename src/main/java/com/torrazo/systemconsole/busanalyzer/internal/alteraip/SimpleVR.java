/*
 * Divides the change of one required key between two samples by a fixed constant. The dispatcher
 * passes values through setPrevKey and setCurKey, and only the required key is kept. getResult
 * then produces a value once both are set. The values are not cleared afterwards, so repeated
 * calls return the same quotient until new values arrive.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.Arrays;
import java.util.List;

/**
 * Applies a constant operation to the change of a single key between samples.
 */
public class SimpleVR extends AbstractVirtualRegister implements IVirtualSWRegister {

    private final ITraceDecoder.ITraceDecodeKey required;
    private final long constant;

    public static enum ESimpleVROperator {
        DIVIDE
    }

    private final ESimpleVROperator operator;
    private Long prev = null;
    private Long cur = null;

    /**
     * Constructs a simple VR
     *
     * @param name
     * @param required
     * @param operator
     * @param constant
     */
    public SimpleVR(String name, ITraceDecoder.ITraceDecodeKey required, ESimpleVROperator operator, long constant) {
        super(name);

        // DIVIDE is the only enum constant, so only a null operator reaches this throw, giving the
        // message "null not implemented".
        if (operator != ESimpleVROperator.DIVIDE)
            throw new UnsupportedOperationException(operator + " not implemented");

        this.required = required;
        this.constant = constant;
        this.operator = operator;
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
        // Other keys are ignored; a null key throws here because equals is called on it.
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
    public Number getResult(long delta) {
        if (prev != null && cur != null) {
            // For example, prev 1000, cur 1500 and constant 100 give 500 / 100 = 5.0; a smaller
            // cur gives a negative result.
            long dif = (cur - prev);
            // The cast makes this a double division, so a constant of 0 yields Infinity or NaN
            // rather than an exception.
            return (double) dif / constant;
        }
        return null;
    }
}
