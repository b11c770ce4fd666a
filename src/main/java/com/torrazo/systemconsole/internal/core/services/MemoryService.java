/*
 * Supplies the memory service calls that go through an IRegion, which the subclass builds in
 * createRegion on first use. Addresses, byte order and start come from that region. readMemory and
 * writeMemory bound a buffer to n bytes around the region call. poke is left to the subclass
 * through doPoke.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.ChannelService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the memory services: addresses, byte order and bulk accesses go through the region that
 * the subclass creates.
 */
public abstract class MemoryService
   extends ChannelService
   implements IMemoryService
{
   private IRegion region;

   protected MemoryService(ISystemNode node)
   {
      super(node);
   }

   protected abstract IRegion createRegion();

   public Class<? extends IChannelService> getFlavor()
   {
      return IMemoryService.class;
   }

   /**
    * Synchronized so concurrent first calls create only one region; if createRegion returns null,
    * the next call tries again.
    */
   protected synchronized IRegion getRegion()
   {
      if (region == null)
         region = createRegion();
      return region;
   }

   public IAddress getStart()
   {
      return getRegion().getStart();
   }

   public ByteOrder getByteOrder()
   {
      return getRegion().getByteOrder();
   }

   public IAddress createAddress(long address)
   {
      return getRegion().createAddress(address);
   }

   public IAddress createRelativeAddressInBytes(IAddress address, int offsetInBytes)
   {
      return getRegion().createRelativeAddressInBytes(address, offsetInBytes);
   }

   public int readMemory(IAddress address, ByteBuffer data, int n) throws Exception
   {
      // Narrows the limit so the region sees at most n bytes from the current position, e.g.
      // position 2, limit 10 and n 4 give limit 6. The finally restores 10 even when read throws.
      // The return is n whatever the region consumed.
      int limit = data.limit();
      data.limit(data.position() + n);
      try
      {
         getRegion().read(address, data);
      }
      finally
      {
         data.limit(limit);
      }
      return n;
   }

   public void writeMemory(IAddress address, ByteBuffer data, int n) throws Exception
   {
      // Routed through doWrite so a subclass can override the write while callers keep this entry
      // point.
      doWrite(address, data, n);
   }

   protected void doWrite(IAddress address, ByteBuffer data, int n) throws Exception
   {
      int limit = data.limit();
      data.limit(data.position() + n);
      try
      {
         getRegion().write(address, data);
      }
      finally
      {
         data.limit(limit);
      }
   }

   public void poke(IAddress address, ByteBuffer data, TransferSize size) throws Exception
   {
      doPoke(address, data, size);
   }

   protected abstract void doPoke(IAddress address, ByteBuffer data, TransferSize size) throws Exception;
}
