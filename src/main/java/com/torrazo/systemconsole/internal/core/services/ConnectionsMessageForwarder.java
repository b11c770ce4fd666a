package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem.WellKnownLocation;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IRescanRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes a message to every node of the connection tree that takes it: REFRESH asks the cable
 * providers and the scan sources to scan their connections again.
 */
public class ConnectionsMessageForwarder
{
   public static enum Message
   {
      REFRESH
   }

   public static void sendMessage(ISystemConsole sysc, Message message, Object... args)
   {
      if (message != Message.REFRESH)
         return;
      ISystemNode connections = sysc.getVirtualFilesystem().getConnectionPoint(WellKnownLocation.connections);
      connections.fireNodeChanged(IRescanRequest.class);
      forward(connections, new HashSet<ISystemNode>());
   }

   private static void forward(ISystemNode node, Set<ISystemNode> seen)
   {
      if (!seen.add(node))
         return;
      if (node.getInterface(RescanSource.class) != null)
         node.fireNodeChanged(IRescanRequest.class);
      for (ISystemNode child : node.getChildren())
         forward(child, seen);
   }
}
