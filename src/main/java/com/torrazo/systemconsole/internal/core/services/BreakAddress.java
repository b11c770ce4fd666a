/*
 * Holds the address of one breakpoint, fixed at construction; ProcessorService bounds its
 * breakpoint type by this class.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;

/**
 * A breakpoint at an address.
 */
public class BreakAddress
{
   private final IAddress address;

   public BreakAddress(IAddress address)
   {
      this.address = address;
   }

   public IAddress getAddress()
   {
      return address;
   }
}
