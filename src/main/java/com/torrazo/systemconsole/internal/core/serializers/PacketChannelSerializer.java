package com.torrazo.systemconsole.internal.core.serializers;

import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.internal.utilities.Serializer;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/**
 * Send and receive IPacketChannel messages on behalf of some other service: SEND_RECEIVE sends the
 * bytes as one packet and answers with the response packet; CLOSE closes the channel.
 */
public class PacketChannelSerializer
   extends Serializer
{
   static final byte SEND_RECEIVE = 0;
   static final byte CLOSE = 1;

   private final IPacketChannel channel;

   public PacketChannelSerializer(IPacketChannel channel)
   {
      this.channel = channel;
      registerCommandCode(SEND_RECEIVE);
      registerCommandCode(CLOSE);
   }

   @Override
   protected ByteBuffer[] dispatch(byte command, ByteBuffer msg) throws Throwable
   {
      switch (command)
      {
      case SEND_RECEIVE:
      {
         Future<ByteBuffer> response = channel.receivePacket(0, 0);
         channel.sendPacket(response, msg.slice(), 0, false);
         return packReturn(response.get());
      }
      case CLOSE:
         channel.close();
         return packVoid();
      default:
         throw new IllegalArgumentException("command not understood");
      }
   }
}
