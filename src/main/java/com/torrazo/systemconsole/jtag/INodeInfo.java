package com.torrazo.systemconsole.jtag;

/**
 * Identity of a node behind a device's SLD hub.
 */
public interface INodeInfo
{
	/** One-based position of the node's device in the chain. */
	int getDeviceID();

	int getManufacturerID();

	int getNodeID();

	int getInstanceID();

	int getVersion();

	/** The unsigned 32-bit SLD node ID. */
	long getEncodedForm();
}
