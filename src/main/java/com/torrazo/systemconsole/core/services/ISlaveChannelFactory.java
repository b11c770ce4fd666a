/*
 * Makes slave channels from master claims and gives the slave's endianness, its address form and
 * its size.
 */
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;

import java.math.BigInteger;
import java.util.List;

public interface ISlaveChannelFactory
{
   public ISlaveChannel create(List<IMasterChannelFactory.MasterClaim> claims) throws Exception;

   public IMasterChannelFactory.EndianFlavour getEndianFlavour();

   public IAddress createAddress(long value);

   /**
    * The size is a BigInteger, so it may exceed the range of a long.
    */
   public BigInteger getSize();
}
