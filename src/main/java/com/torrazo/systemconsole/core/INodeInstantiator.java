package com.torrazo.systemconsole.core;

/**
 * A node that can make the node standing for it in an instance of its design.
 */
public interface INodeInstantiator
{
   ISystemNode instantiate();
}
