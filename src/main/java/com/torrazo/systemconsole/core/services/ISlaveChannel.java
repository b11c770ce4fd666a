/*
 * A master channel aimed at a slave; it redeclares the four IMasterChannel memory methods with the
 * same signatures.
 */
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

public interface ISlaveChannel
   extends IMasterChannel
{
   /**
    * Results arrive through the futures, and a request that cannot be made throws
    * ChannelException.
    */
   public Future<ByteBuffer> readMemory(IAddress address, int n) throws ChannelException;

   public Future<ByteBuffer> readMemory(IAddress address, IMemoryService.TransferSize size) throws ChannelException;

   public Future<Void> writeMemory(IAddress address, ByteBuffer data) throws ChannelException;

   public Future<Void> writeMemory(IAddress address, ByteBuffer data, IMemoryService.TransferSize size)
      throws ChannelException;
}
