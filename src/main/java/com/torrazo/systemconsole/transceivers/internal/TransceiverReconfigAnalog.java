/*
 * Reads and writes analog transceiver settings for one logical channel: VOD, three pre-emphasis
 * taps, receiver DC gain and equalization control. It works through a memory-mapped interface of
 * channel, status/command, type and value registers. Setters check that the service is open and
 * the value is within a family-specific limit, convert tap values to their stored form, then run a
 * write transaction. Getters run a read transaction, convert back and check the result against the
 * same limits. The device family is either given to the constructor or detected once when the
 * service opens, and it sets every limit except VOD.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCInfoFile;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;

public class TransceiverReconfigAnalog extends ChannelServiceWithSlaveHandler
        implements ITransceiverReconfigAnalog {

    // Constants
    private final int MAX_VOD_VALUE = 7;
    /**
     * Per-family limits: setters accept 0..max, or -max..max for the pre-tap and 2nd post tap. A
     * limit of -1 makes that signed range empty, so every write is rejected and every read throws
     * for those taps.
     */
    private final int MAX_DC_GAIN_VALUE_SIV = 4;
    private final int MAX_DC_GAIN_VALUE_AIIGZ = 4;
    private final int MAX_DC_GAIN_VALUE_AIIGX = 2;
    private final int MAX_EQ_CTRL_VALUE_SIV = 15;
    private final int MAX_EQ_CTRL_VALUE_AIIGZ = 15;
    private final int MAX_EQ_CTRL_VALUE_AIIGX = 3;
    private final int MAX_PRE_TAP_VALUE_SIV = 15;
    private final int MAX_PRE_TAP_VALUE_AIIGZ = -1;
    private final int MAX_PRE_TAP_VALUE_AIIGX = -1;
    private final int MAX_TAP1_VALUE_SIV = 31;
    private final int MAX_TAP1_VALUE_AIIGZ = 31;
    private final int MAX_TAP1_VALUE_AIIGX = 6;
    private final int MAX_TAP2_VALUE_SIV = 15;
    private final int MAX_TAP2_VALUE_AIIGZ = -1;
    private final int MAX_TAP2_VALUE_AIIGX = -1;

    // Register Address
    private static final int LOGICAL_CHANNEL_REG_OFFSET = 0x00;
    private static final int STATUS_COMMAND_REG_OFFSET = 0x08;
    private static final int RECONFIG_TYPE_REG_OFFSET = 0x0C;
    private static final int RECONFIG_VALUE_REG_OFFSET = 0x10;

    // CMD
    private static final int COMMAND_WRITE = 0x01;
    private static final int COMMAND_READ = 0x02;

    // Status bit mask
    private static final int STATUS_BIT_MASK = 0xF00;
    private static final int STATUS_OK = 0x00;
    private static final int STATUS_BUSY = 0x100;
    private static final int STATUS_ERROR = 0x200;

    /**
     * One-shot flag set through setEnableSkipWriteStatus; the next write skips status polling and
     * clears it again.
     */
    private boolean m_skip_write_status_check = false;

    private int channelAddr;

    /**
     * Stays UNKNOWN unless a variant is given or detection matches; while UNKNOWN, every limit
     * except VOD is 0.
     */
    private DeviceFamily.EDeviceFamily family = DeviceFamily.EDeviceFamily.UNKNOWN;

    // Register_type
    private enum ReconfigType {
        /**
         * Codes written to the type register to select which setting a transaction addresses; the
         * transmit settings use 0..3, DC gain and equalization use 0x10 and 0x11.
         */
        VOD(0), PREEMPH_PRETAP(1), PREEMPH_1ST_POSTTAP(2), PREEMPH_2ND_POSTTAP(
                3), DCGAIN(0x10), EQCTRL(0x11);

        private int m_value;

        private ReconfigType(int value) {
            m_value = value;
        }

        public int toInt() {
            return m_value;
        }
    }

    public TransceiverReconfigAnalog(ISystemNode node) {
        super(node);
        node.putInterface(ITransceiverReconfigAnalog.class, this);
    }

    /**
     * The parent open runs first, and detection runs only when no variant was supplied, so a
     * family given to the constructor is kept.
     */
    @Override
    protected synchronized void openService() throws Exception {

        super.openService();

        if (family == DeviceFamily.EDeviceFamily.UNKNOWN) {
            findDeviceVariant();
        }

    }

    public TransceiverReconfigAnalog(ISystemNode node, DeviceFamily.EDeviceFamily variant) {
        super(node);
        node.putInterface(ITransceiverReconfigAnalog.class, this);
        family = variant;
    }

    public synchronized void setLogicChannelAddr(int addr) throws Exception {
        check_service_state();
        channelAddr = addr;
    }

    /**
     * Rewrites the channel register from the cached address when they differ and always returns
     * the cached address.
     */
    public synchronized int getLogicChannelAddr() throws Exception {
        check_service_state();
        int value = readMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET);
        if (channelAddr != value) {
            writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
        }
        return channelAddr;
    }

    /**
     * Only the upper bound is checked here, so a raw value above the family limit throws.
     */
    public int getRxDCGain() throws Exception {
        check_service_state();
        int ret = execute_read_task(ReconfigType.DCGAIN);
        if (ret > this.getRxDCGainMax()) {
            throw new IllegalArgumentException("Illegal value read from device: " + ret);
        }

        return ret;
    }

    public int getRxEqctrl() throws Exception {
        check_service_state();
        int ret = execute_read_task(ReconfigType.EQCTRL);
        if (ret > this.getRxEqctrlMax()) {
            throw new IllegalArgumentException("Illegal value read from device: " + ret);
        }
        return ret;
    }

    public void setRxDCGain(int rxDCGain) throws Exception {

        check_service_state();

        // Range is 0..family limit; with an UNKNOWN family only 0 passes.
        if (rxDCGain < 0 || rxDCGain > this.getRxDCGainMax()) {
            throw new IllegalArgumentException("invalid DC Gain value:"
                    + rxDCGain);
        }

        execute_write_task(ReconfigType.DCGAIN, rxDCGain);

    }

    public void setRxEqctrl(int rxEqctrl) throws Exception {

        check_service_state();

        if (rxEqctrl < 0 || rxEqctrl > this.getRxEqctrlMax()) {
            throw new IllegalArgumentException("invalid EQ Ctrl value:"
                    + rxEqctrl);
        }

        execute_write_task(ReconfigType.EQCTRL, rxEqctrl);

    }

    public int getTxPreemph1t() throws Exception {

        check_service_state();

        int ret = execute_read_task(ReconfigType.PREEMPH_1ST_POSTTAP);

        // The 1st post tap is stored as is, so the translation returns the raw value unchanged.
        ret = translate_preemph_user_to_bits(ret, 1, true);

        if (ret < 0 || ret > this.getTxPreemph1tMax()) {
            throw new IllegalArgumentException("Illegal value read from device: " + ret);
        }

        return ret;

    }

    public int getTxPreemph2t() throws Exception {

        check_service_state();

        int ret = execute_read_task(ReconfigType.PREEMPH_2ND_POSTTAP);

        // Stored 2nd post tap bits carry an offset of 16: raw 20 reads as 4 and raw 13 as -3. With
        // a limit of 15, only raw values 1..31 pass the check below.
        ret = translate_preemph_user_to_bits(ret, 2, true);

        if (ret < -getTxPreemph2tMax() || ret > this.getTxPreemph2tMax()) {
            throw new IllegalArgumentException("Illegal value read from device: " + ret);
        }

        return ret;
    }

    /*
     * if( reverse_translate = true ) then translate from bit value to user
     * value. reverse_translate = false then translate from user value to bit
     * value.
     *
     * tap = 0 :: pre-tap 1 :: 1st post tap 2 :: 2nd post tap
     */
    private static int translate_preemph_user_to_bits(int value, int tap,
            boolean reverse_translate) throws Exception {

        int ret = 0;

        // Tap 1 passes through. Taps 0 and 2 are shifted by 16 in either direction, so user values
        // -15..15 map to stored 1..31. Any other tap number throws.
        if (tap == 1) {
            ret = value;
        } else if (tap == 0 || tap == 2) {
            if (reverse_translate == true) {
                ret = value - 16;
            } else {
                ret = value + 16;
            }
        } else {
            throw new IllegalArgumentException("Illegal tap position given");
        }
        return ret;
    }

    public int getTxPreemphPreTap() throws Exception {

        check_service_state();

        int ret = execute_read_task(ReconfigType.PREEMPH_PRETAP);

        ret = translate_preemph_user_to_bits(ret, 0, true);

        if (ret < -getTxPreemphPreTapMax() || ret > this.getTxPreemphPreTapMax()) {
            throw new IllegalArgumentException("Illegal value read from device: " + ret);
        }

        return ret;
    }

    public int getTxVodctrl() throws Exception {

        check_service_state();

        // VOD is stored without translation and checked against the fixed limit.
        int ret = execute_read_task(ReconfigType.VOD);

        if (ret < 0 || ret > this.getTxVodctrlMax()) {
            throw new IllegalArgumentException("Illegal value read from device: " + ret);
        }

        return ret;

    }

    public void setTxPreemph1t(int txPreemph1t) throws Exception {
        check_service_state();
        // The range is 0..max, as the 1st post tap is stored without an offset. With an UNKNOWN family, only 0 passes.
        if (txPreemph1t < 0 || txPreemph1t > this.getTxPreemph1tMax()) {
            throw new IllegalArgumentException("Illegal value Pre-emph 1st Tap: " + txPreemph1t);
        }
        int value = translate_preemph_user_to_bits(txPreemph1t, 1, false);
        execute_write_task(ReconfigType.PREEMPH_1ST_POSTTAP, value);
    }

    public void setTxPreemph2t(int txPreemph2t) throws Exception {
        check_service_state();
        // Accepts -max..max; for example -3 passes with a limit of 15 and is stored as 13.
        if (txPreemph2t < -getTxPreemph2tMax() || txPreemph2t > this.getTxPreemph2tMax()) {
            throw new IllegalArgumentException("Illegal value Pre-emph 2nd Tap: " + txPreemph2t);
        }
        int value = translate_preemph_user_to_bits(txPreemph2t, 2, false);
        execute_write_task(ReconfigType.PREEMPH_2ND_POSTTAP, value);
    }

    public void setTxPreemphPreTap(int txPreemphPreTap) throws Exception {
        check_service_state();
        if (txPreemphPreTap < -getTxPreemphPreTapMax() || txPreemphPreTap > this.getTxPreemphPreTapMax()) {
            throw new IllegalArgumentException("Illegal value Pre-emph Pre Tap: " + txPreemphPreTap);
        }
        int value = translate_preemph_user_to_bits(txPreemphPreTap, 0, false);
        execute_write_task(ReconfigType.PREEMPH_PRETAP, value);
    }

    public void setTxVodctrl(int txVodctrl) throws Exception {
        check_service_state();
        if (txVodctrl < 0 || txVodctrl > this.getTxVodctrlMax()) {
            throw new IllegalArgumentException("Illegal value VOD Ctrl: " + txVodctrl);
        }
        execute_write_task(ReconfigType.VOD, txVodctrl);
    }

    /**
     * Writes the whole value together with the type code in one call, with no read-modify-write of
     * other bits. A status that is busy beforehand fails at once instead of waiting.
     */
    private synchronized void execute_write_task(ReconfigType reconfig_type,
            int reconfig_value) throws Exception {
        int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
        status = status & STATUS_BIT_MASK;
        if (status == STATUS_BUSY) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigAnalog.BusyWrite"));
        }

        writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
        writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type.toInt(),
                reconfig_value);
        writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_WRITE);

        // Skipped only once when the flag is set; clearing it makes every later write poll again.
        if (m_skip_write_status_check == false) {
            // write and check the status register until no longer busy
            do {
                status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
                status = status & STATUS_BIT_MASK;
            } while (status == STATUS_BUSY);
            if (status != STATUS_OK) {
                throw new TCLCommand.UserMsgLogException(
                        TransceiverMessages
                                .getString("TransceiverReconfigAnalog.ErrorWrite"));
            }
        } else {
            m_skip_write_status_check = false;
        }
    }

    /**
     * Same transaction shape as a write but with the read command. The value register is read only
     * after the masked status leaves busy and equals OK.
     */
    private synchronized int execute_read_task(ReconfigType reconfig_type)
            throws Exception {
        int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
        status = status & STATUS_BIT_MASK;
        if (status == STATUS_BUSY) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigAnalog.BusyRead"));
        }

        writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
        writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type.toInt());
        writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_READ);

        // read the status register until no longer busy
        do {
            status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
            status = status & STATUS_BIT_MASK;
        } while (status == STATUS_BUSY);

        if (status != STATUS_OK) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigAnalog.ErrorRead"));
        }

        int value = readMemoryAndWait(RECONFIG_VALUE_REG_OFFSET);
        return value;
    }

    private void check_service_state() throws Exception {
        if (this.isOpen() == false) {
            throw new TCLCommand.UserMsgLogException(
                    TransceiverMessages
                            .getString("TransceiverReconfigAnalog.ServiceNotOpen"));
        }
    }

    public Class<? extends IChannelService> getFlavor() {
        return ITransceiverReconfigAnalog.class;
    }

    /**
     * Affects only the next write; reads always poll the status.
     */
    public synchronized void setEnableSkipWriteStatus(boolean skipped) {
        m_skip_write_status_check = skipped;
    }

    /**
     * Fixed regardless of family, so VOD writes and reads work even while the family is UNKNOWN.
     */
    public int getTxVodctrlMax() {
        return MAX_VOD_VALUE;
    }

    /**
     * Raw register access is not offered for this service; both register methods always throw a
     * user-message exception.
     */
    public void setRegister(int regNumber, int shiftAmount, int length,
            int data) throws Exception {
        throw new TCLCommand.UserMsgLogException(
                TransceiverMessages
                        .getString("TransceiverReconfigAnalog.UnavailableMethod"));
    }

    public int getRegister(int regNumber, int shiftAmount, int length)
            throws Exception {
        throw new TCLCommand.UserMsgLogException(
                TransceiverMessages
                        .getString("TransceiverReconfigAnalog.UnavailableMethod"));
    }

    /**
     * Families without a case, including UNKNOWN, fall to 0, which allows only a setting of 0.
     */
    public int getRxEqctrlMax() {
        int ret = 0;
        switch (family) {
        case STRATIX_IV:
            ret = MAX_EQ_CTRL_VALUE_SIV;
            break;
        case ARRIA_II_GZ:
            ret = MAX_EQ_CTRL_VALUE_AIIGZ;
            break;
        case ARRIA_II_GX:
            ret = MAX_EQ_CTRL_VALUE_AIIGX;
            break;
        default:
            ret = 0;
            break;
        }
        return ret;
    }

    public int getRxDCGainMax() {
        int ret = 0;
        switch (family) {
        case STRATIX_IV:
            ret = MAX_DC_GAIN_VALUE_SIV;
            break;
        case ARRIA_II_GZ:
            ret = MAX_DC_GAIN_VALUE_AIIGZ;
            break;
        case ARRIA_II_GX:
            ret = MAX_DC_GAIN_VALUE_AIIGX;
            break;
        default:
            ret = 0;
            break;
        }
        return ret;
    }

    /**
     * Two of the three families return -1 here, which rejects every pre-tap write and makes every
     * pre-tap read throw.
     */
    public int getTxPreemphPreTapMax() {
        int ret = 0;
        switch (family) {
        case STRATIX_IV:
            ret = MAX_PRE_TAP_VALUE_SIV;
            break;
        case ARRIA_II_GZ:
            ret = MAX_PRE_TAP_VALUE_AIIGZ;
            break;
        case ARRIA_II_GX:
            ret = MAX_PRE_TAP_VALUE_AIIGX;
            break;
        default:
            ret = 0;
            break;
        }
        return ret;
    }

    public int getTxPreemph1tMax() {
        int ret = 0;
        switch (family) {
        case STRATIX_IV:
            ret = MAX_TAP1_VALUE_SIV;
            break;
        case ARRIA_II_GZ:
            ret = MAX_TAP1_VALUE_AIIGZ;
            break;
        case ARRIA_II_GX:
            ret = MAX_TAP1_VALUE_AIIGX;
            break;
        default:
            ret = 0;
            break;
        }
        return ret;
    }

    /**
     * Same pattern as the pre-tap limit: only one family allows a 2nd post tap range, and the
     * other two return -1.
     */
    public int getTxPreemph2tMax() {
        int ret = 0;
        switch (family) {
        case STRATIX_IV:
            ret = MAX_TAP2_VALUE_SIV;
            break;
        case ARRIA_II_GZ:
            ret = MAX_TAP2_VALUE_AIIGZ;
            break;
        case ARRIA_II_GX:
            ret = MAX_TAP2_VALUE_AIIGX;
            break;
        default:
            ret = 0;
            break;
        }
        return ret;
    }

    /**
     * Reads the deviceFamily parameter from the design parameters attached to the node and matches
     * it by string prefix in a fixed order. With no match, family is left unchanged, so it stays
     * UNKNOWN.
     */
    private void findDeviceVariant() {

        SOPCInfoFile sopcInfoFile = node.getInterface(SOPCInfoFile.class);
        SOPCParameters globalSopcInfoParam =
                sopcInfoFile.getInterface(SOPCParameters.class);
        String deviceFamily = globalSopcInfoParam
                .getParameterValue("deviceFamily");

        if (deviceFamily.startsWith("Stratix IV")) {
            family = DeviceFamily.EDeviceFamily.STRATIX_IV;
        } else if (deviceFamily.startsWith("Arria II GZ")) {
            family = DeviceFamily.EDeviceFamily.ARRIA_II_GZ;
        } else if (deviceFamily.startsWith("Arria II GX")) {
            family = DeviceFamily.EDeviceFamily.ARRIA_II_GX;
        }
    }

    public DeviceFamily.EDeviceFamily getFamilyType() {
        return family;
    }
}
