package com.torrazo.systemconsole.core.services;

/**
 * Makes debug channels for packet claims.
 */
public interface IDebugChannelFactory
   extends IChannelFactory<IDebugChannel, IPacketChannelFactory.PacketClaim>
{
}
