package com.torrazo.systemconsole.core;

/**
 * Called before a service command runs on a node, so the service can be opened on demand.
 */
public interface ICommandAutoOpenHandler
{
   public void autoOpenService(ISystemNode node, IService service);
}
