/*
 * Bridges a byte-stream channel to a client connection in both directions. handleBinary writes
 * client bytes straight to the channel's output. A daemon thread, started by activate, reads the
 * channel's input and passes each chunk to the response handler. close closes the channel and
 * interrupts the reader, which also closes the channel when its loop ends.
 */
package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.services.IByteStreamChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class ByteStreamAdapter implements SystemConsoleClientData.ICommandHandler
{
  private final IByteStreamChannel channel;
  private final OutputStream output;
  private final Thread thread;
  
  private boolean started;
  
  ByteStreamAdapter(IResponseHandler respHand, IByteStreamChannel channel) throws Exception {
    this.channel = channel;
    output = channel.getOutput();
    thread = new ByteStreamAdapterThread(respHand, channel);
    thread.setDaemon(true);
  }

  @Override
  public void close() {
    channel.close();
    thread.interrupt();
  }

  @Override
  public void handleBinary(ByteBuffer data) throws IOException {
    // Writes exactly the buffer's remaining bytes from its backing array, then marks them
    // consumed; the buffer must be array-backed.
    output.write(data.array(), data.position() + data.arrayOffset(), data.remaining());
    data.position(data.limit());
  }
  
  @Override
  public void activate() {
    // Only the first call starts the thread, since a Thread can be started only once.
    if (!started) {
      started = true;
      thread.start();
    }
  }

  static class ByteStreamAdapterThread extends Thread
  {
    private final IResponseHandler respHand;
    /**
     * Held weakly, so once nothing else refers to the channel, channelOpen returns false and the
     * loop ends.
     */
    private final WeakReference<IByteStreamChannel> ref;
    private final InputStream input;
    
    ByteStreamAdapterThread(IResponseHandler respHand, IByteStreamChannel channel) throws Exception {
      super("ByteStream handler");
      this.respHand = respHand;
      ref = new WeakReference<>(channel);
      input = channel.getInput();
    }

    @Override
    public void run() {
      byte[] buffer = new byte[4096];
      try {
        while (!Thread.interrupted() && channelOpen()) {
          int n = input.read(buffer);
          if (n < 0) {
            break;
          }
          // The same 4096-byte array is reused for every read, so the handler must finish with the
          // data before returning.
          ByteBuffer data = ByteBuffer.wrap(buffer, 0, n);
          respHand.handleBinary(data);
        }
      } catch (IOException e) {
      }
      IByteStreamChannel channel = ref.get();
      if (channel != null) {
        channel.close();
      }
    }
    
    private boolean channelOpen() {
      IByteStreamChannel channel = ref.get();
      if (channel == null) {
        return false;
      }
      return channel.isOpen();
    }
  }
}
