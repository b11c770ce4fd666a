package com.torrazo.systemconsole.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * A range of addresses [start, end) that can be read and written, with regions inside it.
 */
public interface IRegion
{
   public String getName();

   public IAddress getStart();

   /**
    * The first address past the region.
    */
   public IAddress getEnd();

   /**
    * The number of addresses in the region.
    */
   public long getLength();

   public long getLengthInBytes();

   public ByteOrder getByteOrder();

   public boolean containsAddress(IAddress address);

   public IAddress createAddress(long address);

   public IAddress createRelativeAddress(int offset);

   public IAddress createRelativeAddressInBytes(IAddress address, int offsetInBytes);

   public int bytesInRange(IAddress start, IAddress end);

   public List<IRegion> getDescendants();

   public void read(IAddress address, ByteBuffer buffer) throws Exception;

   public void write(IAddress address, ByteBuffer buffer) throws Exception;

   public ByteBuffer createBuffer(int sizeInBytes);

   /**
    * The bytes of the whole region, ready to read.
    */
   public ByteBuffer getValue() throws Exception;

   public void setValue(ByteBuffer value) throws Exception;

   /**
    * The value of a 1, 2, 4 or 8 byte region as an unsigned number.
    */
   public long getPrimitiveUnsignedValue() throws Exception;

   public void setPrimitiveValue(long value) throws Exception;

   /**
    * A region [start, end) inside this one.
    */
   public IRegion createSubRegion(String name, IAddress start, IAddress end);

   public IRegion createSubRegionInBytes(String name, IAddress start, int lengthInBytes);
}
