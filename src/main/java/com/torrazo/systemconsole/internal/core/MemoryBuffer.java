/*
 * Maps a byte buffer onto addresses starting at base, so base + i is byte i and the region ends at
 * base + limit. Each read or write works on a duplicate view cut to the requested bytes, leaving
 * the shared buffer's own position and limit alone.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A region held in a byte buffer: address base + i is byte i of the buffer (up to its limit).
 */
public class MemoryBuffer
   extends AbstractRegion
{
   private final String name;
   private final long base;
   private final ByteBuffer storage;

   public MemoryBuffer(String name, long base, ByteBuffer storage)
   {
      this.name = name;
      this.base = base;
      this.storage = storage;
   }

   /**
    * The buffer itself (not a copy); its position is the caller's to use.
    */
   public ByteBuffer getUnderlyingStorage()
   {
      return storage;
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
      return createAddress(base);
   }

   public IAddress getEnd()
   {
      return createAddress(base + storage.limit());
   }

   public long getLength()
   {
      // Length is the limit, not the capacity, so bytes beyond the limit are not part of the
      // region.
      return storage.limit();
   }

   @Override
   public ByteOrder getByteOrder()
   {
      return storage.order();
   }

   /**
    * Returns a view of n bytes at the address, bounds-checked against the limit. Example: base
    * 0x1000, limit 16, address 0x100C, n 4 gives offset 12 and 12 + 4 = 16, which fits; n 5 throws
    * IllegalArgumentException.
    */
   private ByteBuffer at(IAddress address, int n)
   {
      long offs = address.getLowerValue() - base;
      if (offs < 0 || offs + n > storage.limit())
         throw new IllegalArgumentException(address + " + " + n + " lies outside " + this);
      // The duplicate shares the bytes but has its own position and limit, so narrowing it does
      // not disturb storage.
      ByteBuffer b = storage.duplicate();
      b.position((int) offs);
      b.limit((int) offs + n);
      return b;
   }

   public void read(IAddress address, ByteBuffer buffer) throws Exception
   {
      // Reads exactly buffer.remaining() bytes and advances the caller's buffer by that many.
      buffer.put(at(address, buffer.remaining()));
   }

   public void write(IAddress address, ByteBuffer buffer) throws Exception
   {
      at(address, buffer.remaining()).put(buffer);
   }
}
