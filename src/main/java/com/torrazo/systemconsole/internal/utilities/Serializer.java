package com.torrazo.systemconsole.internal.utilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Carries a channel's calls over the binary protocol: a request is a registered command byte and
 * its big-endian arguments; the answer is the bytes the subclass packs, or those a pending future
 * gives. Answers leave 12 bytes free in front for the protocol header.
 */
public abstract class Serializer
{
   private static final int HEADER = 12;
   private final Set<Byte> commands = new HashSet<Byte>();
   private Future<ByteBuffer> pending;

   protected void registerCommandCode(byte command)
   {
      commands.add(command);
   }

   /**
    * Throws if the channel cannot be used in binary mode.
    */
   public void checkSerialiseIsSafe() throws Exception
   {
   }

   protected abstract ByteBuffer[] dispatch(byte command, ByteBuffer msg) throws Throwable;

   public synchronized Future<ByteBuffer> dispatch(int command, ByteBuffer data) throws Exception
   {
      if (command < 0 || command > 0xFF || !commands.contains((byte) command))
         throw new IllegalArgumentException("command not understood");
      data.order(ByteOrder.BIG_ENDIAN);
      pending = null;
      CompletableFuture<ByteBuffer> result = new CompletableFuture<ByteBuffer>();
      try
      {
         ByteBuffer[] parts = dispatch((byte) command, data);
         if (pending == null)
            result.complete(join(parts));
         else
         {
            final Future<ByteBuffer> f = pending;
            pending = null;
            return CompletableFuture.supplyAsync(() -> {
               try
               {
                  ByteBuffer b = f.get();
                  if (b != null)
                     b.flip();
                  return join(b == null ? packVoid() : new ByteBuffer[] { b });
               }
               catch (Exception e)
               {
                  throw new RuntimeException(e);
               }
            });
         }
      }
      catch (Throwable t)
      {
         result.completeExceptionally(t);
      }
      return result;
   }

   private static ByteBuffer join(ByteBuffer[] parts)
   {
      int n = 0;
      for (ByteBuffer p : parts)
         n += p.remaining();
      ByteBuffer out = ByteBuffer.allocate(HEADER + n).order(ByteOrder.BIG_ENDIAN);
      out.position(HEADER);
      for (ByteBuffer p : parts)
         out.put(p);
      out.position(HEADER);
      return out;
   }

   protected ByteBuffer[] packVoid()
   {
      return new ByteBuffer[0];
   }

   protected ByteBuffer[] packReturn(ByteBuffer value)
   {
      return value == null ? packVoid() : new ByteBuffer[] { value };
   }

   protected ByteBuffer[] packReturn(int value)
   {
      ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
      b.putInt(value).flip();
      return packReturn(b);
   }

   /**
    * The answer is what the future gives when it completes; its buffer is read from the start.
    */
   protected ByteBuffer[] packReturn(Future<ByteBuffer> value, boolean async)
   {
      pending = value;
      return null;
   }

   protected boolean decodeBoolean(ByteBuffer msg)
   {
      return msg.get() != 0;
   }
}
