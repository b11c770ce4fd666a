package com.torrazo.systemconsole.core.services;

import java.util.List;

/**
 * Makes channels of one service for a list of claims.
 */
public interface IChannelFactory<C extends IChannel, K extends IClaim>
{
   public C create(List<K> claims) throws Exception;

   /**
    * The channel type this factory makes.
    */
   public Class<? extends C> getFlavour();
}
