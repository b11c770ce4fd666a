/*
 * Holds one address of a 32-bit space as an unsigned long, together with the region it belongs to.
 * Comparison works on numeric value only, while equality also needs the same space object.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * A 32-bit address, kept as an unsigned value (the end of a full space is 2^32).
 */
public class Address32
   implements IAddress
{
   private final long value;
   private final IRegion space;

   public Address32(long value)
   {
      this(null, value);
   }

   public Address32(IRegion space, long value)
   {
      this.space = space;
      // A negative value is taken as a 32-bit pattern, so -1 becomes 0xFFFFFFFF (4294967295);
      // non-negative values are kept whole, so a space end of 2^32 stays representable.
      this.value = value < 0 ? value & 0xFFFFFFFFL : value;
   }

   public BigInteger getValue()
   {
      return BigInteger.valueOf(value);
   }

   public long getLowerValue()
   {
      return value;
   }

   public void getValue(ByteBuffer buffer)
   {
      // Only the low 32 bits are written, in the buffer's byte order, and the position advances by
      // four.
      buffer.putInt((int) value);
   }

   public IRegion getAddressSpace()
   {
      return space;
   }

   public int sizeInBytes()
   {
      return 4;
   }

   public int compareTo(IAddress o)
   {
      return getValue().compareTo(o.getValue());
   }

   @Override
   public boolean equals(Object o)
   {
      // Spaces are compared by identity, so equal values in two distinct region objects are
      // unequal.
      return o instanceof IAddress && ((IAddress) o).getValue().equals(getValue())
         && ((IAddress) o).getAddressSpace() == getAddressSpace();
   }

   @Override
   public int hashCode()
   {
      return (int) (value ^ (value >>> 32));
   }

   @Override
   public String toString()
   {
      return String.format("0x%08x", value);
   }
}
