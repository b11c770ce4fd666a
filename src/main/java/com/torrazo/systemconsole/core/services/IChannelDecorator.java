package com.torrazo.systemconsole.core.services;

/**
 * Holds the Tcl commands of a service; wrapChannel gives it the claimed channel they run on.
 */
public interface IChannelDecorator<C extends IChannel>
{
   public void wrapChannel(C channel) throws Exception;
}
