/*
 * Supplies a node's byte stream service by creating a channel, with no claims, from the node's
 * byte stream factory when the service opens, and closing it when the service closes. getInput and
 * getOutput pass straight through to that channel, so they need the service to be open.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.internal.core.ChannelService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * The byte stream service of a node, over a channel of the node's byte stream factory.
 */
public class LegacyByteStreamService
   extends ChannelService
   implements IByteStreamService
{
   private IByteStreamChannel channel;

   public LegacyByteStreamService(ISystemNode node)
   {
      super(node);
   }

   public Class<? extends IChannelService> getFlavor()
   {
      return IByteStreamService.class;
   }

   protected void openService() throws Exception
   {
      IByteStreamChannelFactory factory = node.getInterface(IByteStreamChannelFactory.class);
      // Opening fails when the node has no byte stream factory.
      if (factory == null)
         throw new Exception("No IByteStreamChannelFactory found");
      channel = factory.create(Collections.<IClaim> emptyList());
   }

   protected void closeService()
   {
      // Closing again is harmless, and the channel is left null.
      if (channel != null)
         channel.close();
      channel = null;
   }

   public InputStream getInput() throws Exception
   {
      return channel.getInput();
   }

   public OutputStream getOutput() throws Exception
   {
      return channel.getOutput();
   }
}
