package com.torrazo.systemconsole.core.services;

/**
 * The channel is in use by another client.
 */
public class ChannelBusyException
   extends ChannelException
{
   public ChannelBusyException()
   {
      super("Channel busy");
   }

   public ChannelBusyException(String message)
   {
      super(message);
   }
}
