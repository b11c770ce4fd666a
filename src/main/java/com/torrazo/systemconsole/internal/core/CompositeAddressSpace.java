/*
 * Presents the full 32-bit range, from 0 up to the exclusive end 2^32, as one region whose
 * contents come from its descendant regions. Each read or write finds the first descendant holding
 * the address and hands it the whole buffer.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ICompositeRegion;
import com.torrazo.systemconsole.core.IRegion;

import java.nio.ByteBuffer;

/**
 * A whole 32-bit address space made of the regions getDescendants gives; an access goes to the
 * region that holds its address.
 */
public abstract class CompositeAddressSpace
   extends AbstractRegion
   implements ICompositeRegion<IRegion>
{
   public IAddress createAddress(long address)
   {
      return new Address32(this, address);
   }

   public IAddress getStart()
   {
      return createAddress(0);
   }

   public IAddress getEnd()
   {
      return createAddress(1L << 32);
   }

   public long getLength()
   {
      return 1L << 32;
   }

   /**
    * Linear search in getDescendants order, so with overlapping regions the earliest listed wins;
    * an unmapped address throws IllegalArgumentException.
    */
   protected IRegion findRegion(IAddress address)
   {
      for (IRegion r : getDescendants())
         if (r.containsAddress(address))
            return r;
      throw new IllegalArgumentException("No region of " + getName() + " holds " + address);
   }

   /**
    * Only the start address picks the region, so a buffer running past that region's end is still
    * given to it.
    */
   public void read(IAddress address, ByteBuffer buffer) throws Exception
   {
      findRegion(address).read(address, buffer);
   }

   public void write(IAddress address, ByteBuffer buffer) throws Exception
   {
      findRegion(address).write(address, buffer);
   }
}
