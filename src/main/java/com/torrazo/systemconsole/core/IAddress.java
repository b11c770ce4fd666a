package com.torrazo.systemconsole.core;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * An address within a region (its address space).
 */
public interface IAddress
   extends Comparable<IAddress>
{
   public BigInteger getValue();

   /**
    * The low 64 bits of the value.
    */
   public long getLowerValue();

   /**
    * Puts the address's sizeInBytes() bytes at the buffer's position, in the buffer's byte order.
    */
   public void getValue(ByteBuffer buffer);

   public IRegion getAddressSpace();

   /**
    * The number of bytes the address takes when stored.
    */
   public int sizeInBytes();
}
