package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the channel services: open and close run openService and closeService once each and
 * tell the listeners.
 */
public abstract class ChannelService
   implements IChannelService
{
   protected final ISystemNode node;
   private boolean open;
   private final List<IChannelListener> listeners = new CopyOnWriteArrayList<IChannelListener>();

   protected ChannelService(ISystemNode node)
   {
      this.node = node;
   }

   protected abstract void openService() throws Exception;

   protected abstract void closeService();

   public synchronized void open() throws Exception
   {
      if (open)
         return;
      openService();
      open = true;
      for (IChannelListener l : listeners)
         l.channelOpened(this);
   }

   public synchronized void close()
   {
      if (!open)
         return;
      closeService();
      open = false;
      for (IChannelListener l : listeners)
         l.channelClosed(this);
   }

   /**
    * Closes the service even while it is in use, as when its device goes away.
    */
   protected void forceClose()
   {
      close();
   }

   public synchronized boolean isOpen()
   {
      return open;
   }

   public ISystemNode getNode()
   {
      return node;
   }

   public void addChannelListener(IChannelListener l)
   {
      listeners.add(l);
   }

   public void removeChannelListener(IChannelListener l)
   {
      listeners.remove(l);
   }
}
