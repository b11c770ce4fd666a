package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;

import java.util.List;

/**
 * Entry to the native JTAG client. Its class object is the monitor that serializes the native
 * calls of AJICable.
 */
final class JTAG
{
	/** How long a cable query waits for the JTAG server. */
	private static final int CABLE_TIMEOUT_MS = 5000;

	private JTAG()
	{
	}

	static JtagCable[] getCables() throws Exception
	{
		List<JtagCable> cables = AJICable.getCables(CABLE_TIMEOUT_MS).getCables();
		return cables.toArray(new JtagCable[cables.size()]);
	}
}
