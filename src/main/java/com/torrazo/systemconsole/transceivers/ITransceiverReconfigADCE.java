/*
 * Controls the block registered under SERVICE_NAME as a channel service under a write lock, keyed
 * by a logical channel address. Callers can disable it, start it once or continuously, and read
 * whether it is enabled, running or in continuous mode, along with its converged value. Raw
 * register access takes the logical channel, bank and address as arguments on each call.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.ISystemPlugin.Service;
import com.torrazo.systemconsole.core.services.IChannelService;

@Service(name = ITransceiverReconfigADCE.SERVICE_NAME)
public interface ITransceiverReconfigADCE extends ITransceiverSimpleWriteLock, IChannelService {

    public static final String SERVICE_NAME = "alt_xcvr_reconfig_aeq";

    @Command(name = "set_logical_channel_address", paramNames = { "address" }, help = "ADCE_SET_LOGICAL_CHANNEL_ADDR", exampleUsage = "ADCE_EXAMPLE")
    public void setLogicalChannelAddress(int channelAddress) throws Exception;

    @Command(name = "get_logical_channel_address", help = "ADCE_GET_LOGICAL_CHANNEL_ADDR", exampleUsage = "ADCE_EXAMPLE")
    public int getLogicalChannelAddress() throws Exception;

    @Command(name = "disable", help = "ADCE_DISABLE", exampleUsage = "ADCE_EXAMPLE")
    public void disable() throws Exception;

    // test for enabled
    @Command(name = "is_enabled", help = "ADCE_GET_ENABLED", exampleUsage = "ADCE_EXAMPLE")
    public boolean isEnabled() throws Exception;

    @Command(name = "is_running", help = "ADCE_IS_RUNNING", exampleUsage = "ADCE_EXAMPLE")
    public boolean isRunning() throws Exception;

    // returns continuous mode (True or False)
    public boolean isContinuousMode() throws Exception;

    public void startContinuousMode() throws Exception;

    @Command(name = "start_one_time", help = "ADCE_START_ONE_TIME_MODE", exampleUsage = "ADCE_EXAMPLE")
    public void startOneTimeMode() throws Exception;

    // get converged value
    @Command(name = "get_converged_value", help = "ADCE_GET_CONVERGED_VALUE", exampleUsage = "ADCE_EXAMPLE")
    public int getConvergedValue() throws Exception;

    /**
     * isRestricted and channelHasAdce declare no checked exception, unlike the other queries here.
     */
    public boolean isRestricted();

    /**
     * Uses the same set_direct and get_direct command names and signatures as
     * ITransceiverReconfigAnalog.
     */
    @Command(name = "set_direct")
    void setRegister(final int logicalChannel, final int bank, final int address, final int value) throws Exception;

    @Command(name = "get_direct")
    int getRegister(final int logicalChannel, final int bank, final int address) throws Exception;

    boolean channelHasAdce();

}
