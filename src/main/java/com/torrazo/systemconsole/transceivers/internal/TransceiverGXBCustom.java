/*
 * Drives a multi-lane transceiver PHY through its management registers, and reads its rate, clock,
 * lane count and termination settings from the node's SOPC parameters. Register accessors first
 * require the service to be open. They then use logicChannelAddr either as the value written to
 * the PCS base register before word-aligner access, or as the bit index into the per-lane loopback
 * and lock bitmask registers. Serial loopback and management-clock changes are published as
 * property change events. The management clock state is built from the parameters on first request
 * and replaced by a copy on set.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class TransceiverGXBCustom extends ChannelServiceWithSlaveHandler implements ITransceiverGXBCustom {

    /**
     * Each base is claimed together with the region length listed in its comment, through
     * getClaimRegions.
     */
    private static final int OFFSET_PCS_BASE                 = 0x200;        //   0x200 - 0x21c (28)
    private static final int OFFSET_PMA_TX_BASE              = 0x80;         //   0x080 - 0x08b (12)
    private static final int OFFSET_PMA_RX_BASE              = 0x180;        //   0x180 - 0x1a0 (32)

    private static final int OFFSET_ENABLE_WORD_ALIGNER      = OFFSET_PCS_BASE + 0x014;
    private static final int BITMASK_ENABLE_WORD_ALIGNER     = 0x00000001;
                                
    private static final int OFFSET_PMA_TX_PLL_IS_LOCKED     = OFFSET_PMA_TX_BASE + 0x8;
    private static final int OFFSET_PHY_SERIAL_LOOPBACK      = OFFSET_PMA_RX_BASE + 0x4;

    private static final int OFFSET_PMA_RX_IS_LOCKED_TO_DATA = OFFSET_PMA_RX_BASE + 0x18;
    private static final int OFFSET_PMA_RX_IS_LOCKED_TO_REF  = OFFSET_PMA_RX_BASE + 0x1c;
    //bits set, channels locked
    // 0x0000: no channel  locked
    // 0x0001: channel 0   locked
    // 0x0002: channel 1   locked
    // 0x000f: channel 0-3 locked       
    // 0xffff: channel 0-15 locked      
	
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Selected lane, kept in the range 0 to lanes minus 1 by setLogicChannelAddr; it defaults to
     * 0.
     */
    private int logicChannelAddr = 0;
    private ManagementClockState managementClockState = null;
    
	public TransceiverGXBCustom(ISystemNode node) {
		super(node);

		node.putInterface(ITransceiverGXBCustom.class, this);
		
	}

	
    @Override
	protected int[] getClaimRegions() {
		// Flat list of start offset and length pairs, matching the three bases and the lengths in
		// their comments.
		return new int[] {OFFSET_PCS_BASE, 28, OFFSET_PMA_TX_BASE, 12, OFFSET_PMA_RX_BASE, 32};
	}
    
    @Override
	protected void closeService() {
		try {
			// Closing a service that is not open becomes an unchecked exception, so a second close
			// fails.
			this.ensureOpen(false);
		} catch (Exception e) {
			throw new RuntimeException("The service cannot be closed because it is not open");
		}
		super.closeService();		
	}

	@Override
	public int getLogicChannelAddr() {
		return logicChannelAddr;
	}
	
	@Override
	public void setLogicChannelAddr(int channelAddr) throws TCLCommand.UserMsgLogException {
        // When the "lanes" parameter is absent, getChannelSize returns 0 and every address is
        // rejected.
        if (channelAddr < getChannelSize() && channelAddr >= 0) {
            logicChannelAddr = channelAddr;
        } else {
            throw new TCLCommand.UserMsgLogException(String.format(
            		TransceiverMessages.getString("TransceiverGXBCustom.IllegalChannelAddr"),
            		channelAddr, getChannelSize()));
        }
	}

	@Override
	public void reset() throws Exception {
	}
	

	@Override
	public synchronized boolean getWordAlignEnabled() throws Exception {
		ensureOpen(false);
        // The lane number is written to the PCS base register before the aligner register is read,
        // in the same order setWordAlignEnabled uses.
        writeMemoryAndWait(OFFSET_PCS_BASE, logicChannelAddr);

        int value = readMemoryAndWait(OFFSET_ENABLE_WORD_ALIGNER);
        boolean val = ((value & BITMASK_ENABLE_WORD_ALIGNER) > 0);

        return val;
	}

	@Override
	public synchronized void setWordAlignEnabled(boolean enabled) throws Exception {
        ensureOpen(false);
     
        writeMemoryAndWait(OFFSET_PCS_BASE, logicChannelAddr);

        // A read-modify-write keeps the other bits. Because the method is synchronized, concurrent
        // toggles on this object cannot interleave between the read and the write.
        int value = readMemoryAndWait(OFFSET_ENABLE_WORD_ALIGNER);
        if (enabled) {
            value |= BITMASK_ENABLE_WORD_ALIGNER;
        } else {
            value &= ~BITMASK_ENABLE_WORD_ALIGNER;
        }
        writeMemoryAndWait(OFFSET_ENABLE_WORD_ALIGNER, value);
	}

    @Override
    public double getDataRateInMbps() {

        double ret = 0;
        
        String rateStr = getSopcParameter("data_rate");
        
        int found;
        
        if (rateStr != null) {
        	// Text before the unit is parsed. For example, "2500 Mbps" gives 2500, and "3.125Gbps"
        	// gives 3.125 × 1000 = 3125. A missing parameter or a missing unit throws.
        	if ((found = rateStr.toLowerCase().indexOf("mbps")) != -1) {
        		ret = Double.parseDouble(rateStr.substring(0,found));
        	} else if ((found = rateStr.toLowerCase().indexOf("gbps")) != -1) {
        		ret = Double.parseDouble(rateStr.substring(0,found)) * 1000;
        	}
        	else {
        		throw new RuntimeException("Altera Internal Error: invalid data rate format");
        	}
        }
        else
        {
        	throw new RuntimeException("Altera Internal Error: invalid data rate parameter");
        }
        
        return ret;
    }
    
    private double getManagementClockRateInMhz() {
    	String ret = getSopcParameter("AUTO_PHY_MGMT_CLK_CLOCK_RATE");
    	
    	// Converts the parameter from hertz: 100000000 becomes 100.0 MHz.
    	return new Double(ret) / 1000000;
    }
    
    private int getSerializationFactor() {
    	String ret = getSopcParameter("serialization_factor");    	    	    	
    	    	
    	// An explicit "serialization_factor" wins. Otherwise base factor times words is used, for
    	// example 10 × 2 = 20. The result is 0 when neither form is present.
    	if (ret != null) {
    		return Integer.valueOf(ret);
    	}
    	else {
    		// fall back to base factor times word count
    		String serializationBaseFactor = getSopcParameter("ser_base_factor");
    		String serializationWords = getSopcParameter("ser_words");
    		
    		if (serializationBaseFactor != null && serializationWords != null) {
    			return Integer.valueOf(serializationBaseFactor) * Integer.valueOf(serializationWords);
    		}
    	}
    	return 0;
    }

	@Override
	public String getTxOct() {
        String ret = getSopcParameter("tx_termination");
        return ret;
	}

	@Override
	public String getRxOct() {
        String ret = getSopcParameter("rx_termination");
        return ret;
	}

	@Override
	public int getChannelSize() {
        int ret = 0;
        String sizeStr = getSopcParameter("lanes");
        if (sizeStr != null) {
            ret = Integer.parseInt(sizeStr);
        }
        return ret;
	}

	@Override
	public boolean hasManagement() {
        return true;
	}

    private double getPllRefclkFreqInMhz() {

        double ret = 0;
        String rateStr = getSopcParameter("pll_refclk_freq");
        
        int found;
        
        if (rateStr != null) {
        	
        	// Same parsing as the data rate: "125 MHz" gives 125, and "0.625GHz" gives 625. A
        	// missing parameter or a missing unit throws.
        	if ((found = rateStr.toLowerCase().indexOf("mhz")) != -1) {
        		ret = Double.parseDouble(rateStr.substring(0,found));
        	} else if ((found = rateStr.toLowerCase().indexOf("ghz")) != -1) {
        		ret = Double.parseDouble(rateStr.substring(0,found)) * 1000;
        	}
        	else {
        		throw new RuntimeException("Altera Internal Error: invalid PLL refclk freq format");
        	}
        }
        else
        {
        	throw new RuntimeException("Altera Internal Error: invalid PLL refclk freq parameter");
        }
        
        return ret;        
    }
    
    private void ensureOpen(boolean checkChecking) throws Exception {
        // Only the open state is checked; callers get a user-facing message when the service is
        // closed.
        if (!isOpen()) {
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("DataPatternChecker.ServiceNotOpen"));
        }
    }

    @Override
	public Class<? extends IChannelService> getFlavor() {
		return ITransceiverGXBCustom.class;
	}


	@Override
	public boolean hasWordAligner() throws Exception {
		return true;
	}


	@Override
	public boolean is_rx_locked_to_data() throws Exception {
		
        ensureOpen(false);

        int value = readMemoryAndWait(OFFSET_PMA_RX_IS_LOCKED_TO_DATA);
        // Tests the selected lane's bit. For lane 2 the mask is 0x4, so a register value of 0x000f
        // reads as locked.
        boolean val = ( (value & (1 << logicChannelAddr)) > 0 );

        return val;
	}


	@Override
	public boolean is_rx_locked_to_ref() throws Exception {
		
        ensureOpen(false);

        int value = readMemoryAndWait(OFFSET_PMA_RX_IS_LOCKED_TO_REF);
        boolean val = ( (value & (1 << logicChannelAddr)) > 0 );

        return val;
	}


	@Override
	public boolean is_tx_pll_locked() throws Exception {
		
        ensureOpen(false);

        int value = readMemoryAndWait(OFFSET_PMA_TX_PLL_IS_LOCKED);
        // Only bit 0 is tested, so the result does not depend on the selected lane.
        boolean val = (value & 1) > 0;

        return val;
	}


	@Override
	public synchronized boolean getSerialLoopbackMode() throws Exception {
        ensureOpen(false);

        int value = readMemoryAndWait(OFFSET_PHY_SERIAL_LOOPBACK);
        boolean val = ( (value & (1 << logicChannelAddr)) > 0 );
        
		return val;
	}


	@Override
	public synchronized void setSerialLoopbackMode(boolean enabled) throws Exception {
        ensureOpen(false);
        
        int value = readMemoryAndWait(OFFSET_PHY_SERIAL_LOOPBACK);
        // Only the selected lane's bit changes. The event name carries the lane number, for
        // example "serialLoopbackEnabled2".
        int mask = 1 << logicChannelAddr;
        if (enabled) {
        	value |= mask;            
        } else {
        	value &= ~mask;            
        }
        writeMemoryAndWait(OFFSET_PHY_SERIAL_LOOPBACK, value);

        // The old value is the inverse of the new one, so the event fires even when the bit
        // already held that value.
        pcs.firePropertyChange("serialLoopbackEnabled" + Integer.toString(logicChannelAddr), !enabled, enabled);
	}

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

	@Override
	public ManagementClockState getManagementClockState() {
		// Built once from the parameters. The data-rate and reference-clock parsing throws if
		// those parameters are missing or malformed.
		if (managementClockState == null) {
			managementClockState = new ManagementClockState(getManagementClockRateInMhz(),
					getSerializationFactor(), getDataRateInMbps(), getPllRefclkFreqInMhz());
		}
		
		return managementClockState;
	}
	
	@Override
	public void setManagementClockState(ManagementClockState s) {
		ManagementClockState oldS = managementClockState;
				
		// A copy of the argument is stored. The event's old value is null when no state had been
		// cached yet.
		managementClockState = new ManagementClockState(s);
		pcs.firePropertyChange("customManagementClockRate", oldS == null ? null : oldS.getManagementClock(), s.getManagementClock());	
	}
}
