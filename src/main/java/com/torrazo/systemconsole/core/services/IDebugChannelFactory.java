package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;

/**
 * Makes debug channels for packet claims.
 */
@ISystemPlugin.Service(name = "debug", isLegacy = false)
public interface IDebugChannelFactory
   extends IChannelFactory<IDebugChannel, IPacketChannelFactory.PacketClaim>
{
}
