package com.torrazo.systemconsole.core.services;

/**
 * Holds the Tcl commands of a service; wrapChannel gives the object they run on for a claimed
 * channel.
 */
public interface IChannelDecorator<C extends IChannel>
{
   public Object wrapChannel(C channel);
}
