package com.torrazo.systemconsole.internal.core.phyhelper;

import java.nio.ByteBuffer;

/**
 * Frames packets in a byte stream and back. 0x7C and the channel number (7 bits a byte, most
 * significant first, bit 7 set on all but the last byte) select a channel, 0x7A starts a packet,
 * 0x7B comes before its last byte, and 0x7D is put before a byte equal to one of these four,
 * which is then sent XOR 0x20. MGMT streams carry no channel numbers.
 */
public class PacketStreamEncoder
{
	public enum EscapeMode { PACKET, MGMT }

	public interface IDecodeCallbacks
	{
		int getExpectedReceiveSize(int channel);

		void processResponsePacket(int channel, ByteBuffer data);
	}

	private static final int SOP = 0x7A, EOP = 0x7B, CHANNEL = 0x7C, ESCAPE = 0x7D;

	private final EscapeMode mode;
	private boolean escape, inChannel, last, inPacket;
	private int channel;
	private ByteBuffer packet;

	public PacketStreamEncoder(boolean mgmt)
	{
		this(mgmt ? EscapeMode.MGMT : EscapeMode.PACKET);
	}

	public PacketStreamEncoder(EscapeMode mode)
	{
		this.mode = mode;
	}

	/** Frames the remaining bytes of data as one packet; the result is array-backed. */
	public ByteBuffer encode(int channel, ByteBuffer data)
	{
		int n = data.remaining();
		ByteBuffer out = ByteBuffer.allocate(2 * n + 16);
		if (mode == EscapeMode.PACKET)
		{
			out.put((byte) CHANNEL);
			for (int shift = 28; shift > 0; shift -= 7)
				if ((channel >>> shift) != 0)
					putEscaped(out, 0x80 | ((channel >>> shift) & 0x7F));
			putEscaped(out, channel & 0x7F);
		}
		out.put((byte) SOP);
		for (int i = 0; i < n; i++)
		{
			if (i == n - 1)
				out.put((byte) EOP);
			putEscaped(out, data.get() & 0xFF);
		}
		out.flip();
		return out;
	}

	private static void putEscaped(ByteBuffer out, int b)
	{
		if (b >= SOP && b <= ESCAPE)
		{
			out.put((byte) ESCAPE);
			b ^= 0x20;
		}
		out.put((byte) b);
	}

	/** Decodes n bytes of the stream; returns the number of packets completed. */
	public int decode(byte[] buffer, int offset, int n, IDecodeCallbacks callbacks)
	{
		int packets = 0;
		for (int i = offset; i < offset + n; i++)
		{
			int b = buffer[i] & 0xFF;
			if (escape)
			{
				escape = false;
				b ^= 0x20;
			}
			else if (b == ESCAPE)
			{
				escape = true;
				continue;
			}
			else if (b == CHANNEL && mode == EscapeMode.PACKET)
			{
				inChannel = true;
				channel = 0;
				continue;
			}
			else if (b == SOP)
			{
				inChannel = false;
				inPacket = true;
				last = false;
				packet = ByteBuffer.allocate(Math.max(1, callbacks.getExpectedReceiveSize(channel)));
				continue;
			}
			else if (b == EOP)
			{
				last = true;
				continue;
			}
			if (inChannel)
			{
				channel = (channel << 7) | (b & 0x7F);
				inChannel = (b & 0x80) != 0;
				continue;
			}
			if (!inPacket)
				continue;
			if (!packet.hasRemaining())
			{
				ByteBuffer bigger = ByteBuffer.allocate(2 * packet.capacity());
				packet.flip();
				packet = bigger.put(packet);
			}
			packet.put((byte) b);
			if (last)
			{
				inPacket = false;
				packet.flip();
				callbacks.processResponsePacket(channel, packet);
				packets++;
			}
		}
		return packets;
	}
}
