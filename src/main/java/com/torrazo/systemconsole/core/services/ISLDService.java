package com.torrazo.systemconsole.core.services;

/**
 * Raw access to one node of an SLD hub: its instruction and data registers.
 */
public interface ISLDService extends IChannelService
{
	/** Shifts the node's instruction; returns the one captured. */
	int accessIR(int instruction, int microseconds) throws Exception;

	/** Shifts numBits through the node's data register; returns the bits read. */
	byte[] accessDR(int numBits, byte[] writeBits, int microseconds) throws Exception;

	void lock(int milliseconds) throws Exception;

	void unlock() throws Exception;
}
