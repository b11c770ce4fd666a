/*
 * Wraps a packet channel so that callers use local channel numbers. Each call that takes a channel
 * maps it to (channel << shift) + channelOffset before handing it to the parent, while lock and
 * close pass straight through. The factory in this package builds it with the same offset and
 * shift it used for the claims.
 */
package com.torrazo.systemconsole.packetmux;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/** 
 * (Transparent to user) IPacketChannel wrapper that modifies channel numbers
 */
public class OffsetPacketChannel extends BaseChannel implements IPacketChannel {

	////////
	// Data

	private final IPacketChannel parent;

	/**
	 * Added after the shift, placing this wrapper's channels inside the parent's numbering.
	 */
	private final int channelOffset;

	/**
	 * Left shift applied to a local channel before the offset is added; a shift of 1 puts local
	 * channels on every second parent channel.
	 */
	private final int shift;

	////////////////
	// Constructors

	OffsetPacketChannel(IPacketChannel parent, int channelOffset, int shift) {
		super(parent);
		this.parent = parent;
		this.channelOffset = channelOffset;
		this.shift = shift;
	}

	/////////
	// Hooks

	@Override
	protected void doClose(Exception exception) {
		// Closing this wrapper also closes the parent channel, so the wrapper owns it.
		this.parent.close();
	}

	////////////
	// Requests

	@Override
	public void acceptAsync(int channel, int expectSize, int pollIntervalMs, int queueDepth) throws ChannelException {
		this.parent.acceptAsync(modifyChannel(channel), expectSize, pollIntervalMs, queueDepth);
	}

	@Override
	public void acceptAsync(int channel, int expectSize, int pollIntervalMs, IPacketAsyncHandler handler)
			throws ChannelException {
		this.parent.acceptAsync(modifyChannel(channel), expectSize, pollIntervalMs, handler);
	}

	@Override
	public Future<ByteBuffer> receivePacket(int channel, int expectSize) throws ChannelException {
		return this.parent.receivePacket(modifyChannel(channel), expectSize);
	}

	@Override
	public void sendPacket(Future<ByteBuffer> future, ByteBuffer send, int channel, boolean hardwareWontBlock)
			throws ChannelException {
		this.parent.sendPacket(future, send, modifyChannel(channel), hardwareWontBlock);
	}
	
	@Override
	public void lock(boolean lock) throws ChannelException {
		this.parent.lock(lock);
	}

	///////////
	// Helpers

	private int modifyChannel(int channel) {
		// For example, with shift 2 and offset 8, local channel 3 becomes (3 << 2) + 8 = 20 on the
		// parent.
		return (channel << this.shift) + this.channelOffset;
	}
}
