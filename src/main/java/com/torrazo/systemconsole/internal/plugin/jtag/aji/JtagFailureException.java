package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.ChannelException;

import java.nio.ByteBuffer;

/**
 * A repeated scan read the failure value (the caller's read buffer, if any, holds the data).
 */
@SuppressWarnings("serial")
public class JtagFailureException extends ChannelException
{
	public JtagFailureException(ByteBuffer read)
	{
		super("JTAG scan matched the failure value");
	}
}
