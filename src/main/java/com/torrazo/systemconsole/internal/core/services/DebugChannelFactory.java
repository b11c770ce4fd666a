/*
 * Adapts a packet channel factory to debug channels. create opens one packet channel with the
 * given claims and wraps it. The wrapper forwards every call to that channel, except
 * executeCommand, which pairs a receive with a send on one channel number. Closing the debug
 * channel closes the packet channel it owns.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory.PacketClaim;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Debug channels over the packet channels of a packet channel factory: a command is a packet sent
 * on a channel number, its response the packet received back there.
 */
public class DebugChannelFactory
   implements IDebugChannelFactory
{
   private final IPacketChannelFactory packets;

   public DebugChannelFactory(IPacketChannelFactory packets)
   {
      this.packets = packets;
   }

   public Class<IDebugChannel> getFlavour()
   {
      return IDebugChannel.class;
   }

   public IDebugChannel create(List<PacketClaim> claims) throws Exception
   {
      // The packet channel is created before the wrapper, so a failing create throws here and no
      // debug channel is returned.
      final IPacketChannel channel = packets.create(claims);
      return new IDebugChannel()
      {
         public Future<ByteBuffer> executeCommand(ByteBuffer send, int channelNumber, boolean hardwareWontBlock,
            int expectSize) throws ChannelException
         {
            // The response future must exist before sending, because sendPacket takes it as its
            // first argument to tie the reply to this command. The same future is returned,
            // completing with the reply of up to expectSize bytes on channelNumber.
            Future<ByteBuffer> response = channel.receivePacket(channelNumber, expectSize);
            channel.sendPacket(response, send, channelNumber, hardwareWontBlock);
            return response;
         }

         public void acceptAsync(int req, int rsp, int timeout, int acceptors) throws ChannelException
         {
            channel.acceptAsync(req, rsp, timeout, acceptors);
         }

         public void acceptAsync(int req, int rsp, int acceptors, IPacketAsyncHandler handler) throws ChannelException
         {
            channel.acceptAsync(req, rsp, acceptors, handler);
         }

         public Future<ByteBuffer> receivePacket(int req, int rsp) throws ChannelException
         {
            return channel.receivePacket(req, rsp);
         }

         public void sendPacket(Future<ByteBuffer> in, ByteBuffer out, int req, boolean callBack) throws ChannelException
         {
            channel.sendPacket(in, out, req, callBack);
         }

         public void lock(boolean lock) throws ChannelException
         {
            channel.lock(lock);
         }

         // Closes the single underlying packet channel, which isOpen and the listener methods also
         // report on.
         public void close()
         {
            channel.close();
         }

         public boolean isOpen()
         {
            return channel.isOpen();
         }

         public void addListener(IChannel.Listener l)
         {
            channel.addListener(l);
         }

         public void removeListener(IChannel.Listener l)
         {
            channel.removeListener(l);
         }
      };
   }
}
