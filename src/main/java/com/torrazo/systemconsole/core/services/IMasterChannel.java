package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/**
 * A memory-mapped master: reads and writes complete through the returned futures.
 */
public interface IMasterChannel
   extends IChannel
{
   public IMasterChannelFactory getFactory();

   public Future<ByteBuffer> readMemory(IAddress address, int n) throws ChannelException;

   public Future<ByteBuffer> readMemory(IAddress address, IMemoryService.TransferSize size) throws ChannelException;

   public Future<Void> writeMemory(IAddress address, ByteBuffer data) throws ChannelException;

   public Future<Void> writeMemory(IAddress address, ByteBuffer data, IMemoryService.TransferSize size)
      throws ChannelException;

   /**
    * Reads the memory and tells whether it holds the expected bytes.
    */
   public Future<Boolean> verifyMemory(IAddress address, ByteBuffer expect) throws ChannelException;
}
