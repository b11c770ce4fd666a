package com.torrazo.systemconsole.core.services;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/**
 * A packet channel to the debug fabric: a command goes to one of its channels and the future gives
 * the response.
 */
public interface IDebugChannel
   extends IPacketChannel
{
   public Future<ByteBuffer> executeCommand(ByteBuffer send, int channelNumber, boolean hardwareWontBlock,
      int expectSize) throws ChannelException;
}
