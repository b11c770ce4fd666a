/*
 * Turns one slice of a shared reply packet into the result for one queued request. A channel
 * attaches the packet future with setPendingData. get() then copies the bytes at offsetInPacket,
 * shifts them right by readOffset bits and writes them into a slice of the caller's buffer,
 * caching the result so later calls only return it. The timed get waits until a packet future is
 * attached and returns an unshifted copy instead.
 */
package com.torrazo.systemconsole.sldhubchannel;

import com.torrazo.systemconsole.core.services.ChannelException;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class Response implements Future<ByteBuffer> {
	
	enum ResponseType {Info, Data};
	
	private SldHubChannel channel = null;
	private Future<ByteBuffer> pendingData = null;
	private final ResponseType type;
	private final int offsetInPacket;
	private final int size;
	private final ByteBuffer readBuffer;
	private boolean responseReceived = false;
	private int readOffset;
	
	/**
	 * readBuffer is sliced so writes start at the caller's current position without moving the
	 * caller's own position; a null buffer makes get() return null.
	 */
	public Response(SldHubChannel channel, ResponseType type, int offset, int size, ByteBuffer readBuffer, int readOffset) {
		this.channel = channel;
		this.type = type;
		this.offsetInPacket = offset;
		this.size = size;
		if (readBuffer != null) {
			this.readBuffer = readBuffer.slice();
		}
		else
			this.readBuffer = null;
		this.readOffset = readOffset;
	}
	
	public ResponseType getType() {
		return type;
	}


	/** Returns bit value of bit pos. in buffer. Assumes LSB first form. */
	private byte getBit(byte[] buf, int bitPos) {
		final int mask = 1 << (bitPos % 8);
		final int index = bitPos / 8;
		byte bit = 0;
		// Bits past the end of buf read as 0, so shifting near the end pads with zeros.
		if (index < buf.length)
			bit = ((buf[index] & mask) == 0) ? (byte) 0 : 1;
		return bit;
	}

	/**
	 * Only sets bits: a 0 leaves the existing bit as it is, so dest must start zeroed, as the
	 * fresh array in get() does.
	 */
	private void setBit(byte[] buf, int bitPos, byte value) {
		if (value == 1) {
			final int mask = 1 << (bitPos % 8);
			final int index = bitPos / 8;
			byte theByte = buf[index];
			theByte = (byte)(theByte | mask);
			buf[index] = theByte;
		}
	}

	/**
	 * Each dest bit i takes src bit i+shift, LSB first: with src {0x06} and shift 1, bits 1 and 2
	 * move to bits 0 and 1, giving 0x03.
	 */
	public void byteShift(byte[] src, byte[] dest, int shift) {
		for (int i = 0; i<dest.length*8; i++) {
			byte theBit = getBit(src, i + shift);
			setBit(dest, i, theBit);
		}
	}

	public int getOffset() {
		return offsetInPacket;
	}

	public int getSize() {
		return size;
	}

	public void setChannel(SldHubChannel channel) {
		this.channel = channel;
	}

	public void setPendingData(Future<ByteBuffer> pendingData) {
		this.pendingData = pendingData;
	}

	/**
	 * Cancellation is not supported; the call never changes state.
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public ByteBuffer get() throws InterruptedException, ExecutionException {
		// With no packet future attached yet, the channel is flushed before reading, and a
		// ChannelException surfaces as ExecutionException.
		if (pendingData == null) {
			try {
				channel.flush();
			} catch (ChannelException e) {
				throw new ExecutionException(e.getMessage(), e);
			}
		}
		if (readBuffer != null && size > 0) {
			if (!responseReceived) {
				final ByteBuffer packet = pendingData.get().slice();
				responseReceived = true;
				int thisPosition = offsetInPacket;
				int thisLimit = (offsetInPacket+size);
				// The window is clipped to the packet: offset 6 and size 4 in an 8-byte packet
				// copy only bytes 6 and 7.
				if (thisLimit > packet.capacity())
					thisLimit = packet.capacity();
				packet.position(thisPosition);
				packet.limit(thisLimit);
				byte unshiftedBytes[] = new byte[packet.remaining()];
				packet.get(unshiftedBytes);
				byte shiftedBytes[] = new byte[unshiftedBytes.length];
				byteShift(unshiftedBytes, shiftedBytes, readOffset);
				// put leaves the slice's position after the copied bytes, so callers flip it
				// before reading.
				readBuffer.put(shiftedBytes);
			}
			return readBuffer;
		}

		return null;
	}

	@Override
	public ByteBuffer get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// Waits on this monitor in bounded slices until another thread attaches a future, and
		// throws TimeoutException once the deadline passes.
		long expire = System.currentTimeMillis() + unit.toMillis(timeout);
		while (pendingData == null) {
			long delay = expire - System.currentTimeMillis();
			if (delay <= 0) {
				throw new TimeoutException("Timeout");
			}
			synchronized (this) {
				this.wait(delay);
			}
		}
		final ByteBuffer packet = pendingData.get(timeout, unit).slice();
		ByteBuffer data = null;
		if (size > 0) {
			byte[] dataArray = new byte[size];
			packet.position(offsetInPacket);
			packet.get(dataArray, 0, size);
			data = ByteBuffer.wrap(dataArray);
		}
		return data;
	}

	@Override
	public boolean isCancelled() {
		if (pendingData == null) {
			return false;
		}
		return pendingData.isCancelled();
	}

	@Override
	public boolean isDone() {
		if (pendingData == null) {
			return false;
		}
		return pendingData.isDone();
	}

}
