package com.torrazo.systemconsole.core.services;

/**
 * A channel made by an IChannelFactory for a list of claims; it stays usable until closed.
 */
public interface IChannel
{
   public interface Listener
   {
      public void channelClosed(IChannel channel, Exception reason);
   }

   public void close();

   public boolean isOpen();

   public void addListener(Listener l);

   public void removeListener(Listener l);
}
