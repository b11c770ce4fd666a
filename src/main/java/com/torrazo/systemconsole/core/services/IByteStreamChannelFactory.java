package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.utilities.ByteStreamChannelDecorator;

/**
 * Makes byte stream channels; while one is open the factory's driver runs.
 */
@ISystemPlugin.Service(name = "bytestream", isLegacy = false, isScriptable = true,
   secondaryInterfaces = { IByteStreamChannel.class, ByteStreamChannelDecorator.class })
public interface IByteStreamChannelFactory
   extends IChannelFactory<IByteStreamChannel, IClaim>
{
}
