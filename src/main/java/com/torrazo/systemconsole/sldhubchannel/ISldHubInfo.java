package com.torrazo.systemconsole.sldhubchannel;

/**
 * Command-dispathcer accessor for the two *HubInfo classes.
 *
 */
public interface ISldHubInfo {

    /**
     * If some number of fixed IR bits sent by a query command, then this is the
     * number of bits to shift in each command to match the width of the
     * instruction-register at the target side of the query.
     *
     * @return the bit count
     */
    public int numIrBits();

    /**
     * Each query command yields a response and each response is returned as
     * bytes. This value describes the bits (at least one) in the last byte of
     * each response that should be processed when the query command concludes.
     *
     * @return the bit count
     */
    public int numShiftBits();
}
