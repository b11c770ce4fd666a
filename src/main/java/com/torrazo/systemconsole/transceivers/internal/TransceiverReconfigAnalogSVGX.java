/*
 * Sets and reads the analog settings of a transceiver reconfiguration block (output swing, three
 * pre-emphasis taps, receive DC gain and EQ control) through four memory-mapped registers, and
 * offers raw bit-field access to any reconfiguration register. Each hardware operation follows the
 * same handshake: check that the block is not busy, write the logical channel and the
 * reconfiguration type (and value), issue a command, poll until busy clears, check for an error
 * and, for reads, fetch the value register. Public accessors require the service to be open and
 * validate inputs against limits chosen by device family. The family comes from the constructor or
 * is looked up from the node's SOPC information when the service opens. The selected channel is
 * kept locally and pushed to the block at the start of every operation.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCInfoFile;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;

/**
 * Implementation of the ITransceiverReconfigAnalog interface for Stratix V GX
 */

public class TransceiverReconfigAnalogSVGX extends ChannelServiceWithSlaveHandler implements ITransceiverReconfigAnalog
{

    // Max values used in function in parameters and return values for get/set functions
    // and some other places
    private final int MAX_VOD_VALUE = 63;
    /**
     * Also sizes the per-channel EQ cache, so channel addresses index it from 0 to 47.
     */
    private final int MAX_CHANNELS = 48;

    /**
     * The _SV limits are returned for the STRATIX_V and ARRIA_V_GZ families, the _AV limits for
     * ARRIA_V and CYCLONE_V; any other family gets 0.
     */
    private final int MAX_DC_GAIN_VALUE_SV = 4;
    private final int MAX_DC_GAIN_VALUE_AV = 1;
    
    private final int MAX_EQ_CTRL_VALUE_SV = 15;
    private final int MAX_EQ_CTRL_VALUE_AV = 2;
    
    private final int MAX_PRE_TAP_VALUE_SV = 15;
    private final int MAX_PRE_TAP_VALUE_AV = -1;
    
    private final int MAX_TAP1_VALUE_SV = 31;
    private final int MAX_TAP1_VALUE_AV = 31;
    
    private final int MAX_TAP2_VALUE_SV = 15;
    private final int MAX_TAP2_VALUE_AV = -1;

    
    // Register offsets
	private static final int LOGICAL_CHANNEL_REG_OFFSET = 0;
	/**
	 * Offsets are in bytes, so the channel, status/command, type and value registers are
	 * consecutive 32-bit words apart from the skipped word at 4.
	 */
	private static final int STATUS_COMMAND_REG_OFFSET  = 8;
	private static final int RECONFIG_TYPE_REG_OFFSET   = 12;
	private static final int RECONFIG_VALUE_REG_OFFSET  = 16;
	
	private static final int COMMAND_WRITE   = 1;
	private static final int COMMAND_READ    = 2;
	
	/**
	 * Status occupies bits 8 to 11 of the status/command register, and the codes below are
	 * compared after masking with it.
	 */
	private static final int STATUS_BIT_MASK = 0x0f<<8;

	private static final int STATUS_OK       = 0x00<<8;
	private static final int STATUS_BUSY     = 0x01<<8;
	private static final int STATUS_ERROR    = 0x02<<8;
	
	/**
	 * One-shot flag: the next write task skips polling for completion and then clears it, so only
	 * a single write is affected per call to setEnableSkipWriteStatus. Reads always poll.
	 */
	private boolean m_skip_write_status_check = false;
    private DeviceFamily.EDeviceFamily family = DeviceFamily.EDeviceFamily.UNKNOWN;

	/**
	 * Only stored locally by setLogicChannelAddr; every read or write task writes it to the
	 * channel register first.
	 */
	private int channelAddr;
	
	/**
	 * Holds the last EQ control value written per channel, because getRxEqctrl returns this cache
	 * instead of reading the hardware; openService zeroes it.
	 */
	private int [] eq_value_array;
	
	/**
	 * The integer codes are what gets written to the reconfiguration type register.
	 */
	private enum ReconfigType
	{
	    VOD(0),
	    PREEMPH_PRETAP(1),
	    PREEMPH_1ST_POSTTAP(2),
	    PREEMPH_2ND_POSTTAP(3),
	    DCGAIN(16),
	    EQCTRL(17),
	    PRE_CDR_REVERSE_SERIAL_LOOPBACK(32),
	    POST_CDR_REVERSE_SERIAL_LOOPBACK(33);

	    private int m_value;
	    
	    private ReconfigType(int value)
	    {
	        m_value = value;
	    }
	    
	    public int toInt()
	    {
	        return m_value;
	    }
	};
	
	
    /**
     * Leaves the family UNKNOWN, so openService looks it up from the node's SOPC parameters.
     */
    public TransceiverReconfigAnalogSVGX(ISystemNode node)
    {
        super(node);
    }    

    /**
     * With a known family here, openService skips the SOPC lookup.
     */
    public TransceiverReconfigAnalogSVGX(ISystemNode node, DeviceFamily.EDeviceFamily family)
    {
        super(node);
        this.family = family;
    }    


    @Override
	protected synchronized void openService() throws Exception
	{
		super.openService();
		// Reallocated on every open, so cached EQ values do not survive closing and reopening.
		eq_value_array = new int[MAX_CHANNELS];
		for (int i=0; i<MAX_CHANNELS; i++)
		    eq_value_array[i]=0;

        if (family == DeviceFamily.EDeviceFamily.UNKNOWN)
            findDeviceVariant();
	}
    
	@Override
	public synchronized void setLogicChannelAddr(int addr) throws Exception
	{
		check_service_state();
		channelAddr = addr;
	}
	/**
	 * Reads the hardware channel register and rewrites it with the stored address when the two
	 * differ, so calling this getter can also write to the device.
	 */
	@Override
	public synchronized int getLogicChannelAddr() throws Exception
	{
		check_service_state();
		// something bad happened.  This should never be out of sync like this
		int value = readMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET);
		if (channelAddr != value)
			writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
		return channelAddr;
	}
	
	@Override
    public int getRxDCGain() throws Exception
    {
        check_service_state();
		int ret = execute_read_task(ReconfigType.DCGAIN);		
		return ret;
    }
    /**
     * Returns the cached value for the current channel, 0 if setRxEqctrl has not been called for
     * it since the service opened.
     */
    @Override
    public int getRxEqctrl() throws Exception
	{
    	check_service_state();
		// EQ control is taken from the values cached by setRxEqctrl
		int ret =eq_value_array[getLogicChannelAddr()];
		return ret;
	}
    /**
     * Accepts 0 to getRxDCGainMax(); with an unrecognised family the limit is 0, so only 0 is
     * accepted.
     */
    @Override
    public void setRxDCGain(int rxDCGain) throws Exception
    {
        check_service_state();
		if (rxDCGain<0 || (rxDCGain>getRxDCGainMax()))
			throw new IllegalArgumentException("invalid DC Gain value:" + rxDCGain);
		execute_write_task(ReconfigType.DCGAIN, rxDCGain);
    }
    @Override
    public void setRxEqctrl(int rxEqctrl) throws Exception
	{
        check_service_state();
		if (rxEqctrl<0 || (rxEqctrl>getRxEqctrlMax()))
			throw new IllegalArgumentException("invalid EQ Ctrl value:" + rxEqctrl);
		execute_write_task(ReconfigType.EQCTRL, rxEqctrl);
		// The cache is updated only after the write task returns without throwing.
		eq_value_array[getLogicChannelAddr()] = rxEqctrl;
	}
    
    /**
     * Tap 1 passes through; taps 0 and 2 are offset by 16. Example: a user pre-tap of -3 is
     * written as 13, and a read of 13 is returned as -3. Any other tap throws
     * IllegalArgumentException.
     */
    static private int translate_preemph_user_to_bits(int value, int tap, boolean reverse_translate) throws Exception
    {
        int ret = 0;
        // Return value unchanged if this is a 1st tap reading
        if (tap==1)
        {
            ret = value;
        }
        // If the tap is a pre tap or second pole tap then translate based on the
        // reverse_translate boolean
        else if (tap==0 || tap==2)
            if (reverse_translate)
                ret= value-16;
            else
                ret = value+16;
        else
            throw new IllegalArgumentException("Illegal tap position given");
        
        return ret;
    }
    
    @Override
    public int getTxPreemph1t() throws Exception
    {
        check_service_state();
        int ret = execute_read_task(ReconfigType.PREEMPH_1ST_POSTTAP);
        ret = translate_preemph_user_to_bits(ret,1,true);
        return ret;
    }
    
    @Override
    public int getTxPreemph2t() throws Exception
    {
        check_service_state();
        int ret = execute_read_task(ReconfigType.PREEMPH_2ND_POSTTAP);
        ret = translate_preemph_user_to_bits(ret,2,true);
        return ret;
    	
    }
    @Override
    public int getTxPreemphPreTap() throws Exception
    {
        check_service_state();
        int ret = execute_read_task(ReconfigType.PREEMPH_PRETAP);
        ret = translate_preemph_user_to_bits(ret,0,true);
        return ret;
    }
    /**
     * Unlike the pre-emphasis getters, the value read is range checked against 0 to 63, and an
     * out-of-range value is reported as an exception.
     */
    @Override
    public int getTxVodctrl() throws Exception
    {
        check_service_state();
        int ret = execute_read_task(ReconfigType.VOD);
        if (ret<0 || ret>getTxVodctrlMax())
            throw new IllegalArgumentException("Illegal value read from device: " + ret);
        return ret;
    	
    }
    @Override
    public void setTxPreemph1t(int txPreemph1t) throws Exception
    {
        check_service_state();
        int value = translate_preemph_user_to_bits(txPreemph1t, 1, false);
        execute_write_task(ReconfigType.PREEMPH_1ST_POSTTAP, value);
    	
    }
    @Override
    public void setTxPreemph2t(int txPreemph2t) throws Exception
    {
        check_service_state();
        int value = translate_preemph_user_to_bits(txPreemph2t, 2, false);
        execute_write_task(ReconfigType.PREEMPH_2ND_POSTTAP, value);
    }
    @Override 
    public void setTxPreemphPreTap(int txPreemphPreTap) throws Exception
	{
        check_service_state();
        int value = translate_preemph_user_to_bits(txPreemphPreTap, 0, false);
        execute_write_task(ReconfigType.PREEMPH_PRETAP, value);
    }
    @Override
    public void setTxVodctrl(int txVodctrl) throws Exception
    {
        check_service_state();
		if (txVodctrl<0 || (txVodctrl>getTxVodctrlMax()))
			throw new IllegalArgumentException("Illegal value VOD Ctrl: " + txVodctrl);

		execute_write_task(ReconfigType.VOD, txVodctrl);
		
    }

	/**
	 * Refuses to start, rather than waiting, if the block already reports busy.
	 */
	private synchronized void execute_write_task(ReconfigType reconfig_type, int reconfig_value) throws Exception
	{
		int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
		status &= STATUS_BIT_MASK;
		if (status == STATUS_BUSY)
		{
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.BusyWrite"));
		}
		
		// Update the channel address in the IP 
		writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
		// Hands both the type code and the value to writeMemoryAndWait, starting at the type
		// register offset.
		writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type.toInt(), reconfig_value);
		// Writing the command code is what starts the operation, so it must come after the
		// channel, type and value are in place.
		writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_WRITE);

		// Polls with no retry limit until busy clears; any status other than OK after that,
		// including codes other than ERROR, is treated as a failed write.
		if (!m_skip_write_status_check)
        {
			do {
				status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
				status &= STATUS_BIT_MASK;
			} while (status==STATUS_BUSY);
			if (status != STATUS_OK)
			{
				throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ErrorWrite"));
			}
        }
		else // Reset and don't use the \"skip\" for the next write
		{
		    m_skip_write_status_check = false;
		}
		
	}

	/**
	 * Same handshake as the typed write, but without a value and always polling, then fetching the
	 * result from the value register.
	 */
	private synchronized int execute_read_task(ReconfigType reconfig_type) throws Exception
	{
		int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
		status &= STATUS_BIT_MASK;
		if (status == STATUS_BUSY)
		{
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.BusyRead"));
		}

		writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
		writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type.toInt());
		writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_READ);

		do {
			status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
			status &= STATUS_BIT_MASK;
		} while (status==STATUS_BUSY);

		if (status != STATUS_OK)
		{
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ErrorRead"));
		}

		// Read only after a successful status, so the value register reflects this command.
		int value = readMemoryAndWait(RECONFIG_VALUE_REG_OFFSET);
		return value;		
	}
	
    private void check_service_state() throws Exception
    {
        if (!isOpen())
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ServiceNotOpen"));
    }

    @Override
    public Class<? extends IChannelService> getFlavor() 
    {
        return ITransceiverReconfigAnalog.class;
    }

	
    /**
     * Not guarded by check_service_state, so it can be set before the service is open.
     */
    @Override
    public synchronized void setEnableSkipWriteStatus(boolean skipped)
    {
		m_skip_write_status_check = skipped;        
    }


	@Override
	public int getTxVodctrlMax()
	{
		return MAX_VOD_VALUE;
	}
		/**
		 * Raw read-modify-write of a bit field: `length` bits of reconfig_value replace bits
		 * offset to offset+length-1 of the register, keeping the other bits when readFirst is set,
		 * or zeroing them otherwise.
		 */
		private synchronized void execute_write_task(int reconfig_type, int reconfig_value, int offset, int length, boolean readFirst) throws Exception
	{
		// `>>` binds tighter than `>`, so this rejects values with bits set above `length`.
		// Example: value 5 with length 2 gives 5 >> 2 = 1, which is rejected.
		if ((reconfig_value >> length >0) || offset<0 || offset>32 || length<0 || length>32)
			throw new TransceiverGeneralException("invalid input parameter");
		ensureWritable();
		int writeValue = 0;
		// we need to do a read modify write
		if(readFirst)
		{
			// Reads the current register contents through the integer-type read task, which also
			// pushes the channel address.
			writeValue = execute_read_task(reconfig_type);
		}
		// first create the mask
		int clearMask = 0;
		// Builds `length` ones, then shifts them left `offset` times. Example: offset 4, length 3
		// gives 0b111, then 0x70.
		for(int i=0; i<(offset+length); i++)
		{
			if(i<length)
			{
				clearMask = clearMask << 1;
				clearMask |= 0x01;
			}
			if(i>=length)
			{
				clearMask = clearMask << 1;
			}
		}
		// build up the value to modify
		int valueMask = reconfig_value;
		// Continuing the example, value 5 shifted by 4 gives 0x50. With a read-back of 0xFF,
		// clearing gives 0x8F and merging gives 0xDF.
		for(int i=0; i<offset; i++)
		{
			valueMask = valueMask << 1;
		}
		// now we clear out the bits
		writeValue &= ~clearMask;
		// now we stamp out my bits
		writeValue |= valueMask & clearMask;
		
		// now we initiate the write
		int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
		// Here busy is tested by equality, but after completion an error is detected by testing
		// the ERROR bit, so other nonzero codes count as success.
		status &= STATUS_BIT_MASK;
		if(status == STATUS_BUSY)
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ErrorWrite"));
		// update the channel address in the IP
		writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
		writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type, writeValue);
		writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_WRITE);

		// now we wait until the write is complete
		if(!m_skip_write_status_check)
		{
			do {
				status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
				status &= STATUS_BIT_MASK;
			} while(status==STATUS_BUSY);
			if((status&STATUS_ERROR)!= 0)
			{
				throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ErrorWriteAddr"));
			}
		}
		else
		{
		    // restore the skip condition to false
		    m_skip_write_status_check = false;
		}
	}
	
	/**
	 * Differs from the typed read in testing the BUSY and ERROR bits rather than comparing exact
	 * status codes.
	 */
	private synchronized int execute_read_task(int reconfig_type) throws Exception
	{
		int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
		status &= STATUS_BIT_MASK;
		if((status&STATUS_BUSY)!=0)
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ErrorRead"));
		// update the channel address in the IP
		writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
		writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type);
		writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_READ);
		do
		{
			status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
			status &= STATUS_BIT_MASK;
		} while((status&STATUS_BUSY)!=0);
		if((status&STATUS_ERROR)!=0)
			throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalogSV.ErrorReadAddr"));
		int value = readMemoryAndWait(RECONFIG_VALUE_REG_OFFSET);
		return value;		
	}
	
	@Override
	public void setRegister(int regNumber, int shiftAmount, int length, int data) throws Exception
	{
		check_service_state();
		execute_write_task(regNumber, data, shiftAmount, length,true);
	}
	/**
	 * Extracts `length` bits starting at bit shiftAmount. Example: length 3, shift 4 gives mask
	 * 0x70; a register of 0xDF yields 0x50 >>> 4 = 5.
	 */
	@Override
	public int getRegister(int regNumber, int shiftAmount, int length) throws Exception
	{
		check_service_state();
		// Create mask out of length bits for shifting by shift amount
		int mask = 0;
		for(int i=0; i<length; i++)
		{
			mask = mask << 1;
			mask |= 1;
		}
		mask = mask << shiftAmount;
		// The unsigned shift keeps a field that includes bit 31 from sign-extending.
		int ret = (execute_read_task(regNumber) & mask) >>> shiftAmount;
		return ret;
	}

	/**
	 * Used by setRxEqctrl as its upper bound.
	 */
	@Override
	public int getRxEqctrlMax()
	{
        int ret = 0;
        switch(family)
        {
            case STRATIX_V:
            case ARRIA_V_GZ:
                ret = MAX_EQ_CTRL_VALUE_SV;
                break;
            case ARRIA_V:
            case CYCLONE_V:
                ret = MAX_EQ_CTRL_VALUE_AV;
                break;
            default:
                ret = 0;
                break;
        }
		return ret;
	}

	@Override
	public int getRxDCGainMax()
	{
        int ret = 0;
        switch(family)
        {
            case STRATIX_V:
            case ARRIA_V_GZ:
                ret = MAX_DC_GAIN_VALUE_SV;
                break;
            case ARRIA_V:
            case CYCLONE_V:
                ret = MAX_DC_GAIN_VALUE_AV;
                break;
            default:
                ret = 0;
                break;
        }
		return ret;
	}
	
	/**
	 * For ARRIA_V and CYCLONE_V this returns -1, the value of MAX_PRE_TAP_VALUE_AV.
	 */
	@Override
	public int getTxPreemphPreTapMax()
	{
        int ret = 0;
        switch(family)
        {
            case STRATIX_V:
            case ARRIA_V_GZ:
                ret = MAX_PRE_TAP_VALUE_SV;
                break;
            case ARRIA_V:
            case CYCLONE_V:
                ret = MAX_PRE_TAP_VALUE_AV;
                break;
            default:
                ret = 0;
                break;
        }
        return ret;
	}
	@Override
	public int getTxPreemph1tMax()
	{
        int ret = 0;
        switch(family)
        {
            case STRATIX_V:
            case ARRIA_V_GZ:
                ret = MAX_TAP1_VALUE_SV;
                break;
            case ARRIA_V:
            case CYCLONE_V:
                ret = MAX_TAP1_VALUE_AV;
                break;
            default:
                ret = 0;
                break;
        }
		return ret;
	}
	@Override
	public int getTxPreemph2tMax()
	{
        int ret = 0;
        switch(family)
        {
            case STRATIX_V:
            case ARRIA_V_GZ:
                ret = MAX_TAP2_VALUE_SV;
                break;
            case ARRIA_V:
            case CYCLONE_V:
                ret = MAX_TAP2_VALUE_AV;
                break;
            default:
                ret = 0;
                break;
        }
		return ret;
	}
	
	/**
	 * Looks up the node's SOPC info file, reads its global "deviceFamily" parameter and maps that
	 * string to a family. This sets which limits the max getters return.
	 */
	private void findDeviceVariant()
    {
        final SOPCInfoFile sopcInfoFile = node.getInterface(SOPCInfoFile.class); 
        final SOPCParameters globalSopcInfoParam = sopcInfoFile.getInterface(SOPCParameters.class);
        
        String deviceFamily = globalSopcInfoParam.getParameterValue("deviceFamily");
        
        family = DeviceFamily.EDeviceFamily.getDeviceFamily(deviceFamily);
    }

	
	@Override
	public DeviceFamily.EDeviceFamily getFamilyType()
    {
        return family;
    }
}
