package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IRescanRequest;

import java.util.List;

/**
 * Marks a node whose connections can be scanned again: a rescan request fired on it
 * (nodeChanged with IRescanRequest.class) reaches the attached listeners.
 */
public class RescanSource
{
   public static final RescanSource SOURCE = new RescanSource();

   public interface IRescanListener
   {
      public void rescanRequest();
   }

   public static void attachListener(ISystemNode node, final IRescanListener listener)
   {
      node.addNodeListener(new ISystemNode.INodeListener2()
      {
         public void childrenAdded(ISystemNode parent, List<ISystemNode> children)
         {
         }

         public void childrenRemoved(ISystemNode parent, List<ISystemNode> children)
         {
         }

         public void nodeChanged(ISystemNode parent, Object state)
         {
            if (state == IRescanRequest.class)
               listener.rescanRequest();
         }
      });
   }
}
