/*
 * Describes a region whose bounds are the lowest start and highest end among its descendants,
 * while addresses, byte order and data access all go through the ancestor. The descendants are
 * rebuilt by createDescendants on every bounds or list query.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ICompositeRegion;
import com.torrazo.systemconsole.core.IRegion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A region spanning the regions that createDescendants gives, in the addresses of an ancestor
 * region; reads and writes go to the ancestor.
 */
public abstract class CompositeRegion<T extends IRegion>
   extends AbstractRegion
   implements ICompositeRegion<T>
{
   /**
    * Supplies the address space, byte order and storage; the descendants only fix the bounds.
    */
   private final IRegion ancestor;

   public CompositeRegion(IRegion ancestor)
   {
      this.ancestor = ancestor;
   }

   protected abstract List<T> createDescendants();

   @Override
   public List<IRegion> getDescendants()
   {
      // Copies into a new list each call, so callers can change it without touching the
      // descendants.
      return new ArrayList<IRegion>(createDescendants());
   }

   public IAddress getStart()
   {
      IAddress start = null;
      // Null descendants are skipped; with none left the ancestor's start is used.
      for (IRegion r : createDescendants())
         if (r != null && (start == null || r.getStart().compareTo(start) < 0))
            start = r.getStart();
      return start != null ? start : ancestor.getStart();
   }

   public IAddress getEnd()
   {
      IAddress end = null;
      for (IRegion r : createDescendants())
         if (r != null && (end == null || r.getEnd().compareTo(end) > 0))
            end = r.getEnd();
      // With no descendants the end also falls back to the ancestor's start, so start equals end
      // and getLength gives 0.
      return end != null ? end : ancestor.getStart();
   }

   public long getLength()
   {
      // Example: descendants spanning 0x100–0x140 and 0x200–0x210 give 0x210 - 0x100 = 0x110, gap
      // included.
      return getEnd().getLowerValue() - getStart().getLowerValue();
   }

   public IAddress createAddress(long address)
   {
      return ancestor.createAddress(address);
   }

   @Override
   public ByteOrder getByteOrder()
   {
      return ancestor.getByteOrder();
   }

   public void read(IAddress address, ByteBuffer buffer) throws Exception
   {
      ancestor.read(address, buffer);
   }

   public void write(IAddress address, ByteBuffer buffer) throws Exception
   {
      ancestor.write(address, buffer);
   }
}
