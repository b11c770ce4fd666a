/*
 * Controls a custom transceiver block as a channel service under a write lock, with a logical
 * channel address selecting the channel. Its methods reset the block, switch word alignment and
 * serial loopback, report lock to data, to reference and of the TX PLL, and give the data rate,
 * channel size and the RX and TX strings. Listeners can follow property changes, and the
 * management clock state can be read and set.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.ISystemPlugin.Service;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.transceivers.internal.ManagementClockState;

import java.beans.PropertyChangeListener;

@Service(name = ITransceiverGXBCustom.SERVICE_NAME)
public interface ITransceiverGXBCustom extends ITransceiverSimpleWriteLock, IChannelService {

    public static final String SERVICE_NAME = "alt_xcvr_custom";

    public void setLogicChannelAddr(final int logicChannel) throws Exception;

    public int getLogicChannelAddr();

    public void reset() throws Exception;

    public boolean hasWordAligner() throws Exception;

    /**
     * Unlike hasWordAligner, this method declares no checked exception, so implementations must
     * answer without throwing one.
     */
    public boolean hasManagement();

    /**
     * The script names differ from the Java names: scripts call is_word_aligner_enabled and
     * set_word_aligner_enabled.
     */
    @Command(name = "is_word_aligner_enabled", help = "XCVR_CUSTOM_IS_WORD_ALIGNER_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean getWordAlignEnabled() throws Exception;

    @Command(name = "set_word_aligner_enabled", paramNames = { "enabled" }, help = "XCVR_CUSTOM_SET_WORD_ALIGNER_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    void setWordAlignEnabled(boolean enabled) throws Exception;

    @Command(name = "set_serial_loopback_enabled", paramNames = { "enabled" }, help = "XCVR_CUSTOM_SET_SERIAL_LOOPBACK_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    void setSerialLoopbackMode(boolean enabled) throws Exception;

    @Command(name = "is_serial_loopback_enabled", help = "XCVR_CUSTOM_IS_SERIAL_LOOPBACK_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean getSerialLoopbackMode() throws Exception;

    public double getDataRateInMbps();

    public int getChannelSize();

    public String getRxOct();
    
    public String getTxOct();

    @Command(name = "is_rx_locked_to_data", help = "XCVR_CUSTOM_IS_RX_LOCKED_TO_DATA", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean is_rx_locked_to_data() throws Exception;

    @Command(name = "is_rx_locked_to_ref", help = "XCVR_CUSTOM_IS_RX_LOCKED_TO_REFERENCE", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean is_rx_locked_to_ref() throws Exception;

    @Command(name = "is_tx_pll_locked", help = "XCVR_CUSTOM_IS_TX_PLL_LOCKED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean is_tx_pll_locked() throws Exception;

    void addPropertyChangeListener(PropertyChangeListener listener);

    public ManagementClockState getManagementClockState();

    public void setManagementClockState(ManagementClockState clockState);
}
