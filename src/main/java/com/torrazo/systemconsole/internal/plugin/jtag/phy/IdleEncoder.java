package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Escapes the bytes that equal the idle or escape character: the escape character is written,
 * then the byte XOR 0x20, so that idle characters can pad the stream.
 */
class IdleEncoder extends FilterOutputStream
{
	IdleEncoder(OutputStream out)
	{
		super(out);
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		byte[] encoded = new byte[2 * len];
		int n = 0;
		for (int i = off; i < off + len; i++)
		{
			if (b[i] == JTAGPhy.IDLE_CHARACTER || b[i] == JTAGPhy.ESCAPE_CHARACTER)
			{
				encoded[n++] = JTAGPhy.ESCAPE_CHARACTER;
				encoded[n++] = (byte) (b[i] ^ 0x20);
			}
			else
				encoded[n++] = b[i];
		}
		out.write(encoded, 0, n);
	}
}
