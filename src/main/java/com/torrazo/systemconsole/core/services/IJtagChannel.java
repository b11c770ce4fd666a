package com.torrazo.systemconsole.core.services;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/**
 * Low level JTAG access channel. Supports sending combination of instruction and data to the scan chain. Also can
 * configure the scan chain by inserting bypass bits. The value of these bits can be configured. Also the length of the
 * scan chain and the index of the device in the chain can be configured.
 */
public interface IJtagChannel extends IChannel {
    /**
     * Chooses how bypass bits outside the selected device are filled during a scan. It is passed
     * to setScanFlags with postDr, which picks which side of the device the setting applies to.
     * CAPTURE gives hardware values only when the hardware provides them.
     */
    public static enum UnusedBits {
        /** Unused bypass bits will be set to 0 */
        ZERO,
        /** Unused bypass bits will be set to default value which is defined in the hardware */
        DONTCARE,
        /** Unused bypass bits values will be read from the hardware when available */
        CAPTURE
    };

    /**
     * Declared with no throws clause, so code holding an IJtagChannel can close it without
     * handling a checked exception.
     */
    @Override
    void close();
    
    /**
     * Waits at most timeout to lock the channel. An interrupt during the wait surfaces as
     * InterruptedException rather than ChannelException. Each successful lock needs a matching
     * unlock, which can itself fail with ChannelException, so release belongs in a finally block.
     */
    void lock(int timeout) throws ChannelException, InterruptedException;
    
    /**
     * Unlocks the channel
     * 
     * @throws ChannelException
     *             if the channel could not be unlocked
     */
    void unlock() throws ChannelException;
    
    /**
     * Selects the instruction register; the accessDr, accessDrAsync and watchDr scans that follow
     * go to the data register of the IR selected here.
     */
    void accessIr(int id) throws ChannelException;

    /**
     * Fails with ChannelException like every scan here, so a failed overlay access never yields an
     * int result.
     */
    int accessOverlay(int overlay, boolean read) throws ChannelException;

    /**
     * Scans the specified data values to the Data Registry of the selected IR.
     * The length of the TDO array should be values length, even in write only
     * scans.
     *
     * @param length The length to scan to the TDI
     */
    void accessDr(int length, ByteBuffer tdi, ByteBuffer tdo) throws ChannelException;

    /**
     * Scans the specified data values to the DR of the selected IR.
     * The length of the TDO array should be values length, even in write only
     * scans.
     *
     * @param length The length to scan to the TDI
     * @param idx    The index of the array to start scanning from TDI
     * @param tdi    The value to scan to the TDI
     * @param idxTdo The index of the TDO to start writing.
     * @param tdo    TDO value - use this array to get return data.
     */
    void accessDr(int length, int idx, ByteBuffer tdi, int idxTdo, ByteBuffer tdo) throws ChannelException;

    /**
     * Scans the specified data values to the DR of the selected IR asynchronously.
     * The length of the TDO array should be values length, even in write only
     * scans.
     *
     * @param length The length to scan to the TDI
     * @param tdi    The value to scan to the TDI
     * @param tdo    TDO value - use this array to get return data.
     */
    Future<ByteBuffer> accessDrAsync(int length, ByteBuffer tdi, ByteBuffer tdo) throws ChannelException;

    /**
     * Scans the specified data values to the DR of the selected IR asynchronously.
     * The length of the TDO array should be values length, even in write only
     * scans.
     *
     * @param length The length to scan to the TDI
     * @param idx    The index of the array to start scanning from.
     * @param tdi    The value to scan to the TDI
     * @param idxTdo The index of the TDO to start writing.
     * @param tdo    TDO value - use this array to get return data.
     */
    Future<ByteBuffer> accessDrAsync(int length, int idx, ByteBuffer tdi, int idxTdo, ByteBuffer tdo, int timeout) throws ChannelException;

    /** Takes the chain's TAP controllers through Test-Logic-Reset, back to Run-Test/Idle. */
    void testLogicReset() throws ChannelException;

    /** Options of a repeated DR scan. */
    public static enum RepeatFlag {}

    /**
     * Repeats a DR scan until the read bits under successMask equal successValue, failing when
     * they match failureValue under failureMask or after timeout milliseconds.
     */
    Future<ByteBuffer> accessDrRepeat(int length, int writeOffset, ByteBuffer write, int readOffset, ByteBuffer read,
            ByteBuffer successValue, ByteBuffer successMask, ByteBuffer failureValue, ByteBuffer failureMask,
            int timeout, RepeatFlag... flags) throws ChannelException;

    /** Clears the stall left by a failed scan, so that scans go through again. */
    void cancelStall();

    /**
     * Configures the unused bypass bits values.
     * 
     * @param unused
     *            Method of how to generate the unused bits
     * @param postDr
     *            if false, set unused bits before the device
     */
    void setScanFlags(UnusedBits unused, boolean postDr);

    /**
     * Run test in idle cycles
     * 
     * @param cycles
     *            Number of test idle cycles, if cycles is set to 0 the device
     *            shall run in DRSHIFT state
     * @throws ChannelException
     *             if failed to set the number of idle cycles
     */
    void runTestIdle(int cycles) throws ChannelException;
    
    /**
     * Inserts a delay in the scan chain slightly longer than the requested delay.
     * If there are outstanding scan requests for the same chain, this call will
     * queue the delay allowing other queued JTAG scan requests to proceed ahead of
     * the delay operation.  This call will not return until the delay is
     * committed to hardware.
     * 
     * @param microseconds the time to delay in microseconds
     */
    void delay(int microseconds) throws ChannelException;

    /**
     * Configures the scanner to enter wait-state to wait for constraints on the JTAG scan.
     * This call will not return until the watch constraints has entered a firmware wait-state.
     * 
     * @param length The length to scan to the TDI
     * @param tdiOffset The index of the array to start scanning from TDI
     * @param tdi    The value to scan to the TDI
     * @param tdoOffset The index of the TDO to start writing.
     * @param tdo    TDO value - use this array to get return data.
     * @param mask   Mask values
     * @param interval Interval time in microseconds
     * @return Future that is active while in watch state, is cancelled if watch condition has been met
     */
    Future<Void> watchDr(int length, int tdiOffset, ByteBuffer tdi, int tdoOffset, ByteBuffer tdo, ByteBuffer mask, int interval) throws ChannelException, InterruptedException;
}
