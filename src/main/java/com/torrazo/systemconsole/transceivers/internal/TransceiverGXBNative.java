/*
 * Implements the custom transceiver channel service for a native PHY that has no management
 * interface, so most control and lock-query methods are empty, return fixed values or throw
 * UnsupportedOperationException. The constructor registers the object on its system node under
 * ITransceiverGXBCustom. The node's SOPCParameters interface then supplies the data rate, channel
 * count and PLL reference clock frequency as strings, which are parsed on demand.
 * getManagementClockState builds a ManagementClockState from those values on first use and caches
 * it, and setManagementClockState replaces the cache and notifies listeners added through
 * addPropertyChangeListener.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class TransceiverGXBNative implements ITransceiverGXBCustom {
    private ISystemNode node;
    /**
     * Cached clock state: null until the first getManagementClockState or setManagementClockState
     * call. Once set, it is never recomputed from the parameters.
     */
    private ManagementClockState managementClockState = null;
    /**
     * Listeners added through addPropertyChangeListener; setManagementClockState is the only place
     * that fires events to them.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public TransceiverGXBNative(ISystemNode node) {
        // Makes this object the node's ITransceiverGXBCustom interface, so other code looking it
        // up through the node gets this instance.
        node.putInterface(ITransceiverGXBCustom.class, this);
        this.node = node;
    }

    @Override
    public void setWriteLock(boolean locked) throws Exception {
    }

    @Override
    public boolean hasManagement() {
        return false;
    }

    @Override
    public boolean getWriteLock() {
        return false;
    }

    @Override
    public void setWriteLockName(String name) {
    }

    @Override
    public void openBackdoor(String name) throws Exception {
    }

    @Override
    public void throwStdLockVoilationException() throws TCLCommand.UserMsgLogException {
    }

    /**
     * The backdoor always reports open, and isOpen below always reports true, so callers that
     * check these before acting proceed without any open or close step.
     */
    @Override
    public boolean isBackdoorOpened() {
        return true;
    }

    @Override
    public void closeBackdoor() {
    }

    @Override
    public void open() throws Exception {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public Class<? extends IChannelService> getFlavor() {
        // The flavor is the same interface the constructor registers this object under.
        return ITransceiverGXBCustom.class;
    }

    @Override
    public void addChannelListener(IChannelService.IChannelListener l) {
    }

    @Override
    public void removeChannelListener(IChannelService.IChannelListener l) {
    }

    @Override
    public ISystemNode getNode() {
        return node;
    }

    @Override
    public void setLogicChannelAddr(int channelAddr) throws Exception {
    }

    @Override
    public int getLogicChannelAddr() {
        // Always channel 0, because setLogicChannelAddr ignores its argument.
        return 0;
    }

    @Override
    public void reset() throws Exception {
    }

    @Override
    public boolean hasWordAligner() throws Exception {
        return false;
    }

    @ISystemPlugin.Command(name = "is_word_aligner_enabled", help = "XCVR_CUSTOM_IS_WORD_ALIGNER_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    @Override
    public boolean getWordAlignEnabled() throws Exception {
        return false;
    }

    @ISystemPlugin.Command(name = "set_word_aligner_enabled", paramNames = {"enabled"}, help = "XCVR_CUSTOM_SET_WORD_ALIGNER_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    @Override
    public void setWordAlignEnabled(boolean enabled) throws Exception {
    }

    @ISystemPlugin.Command(name = "set_serial_loopback_enabled", paramNames = {"enabled"}, help = "XCVR_CUSTOM_SET_SERIAL_LOOPBACK_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    @Override
    public void setSerialLoopbackMode(boolean enabled) throws Exception {
        // TransceiverLinkGui only queries or sets loopback through this service when
        // hasManagement() is true, which this class never reports.
        throw new UnsupportedOperationException("Native phy does not support serial loopback");
    }

    @ISystemPlugin.Command(name = "is_serial_loopback_enabled", help = "XCVR_CUSTOM_IS_SERIAL_LOOPBACK_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    @Override
    public boolean getSerialLoopbackMode() throws Exception {
        throw new UnsupportedOperationException("Native phy does not support serial loopback");
    }

    @Override
    public double getDataRateInMbps() {
        // The unit is found case-insensitively and the text before it is parsed, with Mbps checked
        // first: "2500 Mbps" gives 2500.0 and "3.125 Gbps" gives 3.125 * 1000 = 3125.0. A missing
        // parameter or one with neither unit throws RuntimeException, and non-numeric text before
        // the unit makes Double.parseDouble throw NumberFormatException.
        double ret = 0;
        String rateStr = getSopcParameter("data_rate");
        if (rateStr != null) {
            int found;
            if ((found = rateStr.toLowerCase().indexOf("mbps")) != -1) {
                ret = Double.parseDouble(rateStr.substring(0, found));
            } else if ((found = rateStr.toLowerCase().indexOf("gbps")) != -1) {
                ret = Double.parseDouble(rateStr.substring(0, found)) * 1000.0;
            } else {
                throw new RuntimeException("Altera Internal Error: invalid data rate format");
            }
        } else {
            throw new RuntimeException("Altera Internal Error: invalid data rate parameter");
        }
        return ret;
    }

    private int getSerializationFactor() {
        // Fixed at 0; its only use is as the serialization factor passed into
        // ManagementClockState.
        return 0;
    }

    @Override
    public int getChannelSize() {
        // A missing "channels" parameter yields 0. Text that is not a plain integer, including
        // surrounding spaces, makes Integer.parseInt throw.
        int ret = 0;
        String sizeStr = getSopcParameter("channels");
        if (sizeStr != null) {
            ret = Integer.parseInt(sizeStr);
        }
        return ret;
    }

    @Override
    public String getTxOct() {
        // Both termination settings are the same fixed string, whatever the node's parameters say.
        return "OCT_100_OHMS";
    }

    @Override
    public String getRxOct() {
        return "OCT_100_OHMS";
    }

    private double getManagementClockRateInMhz() {
        // The native PHY has no management clock.
        return 0;
    }

    private double getPllRefclkFreqInMhz() {
        // Same parsing as the data rate, but in MHz: "125 MHz" gives 125.0 and "0.625 GHz" gives
        // 0.625 * 1000 = 625.0. Missing or unit-less values throw RuntimeException.
        double ret = 0;
        String rateStr = getSopcParameter("pll_refclk_freq");
        if (rateStr != null) {
            int found;
            if ((found = rateStr.toLowerCase().indexOf("mhz")) != -1) {
                ret = Double.parseDouble(rateStr.substring(0, found));
            } else if ((found = rateStr.toLowerCase().indexOf("ghz")) != -1) {
                ret = Double.parseDouble(rateStr.substring(0, found)) * 1000.0;
            } else {
                throw new RuntimeException("Altera Internal Error: invalid PLL refclk freq format");
            }
        } else {
            throw new RuntimeException("Altera Internal Error: invalid PLL refclk freq parameter");
        }
        return ret;
    }

    private String getSopcParameter(String key) {
        // The parameters are looked up on every call. A node without SOPCParameters yields null,
        // which the callers above treat as a missing parameter.
        SOPCParameters params = node.getInterface(SOPCParameters.class);
        String ret = params != null ? params.getParameterValue(key) : null;
        return ret;
    }

    @Override
    public ManagementClockState getManagementClockState() {
        //only access node, if its not stored yet
        if (managementClockState == null) {
            // If either parse throws, the exception propagates before the assignment, so the cache
            // stays null and the next call tries again.
            managementClockState = new ManagementClockState(getManagementClockRateInMhz(),
                    getSerializationFactor(), getDataRateInMbps(), getPllRefclkFreqInMhz());
        }
        return managementClockState;
    }

    @Override
    public void setManagementClockState(ManagementClockState s) {
        // The previous cached state is used only as the event's old value. PropertyChangeSupport
        // fires nothing when the old and new management clocks are equal and non-null.
        ManagementClockState oldS = managementClockState;
        managementClockState = new ManagementClockState(s);
        // Listeners see the management clock of the previous state (null if none) and of the
        // argument under "customManagementClockRate".
        pcs.firePropertyChange("customManagementClockRate", oldS != null ? oldS.getManagementClock() : null, s.getManagementClock());
    }

    @ISystemPlugin.Command(name = "is_rx_locked_to_data", help = "XCVR_CUSTOM_IS_RX_LOCKED_TO_DATA", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    @Override
    public boolean is_rx_locked_to_data() throws Exception {
        // None of the three lock queries can be answered without management, so each one throws
        // instead of returning a guess.
        throw new UnsupportedOperationException("RX data lock cannot be determined with native phy");
    }

    @ISystemPlugin.Command(name = "is_rx_locked_to_ref", help = "XCVR_CUSTOM_IS_RX_LOCKED_TO_REFERENCE", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    @Override
    public boolean is_rx_locked_to_ref() throws Exception {
        throw new UnsupportedOperationException("RX lock cannot be determined with native phy");
    }

    @ISystemPlugin.Command(name = "is_tx_pll_locked", help = "XCVR_CUSTOM_IS_TX_PLL_LOCKED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    @Override
    public boolean is_tx_pll_locked() throws Exception {
        throw new UnsupportedOperationException("TX Pll lock cannot be determined with native phy");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }
}
