package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;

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

   @Override
   public String toString()
   {
      return getName() + " [" + getStart() + ", " + getEnd() + ")";
   }
}
