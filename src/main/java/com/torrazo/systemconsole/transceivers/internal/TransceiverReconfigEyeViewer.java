/*
 * Drives a transceiver reconfiguration block's eye monitor through four memory-mapped registers.
 * It exposes a horizontal phase step and an on/off enable, and rejects every vertical-step, 1D-eye
 * and BER-checker call. Each hardware access goes through the private read or write task. That
 * task refuses to start while busy, loads the cached logical channel and the reconfig type, issues
 * the command, polls until busy clears and turns error bits into user messages. The channel
 * address is only cached when set and reaches hardware on the next task, so set it before reading
 * or writing monitor settings. The register-accessing calls and the channel setter first require
 * the service to be open.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.utilities.AltArgs;

/**
 * The node holds this object as both the eye viewer and the BER checker, but only the eye-viewer
 * half drives hardware.
 */
public class TransceiverReconfigEyeViewer extends ChannelServiceWithSlaveHandler implements
							    ITransceiverReconfigEyeViewer	 {

  /**
   * Register byte offsets, one 32-bit word apart; offset 0 is both the status register that is
   * read and the command register that starts an operation when written.
   */
  private static final int STATUS_COMMAND_REG_OFFSET = 0x00000000;
  private static final int LOGICAL_CHANNEL_REG_OFFSET = 0x00000004;
  private static final int RECONFIG_TYPE_REG_OFFSET = 0x00000008;
  private static final int RECONFIG_VALUE_REG_OFFSET = 0x0000000C;
  
  /**
   * Command codes written to offset 0 to start a write or a read of the selected reconfig type.
   */
  private static final int COMMAND_WRITE = 1;
  private static final int COMMAND_READ = 3;
  
  // status register bits
  private static final int STATUS_BIT_MASK = 7<<13;
  /**
   * Bits 13 and 14 report a channel or word error and bit 15 means busy; the mask 7<<13 is 0xE000
   * and keeps just these three, so 0x6000 carries both error bits.
   */
  private static final int STATUS_ERROR_CHANNEL = 1<<13;
  private static final int STATUS_ERROR_WORD = 1<<14;
  private static final int STATUS_BUSY = 1<<15;
  
  // reconfig types used for the EyeQ monitor
  private static final int MONITOR_SHADOW_ADDR_ENABLE = 0x0;
  private static final int MONITOR_SHADOW_PHASE_STEP = 0x1;
  
  // if set then will not check status values after execute write
  private boolean m_atx_write_skip_status_check = false;
  
  /**
   * Cached logical channel, 0 until set; every read or write task copies it into the channel
   * register first, so setting it writes nothing to hardware by itself.
   */
  private int channelAddr;
  
  /**
   * Instantiates a new reconfig eye viewer object
   * @param node The transceiver reconfiguration soft IP parent service node
   */
  public TransceiverReconfigEyeViewer (ISystemNode node) {
    super(node);
    // Because of this second registration, a lookup for the BER checker on this node finds this
    // object, whose BER calls all throw.
    node.putInterface(ITransceiverReconfigEyeViewer.class, this);
    node.putInterface(ITransceiverReconfigBERChecker.class, this);
  }

  @Override
  public synchronized void setLogicChannelAddr(int addr) throws Exception {
    check_service_state();
    channelAddr = addr;
  }
  
  /**
   * Reads the hardware channel register and rewrites it with the cached address when they differ,
   * so afterwards hardware matches the cache; e.g. cache 3 and hardware 0 writes 3 and returns 3.
   */
  @Override
  public synchronized int getLogicChannelAddr() throws Exception {
    check_service_state();
    
    int value = readMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET);
    if (channelAddr != value) {
	writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
    }
    
    return channelAddr;
  }
  
  @Override
  public int getPhaseStep() throws Exception {
    check_service_state();
    
    int ret = execute_read_task(MONITOR_SHADOW_PHASE_STEP);
    
    // Rejects anything outside 0 to 63, the same range setPhaseStep accepts, so a read-back of 64
    // or a negative word throws rather than being returned.
    if ((ret < 0 ) || (ret > 63)){
	throw new TCLCommand.UserMsgLogException(TransceiverMessages
	    .getString("TransceiverReconfigEyeViewer.InvalidValueRead"));
    }
    
    return ret;
  }
  
  @Override
  public EEyeQOperatingMode getEnabled() throws Exception {
    check_service_state();
    
    int rc = execute_read_task(MONITOR_SHADOW_ADDR_ENABLE);
    
    // Any nonzero enable word maps to EYEQ_ONLY; this device never reports the BER-checker mode.
    return (rc == 0) ? EEyeQOperatingMode.OFF : EEyeQOperatingMode.EYEQ_ONLY;
  }

  @Override
  public void setEnabled(boolean enable) throws Exception {
    check_service_state();

    // Maps the flag onto the mode overload, which repeats the open check and does the write.
    if (enable) {
      setEnabled(EEyeQOperatingMode.EYEQ_ONLY);
    } else {
      setEnabled(EEyeQOperatingMode.OFF);
    }
  }

  @Override
  public void setEnabled(EEyeQOperatingMode opMode) throws Exception {
    check_service_state();

    // The combined mode is refused before any register access, so hardware is left untouched.
    if (opMode == EEyeQOperatingMode.EYEQ_AND_BER_CHECKER) {
      throw new TCLCommand.UserMsgLogException("BER checker is not supported for this device.");
    }
    
    // Only OFF writes 0; every other accepted mode writes 1.
    int enableBit = (opMode == EEyeQOperatingMode.OFF) ? 0 : 1;
    execute_write_task(TransceiverReconfigEyeViewer.MONITOR_SHADOW_ADDR_ENABLE,
	enableBit);
  }

  @Override
  public void setPhaseStep(int value) throws Exception {
    check_service_state();		  
    
    // Out-of-range values throw without touching hardware: 63 is written, 64 throws.
    if ((value >= 0) && (value < 64)) {
      execute_write_task(TransceiverReconfigEyeViewer.MONITOR_SHADOW_PHASE_STEP,
	  value);
    } else {
      throw new TCLCommand.UserMsgLogException(TransceiverMessages
	  .getString("TransceiverReconfigEyeViewer.InvalidValueSpecified"));
    }
  }

  @Override
  public boolean isRestricted() {
    // Data rates above 3250 Mbps are restricted, e.g. 5000 gives true while 3250 gives false; with
    // no GXB custom interface on the node the result stays false.
    final long UPPER_LIMIT_DATA_RATE_MBPS = 3250;
    final String SC_FLAG = "com.torrazo.systemconsole.transceivers.UNRESTRICTED_EYEQ_SPEED_SUPPORT";

    boolean ret = false;
    ITransceiverGXBCustom gxb = 
	node.getInterface(ITransceiverGXBCustom.class);
    if (gxb != null) {
      if (gxb.getDataRateInMbps() > UPPER_LIMIT_DATA_RATE_MBPS) {
	ret = true;
      }
    }
    
    // The unrestricted switch is looked up among the root's argument strings that
    // SystemConsoleArguments reports as unused, and when present it clears the restriction
    // whatever the data rate.
    ISystemFilesystem fileSystem = node.getInterface(ISystemFilesystem.class);
    String[] args = fileSystem.getRoot().getInterface(String[].class);
    SystemConsoleArguments arguments = new SystemConsoleArguments(args);
    AltArgs leftOverArguments = new AltArgs(arguments.getUnusedArguments());
    
    if (leftOverArguments.getSwitchBoolean(SC_FLAG, false)) {
      ret = false;
    }
    
    return ret;
  }
  
  //////////////////////////////////
  // private helpers 
  //////////////////////////////////
  
  private synchronized void execute_write_task(int reconfig_type, int reconfig_value) 
	throws Exception {
    
    // Masking keeps only bits 13 to 15, and refusing while busy means a new command is never
    // issued over one still running.
    int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET) & STATUS_BIT_MASK;
  
    if ((status & STATUS_BUSY) != 0) {
      throw new TCLCommand.UserMsgLogException(TransceiverMessages
	  .getString("TransceiverReconfigEyeViewer.ErrorWrite"));
    }
    
    // Channel, then type and value, then the command: the command write comes last, after the
    // registers it acts on are loaded.
    writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
    // Type and value are passed together in one call starting at the type offset; the value
    // register sits at the next word.
    writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type, reconfig_value);
    writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_WRITE);
    
    // Polls until bit 15 clears; the method holds this object's lock throughout, so other
    // synchronized calls on it wait.
    if (!m_atx_write_skip_status_check) {
      // wait for busy pin de-assertion, kinda block until finish
      do {
	  status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET);  
      } while ((status & STATUS_BUSY) != 0);
      
      // Error bits are tested channel first, then word, so a status of 0x6000 reports the channel
      // error.
      if ((status & STATUS_BIT_MASK) != 0) {
	  if ((status & STATUS_ERROR_CHANNEL) != 0) {
	    throw new TCLCommand.UserMsgLogException(TransceiverMessages
		.getString("TransceiverReconfigEyeViewer.ErrorWriteAddr"));
	  } else if ((status & STATUS_ERROR_WORD) != 0) {
	    throw new TCLCommand.UserMsgLogException(TransceiverMessages
		.getString("TransceiverReconfigEyeViewer.ErrorWriteWord"));
	  } else {
	    throw new TCLCommand.UserMsgLogException(TransceiverMessages
		.getString("TransceiverReconfigEyeViewer.ErrorWriteUnknown"));
	  }
      }
    } else {
	// When the check was skipped, the flag is cleared so only that one write skips it.
	m_atx_write_skip_status_check = false;
    }
  }
  
  /**
   * Same handshake as the write task, but it issues the read command with no value and always
   * polls. It then returns the value register word as read, leaving range checks to callers.
   */
  private synchronized int execute_read_task(int reconfig_type) throws Exception {
    
    int status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET) & STATUS_BIT_MASK;
    
    if ((status & STATUS_BUSY) != 0) {
      throw new TCLCommand.UserMsgLogException(TransceiverMessages
	  .getString("TransceiverReconfigEyeViewer.ErrorRead"));
    }
    
    writeMemoryAndWait(LOGICAL_CHANNEL_REG_OFFSET, channelAddr);
    writeMemoryAndWait(RECONFIG_TYPE_REG_OFFSET, reconfig_type);
    writeMemoryAndWait(STATUS_COMMAND_REG_OFFSET, COMMAND_READ);
    
    // wait for busy pin de-assertion, kinda block until finish
    do {
        status = readMemoryAndWait(STATUS_COMMAND_REG_OFFSET) & STATUS_BIT_MASK;  
    } while ((status & STATUS_BUSY) != 0);
    
    if ((status & STATUS_BIT_MASK) != 0) {
        if ((status & STATUS_ERROR_CHANNEL) != 0) {
          throw new TCLCommand.UserMsgLogException(TransceiverMessages
      	  .getString("TransceiverReconfigEyeViewer.ErrorReadAddr"));
        } else if ((status & STATUS_ERROR_WORD) != 0) {
          throw new TCLCommand.UserMsgLogException(TransceiverMessages
      	  .getString("TransceiverReconfigEyeViewer.ErrorReadWord"));
        } else {
          throw new TCLCommand.UserMsgLogException(TransceiverMessages
      	  .getString("TransceiverReconfigEyeViewer.ErrorReadUnknown"));
        }
    }
    
    int value = readMemoryAndWait(RECONFIG_VALUE_REG_OFFSET);
    
    return value;
  }
  
  /**
   * Uses the open state from the base service; every register-accessing caller runs this before
   * its first access.
   */
  private void check_service_state() throws Exception {
    if (!isOpen()) {
	throw new TCLCommand.UserMsgLogException(TransceiverMessages
	    .getString("TransceiverReconfigEyeViewer.ServiceNotOpen"));
    }
  }

  @Override
  public Class<? extends IChannelService> getFlavor() {
  	return ITransceiverReconfigEyeViewer.class;
  }

  /**
   * The vertical-step, polarity and 1D-eye calls throw a user message, while the has-queries below
   * return false instead, letting callers test for support first.
   */
  @Override
  public int getVerticalStep() throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.NoVerticalStep"));
  }

  @Override
  public void setVerticalStep(int value) throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.NoVerticalStep"));    
  }
  
  @Override
  public boolean hasVerticalStep() throws Exception {
    return false;
  }

  @Override
  public boolean has1DEye() throws Exception {
    return false;
  }

  @Override
  public boolean hasBERChecker() throws Exception {
    return false;
  }
  
  @Override
  public void set1DEyeMode(boolean enabled) throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.No1DEye"));
  }

  @Override
  public boolean get1DEyeMode() throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.No1DEye"));
  }
  
  @Override
  public boolean getVerticalPolarity() throws Exception {
	  throw new TCLCommand.UserMsgLogException(TransceiverMessages
				.getString("TransceiverReconfigEyeViewer.NoVerticalStep"));
  }

@Override
public void setVerticalPolarity(boolean polarity) throws Exception {
	  throw new TCLCommand.UserMsgLogException(TransceiverMessages
				.getString("TransceiverReconfigEyeViewer.NoVerticalStep"));
}

  /**
   * Every BER-checker operation throws the same message, whichever interface the caller reached
   * this object through.
   */
  @Override
  public boolean isBERCheckerEnabled() throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
  }

  @Override
  public void resetBERCounters() throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));    
  }

  @Override
  public void startBERCounting() throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));    
  }

  @Override
  public void stopBERCounting() throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));    
  }

  @Override
  public boolean isBERCounting() throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));    
  }

  @Override
  public ITransceiverReconfigBERChecker.ITransceiverBERCheckerData getData() throws Exception {
    throw new TCLCommand.UserMsgLogException(TransceiverMessages
	.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
  }
}
