package com.torrazo.systemconsole.core;

import java.math.BigInteger;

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

   public IRegion getAddressSpace();

   /**
    * The number of bytes the address takes when stored.
    */
   public int sizeInBytes();
}
