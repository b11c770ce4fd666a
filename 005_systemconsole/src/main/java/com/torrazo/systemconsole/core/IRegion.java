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
}
