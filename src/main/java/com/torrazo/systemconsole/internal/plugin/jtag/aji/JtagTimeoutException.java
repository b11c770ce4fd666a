package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.ChannelException;

/**
 * A repeated scan did not match within its timeout.
 */
@SuppressWarnings("serial")
public class JtagTimeoutException extends ChannelException
{
	public JtagTimeoutException()
	{
		super("JTAG scan timed out");
	}
}
