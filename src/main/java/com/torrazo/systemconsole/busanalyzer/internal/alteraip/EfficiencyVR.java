package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.Arrays;
import java.util.List;

/**
 * Reports an efficiency percentage as the ratio of the change of a numerator key
 * to the change of a denominator key.
 *
 */
public class EfficiencyVR extends AbstractVirtualRegister implements IVirtualSWRegister {

    private final KeyPrevCurMapping numerator;
    private final KeyPrevCurMapping denom;

    /**
     * Upper end of the accepted percentage range, also given to the superclass along with the "%"
     * unit.
     */
    private static final int MAX_VALUE = 100;

    /**
     * Constructs an IP efficiency virtual register
     * @param name name to represent this register
     * @param numerator the numerator key
     * @param denominator the denominator key
     */
    public EfficiencyVR(String name, ITraceDecoder.ITraceDecodeKey numerator, ITraceDecoder.ITraceDecodeKey denominator) {
        super(name, MAX_VALUE, "%");

        this.numerator = new KeyPrevCurMapping(numerator);
        this.denom     = new KeyPrevCurMapping(denominator);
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
        return Arrays.asList(numerator.getKey(), denom.getKey());
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#setPrevKey(com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey, java.lang.Long)
     */
    @Override
    public void setPrevKey(ITraceDecoder.ITraceDecodeKey key, Long previous) {
        // Keys that are neither the numerator nor the denominator are ignored.
        KeyPrevCurMapping mapping = findMappingByKey(key);

        if (mapping != null)
            mapping.setPrev(previous);
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#setCurKey(com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey, java.lang.Long)
     */
    @Override
    public void setCurKey(ITraceDecoder.ITraceDecodeKey key, Long current) {
        KeyPrevCurMapping mapping = findMappingByKey(key);

        if (mapping != null)
            mapping.setCur(current);
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister#getResult(long)
     */
    @Override
    public Double getResult(long delta) {
        Double ret = null;

        // A result is produced only when prev and cur are set for both keys. Otherwise the call
        // returns null and nothing is reset.
        if (isNumDenomDataSet()) {
            Long numDif = numerator.getCur() - numerator.getPrev();
            Long denDif = denom.getCur() - denom.getPrev();
            // Percentage of the numerator change over the denominator change. For example,
            // numerator 50 to 80 and denominator 100 to 160 gives 30/60*100 = 50.0.
            ret = numDif.doubleValue() / denDif.doubleValue() * 100.;

            // Rounds to two decimals, e.g. 33.3333 becomes 33.33.
            ret = (double) Math.round(ret * 100.) / 100.;

            // discard values outside 0..MAX_VALUE beyond a small error margin
            if (ret > MAX_VALUE + .9 || ret < -0.1)
                ret = null;

            // Values are cleared so that each set of samples yields at most one result, even when
            // the range check drops it.
            numerator.setCur(null);
            numerator.setPrev(null);
            denom.setCur(null);
            denom.setPrev(null);
        }

        return ret;
    }

    private boolean isNumDenomDataSet() {
        // All four values must be non-null.
        boolean ret = numerator.getPrev() != null && numerator.getCur() != null;
        ret &= denom.getPrev() != null && denom.getCur() != null;

        return ret;
    }

    // finds out whether given key is numerator or denominator and returns the mapping
    private KeyPrevCurMapping findMappingByKey(ITraceDecoder.ITraceDecodeKey k) {
        // The numerator is checked first, so if both keys are equal, values always go to the
        // numerator mapping.
        if (numerator.getKey().equals(k))
            return numerator;
        if (denom.getKey().equals(k))
            return denom;

        return null;
    }

    /* tuple like structure to associate a key with its current and previous values */
    private class KeyPrevCurMapping {

        private final ITraceDecoder.ITraceDecodeKey mappingKey;
        private Long prev;
        private Long cur;

        KeyPrevCurMapping(ITraceDecoder.ITraceDecodeKey key) {
            this.mappingKey = key;
            this.prev = null;
            this.cur = null;
        }

        void setPrev(Long prev) {
            this.prev = prev;
        }

        void setCur(Long cur) {
            this.cur = cur;
        }

        Long getPrev() {
            return prev;
        }

        Long getCur() {
            return cur;
        }

        ITraceDecoder.ITraceDecodeKey getKey() {
            return mappingKey;
        }
    }
}
