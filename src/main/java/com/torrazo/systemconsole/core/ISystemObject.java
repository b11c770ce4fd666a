package com.torrazo.systemconsole.core;

/**
 * An object that lives on a node of the system filesystem.
 */
public interface ISystemObject
{
   public ISystemNode getNode();
}
