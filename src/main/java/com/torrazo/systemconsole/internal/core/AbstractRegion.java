/*
 * Supplies default region behaviour on top of a subclass's start, end, length, read and write: one
 * byte per address, little-endian order and no descendants. Whole-region values go through
 * getValue and setValue. The primitive accessors build on these and pick the integer width from
 * the byte length. Subregions are SubRegion objects that refer back to this region.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/**
 * Base of the regions: one address a byte unless a subclass says otherwise.
 */
public abstract class AbstractRegion
   implements IRegion
{
   public long getLengthInBytes()
   {
      return getLength();
   }

   public ByteOrder getByteOrder()
   {
      return ByteOrder.LITTLE_ENDIAN;
   }

   public boolean containsAddress(IAddress address)
   {
      // Half-open range: with start 0x100 and end 0x104, 0x103 is inside and 0x104 is not.
      return address.compareTo(getStart()) >= 0 && address.compareTo(getEnd()) < 0;
   }

   public IAddress createRelativeAddress(int offset)
   {
      return createAddress(getStart().getLowerValue() + offset);
   }

   public IAddress createRelativeAddressInBytes(IAddress address, int offsetInBytes)
   {
      return createAddress(address.getLowerValue() + offsetInBytes);
   }

   public int bytesInRange(IAddress start, IAddress end)
   {
      return (int) (end.getLowerValue() - start.getLowerValue());
   }

   public List<IRegion> getDescendants()
   {
      return Collections.emptyList();
   }

   public ByteBuffer createBuffer(int sizeInBytes)
   {
      return ByteBuffer.allocate(sizeInBytes).order(getByteOrder());
   }

   public ByteBuffer getValue() throws Exception
   {
      ByteBuffer b = createBuffer((int) getLengthInBytes());
      read(getStart(), b);
      // Flip makes the filled buffer readable from position 0, which getPrimitiveUnsignedValue
      // relies on.
      b.flip();
      return b;
   }

   public void setValue(ByteBuffer value) throws Exception
   {
      write(getStart(), value);
   }

   public long getPrimitiveUnsignedValue() throws Exception
   {
      ByteBuffer b = getValue();
      // Masks keep narrower values unsigned, so a 1-byte region holding 0xFF gives 255, not -1. An
      // 8-byte value is returned unmasked and may be negative.
      switch (b.remaining())
      {
      case 1:
         return b.get() & 0xFFL;
      case 2:
         return b.getShort() & 0xFFFFL;
      case 4:
         return b.getInt() & 0xFFFFFFFFL;
      case 8:
         return b.getLong();
      default:
         throw new Exception("A region of " + b.remaining() + " bytes has no primitive value");
      }
   }

   public void setPrimitiveValue(long value) throws Exception
   {
      // Narrowing casts keep only the low bytes, so 0x1234 in a 1-byte region writes 0x34.
      ByteBuffer b = createBuffer((int) getLengthInBytes());
      switch (b.capacity())
      {
      case 1:
         b.put((byte) value);
         break;
      case 2:
         b.putShort((short) value);
         break;
      case 4:
         b.putInt((int) value);
         break;
      case 8:
         b.putLong(value);
         break;
      default:
         throw new Exception("A region of " + b.capacity() + " bytes has no primitive value");
      }
      b.flip();
      setValue(b);
   }

   public IRegion createSubRegion(String name, IAddress start, IAddress end)
   {
      return new SubRegion(name, this, start, end);
   }

   public IRegion createSubRegionInBytes(String name, IAddress start, int lengthInBytes)
   {
      // The end is start plus lengthInBytes, giving [start, start + lengthInBytes).
      return new SubRegion(name, this, start, createRelativeAddressInBytes(start, lengthInBytes));
   }

   @Override
   public String toString()
   {
      return getName() + " [" + getStart() + ", " + getEnd() + ")";
   }
}
