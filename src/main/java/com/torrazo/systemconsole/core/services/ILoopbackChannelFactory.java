package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;

import java.util.List;

/**
 * Makes loopback test channels on a connection.
 */
@ISystemPlugin.Service(name = "loopback", isLegacy = false)
public interface ILoopbackChannelFactory extends IChannelFactory<ILoopbackChannel, ILoopbackChannelFactory.LoopbackClaim>
{
	/** The whole connection is claimed by one loopback test. */
	public static class LoopbackClaim implements IClaim
	{
		public boolean isCompatible(IClaim other)
		{
			return !(other instanceof LoopbackClaim);
		}
	}

	ILoopbackChannel create(List<LoopbackClaim> claims) throws Exception;

	Class<? extends ILoopbackChannel> getFlavour();
}
