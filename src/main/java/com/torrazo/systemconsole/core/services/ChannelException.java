package com.torrazo.systemconsole.core.services;

/**
 * A channel or service could not do what was asked.
 */
public class ChannelException
   extends Exception
{
   public ChannelException()
   {
   }

   public ChannelException(String message)
   {
      super(message);
   }

   public ChannelException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public ChannelException(Throwable cause)
   {
      super(cause);
   }
}
