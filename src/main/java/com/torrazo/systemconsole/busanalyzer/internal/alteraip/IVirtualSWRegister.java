package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.List;

/**
 * Defines a virtual software register - a register which is built from values of
 * one or more hardware registers but does not itself represent a single hardware value
 */
public interface IVirtualSWRegister {

    /**
     * @return the relative position to use for subsequent lookups (in
     *         the case of finding a value that occurs in one msg after another)
     */
    int getInterval();

    /**
     * Sets the usage provider for this virtual register
     *
     * @param provider
     */
    void setProvider(IProvider provider);

    /**
     * @return the usage provider for this virtual register
     */
    IProvider getProvider();

    /**
     * @return the "primary" key with which this register's virtual results should be associated
     */
    ITraceDecoder.ITraceDecodeKey getRepresentativeKey();

    /**
     * @return the virtual register's dependent keys.
     */
    List<ITraceDecoder.ITraceDecodeKey> getRequiredKeys();

    /**
     * Set the previous value for a particular key. If key doesn't exist, nothing will occur. Values can/will be set for a particular delta
     *
     * @param key key to associate value
     * @param previous previous to set
     */
    void setPrevKey(ITraceDecoder.ITraceDecodeKey key, Long previous);

    /**
     * Set the current value for a particular key. If key doesn't exist, nothing will occur. Values can/will be set for a particular delta
     *
     * @param key key to associate value
     * @param current current to set
     */
    void setCurKey(ITraceDecoder.ITraceDecodeKey key, Long current);

    /**
     * Refresh known state and return the current virtual value (the result of applying the right formula to previous set
     * key values).
     *
     * @param delta time elapsed between samples
     * @return the current value for the result
     */
    Number getResult(long delta);

    /**
     * Visibility flag for this register. The dispatcher computes results whether or not the
     * register is hidden.
     */
    boolean isHidden();
    /**
     * Marks the register hidden. Nothing in the result computation reads the flag, so hiding only
     * affects callers that check isHidden.
     */
    void hide();
}
