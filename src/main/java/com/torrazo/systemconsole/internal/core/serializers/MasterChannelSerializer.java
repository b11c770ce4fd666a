/*
 * Runs one master channel command per message and packs the result. READ and WRITE block on the
 * channel's future, so dispatch returns only once the access has finished, and a failed access
 * surfaces as the thrown Throwable.
 */
package com.torrazo.systemconsole.internal.core.serializers;

import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.utilities.Serializer;

import java.nio.ByteBuffer;

/**
 * Send and receive IMasterChannel messages on behalf of some other service: READ takes the address
 * and byte count, WRITE the address and the bytes, CLOSE nothing.
 */
public class MasterChannelSerializer
   extends Serializer
{
   static final byte READ = 0;
   static final byte WRITE = 1;
   static final byte CLOSE = 2;

   private final IMasterChannel channel;

   public MasterChannelSerializer(IMasterChannel channel)
   {
      this.channel = channel;
      // Registers codes 0 to 2, which are exactly READ, WRITE and CLOSE.
      for (byte i = 0; i < 3; i++)
         registerCommandCode(i);
   }

   @Override
   protected ByteBuffer[] dispatch(byte command, ByteBuffer msg) throws Throwable
   {
      switch (command)
      {
      case READ:
      {
         // The address arrives as a signed int and is masked to unsigned, so an int of -16 becomes
         // address 4294967280.
         Address32 address = new Address32(msg.getInt() & 0xFFFFFFFFL);
         ByteBuffer read = channel.readMemory(address, msg.getInt()).get();
         return packReturn(read);
      }
      case WRITE:
      {
         Address32 address = new Address32(msg.getInt() & 0xFFFFFFFFL);
         // Everything after the 4-byte address is the data to write.
         channel.writeMemory(address, msg.slice()).get();
         return packVoid();
      }
      case CLOSE:
         channel.close();
         return packVoid();
      default:
         // Any other registered-looking code ends up here and fails the message.
         throw new IllegalArgumentException("command not understood");
      }
   }
}
