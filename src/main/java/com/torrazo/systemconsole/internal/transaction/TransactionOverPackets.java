/*
 * Runs memory transactions by encoding each request as a packet on one channel and writing it. It
 * then feeds the input stream byte by byte through the same encoder until a packet for that
 * channel is decoded. execute is synchronized, so only one request and its response are in flight
 * at a time. The response field carries the packet out of the decode callback. Reads copy the
 * returned bytes, and writes report the size field of a header-sized response.
 */
package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.internal.core.phyhelper.PacketStreamEncoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Transactions sent as packets on one channel of a byte stream, one response packet each: the
 * data for a read, a 4-byte header (size in bytes 2 and 3) otherwise.
 */
public class TransactionOverPackets implements ITransaction
{
	private final InputStream in;
	private final OutputStream out;
	private final int channel;
	private final PacketStreamEncoder encoder = new PacketStreamEncoder(false);
	/**
	 * Cleared before each wait and set only by the decode callback.
	 */
	private ByteBuffer response;

	public TransactionOverPackets(InputStream in, OutputStream out, int channel)
	{
		this.in = in;
		this.out = out;
		this.channel = channel;
	}

	@Override
	public int readMemory(TransactionType type, long address, ByteBuffer data) throws Exception
	{
		ByteBuffer result = execute(type, address, data.remaining(), null);
		// If 16 bytes are asked for and 8 come back, 8 are copied and data keeps 8 remaining.
		int n = Math.min(result.remaining(), data.remaining());
		result.limit(result.position() + n);
		data.put(result);
		return n;
	}

	@Override
	public int writeMemory(TransactionType type, long address, ByteBuffer data) throws Exception
	{
		ByteBuffer result = execute(type, address, data.remaining(), data);
		// A response of any other length counts as 0 bytes written. Bytes 2 and 3 are read in the
		// buffer's byte order.
		return result.remaining() == TransactoMasterChannel.RESPONSE_PACKET_HEADER_SIZE ? result.getShort(2) & 0xFFFF : 0;
	}

	@Override
	public void noTransaction() throws Exception
	{
		execute(TransactionType.NoTransaction, 0, 0, null);
	}

	private synchronized ByteBuffer execute(TransactionType type, long address, int size, ByteBuffer data)
			throws IOException
	{
		ByteBuffer request = ByteBuffer.allocate(TransactoMasterChannel.REQUEST_PACKET_HEADER_SIZE + (data != null ? size : 0));
		// The header is type, a zero byte, a 16-bit size and the low 32 bits of the address. Only
		// writes append their data.
		request.put((byte) type.getTypeValue()).put((byte) 0).putShort((short) size).putInt((int) address);
		if (data != null)
			request.put(data);
		request.flip();
		ByteBuffer packet = encoder.encode(channel, request);
		out.write(packet.array(), packet.arrayOffset() + packet.position(), packet.remaining());
		out.flush();
		response = null;
		byte[] buffer = new byte[1];
		while (response == null)
		{
			int b = in.read();
			// If the stream ends before a response, the read cannot complete.
			if (b < 0)
				throw new EOFException("Byte stream closed");
			buffer[0] = (byte) b;
			encoder.decode(buffer, 0, 1, new PacketStreamEncoder.IDecodeCallbacks()
			{
				@Override
				public int getExpectedReceiveSize(int cid)
				{
					return 64;
				}

				@Override
				public void processResponsePacket(int cid, ByteBuffer received)
				{
					// Packets for other channels are dropped, and waiting continues.
					if (cid == channel)
						response = received;
				}
			});
		}
		return response;
	}
}
