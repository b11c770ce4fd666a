/*
 * Exposes an enable bit and three tap settings of one logical transceiver channel by driving a
 * reconfiguration controller through three memory-mapped words: status and command at offset 0,
 * logical channel at 4 and data at 12. Each public accessor first checks that the service is open.
 * Reads go through execute_read_task, which programs channel and request type, issues a read
 * command, polls the busy bit and returns the data word. Writes go through execute_write_task,
 * which reads that word, replaces one bit field and writes it back. The cached channelAddr is sent
 * with every request, so setLogicalChannelAddress selects the channel that later calls act on.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import com.torrazo.utilities.AltArgs;

/**
 * Each request type selects one shadow word: 0 holds the two polarity bits, 1 holds the enable bit
 * and the third tap, and 2 holds the first and second taps, as the constants further down lay out.
 */
public class TransceiverReconfigDFE extends ChannelServiceWithSlaveHandler implements ITransceiverReconfigDFE {

    public TransceiverReconfigDFE(ISystemNode node) {
        super(node);
        // Registers this instance on the node under ITransceiverReconfigDFE, so node.getInterface
        // lookups for that interface return it.
        node.putInterface(ITransceiverReconfigDFE.class, this);
    }

    @Override
    public synchronized void setLogicalChannelAddress(int addr) throws Exception {
        check_service_state();
        channelAddr = addr;
    }

    @Override
    public synchronized int getLogicalChannelAddress() throws Exception {
        check_service_state();
        // Compares the hardware logical-channel register with the cached address and rewrites it
        // when they differ, so the value returned is the cached one, not the one read.
        int value = readMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET);

        if (channelAddr != value) {
            writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
        }

        return channelAddr;
    }

    @Override
    public boolean isEnabled() throws Exception {
        check_service_state();

        // Enable is bit 0 of shadow word 1, which it shares with the third tap in bits 1 to 3.
        int rc = execute_read_task(MONITOR_SHADOW_ENABLE_AND_THIRD_TAP);
        rc &= ENABLE_BIT_MASK; //mask out everything else
        return (rc != 0);
    }

    @Override
    public int getTapValue(int tapNumber) throws Exception
    {
        int ret  = 0;
        int magnitude=0;
        int polarity=0;

        check_service_state();

        // Valid taps are 1 to 3, matching getMaxTaps.
        if(tapNumber > 3 || tapNumber < 1)
        {
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapNumber"));
        }

        // Tap 1 is unsigned in bits 0 to 2 of word 2, tap 2 is in bits 3 to 5 of the same word,
        // and tap 3 is in bits 1 to 3 of word 1; for example, word 2 reading 0b101011 gives tap 1
        // = 3 and tap 2 = 5.
        if(tapNumber == 1)
        {
            magnitude = execute_read_task(MONITOR_SHADOW_FIRST_TAP_AND_SECOND_TAP);
            magnitude &= FIRST_TAP_MASK;
            magnitude >>= FIRST_TAP_SHIFT_AMOUNT;
        }
        if(tapNumber == 2)
        {
            magnitude = execute_read_task(MONITOR_SHADOW_FIRST_TAP_AND_SECOND_TAP);
            magnitude &= SECOND_TAP_MASK;
            magnitude >>= SECOND_TAP_SHIFT_AMOUNT;
        }
        if(tapNumber == 3)
        {
            magnitude = execute_read_task(MONITOR_SHADOW_ENABLE_AND_THIRD_TAP);
            magnitude &= THIRD_TAP_MASK;
            magnitude >>= THIRD_TAP_SHIFT_AMOUNT;
        }

        // Taps 2 and 3 are sign and magnitude, with the sign in bit 0 or bit 1 of word 0 and 1
        // meaning negative: tap 2 with magnitude 5 and word 0 reading 0b01 returns -5, while tap 3
        // with that word has polarity 0 and keeps its magnitude. Each of these reads costs two
        // controller transactions.
        if(tapNumber>=2)
        {
            if(tapNumber == 2){
                polarity = execute_read_task(MONITOR_SHADOW_POLARITY);
                polarity &= SECOND_TAP_POLARITY_MASK;
                polarity >>= SECOND_TAP_POLARITY_SHIFT_AMOUNT;
            }
            if(tapNumber == 3){
                polarity = execute_read_task(MONITOR_SHADOW_POLARITY);
                polarity &= THIRD_TAP_POLARITY_MASK;
                polarity >>= THIRD_TAP_POLARITY_SHIFT_AMOUNT;
            }
            if(polarity == 1)
                ret = -magnitude;
            else
                ret = magnitude;
        }
        else {
            ret = magnitude;
        }
        return ret;
    }

    @Override
    public void setEnabled(boolean enabled) throws Exception {
        check_service_state();

        // Writes a single bit at offset 0 of word 1, leaving the third-tap bits as they were read.
        execute_write_task(MONITOR_SHADOW_ENABLE_AND_THIRD_TAP,(enabled? 1: 0), 0, 1 );
    }

    @Override
    public void setTapValue(int tapNumber, int tapValue) throws Exception
    {
        check_service_state();

        int polarity = 1;
        int value =0;

        if(tapNumber < 1 || tapNumber > 3)
        {
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapNumber"));
        }

        // Tap 1 takes 0 to 7 unchanged; taps 2 and 3 take -7 to 7 and are split into a magnitude
        // and a sign bit, so -5 becomes value 5 with polarity 1, and 4 becomes value 4 with
        // polarity 0.
        if(tapNumber == 1){
            if (tapValue < FIRST_TAP_VALUE_MIN || tapValue > FIRST_TAP_VALUE_MAX)
            {
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapValue"));
            }
            value = tapValue;
        } else if (tapNumber > 1) {
            if (tapValue < SECOND_TAP_VALUE_MIN || tapValue > SECOND_TAP_VALUE_MAX )
            {
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapValue"));
            }
            polarity = (tapValue < 0)? 1 : 0;
            value = (tapValue < 0)? -tapValue : tapValue;
        }

        // Sampled before the first write task runs, so the restore in cases 2 and 3 puts back the
        // state from before that write; tap 1 makes only one write and needs no restore.
        boolean reinstallBackdoor = isBackdoorOpened();

        switch (tapNumber)
        {
            case 1:
                // Each case is a read-modify-write of one 3-bit field, so the neighbouring tap or
                // enable bit in the same word keeps its current value.
                execute_write_task(MONITOR_SHADOW_FIRST_TAP_AND_SECOND_TAP, value, FIRST_TAP_SHIFT_AMOUNT, TAP_VALUE_LENGTH  );
                break;

            case 2:
                execute_write_task(MONITOR_SHADOW_FIRST_TAP_AND_SECOND_TAP, value, SECOND_TAP_SHIFT_AMOUNT, TAP_VALUE_LENGTH );
                // restore the backdoor state before the polarity write
                if(reinstallBackdoor)
                    isBackdoorOpened = true;

                // The polarity is a one-bit field in word 0 and is written in a separate
                // controller transaction, so if this write fails, the new magnitude is already in
                // place with the old sign.
                execute_write_task(MONITOR_SHADOW_POLARITY, polarity, SECOND_TAP_POLARITY_SHIFT_AMOUNT,ENABLE_BIT_MASK);
                break;

            case 3:
                execute_write_task(MONITOR_SHADOW_ENABLE_AND_THIRD_TAP, value, THIRD_TAP_SHIFT_AMOUNT,TAP_VALUE_LENGTH );
                // restore the backdoor state before the polarity write
                if(reinstallBackdoor)
                    isBackdoorOpened = true;

                execute_write_task(MONITOR_SHADOW_POLARITY,polarity, THIRD_TAP_POLARITY_SHIFT_AMOUNT,ENABLE_BIT_MASK );
                break;

            default: throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapNumber"));
        }
    }

    @Override
    public boolean isRestricted()
    {
        // Restricted only when a GXB interface exists and its data rate is strictly above 6375
        // Mbps, so 8500 gives true and 6375 gives false; the switch checked below forces the
        // result to false either way.
        final long UPPER_LIMIT_DATA_RATE_MBPS = 6375;
        boolean ret = false;

        ITransceiverGXBCustom _gxb = node.getInterface(ITransceiverGXBCustom.class);

        if (   _gxb != null
            && _gxb.getDataRateInMbps() > UPPER_LIMIT_DATA_RATE_MBPS )
        {
            ret = true;
        }

        ISystemFilesystem fileSystem = node.getInterface(ISystemFilesystem.class);
        // The filesystem root carries the process arguments as a String[] interface; the arguments
        // SystemConsoleArguments reports as unused are passed to AltArgs, which reads the switch
        // from them.
        String[] args = fileSystem.getRoot()
            .getInterface(String[].class);

        SystemConsoleArguments arguments = new SystemConsoleArguments(args);
        AltArgs leftOverArguments = new AltArgs(arguments.getUnusedArguments());

        //check to see if we are NOT restricted
        //if enabled, set return code
        if( leftOverArguments.getSwitchBoolean("com.torrazo.systemconsole.transceivers.UNRESTRICTED_DFE_SPEED_SUPPORT", false ) )
        {
            ret =false;
        }

        return ret;
    }

    /**
     * The read and write tasks pass the request type, and for writes the new word, after the
     * channel address in one call starting at offset 4; the fetched word is read back from offset
     * 12.
     */
    private static final int STATUS_COMMAND_REG_OFFSET       = 0;
    private static final int LOGICAL_CHANNEL_REG_OFFSET      = 4;
    private static final int RECONFIG_VALUE_REG_OFFSET       = 12;

    private static final int COMMAND_WRITE = 1;
    private static final int COMMAND_READ  = 3;

    /**
     * Status occupies bits 13 to 15 (mask 0xE000): bit 13 flags a channel error, bit 14 a word
     * error and bit 15 busy.
     */
    private static final int STATUS_BIT_MASK = 7 << 13;
    private static final int STATUS_ERROR_CHANNEL = 1 << 13;
    private static final int STATUS_ERROR_WORD = 2 << 13;
    private static final int STATUS_BUSY = 4 << 13;

    /**
     * Word 0 holds the sign bits: bit 0 for tap 2 and bit 1 for tap 3.
     */
    private static final int MONITOR_SHADOW_POLARITY = 0;
    private static final int SECOND_TAP_POLARITY_MASK = 1;
    private static final int SECOND_TAP_POLARITY_SHIFT_AMOUNT = 0;
    private static final int THIRD_TAP_POLARITY_MASK = 2;
    private static final int THIRD_TAP_POLARITY_SHIFT_AMOUNT = 1;

    private static final int MONITOR_SHADOW_ENABLE_AND_THIRD_TAP = 1;
    private static final int ENABLE_BIT_MASK= 1;
    /**
     * 7*2 is 0b1110 (bits 1 to 3), and 7*8 below is 0b111000 (bits 3 to 5); each mask pairs with
     * its shift, so masking and then shifting yields a magnitude from 0 to 7.
     */
    private static final int THIRD_TAP_MASK= 7*2;
    private static final int THIRD_TAP_SHIFT_AMOUNT= 1;

    private static final int MONITOR_SHADOW_FIRST_TAP_AND_SECOND_TAP = 2;
    private static final int FIRST_TAP_MASK= 7;
    private static final int FIRST_TAP_SHIFT_AMOUNT= 0;
    private static final int SECOND_TAP_MASK= 7*8;
    private static final int SECOND_TAP_SHIFT_AMOUNT= 3;

    /**
     * Every tap magnitude field is 3 bits wide, which is why magnitudes stop at 7.
     */
    private static final int TAP_VALUE_LENGTH = 3;

    private static final int FIRST_TAP_VALUE_MIN= 0;
    private static final int FIRST_TAP_VALUE_MAX= 7;
    private static final int SECOND_TAP_VALUE_MIN= -7;
    private static final int SECOND_TAP_VALUE_MAX= 7;

    /**
     * When true, the next write task returns right after issuing its command without polling
     * status and then clears the flag, so it covers one write only.
     */
    private boolean m_skip_write_status_check = false;
    private int channelAddr;



    //assumption is that the channelService is already opened and
    //err catching is done elsewhere

    private synchronized void execute_write_task(int reconfig_type,
                                                 int reconfig_value,
                                                 int offset,
                                                 int length) throws Exception{

        // Rejects a value that needs more than length bits, such as 8 with length 3 since 8>>3 is
        // 1, and rejects offsets or lengths outside 0 to 32.
        if(reconfig_value >>length > 0
           || offset < 0
           || offset > 32
           || length < 0
           || length > 32)
        {
            throw new TransceiverGeneralException("invalid input parameter");
        }

        ensureWritable();


        // Fetches the whole current word of this request type, so only the target field changes.
        int writeValue = execute_read_task(reconfig_type);
        int clearMask = 0;
        // Builds length ones and then shifts them up by offset: for offset 3 and length 3, the
        // loop yields 1, 3, 7, then 14, 28, 56, which is 0b111000.
        for (int i = 0; i < offset + length; i++)
        {
            if (i < length)
            {
            clearMask <<= 1;
            clearMask |= 1;
            }
            if (i >= length)
            {
            clearMask <<= 1;
            }
        }

        // Shifting the value by offset places it in the cleared field, so 5 at offset 3 becomes
        // 40.
        int valueMask = reconfig_value;
        for (int i = 0; i < offset; i++)
        {
            valueMask <<= 1;
        }

        writeValue &= ~clearMask; // Clear the destination field
        writeValue |= valueMask; // Set the destination field to the desired value

        // The controller must be idle before a new request is programmed; if it is busy, the write
        // fails at once instead of waiting.
        int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
        status &= STATUS_BIT_MASK; // Isolate the status bits

        if ( (status & STATUS_BUSY) != 0 ){
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorWrite"));
         }

        // Channel, type and data must be in place before the command write at offset 0 starts the
        // operation.
        writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr, reconfig_type, writeValue); // Set the logical channel address and reconfig_type

        writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET,COMMAND_WRITE); // Selects the write operation

        if (!m_skip_write_status_check) {
            // Once bit 15 clears, any remaining status bit is an error; a channel error is
            // reported ahead of a word error.
            do
            {
                status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
                status &= STATUS_BIT_MASK; // Isolate the status bits

            } while ((status & STATUS_BUSY) != 0); // Wait for the busy bit to become zero

            if ((status & STATUS_BIT_MASK) != 0)
            {
                if ((status & STATUS_ERROR_CHANNEL) != 0)
                    throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorWriteAddr"));
                else if ((status & STATUS_ERROR_WORD) != 0)
                    throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorWriteWord"));
                else
                   throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorWriteUnknown"));
            }
        } else {
            m_skip_write_status_check = false;
        }
    }

    /**
     * Uses the same handshake as the write path but carries no data: it refuses when busy, sends
     * channel and type, issues the read command, polls, checks for errors and then fetches the
     * word from offset 12.
     */
    private synchronized int execute_read_task(int reconfig_type) throws Exception{

        int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
        status &= STATUS_BIT_MASK; // Isolate the status bits

        if ((status & STATUS_BUSY) != 0){
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorRead"));
        }

        writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr, reconfig_type); // Set the logical channel address and reconfig_type

        writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET,COMMAND_READ ); // Selects the read operation

        do
        {
            status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
            status &= STATUS_BIT_MASK; // Isolate the status bits
        } while ((status & STATUS_BUSY) != 0); // Wait for the busy bit to become zero

        if ((status & STATUS_BIT_MASK) != 0) // Any errors?
        {
            if ((status & STATUS_ERROR_CHANNEL) != 0){
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorReadAddr"));
            } else if ((status & STATUS_ERROR_WORD) != 0){
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorReadWord"));
            } else {
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorReadUnknown"));
            }
        }

        int value = readMemoryAndWait(RECONFIG_VALUE_REG_OFFSET);
        return value; // Return the value read from the reconfiguration IC

    }

    /**
     * Guards every tap, enable and logical-channel accessor in this class.
     */
    private void check_service_state() throws Exception {
        if( isOpen() == false)
        {
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

        }
    }

    @Override
    public Class<? extends IChannelService> getFlavor() {
        return ITransceiverReconfigDFE.class;
    }

    @Override
    public void setAdaptiveMode(int mode) throws Exception
    {
        // Adaptive mode, reference level and raw register access are not supported by this
        // service; those calls throw, and hasAdaptiveMode answers 0.
        throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.NoAdaptiveMode"));
    }

    @Override
    public int getAdaptiveMode() throws Exception
    {
        throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.NoAdaptiveMode"));
    }

    @Override
    public int hasAdaptiveMode() throws Exception
    {
        return 0;
    }

    @Override
    public void setReferenceLevel(int value) throws Exception
    {
        throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.NoAdaptiveMode"));
    }

    @Override
    public int getReferenceLevel() throws Exception
    {
        throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.NoAdaptiveMode"));
    }

    @Override
    public int getMaxTaps()
    {
        // Matches the 1 to 3 tap range that getTapValue and setTapValue enforce.
        return 3;
    }

    @Override
    public void setRegister(int regNumber, int shiftAmount, int length, int data) throws Exception
    {
        throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.NoAdaptiveMode"));
    }

    @Override
    public int getRegister(int regNumber, int shiftAmount, int length) throws Exception
    {
        throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.NoAdaptiveMode"));
    }

    @Override
    public boolean channelHasDfe()
    {
        return true;
    }
}
