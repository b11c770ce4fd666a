package com.torrazo.systemconsole.core.services;

import java.nio.ByteBuffer;

/**
 * Channel to the debug registers of a JTAG phy: clock and reset sampling, loopback and reset.
 */
public interface IJtagDebugChannel extends IChannel
{
	boolean isClockRunning() throws Exception;

	boolean sampleClock() throws Exception;

	boolean sampleReset() throws Exception;

	ByteBuffer loop(ByteBuffer loopPattern) throws Exception;

	void resetSystem() throws Exception;
}
