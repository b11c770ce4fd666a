package com.torrazo.systemconsole.core.services;

import java.util.List;

/**
 * Makes channels to the debug registers of a JTAG phy.
 */
public interface IJtagDebugChannelFactory extends IChannelFactory<IJtagDebugChannel, IJtagDebugChannelFactory.JtagDebugClaim>
{
	/** A claim on the debug registers; resetSystem needs one that allows reset. */
	public static class JtagDebugClaim implements IClaim
	{
		private final boolean allowReset;

		public JtagDebugClaim(boolean allowReset)
		{
			this.allowReset = allowReset;
		}

		public boolean isAllowReset()
		{
			return allowReset;
		}

		/** Only one claim may allow reset. */
		public boolean isCompatible(IClaim other)
		{
			return !(other instanceof JtagDebugClaim) || !(allowReset && ((JtagDebugClaim) other).allowReset);
		}
	}

	IJtagDebugChannel create(List<JtagDebugClaim> claims) throws Exception;

	Class<IJtagDebugChannel> getFlavour();
}
