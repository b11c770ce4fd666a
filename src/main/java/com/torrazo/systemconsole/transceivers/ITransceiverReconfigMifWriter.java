package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;

/**
 * Provides interface for writing and reading reconfiguration XCVR Reconfig IP
 * slaves.
 */
@ISystemPlugin.Service(name = ITransceiverReconfigMifWriter.SERVICE_NAME)
public interface ITransceiverReconfigMifWriter extends IChannelService, ITransceiverSimpleWriteLock {
    /**
     * Service name which identifies this service in channel service context
     */
	String SERVICE_NAME = "alt_xcvr_reconfig_mifwriter";

	/**
	 * \brief Sets the address for the XCVR Reconfig SlaveArbiter slave.
	 * 
	 * @param address
	 *            address of the slave arbiter slave.
	 * @throws Exception
	 */
    @ISystemPlugin.Command(name = "set_logical_channel_address", paramNames = { "address" }, help = "MIFWRITER_SET_LOGICAL_CHANNEL_ADDR", exampleUsage = "MIFWRITER_EXAMPLE")
	void setLogicalChannelAddress(int address) throws Exception;

	/**
	 * \brief Returns the address for the XCVR Reconfig SlaveArbiter slave.
	 * @return address of the slave arbiter slave.
	 */
    @ISystemPlugin.Command(name = "get_logical_channel_address", help = "MIFWRITER_GET_LOGICAL_CHANNEL_ADDR", exampleUsage = "MIFWRITER_EXAMPLE")
	int getLogicalChannelAddress() throws Exception;


	/**
	 * \brief Retrieves from the slave arbiter slave what the physical interface type of the slave
	 *        this slave arbiter is talking to.
	 */
    @ISystemPlugin.Command(name = "get_physical_interface", help = "MIFWRITER_GET_PHYSICAL_INTERFACE", exampleUsage = "MIFWRITER_EXAMPLE")
	int getPhysicalInterface() throws Exception;
	
	/**
	 * Writes a value to the address space of a particular group.
	 * 
	 * @param group Group to write to.
	 * @param channel Which channel set for large groups.
	 * @param offset Where in the group's address space to write.
	 * @param value Value to write.
	 * @throws Exception
	 */
    @ISystemPlugin.Command(name = "write", help = "MIFWRITER_WRITE", exampleUsage = "MIFWRITER_EXAMPLE")
	void write(int group, int channel, int offset, int value, boolean verify) throws Exception;

	/**
	 * Reads an address with a particular group values.
	 * 
	 * @param group Group to read from.
	 * @param channel Which channel set for large groups.
	 * @param offset Where in the group's address space to read.
	 * @return value read from address.
	 * @throws Exception
	 */
    @ISystemPlugin.Command(name = "read", help = "MIFWRITER_READ", exampleUsage = "MIFWRITER_EXAMPLE")
    int read(int group, int channel, int offset, boolean verify) throws Exception;
}
