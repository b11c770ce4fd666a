package com.torrazo.systemconsole.core;

/**
 * Provided as a {@link com.torrazo.service.Service}; adds its nodes below the root when the
 * filesystem is made.
 */
public interface ISystemNodeProvider
{
   public void addInitialNodes(ISystemNode root);
}
