package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Base of the byte stream factories: the driver is opened for the first channel and closed with
 * the last; the channels read and write the factory's streams.
 */
public abstract class BaseByteStreamChannelFactory
{
   private int openChannels;

   protected abstract void openDriver() throws Exception;

   protected abstract void closeDriver();

   public abstract InputStream getInput() throws Exception;

   public abstract OutputStream getOutput() throws Exception;

   public synchronized IByteStreamChannel create(List<IClaim> claims) throws Exception
   {
      if (openChannels == 0)
         openDriver();
      openChannels++;
      return new Channel();
   }

   private synchronized void channelClosed()
   {
      if (--openChannels == 0)
         closeDriver();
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
         channelClosed();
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
