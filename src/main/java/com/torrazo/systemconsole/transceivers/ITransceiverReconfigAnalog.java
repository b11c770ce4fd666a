/*
 * Combines RX and TX analog settings for a transceiver into one channel service under a write
 * lock. It adds the device family, a logical channel address, a skip-write-status switch, and raw
 * register access by channel, bank and address.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.ISystemPlugin.Service;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.transceivers.internal.DeviceFamily;

@Service(name = ITransceiverReconfigAnalog.SERVICE_NAME)
public interface ITransceiverReconfigAnalog extends
        IChannelService,
        ITransceiverSimpleWriteLock,
        ITransceiverReconfigAnalogRX,
        ITransceiverReconfigAnalogTX {

    public static final String SERVICE_NAME = "transceiver_reconfig_analog";

    DeviceFamily.EDeviceFamily getFamilyType();

    public void setLogicChannelAddr(final int logicChannel) throws Exception;

    public int getLogicChannelAddr() throws Exception;

    public void setEnableSkipWriteStatus(boolean enabled);

    @Command(name = "set_direct")
    void setRegister(final int logicalChannel, final int bank, final int address, final int value) throws Exception;

    @Command(name = "get_direct")
    int getRegister(final int logicalChannel, final int bank, final int address) throws Exception;
}
