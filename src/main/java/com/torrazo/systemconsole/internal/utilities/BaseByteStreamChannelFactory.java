package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the byte stream factories: the driver is opened for the first channel and closed with
 * the last; the channels read and write the factory's streams.
 */
public abstract class BaseByteStreamChannelFactory
{
   private final List<Channel> channels = new ArrayList<Channel>();

   protected abstract void openDriver() throws Exception;

   protected abstract void closeDriver();

   public abstract InputStream getInput() throws Exception;

   public abstract OutputStream getOutput() throws Exception;

   public Class<IByteStreamChannel> getFlavour()
   {
      return IByteStreamChannel.class;
   }

   public synchronized IByteStreamChannel create(List<IClaim> claims) throws Exception
   {
      if (channels.isEmpty())
         openDriver();
      Channel channel = new Channel();
      channels.add(channel);
      return channel;
   }

   private synchronized void channelClosed(Channel channel)
   {
      if (channels.remove(channel) && channels.isEmpty())
         closeDriver();
   }

   /**
    * Closes all the channels, and so the driver, when the driver has failed.
    */
   protected void forceClose()
   {
      List<Channel> open;
      synchronized (this)
      {
         open = new ArrayList<Channel>(channels);
      }
      for (Channel channel : open)
         channel.close();
   }

   class Channel
      extends BaseChannel
      implements IByteStreamChannel
   {
      Channel()
      {
         super(null);
      }

      @Override
      protected void doClose(Exception reason)
      {
         channelClosed(this);
      }

      public InputStream getInput() throws Exception
      {
         return BaseByteStreamChannelFactory.this.getInput();
      }

      public OutputStream getOutput() throws Exception
      {
         return BaseByteStreamChannelFactory.this.getOutput();
      }
   }
}
