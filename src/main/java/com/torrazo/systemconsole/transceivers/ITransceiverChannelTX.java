/*
 * Describes one transmit channel as a service named transceiver_channel_tx, joining pattern
 * generation, analog TX settings, the transmitter device family and a frequency ratio through the
 * interfaces it extends. Alongside these it exposes the parts the channel is built from, each
 * paired with a has-query: a pattern generator, a TX reconfig block, a custom GXB block and a
 * reconfig node. A logical and a GXB channel number identify the channel, and listeners can follow
 * property changes.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.ISystemPlugin.Service;
import com.torrazo.systemconsole.transceivers.internal.EChannelDataPathMode;
import com.torrazo.systemconsole.transceivers.internal.IFrequencyRatioProvider;

import java.beans.PropertyChangeListener;

@Service(name = "transceiver_channel_tx")
public interface ITransceiverChannelTX extends
        IDataPatternGenerator,
        ITransceiverReconfigAnalogTX,
        ITransceiverTransmitterDeviceFamilyProvider,
        IFrequencyRatioProvider {

    @Command(name = "get_name")
    String getName() throws Exception;

    @Command(name = "set_name")
    void setName(String name) throws Exception;

    boolean hasGenerator() throws Exception;

    IDataPatternGenerator getGenerator() throws Exception;

    boolean hasTXReconfig() throws Exception;

    ITransceiverReconfigAnalog getTXReconfig() throws Exception;

    boolean hasGXBCustom() throws Exception;

    boolean gxbHasManagement() throws Exception;

    @Override
    ITransceiverGXBCustom getGXBCustom() throws Exception;

    ISystemNode getReconfig() throws Exception;

    boolean hasReconfig() throws Exception;

    int getLogicalChannelNumber() throws Exception;

    int getGXBChannelNumber() throws Exception;

    @Command(name = "is_tx_pll_locked", help = "XCVR_CUSTOM_IS_TX_PLL_LOCKED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean is_tx_pll_locked() throws Exception;

    /**
     * The interface does not extend Comparable, so sorting by this order needs a Comparator that
     * calls this method.
     */
    int compareTo(ITransceiverChannelTX other);

    void addPropertyChangeListener(PropertyChangeListener handler);

    @Command(name = "set_channel_type", help = "SET_CHANNEL_TYPE")
    void setChannelType(int type) throws Exception;

    @Command(name = "get_channel_type", help = "GET_CHANNEL_TYPE")
    EChannelDataPathMode getChannelType() throws Exception;
}
