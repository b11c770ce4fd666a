/*
 * Speaks a framed binary request protocol. handleBinary reassembles packets, handlePacket decodes
 * each command and dispatches it to the Serializer, and one background thread waits on the
 * resulting futures and writes framed replies through the response handler. A frame is an 8-byte
 * header of channel and length, whose body starts with a word holding a 16-bit command or code and
 * a 16-bit id. Pending requests sit in the responses map in arrival order. Clients that send id 0
 * get replies strictly in order under locally numbered keys. The first nonzero id switches the
 * adapter for good to client-id mode, where replies go out as they complete and command 0x8000
 * cancels a request.
 */
package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.internal.utilities.Serializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class RawAdapter implements SystemConsoleClientData.ICommandHandler
{
  private final IResponseHandler respHand;
  private final Serializer serializer;
  /**
   * Fixed 8-byte header: the channel, then a word with the length in its low 24 bits and flags in
   * its high 8 bits.
   */
  private final ByteBuffer recvHeader;
  private ByteBuffer recvBody;
  /**
   * Set per packet. A body whose header was not channel 1 with zero flags is still read in full,
   * then dropped.
   */
  private boolean valid;
  private final Map<Integer, QueueEntry> responses = new LinkedHashMap<>();
  private boolean useClientIds;
  /**
   * Local keys for requests sent with id 0; replies to them carry id 0 on the wire.
   */
  private int nextLocalId;
  private final AtomicReference<Thread> responseThread = new AtomicReference<>();

  RawAdapter(IResponseHandler respHand,
             Serializer ser)
  {
    this.respHand = respHand;
    serializer = ser;
    recvHeader = ByteBuffer.allocate(8);
    recvHeader.order(ByteOrder.BIG_ENDIAN);
  }
  
  
  @Override
  public void close() {
  }

  @Override
  public void handleBinary(ByteBuffer buff) throws IOException
  {
    while (buff.hasRemaining()) {
      ByteBuffer dest = (recvBody != null) ? recvBody : recvHeader;
      int oldLimit = buff.limit();
      int n = Math.min(buff.remaining(), dest.remaining());
      // Limiting buff to what dest can still hold keeps put from overflowing dest; the old limit
      // is restored right after.
      buff.limit(buff.position() + n);

      dest.put(buff);
      buff.limit(oldLimit);
      if (!dest.hasRemaining()) {
        dest.flip();
        if (recvBody == null) {
          int chan = recvHeader.getInt();
          int lenFlags = recvHeader.getInt();
          int len = (lenFlags & 0x00FFFFFF);
          int flags = (lenFlags >> 24) & 0x000000FF;
          valid = (chan == 1) && (flags == 0);

          // The body buffer becomes the next destination; for example, lenFlags 0x00000010 gives a
          // 16-byte body with zero flags.
          recvBody = ByteBuffer.allocate(len);
        } else {
          if (valid) {
            handlePacket(recvBody);
          }
          recvBody = null;
          recvHeader.clear();
          // Returns as soon as one body is complete, so any bytes after it stay in buff.
          return;
        }
      }
    }
  }
  
  @Override
  public void activate() {
    // Nothing
  }

  private void handlePacket(ByteBuffer data)
  {
    int cmndAndId = data.getInt();
    // For 0x00050003 the command is 5 and the client id is 3.
    int cmnd = (cmndAndId >> 16) & 0x0000FFFF;
    int clientId = (cmndAndId      ) & 0x0000FFFF;
    int id = clientId;
    if ((clientId == 0) && !useClientIds) {
      // The local number is used up even when the command is then ignored.
      id = nextLocalId++;
      if (cmnd >= 0x8000) // we don't understand these
      {
        return; 
      }
    }
    else {
      if (!useClientIds) {
        // We were in non-client mode; wait for response thread to finish
        // before switching modes
        while (responseThread.get() != null) {
          try {
            Thread.sleep(50);
          }
          catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            errorResponse(id, e);
            return;
          }
        }
        useClientIds = true;
      }


      if (cmnd >= 0x8000) {
        switch (cmnd) {
          case 0x8000: { // cancel
            QueueEntry entry;
            synchronized (responses) {
              entry = responses.remove(id);
            }
            if (entry != null) {
              // Cancels the future without interrupting a task that is already running.
              entry.future.cancel(false);
            }
            break;
          }
          default:
            // Don't understand it
            break;
        }
        return;
      }
    }

    try {
      Future<ByteBuffer> f = serializer.dispatch(cmnd, data);
      synchronized (responses) {
        // Keyed by id. A repeated id replaces the stored future but keeps the first arrival's
        // place in the map's order.
        responses.put(id, new QueueEntry(id, clientId, f));
      }
    } catch (Exception e) {
      errorResponse(clientId, e);
    }

    if (responseThread.get() == null) {
      Thread thread = new Thread("Binary server mode responses") {
        @Override
        public void run() {
          runResponseThread();
        }
      };
      thread.setDaemon(true);
      // Only the caller that wins this swap starts its thread; a losing thread object is never
      // started.
      if (responseThread.compareAndSet(null, thread)) {
        thread.start();
      }
    }
  }

  /**
   * Milliseconds the response thread waits on the oldest pending future before looking again.
   */
  static int STEP = 50;
  
  void runResponseThread() {
    do {
      try {
        runResponseThread2();
      }
      catch (InterruptedException e) {
        return;
      }
      finally {
        responseThread.compareAndSet(Thread.currentThread(), null);
      }
    } while ((peekFirstResponse() != null) &&
             (responseThread.compareAndSet(null, Thread.currentThread())));
  }

  void runResponseThread2() throws InterruptedException {
    QueueEntry first;
    for (;;) {
      first = peekFirstResponse();
      if (first == null) {
        break;
      }
      else if (checkCompletion(first, STEP)) {
        continue;
      }
      else if (!useClientIds) {
        // Without client IDs responses must go out in order, so only the
        // first entry is checked.
        continue;
      }
      // In client-id mode, while the head is still pending, every other entry is polled without
      // waiting and answered as soon as it is done.
      List<QueueEntry> others = new ArrayList<>();
      synchronized (responses) {
        others.addAll(responses.values());
      }
      others.remove(first);
      for (QueueEntry entry : others) {
        checkCompletion(entry, 0);
      }
    }
  }

  private QueueEntry peekFirstResponse()
  {
    QueueEntry first;
    synchronized (responses) {
      first = responses.isEmpty() ? null : responses.values().iterator().next();
    }
    return first;
  }

  private boolean checkCompletion(QueueEntry first, int step) throws InterruptedException
  {
    // The wire id is the client's id, which is 0 for locally numbered requests; the map key is
    // first.id.
    int id = first.clientId;
    try {
      ByteBuffer result = first.future.get(step, TimeUnit.MILLISECONDS);
      sendResponse(0, id, result);
    } catch (TimeoutException e) {
      return false;
    } catch (CancellationException e) {
      // A cancelled request is answered with code 0x8000 and no body.
      sendResponse(0x8000, id, null);
    } catch (ExecutionException e) {
      errorResponse(id, e.getCause());
    }
    synchronized (responses) {
      responses.remove(first.id);
    }
    return true;
  }

  private void errorResponse(int id, Throwable e)
  {
    String msg = e.toString();
    // Capped at 4096 characters; any character outside printable ASCII becomes '?'.
    int length = Math.min(msg.length(), 0x1000);
    ByteBuffer error = ByteBuffer.allocate(16 + length);
    error.order(ByteOrder.BIG_ENDIAN);
    // The first 12 bytes are left free so sendResponse can write the header in place. The body is
    // a 16-bit length followed by the text. For example, a 22-character message gives 24 body
    // bytes and a header length of 28.
    error.position(12);
    error.putShort((short) length);
    for (int i = 0; i < length; i++) {
      char c = msg.charAt(i);
      if ((c >= 0x20) && (c < 0x7F)) {
        error.put((byte)c);
      }
      else {
        error.put((byte)'?');
      }
    }
    error.flip();
    error.position(12);
    sendResponse(0x8001, id, error);
  }

  private void sendResponse(int rc, int id, ByteBuffer result) {
    try {
      // The length counts the 4-byte code and id word plus the body, so a 10-byte result gives 14.
      // With at least 12 bytes in front of the result's position, the header is written there and
      // one buffer is sent. Otherwise a separate header buffer goes out first.
      boolean hasSpace = (result != null) && (result.position() >= 12);
      int length = (result != null) ? (4 + result.remaining()) : 4;
      if (hasSpace) {
        result.position(result.position() - 12);
        result.putInt(1);
        result.putInt(length);
        result.putInt((rc << 16) + id);
        result.position(result.position() - 12);
      }
      else {
        ByteBuffer header = ByteBuffer.allocate(12);
        header.order(ByteOrder.BIG_ENDIAN);
        header.putInt(1);
        header.putInt(length);
        header.putInt((rc << 16) + id);
        header.flip();
        
        respHand.handleBinary(header);
      }

      if (result != null && result.hasRemaining()) {
        respHand.handleBinary(result);
      }
    }
    catch (IOException ee) {
      // Can't do anything about this
    }
  }

  static class QueueEntry
  {
    /**
     * The key in responses: the client's id in client-id mode, otherwise a local sequence number.
     */
    private final int id;
    private final int clientId;
    private final Future<ByteBuffer> future;
    
    public QueueEntry(int id, int clientId, Future<ByteBuffer> future)
    {
      this.id = id;
      this.clientId = clientId;
      this.future = future;
    }

    @Override
    public String toString()
    {
      return String.format("%d(%d) %s", 
              clientId, id, !future.isDone() ? "wait" : "done");
    }
  }
}
