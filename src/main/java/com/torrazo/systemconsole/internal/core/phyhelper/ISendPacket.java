package com.torrazo.systemconsole.internal.core.phyhelper;

import java.nio.ByteBuffer;

/**
 * A packet waiting to be sent by a packet driver.
 */
public interface ISendPacket
{
	/** The packet bytes, or null for a lock or unlock request. */
	ByteBuffer getData();

	int getChannel();

	/** For a lock request: whether the channel is to be locked. */
	boolean isHardwareWontBlock();

	/** Size in bytes of the response expected. */
	int getRespSize();
}
