package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemObject;

/**
 * Base of the objects that live on a node.
 */
public class SystemObject
   implements ISystemObject
{
   protected final ISystemNode node;

   public SystemObject(ISystemNode node)
   {
      this.node = node;
   }

   public ISystemNode getNode()
   {
      return node;
   }
}
