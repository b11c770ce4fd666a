/*
 * Reads and writes the overlays of a JTAG node's data register through a channel created from the
 * node's JTAG channel factory. openDrAccess must run first, because every scan, lock and unlock
 * uses the channel it creates, and closeDrAccess releases it. initDrAccess reads the information
 * register once and stores the offset and FIFO sizes. accessDataDr depends on that offset to skip
 * the leading bits of each data scan. Each scan selects an overlay and then shifts the data
 * register through it.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Register access of a version 1 JTAG phy node through the node's JTAG channel: overlay 0 is the
 * data register, 1 the loopback, 2 the debug and control register and 3 the information
 * register (bits 0-7 offset, 8-19 downstream and 20-31 upstream FIFO size).
 */
public class JtagPhyDrAccess implements IJtagPhyDrAccess
{
	private static final int DATA = 0, LOOPBACK = 1, DEBUG = 2, INFO = 3;

	private final ISystemNode node;
	/**
	 * Null until openDrAccess and again after closeDrAccess.
	 */
	private IJtagChannel channel;
	/**
	 * Stay zero until initDrAccess has run.
	 */
	private int offset, downstreamFifoSize, upstreamFifoSize;

	public JtagPhyDrAccess(ISystemNode node)
	{
		this.node = node;
	}

	/** Header: bits 0-10 downstream bytes, 11-21 upstream bytes, 22-31 length in 4-byte words. */
	public static int constructHeader(int downstream, int upstream, int length)
	{
		// Each field is masked, so out-of-range values wrap, and length is rounded down to whole
		// words. For example, (5, 3, 12) gives 5 | 3<<11 | 3<<22 = 12589061, and a length of 13
		// also gives 3 words.
		return (downstream & 0x7FF) | ((upstream & 0x7FF) << 11) | (((length / 4) & 0x3FF) << 22);
	}

	/** Drops the first bit of the buffer read as a bit stream, least significant bit first. */
	public static void shiftBufferOneBit(ByteBuffer buffer)
	{
		// Walks from the last byte down, moving each byte's low bit into bit 7 of the byte below
		// it. For example, {0x03, 0x01} becomes {0x81, 0x00}, and the top bit of the last byte
		// becomes 0. Indices run over 0..limit-1, whatever the position is.
		int carry = 0;
		for (int i = buffer.limit() - 1; i >= 0; i--)
		{
			int value = buffer.get(i) & 0xFF;
			buffer.put(i, (byte) ((value >>> 1) | (carry << 7)));
			carry = value & 1;
		}
	}

	@Override
	public void openDrAccess(boolean allowReset, boolean dataAccess) throws Exception
	{
		IJtagChannelFactory factory = node.getInterface(IJtagChannelFactory.class);
		// Without a factory no channel can be made, so opening fails.
		if (factory == null)
			throw new Exception("Unable to obtain IJtagChannelFactory");
		List<IJtagChannelFactory.JtagClaim> claims = new ArrayList<IJtagChannelFactory.JtagClaim>();
		// The data overlay is claimed only for data access, and the debug claim's flag is the
		// inverse of allowReset.
		if (dataAccess)
			claims.add(new IJtagChannelFactory.JtagClaim(DATA, false));
		claims.add(new IJtagChannelFactory.JtagClaim(LOOPBACK, true));
		claims.add(new IJtagChannelFactory.JtagClaim(DEBUG, !allowReset));
		claims.add(new IJtagChannelFactory.JtagClaim(INFO, true));
		channel = factory.create(claims);
	}

	@Override
	public void closeDrAccess(Exception reason)
	{
		// Closing twice is harmless; reason is not used.
		if (channel != null)
			channel.close();
		channel = null;
	}

	@Override
	public void lockDrAccess() throws Exception
	{
		channel.lock(5000);
	}

	@Override
	public void unlockDrAccess() throws Exception
	{
		channel.unlock();
	}

	private ByteBuffer scan(int overlay, int bits, ByteBuffer write, int readOffset) throws Exception
	{
		channel.accessOverlay(overlay, false);
		// The read buffer holds only the bits after readOffset, rounded up to bytes: 37 bits need
		// 5 bytes. flip then limits it to the bytes accessDr stored.
		ByteBuffer read = ByteBuffer.allocate((bits - readOffset + 7) / 8);
		channel.accessDr(bits, 0, write, readOffset, read);
		read.flip();
		return read;
	}

	@Override
	public void initDrAccess() throws Exception
	{
		ByteBuffer info = scan(INFO, 32, ByteBuffer.allocate(4), 0);
		// For example, 0x00C04003 gives offset 3, downstream 0x040 = 64 and upstream 0xC = 12.
		int value = info.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
		offset = value & 0xFF;
		downstreamFifoSize = (value >>> 8) & 0xFFF;
		upstreamFifoSize = value >>> 20;
	}

	@Override
	public int getOffset()
	{
		return offset;
	}

	@Override
	public int getDownstreamFifoSize()
	{
		return downstreamFifoSize;
	}

	@Override
	public int getUpstreamFifoSize()
	{
		return upstreamFifoSize;
	}

	@Override
	public DataDr accessDataDr(DataDr downstream, boolean waitForUpstream) throws Exception
	{
		ByteBuffer data = downstream.getData();
		// The little-endian header goes in front of the payload. The scan is offset bits longer
		// and its reading starts at offset, so the first 4 bytes read back are the returned
		// header. With 8 payload bytes and offset 2, the scan is 98 bits and the read buffer is 12
		// bytes.
		ByteBuffer write = ByteBuffer.allocate(4 + data.remaining()).order(ByteOrder.LITTLE_ENDIAN);
		write.putInt(downstream.getHeader()).put(data).flip();
		ByteBuffer read = scan(DATA, 8 * write.remaining() + offset, write, offset).order(ByteOrder.LITTLE_ENDIAN);
		int header = read.getInt();
		return new DataDr(header, read.slice());
	}

	@Override
	public DebugDr accessDebugDr() throws Exception
	{
		// Shifts zeros through the 3-bit register and returns the captured byte.
		return new DebugDr(scan(DEBUG, 3, ByteBuffer.allocate(1), 0).get(0));
	}

	@Override
	public int accessLoopbackDrForOffset() throws Exception
	{
		// Shifts a single 1 in bit 0 and finds the first set bit read back. A hit at bit 5 returns
		// 4, and no hit returns 0.
		ByteBuffer read = scan(LOOPBACK, 64, ByteBuffer.wrap(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }), 0);
		for (int bit = 0; bit < 64; bit++)
			if ((read.get(bit / 8) >> (bit % 8) & 1) != 0)
				return Math.max(0, bit - 1);
		return 0;
	}

	@Override
	public ByteBuffer accessLoopbackDr(ByteBuffer pattern, int loopOffset) throws Exception
	{
		// One extra bit beyond pattern plus offset; the write buffer is zero-padded. A 2-byte
		// pattern with offset 4 gives 21 bits in 3 bytes.
		int bits = 8 * pattern.remaining() + loopOffset + 1;
		ByteBuffer write = ByteBuffer.allocate((bits + 7) / 8);
		write.put(pattern).rewind();
		ByteBuffer read = scan(LOOPBACK, bits, write, 0);
		// The buffer is returned with its position at the limit, so callers read it with absolute
		// gets or flip it.
		read.position(read.limit());
		return read;
	}

	@Override
	public void accessControlDr(ControlDr control) throws Exception
	{
		// Writes 4 (bit 2) when a reset is requested. A pulse writes zeros again afterwards, which
		// clears it.
		scan(DEBUG, 3, ByteBuffer.wrap(new byte[] { (byte) (control.resetRequest ? 4 : 0) }), 0);
		if (control.pulse && control.resetRequest)
			scan(DEBUG, 3, ByteBuffer.allocate(1), 0);
	}
}
