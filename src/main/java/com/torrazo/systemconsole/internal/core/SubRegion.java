/*
 * Describes the slice [start, start + length) of a parent region, using the parent's address
 * space, byte order and storage. The length can be changed after construction, and without a
 * parent, addresses and byte order fall back to this region itself.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A part [start, start + length) of a parent region, in the parent's addresses; reads and writes
 * go to the parent.
 */
public class SubRegion
   extends AbstractRegion
{
   private final String name;
   private final IRegion parent;
   private final long start;
   /**
    * Not final, because setLength can change it after construction.
    */
   private long length;

   /**
    * An empty region at the address; see setLength.
    */
   public SubRegion(IRegion parent, long address)
   {
      // Starts empty with no name, leaving setLength to size it later.
      this(null, parent, address, 0);
   }

   public SubRegion(String name, IRegion parent, IAddress start, IAddress end)
   {
      // The length is the difference of the raw values: start 0x100 and end 0x110 give 16.
      this(name, parent, start.getLowerValue(), end.getLowerValue() - start.getLowerValue());
   }

   private SubRegion(String name, IRegion parent, long start, long length)
   {
      this.name = name;
      this.parent = parent;
      this.start = start;
      this.length = length;
   }

   public IRegion getParent()
   {
      return parent;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Takes an int, so a region resized here spans at most Integer.MAX_VALUE.
    */
   public void setLength(int length)
   {
      this.length = length;
   }

   public long getLength()
   {
      return length;
   }

   @Override
   public long getLengthInBytes()
   {
      // Asks the parent how many bytes lie between start and end; without a parent the raw length
      // is returned.
      return parent != null ? parent.bytesInRange(getStart(), getEnd()) : length;
   }

   public IAddress getStart()
   {
      return createAddress(start);
   }

   public IAddress getEnd()
   {
      return createAddress(start + length);
   }

   public IAddress createAddress(long address)
   {
      // Addresses belong to the parent's space, so they compare and test equal with the parent's
      // own addresses, since Address32 checks space identity.
      return parent != null ? parent.createAddress(address) : new Address32(this, address);
   }

   @Override
   public ByteOrder getByteOrder()
   {
      return parent != null ? parent.getByteOrder() : super.getByteOrder();
   }

   /**
    * The address is already in the parent's space, so it is passed on unchanged.
    */
   public void read(IAddress address, ByteBuffer buffer) throws Exception
   {
      parent.read(address, buffer);
   }

   public void write(IAddress address, ByteBuffer buffer) throws Exception
   {
      parent.write(address, buffer);
   }
}
