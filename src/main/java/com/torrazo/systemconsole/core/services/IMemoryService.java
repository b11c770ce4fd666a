package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes the memory a node can reach.
 */
@com.torrazo.systemconsole.core.ISystemPlugin.Service(name = "memory", isLegacy = false)
public interface IMemoryService
   extends IChannelService
{
   public static enum TransferSize
   {
      TRANSFER_8(1), TRANSFER_16(2), TRANSFER_32(4);

      private final int sizeInBytes;

      private TransferSize(int sizeInBytes)
      {
         this.sizeInBytes = sizeInBytes;
      }

      public int getSizeInBytes()
      {
         return sizeInBytes;
      }
   }

   public ByteOrder getByteOrder();

   public IAddress createAddress(long address);

   public IAddress createRelativeAddressInBytes(IAddress address, int offsetInBytes);

   /**
    * Reads n bytes at the address into the buffer, from its position; returns the count read.
    */
   public int readMemory(IAddress address, ByteBuffer data, int n) throws Exception;

   public void writeMemory(IAddress address, ByteBuffer data, int n) throws Exception;

   /**
    * A single access of the given size.
    */
   public void peek(IAddress address, ByteBuffer data, TransferSize size) throws Exception;

   public void poke(IAddress address, ByteBuffer data, TransferSize size) throws Exception;

   public TransferSize maximumPeekSize();

   public TransferSize maximumPokeSize();
}
