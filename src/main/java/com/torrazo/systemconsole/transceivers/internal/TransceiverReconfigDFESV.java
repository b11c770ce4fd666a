package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.TCLCommand.UserMsgLogException;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import com.torrazo.utilities.AltArgs;

public class TransceiverReconfigDFESV extends ChannelServiceWithSlaveHandler implements ITransceiverReconfigDFE {
	// DFE Defines
	
	// Register offset addresses from base of Service
	private final static int LOGICAL_CHANNEL_REG_OFFSET = 0;
	/**
	 * Register word indices are converted to byte offsets: 2 << 2 = 8, 3 << 2 = 12, 4 << 2 = 16.
	 */
	private final static int STATUS_COMMAND_REG_OFFSET = (2 << 2);
	private final static int RECONFIG_TYPE_REG_OFFSET = (3 << 2);
	private final static int RECONFIG_VALUE_REG_OFFSET = (4 << 2);

	private final static int ADAPTATION_HAS_RUN = 0x1;
	private final static int COMMAND_WRITE = 0x1;
	private final static int COMMAND_READ = 0x2;
	/**
	 * Bit 9 is error and bit 8 is busy. A task refuses to start while busy and polls until busy
	 * clears after its command.
	 */
	private final static int STATUS_ERROR = 0x200;
	private final static int STATUS_BUSY = 0x100;

	private final static int MONITOR_SHADOW_CONTROL = 0;
	private final static int MONITOR_SHADOW_TAP1 =	1;
	private final static int MONITOR_SHADOW_TAP2 =	2;
	private final static int MONITOR_SHADOW_TAP3 =	3;
	private final static int MONITOR_SHADOW_TAP4 =	4;
	private final static int MONITOR_SHADOW_TAP5 =	5;
	private final static int MONITOR_SHADOW_REF_LEVEL =	6;

	private final static int MONITOR_SHADOW_ONE_TIME_ADAPT = 11;
	
	private final static int TAP_VALUE_LENGTH = 4;

	// Get accessors
    private final static int ADAPT_ENGINE_MASK = 0x1;
	private final static int ADAPT_ENGINE_SHIFT_AMOUNT = 0;
	
	private final static int POWER_ON_MASK = 0x2;
	private final static int POWER_ON_SHIFT_AMOUNT = 1;

	private final static int FIRST_TAP_MASK = 0xf;
	private final static int FIRST_TAP_SHIFT_AMOUNT = 0;
	private final static int SECOND_TAP_MASK = 0x7;
	private final static int SECOND_TAP_SHIFT_AMOUNT = 0;
	private final static int SECOND_TAP_POLARITY_MASK = 0x8;
	private final static int SECOND_TAP_POLARITY_SHIFT_AMOUNT = 3;
	private final static int THIRD_TAP_MASK = 0x7;
	private final static int THIRD_TAP_SHIFT_AMOUNT = 0;
	private final static int THIRD_TAP_POLARITY_MASK = 0x8;
	private final static int THIRD_TAP_POLARITY_SHIFT_AMOUNT = 3;
	private final static int FOURTH_TAP_MASK = 0x7;
	private final static int FOURTH_TAP_SHIFT_AMOUNT = 0;
	private final static int FOURTH_TAP_POLARITY_MASK = 0x8;
	private final static int FOURTH_TAP_POLARITY_SHIFT_AMOUNT = 3;
	private final static int FIFTH_TAP_MASK = 0x3;
	private final static int FIFTH_TAP_SHIFT_AMOUNT = 0;
	private final static int FIFTH_TAP_POLARITY_MASK = 0x4;
	private final static int FIFTH_TAP_POLARITY_SHIFT_AMOUNT = 2;
	private final static int REF_LEVEL_MASK = 0x7;
	private final static int REF_LEVEL_SHIFT_AMOUNT = 0;
	private final static int REF_LEVEL_LENGTH = 3;

	private final static int FIRST_TAP_VALUE_MIN = 0;
	private final static int FIRST_TAP_VALUE_MAX = 15;
	private final static int SECOND_TAP_VALUE_MIN = -7;
	private final static int SECOND_TAP_VALUE_MAX = 7;
	private final static int LAST_TAP_VALUE_MIN = -3;
	private final static int LAST_TAP_VALUE_MAX = 3;

	private boolean m_skip_write_status_check = false;
	/**
	 * 0 means not probed yet, 1 means one-time adaptation is unsupported, 2 means it is supported.
	 * Only lookupAdaptMode sets it.
	 */
	private int hasAdaptMode = 0;
	private boolean ipHasStatusBit = false;
    /**
     * Set when triggered adaptation is requested with DFE power off. setEnabled(true) then issues
     * the trigger instead of a power write.
     */
    private boolean oneTimeAdaptFlag = false;
	private int channelAddr;

	public TransceiverReconfigDFESV(ISystemNode node) {
		super(node);
		node.putInterface(ITransceiverReconfigDFE.class, this);
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE#setLogicalChannelAddress(int)
	 */
	@Override
	synchronized public void setLogicalChannelAddress(int addr) throws Exception  {
		// Input Parameters:
		// -------------
		// addr : logical channel number
		//
		// Output Parameters:
		// -------------
		//
		// Description
		// -------------
		// Sets the internal channel number.

		// Check service open
		check_service_state();

		// Store internal value
		channelAddr = addr;
	}

	// Determines which adaptive modes the IP supports.
	private void lookupAdaptMode() {
        // The probe runs until it succeeds once. hasAdaptMode stays 0 if the channel has no DFE or
        // the probe throws before it is set, so hasAdaptiveMode() probes again on its next call.
        // It turns power off, writes the one-time-adapt register, then restores power and, where
        // it can tell, the adaptation mode.
        boolean prev_power = false;
        try {
            verifyChannelSupportForDFE();
        } catch (Exception e1) {
            return;
        }
		try {
		    // This is read before the probe write so bit 0 can be compared with its value
		    // afterwards.
		    int previousAdapt = execute_read_task(MONITOR_SHADOW_ONE_TIME_ADAPT);
			// hasAdaptMode is still 0 here, so setEnabled takes the plain power-bit path. It
			// throws when restricted, which leaves the probe unfinished.
			prev_power = isEnabled();
			// Force power-off.
			if (prev_power) setEnabled(false);
			// Try putting adaptation into data mode.
			execute_write_task(MONITOR_SHADOW_ONE_TIME_ADAPT, 0, 0, 1, false);
			// Any Adapt over-ride mode?
		    int val = execute_read_task(MONITOR_SHADOW_ONE_TIME_ADAPT);
		    // If power remains ON, one-time adaptation is supported
		    if (isEnabled()) {
		    	// Both values must be stored before setAdaptiveMode is called below, because
		    	// hasAdaptiveMode() reruns this probe while the field is still 0. 2 lets
		    	// setAdaptiveMode accept modes up to ordinal 2; 1 stops below that.
		    	hasAdaptMode = 2;
		    } else {
		    	hasAdaptMode = 1;
		    }
		    // See what state execute_write_task left bit 0 at.
		    if ((val & ADAPT_ENGINE_MASK)!=0) {
		        // Bit 0 reads back as 1 right after 0 was written, so the IP reports adaptation in
		        // this bit. hasAdaptationRun and getAdaptiveMode then read it instead of relying
		        // on oneTimeAdaptFlag.
		        ipHasStatusBit = true;
		        if ((previousAdapt & ADAPT_ENGINE_MASK)==0) {
		            // Change state to MANUAL.
		            setAdaptiveMode(EDFERunMode.MANUAL);
		        }
		    }
		    // Power up if previously off before.
		    setEnabled(prev_power);
		    // Restore value
            if ((val & ADAPT_ENGINE_MASK)!=0
                    && (previousAdapt & ADAPT_ENGINE_MASK)!=0) {
                // Bit 0 was set both before and after the probe, so triggered adaptation is
                // requested again. With power off this only sets oneTimeAdaptFlag, and the trigger
                // waits for setEnabled(true).
                setAdaptiveMode(EDFERunMode.TRIGGERED_ADAPTATION);
            }
		} catch(Exception e) {
			// in case of exception restore power if it was on, and report it
			if (prev_power) {
				try {
					setEnabled(true);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE#getLogicalChannelAddress()
	 */
	@Override
	synchronized public int getLogicalChannelAddress() throws Exception  {
		// Input Parameters:
		// -------------
		//
		// Output Parameters:
		// -------------
		// ret : channel address
		//
		// Description
		// -------------
		// Returns the logical channel address and makes sure the master
		// drives its logical channel address bus with it.
		//

		// check service open
		check_service_state();

		// Check what address is being driven by the masterbridge
		int value;
		// The register is rewritten only when it differs, and the stored value is returned either
		// way. Every read or write task also drives channelAddr into this register before issuing
		// its command.
		value = readMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET);
		if (channelAddr != value)
		{   // Drive the bus to the desired value.
			writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
		}
		return channelAddr;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE#isEnabled()
	 */
	@Override
	public boolean isEnabled() throws Exception {
		// Input Parameters:
		// -------------
		//
		// Output Parameters:
		// -------------
		// ret : true for ON, false for OFF
		//
		// Description
		// -------------
		// - Gives Status of Power Control of DFE
		// - false: Power Off (Bypass mode)
		// - true: Power On
		
		// check service open
		check_service_state();
		verifyChannelSupportForDFE();
		
		int rc = execute_read_task(MONITOR_SHADOW_CONTROL);
		rc &= POWER_ON_MASK;
		return (rc != 0);
	}
			
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE#getTapValue(int)
	 */
	@Override
	public int getTapValue(int tapNumber) throws Exception {
		// Input Parameters:
		// -------------
		// tapNumber : tap number
		//
		// Output Parameters:
		//
		// -------------
		// ret :
		// - Tap Value integer between :
		// -- 0 & 15 for First Tap
		// -- -7 & 7 for taps 2 to 4
		// -- -3 & 3 for the fifth tap
		//
		// Description
		// -------------
		// Reads from the memory and returns with the value of the specified
		// tap.
		//
		int ret = 0;
		int value = 0;
		int magnitude = 0;
		int polarity = 0; // 0 for positive, 1 for negative
				
		check_service_state();
		verifyChannelSupportForDFE();

		// check for valid input and read proper signal
		if ((tapNumber > 5) || (tapNumber < 1))
		{
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapNumber"));
		}

		// translate tap number into register
		switch (tapNumber)
		{
		case 1:
			value = execute_read_task(MONITOR_SHADOW_TAP1);
			break;

		case 2:
			value = execute_read_task(MONITOR_SHADOW_TAP2);
			break;

		case 3:
			value = execute_read_task(MONITOR_SHADOW_TAP3);
			break;

		case 4:
			value = execute_read_task(MONITOR_SHADOW_TAP4);
			break;

		case 5:
			value = execute_read_task(MONITOR_SHADOW_TAP5);
			break;

		default:
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapNumber"));

		}
		
		if (tapNumber == 1)
		{
			magnitude = value;
			polarity = 0;
		}
		else if ((tapNumber > 1) && (tapNumber < 5))
		{
			magnitude = value & SECOND_TAP_MASK;
			// A set polarity bit means non-negative and a clear one means negative, matching
			// setTapValue. Tap 3 raw 0xD gives +5 and raw 0x5 gives -5; tap 5 raw 0x6 gives +2 and
			// raw 0x2 gives -2.
			polarity = ((value & SECOND_TAP_POLARITY_MASK) > 0) ? 0 : 1;
		}
		else if (tapNumber == 5)
		{
			magnitude = value & FIFTH_TAP_MASK;
			polarity = ((value & FIFTH_TAP_POLARITY_MASK) > 0) ? 0 : 1;
		}
				
		if (polarity == 1)
			ret = -magnitude;
		else
			ret = magnitude;
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) throws Exception {
		// Input Parameters:
		// -------------
		// enabled : desired power state
		//
		// Output Parameters:
		// -------------
		// not used
				
		// Description
		// -------------
		//
		// Powers the DFE on or off
		// Power On: sets bit 1 of the control register to 1
		// Power Off: sets bit 1 of the control register to 0
		
		check_service_state();
		verifyChannelSupportForDFE();
		// The DFE is also refused above the data-rate limit unless the unrestricted switch is
		// given.
		if (isRestricted() || !channelHasDfe()) {
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.StratixVUnavailable"));
		}
		// This reads the field directly instead of hasAdaptiveMode(). Before the probe has run
		// (0), the power bit is written directly, which lookupAdaptMode relies on.
		if (hasAdaptMode != 2) {
			execute_write_task(MONITOR_SHADOW_CONTROL, enabled?1:0, POWER_ON_SHIFT_AMOUNT, 1, true); 
		} else if (hasAdaptMode == 2) {
			// When power is turned on, a deferred triggered adaptation is issued in place of the
			// power write. Turning power off keeps it pending.
			if (oneTimeAdaptFlag) {
				if (enabled) {
					// trigger the pending one-time adaptation
					execute_write_task(MONITOR_SHADOW_ONE_TIME_ADAPT, 0, ADAPT_ENGINE_SHIFT_AMOUNT, 1, false);
					oneTimeAdaptFlag = false;
				} else {
					// turn power off
					execute_write_task(MONITOR_SHADOW_CONTROL, 0, POWER_ON_SHIFT_AMOUNT, 1, true);
				}
			} else {
				execute_write_task(MONITOR_SHADOW_CONTROL, enabled?1:0, POWER_ON_SHIFT_AMOUNT, 1, true);
			}
		}
	} // end setEnabled
	
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE#setTapValue(int, int)
	 */
	@Override
	public void setTapValue(int tapNumber, int tapValue) throws Exception {
		// Input Parameters:
		// -------------
		// tapNumber : tap number
		// tapValue : desired value
		//
		// Output Parameters:
		// -------------
		// not used
		//
		// Description
		// -------------
		// Sets corresponding tap value
		// Check if tap Number is valid
		// Check if tap value is valid
		check_service_state();
		verifyChannelSupportForDFE();

		// check if correct input
		int value = tapValue;
		// Tap 1 is unsigned 0..15. Taps 2-4 accept -7..7 and tap 5 accepts -3..3, checked below.
		if ((tapNumber < 1) || (tapNumber > 5) || ((tapNumber == 1) && ((tapValue < FIRST_TAP_VALUE_MIN) || (tapValue > FIRST_TAP_VALUE_MAX))))
		{
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapValue"));
		}
		else if (((tapNumber > 1) && (tapNumber < 5)))
		{ 
			if ((value < SECOND_TAP_VALUE_MIN) || (value > SECOND_TAP_VALUE_MAX))
			{
				throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapValue"));
			}
		}
		else if (tapNumber == 5)
		{ 
			if ((value < LAST_TAP_VALUE_MIN) || (value > LAST_TAP_VALUE_MAX))
			{
				throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapValue"));
			}
		}
				
		// translate signed value into unsigned value using polarity bit
		if (tapNumber == 1)
		{
			value = tapValue;
		}
		else if ((tapNumber > 1) && (tapNumber < 5))
		{
			// The polarity bit is 1 for zero and positive values and 0 for negative ones. -5
			// becomes 0x5; +5 becomes 0x8 | 5 = 0xD.
			int polarity = (tapValue < 0) ? 0 : 1;
			int magnitude = (tapValue < 0) ? -tapValue : tapValue;
			value = polarity << 3;
			value |= magnitude;
		}
		else if (tapNumber == 5)
		{
			int polarity = (tapValue < 0) ? 0 : 1;
			int magnitude = (tapValue < 0) ? -tapValue : tapValue;
			// Tap 5 has a 2-bit magnitude with polarity in bit 2. -2 becomes 0x2; +2 becomes 0x6.
			value = polarity << 2;
			value |= magnitude;
		}
		switch (tapNumber)
		{
		case 1:
			// Written without a prior read, so bits above the tap field are cleared.
			execute_write_task(MONITOR_SHADOW_TAP1, value, 0, TAP_VALUE_LENGTH, false);
			break;

		case 2:
			execute_write_task(MONITOR_SHADOW_TAP2, value, 0, TAP_VALUE_LENGTH, false);
			break;

		case 3:
			execute_write_task(MONITOR_SHADOW_TAP3, value, 0, TAP_VALUE_LENGTH, false);
			break;

		case 4:
			execute_write_task(MONITOR_SHADOW_TAP4, value, 0, TAP_VALUE_LENGTH, false);
			break;

		case 5:
			// Tap 5 uses 3 bits: 2 for magnitude plus polarity.
			execute_write_task(MONITOR_SHADOW_TAP5, value, 0, TAP_VALUE_LENGTH-1, false);
			break;			

		default:
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.InvalidTapNumber"));
		}
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE#isRestricted()
	 */
	@Override
	public boolean isRestricted() {
		long UPPER_LIMIT_DATA_RATE_MBPS = 12500;
		boolean ret = false;
		ITransceiverGXBCustom gxb = node.getInterface(ITransceiverGXBCustom.class);
		// Rates above 12500 Mbps restrict the DFE. With no ITransceiverGXBCustom interface the
		// rate check is skipped.
		if (gxb != null && gxb.getDataRateInMbps() > UPPER_LIMIT_DATA_RATE_MBPS) {
			ret = true;
		}
		// support for unrestricted DFE speed. 
		ISystemFilesystem fileSystem = node.getInterface(ISystemFilesystem.class);
		String [] args = fileSystem.getRoot().getInterface(String[].class);
		SystemConsoleArguments arguments = new SystemConsoleArguments(args);
		AltArgs leftOverArguments = new AltArgs(arguments.getUnusedArguments());
		// The switch is looked up among the arguments SystemConsoleArguments did not consume. It
		// clears the restriction whatever the data rate.
		if (leftOverArguments.getSwitchBoolean("com.torrazo.systemconsole.transceivers.UNRESTRICTED_DFE_SPEED_SUPPORT", false) == true) {
			ret = false;
		}	
		return ret;
	}
	
	/**
	 * Synchronized so the address, type and command writes of one task are not interleaved with
	 * another task on this object.
	 */
	private synchronized void execute_write_task(int reconfig_type, int reconfig_value, int offset, int length, boolean readFirst) throws Exception {
		// reconfig_value must fit in length bits and be non-negative. The long cast sign-extends,
		// so a negative value never shifts down to 0. offset and length each range 0..32.
		if (((long)reconfig_value >>> length > 0) || (offset < 0) || (offset > TAP_VALUE_LENGTH*8) || (length < 0) || (length > TAP_VALUE_LENGTH*8))
		{
			throw new TransceiverGeneralException("invalid input parameter");
		}
				
		ensureWritable();
		int writeValue = 0;
		// read first if only changing part of a value
		if (readFirst) writeValue = execute_read_task(reconfig_type); 
		// clear bits
		int clearMask = 0;
		// This builds length ones shifted up by offset. For example, offset 1, length 1 gives
		// 0b10; offset 0, length 3 gives 0b111.
		for (int i = 0; i < offset + length; ++i) {
			if (i < length) {clearMask <<= 1; clearMask |= 1;}
			if (i >= length) {clearMask <<= 1;}
		}
		// shift new value
		int valueMask = reconfig_value;
		for (int i = 0; i < offset; ++i) {valueMask <<= 1;}
		writeValue &= ~clearMask;
		writeValue |= valueMask;
		// check if previous operation finished
		int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
		// A busy interface fails the write at once rather than waiting.
		if ((status & STATUS_BUSY) != 0)
		{
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorWrite"));
		}
		// Set channel logical address
		writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
		// Set reconfig type and the value to write
		writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type, writeValue);
		// set command register to write command
		writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_WRITE);
		// check if any write errors appeared
		if (!m_skip_write_status_check)
		{
			do {
				status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
			} while ((status & STATUS_BUSY) != 0);

			if ((status & STATUS_ERROR) != 0)
			{
				throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorWriteAddr"));
			}
		}
		else
		{
			m_skip_write_status_check = false;
		}
	}

	/**
	 * This helper method reads a value using the read command.
	 *
	 * @param reconfig_type -
	 *            register to read
	 * @return value -
	 *            32-bit value read from the register
	 * @throws Exception
	 *                if the interface is busy or reports an error
	 */
	private synchronized int execute_read_task(int reconfig_type) throws Exception {
		int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
		if ((status & STATUS_BUSY) != 0)
		{
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorRead"));
		}
		// Set channel logical address
		writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
		// Set the register to read
		writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type);
		// set command register to read command
		writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_READ);
		// This blocks until the busy bit clears. The value register is read only after the error
		// bit is checked.
		do {
			status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);
		} while ((status & STATUS_BUSY) != 0);
		if ((status & STATUS_ERROR) != 0)
		{
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.ErrorReadAddr"));
		}
		int value = readMemoryAndWait(RECONFIG_VALUE_REG_OFFSET);
		return value;
	}

	private void check_service_state() throws Exception
	{
		if (!isOpen())
		{
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));
		}
	}

	@Override
	public Class<? extends IChannelService> getFlavor() {
		return ITransceiverReconfigDFE.class;
	}

    private boolean hasAdaptationRun() throws Exception {
        if (ipHasStatusBit) {
            return (execute_read_task(MONITOR_SHADOW_ONE_TIME_ADAPT) & ADAPT_ENGINE_MASK) != 0;
        } else {
            // Without the status bit, completion is inferred: adaptation counts as run unless a
            // trigger is still pending for power-up.
            return !oneTimeAdaptFlag;
        }
    }

	@Override
	public void setAdaptiveMode(int iMode) throws Exception {
	    setAdaptiveMode(EDFERunMode.intToMode(iMode));
	}

    protected void setAdaptiveMode(EDFERunMode mode) throws Exception {
        check_service_state();
        verifyChannelSupportForDFE();
        // Modes whose ordinal exceeds the probed capability are rejected. The first call here may
        // run lookupAdaptMode.
        if (hasAdaptiveMode() < mode.ordinal()) {
            throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.NoAdaptiveOneTimeMode"));
        }
        switch (mode) {
            case MANUAL:
                // Set Manual Mode
                execute_write_task(MONITOR_SHADOW_CONTROL, 0, 0, 1, true);
                oneTimeAdaptFlag = false;
                break;
            case CONTINUOUS_ADAPTATION:
                // Set Automatic Mode
                execute_write_task(MONITOR_SHADOW_CONTROL, 1, 0, 1, true);
                oneTimeAdaptFlag = false;
                break;
            case TRIGGERED_ADAPTATION:
                oneTimeAdaptFlag = !isEnabled();
                // if power is off, adaptation is deferred until power-up
                if (!oneTimeAdaptFlag) {
                    // trigger adaptation now
                    execute_write_task(MONITOR_SHADOW_ONE_TIME_ADAPT, 0, 0, 1, false);
                }
                break;
            default:
                throw new UserMsgLogException("Unknown DFE mode: " + mode);
        }
    }
	
    @Override
    public int getAdaptiveMode() throws Exception {
        check_service_state();
        int ret = 0;
        boolean temp;
        // Bit 0 of the control register is 1 for continuous and 0 for manual. A result of 2 below
        // overrides it.
        temp = ((execute_read_task(MONITOR_SHADOW_CONTROL) & ADAPT_ENGINE_MASK) > 0);
        ret = temp?1:0;
        
        // Read adaptation done bit if available
        if (ipHasStatusBit) {
            if (hasAdaptationRun()) {
                ret = 2;
            }
        } else {
            if (oneTimeAdaptFlag) {
                ret = 2; // pretend it ran since we are only sure when power is turned on.
            }
        }
        return ret;
    }
    
    @Override
    public int hasAdaptiveMode() throws Exception {
    	if (hasAdaptMode == 0) {
    		lookupAdaptMode();
    	}
        return hasAdaptMode;
    }


	@Override
	public void setReferenceLevel(int value) throws Exception {
		check_service_state();
		// The value must fit in 3 bits (0..7) or execute_write_task throws. Other bits of the
		// register are written as 0.
		execute_write_task(MONITOR_SHADOW_REF_LEVEL, value, REF_LEVEL_SHIFT_AMOUNT, REF_LEVEL_LENGTH, false);
	}
	
	@Override
	public int getReferenceLevel() throws Exception {
		check_service_state();
		int ret;
		int masked_value = execute_read_task(MONITOR_SHADOW_REF_LEVEL) & REF_LEVEL_MASK;
		int shifted_value = masked_value >> REF_LEVEL_SHIFT_AMOUNT;
		ret = shifted_value;
		return ret;
	}
	
	@Override
	public int getMaxTaps() {
		int ret = 5;
	    try {
	        verifyChannelSupportForDFE();
	    } catch (Exception e) {
	        // -1 signals that the current channel has no DFE.
	        ret = -1;
	    }
	    return ret;
	}
	
	@Override
	public void setRegister(int regNumber, int shiftAmount, int length, int data) throws Exception {
		check_service_state();
		verifyChannelSupportForDFE();
		execute_write_task(regNumber, data, shiftAmount, length, true);
	}
	   
	@Override
	public int getRegister(int regNumber, int shiftAmount, int length)  throws Exception {
		check_service_state();
		verifyChannelSupportForDFE();
		int mask = 0;
		// The mask has length ones at shiftAmount. For example, shiftAmount 1, length 2 gives
		// 0b110 and returns bits 2..1.
		for (int i = 0; i < length; ++i) { mask = ((mask << 1) | 1); }
		mask <<= shiftAmount;
		int ret = (execute_read_task(regNumber) & mask) >>> shiftAmount;
		return ret;
	}

    @Override
    synchronized public boolean channelHasDfe() {
        String path = node.getPath();
        // Get node's type by querying mode
        final EChannelDataPathMode mode =
                TransceiverChannelRegistrator.getMode(path,
                        channelAddr);
        // Only GX data-path modes count as having a DFE. The answer is for the current
        // channelAddr, so it can change after setLogicalChannelAddress.
        return EChannelDataPathMode.isTypeGX(mode);
    }

    /**
     * Helper function to verify that only channel types with atleast one DFE can use the DFE services. 
     */
    private void verifyChannelSupportForDFE() throws Exception {
        if (!channelHasDfe()) {
            throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigDFE.NoSupportForCurrentChannel"));
        }
    }
}
