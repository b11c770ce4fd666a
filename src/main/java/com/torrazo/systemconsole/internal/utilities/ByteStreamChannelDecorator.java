/*
 * Exposes send and receive commands on the byte stream channel given to wrapChannel, which must be
 * set before either command runs. Send writes and flushes the whole byte list at once.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.utilities.TclUtilities.ITclObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Commands of a claimed byte stream: send writes bytes to the far end, receive returns the bytes
 * that have arrived from it, at most the given number.
 */
public class ByteStreamChannelDecorator implements IChannelDecorator<IByteStreamChannel>
{
   private IByteStreamChannel channel;

   public void wrapChannel(IByteStreamChannel channel)
   {
      this.channel = channel;
   }

   @Command(name = "send", help = "BYTESTREAM_SEND", paramNames = { "values" }, varargs = true)
   public void send(ITclObject values) throws Exception
   {
      ByteBuffer data = CommandUtilities.makeByteBufferFromByteValues(values);
      OutputStream out = channel.getOutput();
      // Writes from the buffer's position to its limit, allowing for a backing-array offset.
      out.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
      out.flush();
   }

   @Command(name = "receive", help = "BYTESTREAM_RECEIVE", paramNames = { "length" })
   public List<String> receive(int length) throws Exception
   {
      InputStream in = channel.getInput();
      List<String> result = new ArrayList<String>();
      // Never blocks: it stops at length bytes or when available() reports none, so the list can
      // be short or empty. Each byte is formatted like "0x0a" for 10.
      while (result.size() < length && in.available() > 0)
         result.add(String.format("0x%02x", in.read()));
      return result;
   }
}
