package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;

/**
 * Node listener helpers.
 */
public class AbstractNodeListener
{
   /**
    * Adds the listener to the node and tells it of the children the node already has.
    */
   public static void attach(ISystemNode node, ISystemNode.INodeListener listener)
   {
      node.addNodeListener(listener);
      if (!node.getChildren().isEmpty())
         listener.childrenAdded(node, node.getChildren());
   }
}
