/*
 * Drives adaptive equalization for one transceiver channel through a memory-mapped command
 * interface made of a channel register, a status/command register, a type register and a value
 * register. Each public call first checks that the service is open. Mode queries, mode changes and
 * the converged-value read also check that the cached channel's data path supports the feature,
 * then run one read or write transaction. A transaction writes the cached channel address, the
 * parameter type and a command, polls the status until the busy bit clears, and fails if the error
 * bit is set. The setter only caches the channel address; it reaches hardware at the start of each
 * transaction.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigADCE;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;

public class TransceiverReconfigADCESV extends ChannelServiceWithSlaveHandler
        implements ITransceiverReconfigADCE {

    // Register Address
    private static final int LOGICAL_CHANNEL_REG_OFFSET = 0x00;
    private static final int STATUS_COMMAND_REG_OFFSET = 0x08;
    private static final int RECONFIG_TYPE_REG_OFFSET = 0x0C;
    private static final int RECONFIG_VALUE_REG_OFFSET = 0x10;

    // CMD
    private static final int COMMAND_WRITE = 0x01;
    private static final int COMMAND_READ = 0x02;

    // Status bit mask
    private static final int STATUS_ERROR = 0x200;
    private static final int STATUS_BUSY = 0x100;

    // ADCE parameters
    private static final int MONITOR_SHADOW_CONTROL = 0;
    private static final int MONITOR_SHADOW_EQ = 1;
    private static final int EQ_RESULT_MASK = 0xF;
    private static final int EQ_RESULT_SHIFT_AMOUNT = 0;

    // mode/status parameters
    private static final int MODE_MASK = 0x3;
    private static final int MODE_SHIFT_AMOUNT = 0;

    private static final int MANUAL_MODE = 0x00;
    private static final int ONE_TIME_MODE = 0x01;
    private static final int CONTINUOUS_MODE = 0x02;

    private static final int ADAPT_DONE_MASK = 0x100;

    /**
     * When true, the next write returns right after issuing its command without polling status,
     * and that write resets the flag, so the skip covers a single write.
     */
    private boolean m_skip_write_status_check = false;

    /**
     * Cached logical channel, written to the channel register at the start of every transaction
     * and used by channelHasAdce to look up the data path mode.
     */
    private int channelAddr;

    public TransceiverReconfigADCESV(ISystemNode node) {
        super(node);
        node.putInterface(ITransceiverReconfigADCE.class, this);
    }

    public Class<? extends IChannelService> getFlavor() {
        return ITransceiverReconfigADCE.class;
    }

    public synchronized void setLogicalChannelAddress(int channel)
            throws Exception {
        check_service_state();
        channelAddr = channel;
    }

    /**
     * Reads the hardware channel register and rewrites it from the cached value when they differ,
     * so the result is always the cached address, never the value just read.
     */
    public synchronized int getLogicalChannelAddress() throws Exception {
        check_service_state();
        int value = readMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET);
        if (channelAddr != value) {
            writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
        }
        return channelAddr;
    }

    public boolean isEnabled() throws Exception {
        check_service_state();

        verifyChannelSupportForADCE();

        // Any mode value other than manual, so one-time or continuous, counts as enabled.
        int rc = (execute_read_task(MONITOR_SHADOW_CONTROL) & MODE_MASK);
        return (rc == MANUAL_MODE) ? false : true;
    }

    public boolean isRunning() throws Exception {
        check_service_state();

        verifyChannelSupportForADCE();

        // A clear adapt-done bit means adaptation has not finished, which is reported as running.
        int rc = (execute_read_task(MONITOR_SHADOW_CONTROL) & ADAPT_DONE_MASK);
        return (rc == 0) ? true : false;
    }

    public boolean isContinuousMode() throws Exception {
        check_service_state();

        verifyChannelSupportForADCE();

        int rc = (execute_read_task(MONITOR_SHADOW_CONTROL) & MODE_MASK);
        return (rc == CONTINUOUS_MODE) ? true : false;
    }

    public void disable() throws Exception {
        check_service_state();

        verifyChannelSupportForADCE();

        // readFirst is false here, so the written word starts from zero and carries only the mode
        // value in its field.
        execute_write_task(MONITOR_SHADOW_CONTROL, MANUAL_MODE,
                MODE_SHIFT_AMOUNT, MODE_MASK, false);
    }

    public void startContinuousMode() throws Exception {
        check_service_state();

        verifyChannelSupportForADCE();

        execute_write_task(MONITOR_SHADOW_CONTROL, CONTINUOUS_MODE,
                MODE_SHIFT_AMOUNT, MODE_MASK, false);
    }

    public void startOneTimeMode() throws Exception {
        check_service_state();

        verifyChannelSupportForADCE();

        execute_write_task(MONITOR_SHADOW_CONTROL, ONE_TIME_MODE,
                MODE_SHIFT_AMOUNT, MODE_MASK, false);
    }

    public int getConvergedValue() throws Exception {
        check_service_state();

        verifyChannelSupportForADCE();

        // Only the low four bits of the equalization shadow word hold the converged result.
        int ret = (execute_read_task(MONITOR_SHADOW_EQ) & EQ_RESULT_MASK);
        return ret;
    }

    public boolean isRestricted() {
        return false;
    }

    private void check_service_state() throws Exception {
        if (this.isOpen() == false) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigADCE.ServiceNotOpen"));
        }
    }

    /**
     * Places reconfig_value into a bit field of the given length at the given offset and writes
     * the word for the given type. The mask is built by shifting in length ones and then offset
     * zeros: offset 2 and length 3 give mask 0b11100, and value 5 becomes 0b10100. With readFirst,
     * the current word is read and only the field bits are replaced; otherwise the other bits stay
     * zero.
     */
    private synchronized void execute_write_task(int reconfig_type,
            int reconfig_value, int offset, int length, boolean readFirst)
            throws Exception {

        // Rejects a value with any bit at or above the field length (e.g. value 8 with length 3),
        // and offsets or lengths outside 0..32.
        if (reconfig_value >> length > 0 || offset < 0 || offset > 32
                || length < 0 || length > 32) {
            throw new TransceiverGeneralException("invalid input parameter");
        }

        ensureWritable();

        int mask = 0;
        int value = 0;
        int writeValue = 0;

        if (readFirst) {
            writeValue = execute_read_task(reconfig_type);
        }

        for (int i = 0; i < offset + length; ++i) {
            if (i < length) {
                mask = (mask << 1) | 0x1;
            }
            if (i >= length) {
                mask = (mask << 1);
            }
        }

        value = reconfig_value;
        for (int i = 0; i < offset; ++i) {
            value = (value << 1);
        }

        writeValue &= ~mask;
        writeValue |= value & mask;

        // A transaction already in flight makes the write fail at once instead of waiting.
        int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
        if ((status & STATUS_BUSY) != 0) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigADCE.ErrorWrite"));
        }
        writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
        writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type, writeValue);
        writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_WRITE);

        // The error bit is examined only after the busy bit has cleared.
        if (!m_skip_write_status_check) {
            // write and check the status register until no longer busy
            do {
                status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
            } while ((status & STATUS_BUSY) != 0);
            if ((status & STATUS_ERROR) != 0) {
                throw new TCLCommand.UserMsgLogException(
                        TransceiverMessages
                                .getString("TransceiverReconfigADCE.ErrorWriteAddr"));
            }
        } else {
            m_skip_write_status_check = false;
        }
    }

    /**
     * Runs one read transaction. It applies the same busy pre-check, writes the channel, type and
     * read command, then polls until not busy. If no error is flagged, it returns the raw word
     * from the value register.
     */
    private synchronized int execute_read_task(int reconfig_type)
            throws Exception {
        int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);

        if ((status & STATUS_BUSY) != 0) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigADCE.ErrorRead"));
        }

        writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
        writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type);
        writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_READ);

        // read the status register until no longer busy
        do {
            status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
        } while ((status & STATUS_BUSY) != 0);

        if ((status & STATUS_ERROR) != 0) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigADCE.ErrorReadAddr"));
        }

        // The value register is read only after the status showed completion without error.
        int value = readMemoryAndWait(RECONFIG_VALUE_REG_OFFSET);
        return value;
    }

    public void setRegister(int regNumber, int shiftAmount, int length,
            int data) throws Exception {
        check_service_state();
        execute_write_task(regNumber, data, shiftAmount, length, true);
    }

    /**
     * Extracts a bit field from the raw word of a type. Length 4 and shiftAmount 8 give mask
     * 0xF00, so word 0x1234 yields 2. The unsigned shift keeps a field that reaches bit 31 from
     * being sign-extended.
     */
    public int getRegister(int regNumber, int shiftAmount, int length)
            throws Exception {
        check_service_state();

        int mask = 0;
        for (int i = 0; i < length; ++i)
            mask = (mask << 1) | 0x1;
        mask = mask << shiftAmount;

        int ret = (execute_read_task(regNumber) & mask) >>> shiftAmount;
        return ret;
    }

    /**
     * Support is decided from the data path mode registered for this node's path and the cached
     * channel, not from a hardware read, so it changes with setLogicalChannelAddress.
     */
    public synchronized boolean channelHasAdce() {
        final String path = node.getPath();
        final EChannelDataPathMode mode = TransceiverChannelRegistrator
                .getMode(path, channelAddr);

        return EChannelDataPathMode.isTypeGX(mode);
    }

    private void verifyChannelSupportForADCE() throws Exception {
        if (!this.channelHasAdce()) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigADCE.NoSupportForCurrentChannel"));
        }
    }
}
