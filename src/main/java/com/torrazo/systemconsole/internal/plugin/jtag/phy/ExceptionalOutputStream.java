package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes on until an exception is injected; from then on every write throws it.
 */
class ExceptionalOutputStream extends FilterOutputStream
{
	private volatile IOException exception;

	ExceptionalOutputStream(OutputStream out)
	{
		super(out);
	}

	public void injectException(IOException e)
	{
		exception = e;
	}

	@Override
	public void write(int b) throws IOException
	{
		check();
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		check();
		out.write(b, off, len);
	}

	private void check() throws IOException
	{
		if (exception != null)
			throw exception;
	}
}
