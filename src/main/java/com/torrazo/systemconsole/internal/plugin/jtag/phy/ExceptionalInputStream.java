package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Passes reads on until an exception is injected; from then on reads, also those already
 * waiting for data, throw it.
 */
class ExceptionalInputStream extends InputStream
{
	private final InputStream in;
	private volatile IOException exception;

	ExceptionalInputStream(InputStream in)
	{
		this.in = in;
	}

	public synchronized void injectException(IOException e)
	{
		exception = e;
		notifyAll();
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		while (len > 0 && exception == null && in.available() == 0)
		{
			synchronized (this)
			{
				try
				{
					wait(10);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
		}
		if (exception != null)
			throw exception;
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException
	{
		return in.available();
	}
}
