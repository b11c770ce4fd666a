package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Undoes IdleEncoder: idle characters are dropped and an escape character gives the next byte
 * XOR 0x20.
 */
class IdleDecoder extends InputStream
{
	private final InputStream in;

	IdleDecoder(InputStream in)
	{
		this.in = in;
	}

	@Override
	public int read() throws IOException
	{
		int b;
		do
		{
			b = in.read();
		}
		while (b == JTAGPhy.IDLE_CHARACTER);
		if (b == JTAGPhy.ESCAPE_CHARACTER)
		{
			b = in.read();
			if (b >= 0)
				b ^= 0x20;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		int n = 0;
		do
		{
			int c = read();
			if (c < 0)
				return n == 0 ? -1 : n;
			b[off + n++] = (byte) c;
		}
		while (n < len && in.available() > 0);
		return n;
	}

	@Override
	public int available() throws IOException
	{
		return in.available();
	}
}
