/*
 * A ChannelException for a closed channel; when no message is given, the message "Channel closed"
 * is used.
 */
package com.torrazo.systemconsole.core.services;

/**
 * The channel has been closed.
 */
public class ChannelClosedException
   extends ChannelException
{
   public ChannelClosedException()
   {
      super("Channel closed");
   }

   public ChannelClosedException(String message)
   {
      super(message);
   }

   /**
    * Keeps the default message and attaches the cause.
    */
   public ChannelClosedException(Throwable cause)
   {
      super("Channel closed", cause);
   }
}
