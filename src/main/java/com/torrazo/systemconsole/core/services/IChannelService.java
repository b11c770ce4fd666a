package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemNode;

/**
 * A service on a node that must be opened before use and closed after.
 */
public interface IChannelService
{
   public interface IChannelListener
   {
      public void channelOpened(IChannelService channel);

      public void channelClosed(IChannelService channel);
   }

   public void open() throws Exception;

   public void close();

   public boolean isOpen();

   public ISystemNode getNode();

   /**
    * The service interface this channel serves.
    */
   public Class<? extends IChannelService> getFlavor();

   public void addChannelListener(IChannelListener l);

   public void removeChannelListener(IChannelListener l);
}
