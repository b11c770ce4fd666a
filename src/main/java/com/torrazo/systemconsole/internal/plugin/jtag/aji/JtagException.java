package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.ChannelException;

/**
 * Error reported by the native JTAG client. The native code builds it from the ordinal of its
 * error code and a message.
 */
@SuppressWarnings("serial")
public class JtagException extends ChannelException
{
	public enum AjiError
	{
		FAILURE, TIMEOUT, BAD_JTAG_CHAIN, CHAIN_IN_USE, CHAINS_CLAIMED, UNIMPLEMENTED, SERVER_ACTIVE
	}

	private final AjiError code;

	JtagException(int code, String message)
	{
		super(message);
		this.code = AjiError.values()[code];
	}

	public AjiError getCode()
	{
		return code;
	}
}
