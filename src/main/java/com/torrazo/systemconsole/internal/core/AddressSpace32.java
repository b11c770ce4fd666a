package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;

/**
 * A 32-bit address space of byte addresses [start, start + length); a negative length runs to the
 * end of the 32-bit range.
 */
public abstract class AddressSpace32
   extends AbstractRegion
{
   private final String name;
   private final long start;
   private final long length;

   public AddressSpace32(String name, long start, long length)
   {
      this.name = name;
      this.start = start;
      this.length = length < 0 ? (1L << 32) - start : length;
   }

   public String getName()
   {
      return name;
   }

   public IAddress createAddress(long address)
   {
      return new Address32(this, address);
   }

   public IAddress getStart()
   {
      return createAddress(start);
   }

   public IAddress getEnd()
   {
      return createAddress(start + length);
   }

   public long getLength()
   {
      return length;
   }

   @Override
   public boolean containsAddress(IAddress address)
   {
      long a = address.getLowerValue();
      return a >= start && a < start + length;
   }
}
