package com.torrazo.systemconsole.internal.plugin.trace.transport;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Logger;

/*
 * Splits a sideband-framed trace byte stream into complete packets per source.
 */
public class TracePacketExtractor {
   private final int wordByteWidth;
   private final int numPktPartsBitWidth;
   private final int chanBitWidth;
   private final int pktPartLenBitWidth;
   private final int maxNumPktParts;
   private final int maxPktPartLen;
   private final int numPktPartsMask;
   private final int chanMask;
   private final int pktPartLenMask;
   private final HashMap<Integer, byte[]> partialPkts;
   private final Queue<Packet> output;
   private boolean discardFirstPkt;
   private final HashSet<Integer> discardIfNotSeenBefore;
   
   private final Logger logger;

   /**
    * wordByteWidth is checked only after all fields are set.
    */
   public TracePacketExtractor(int wordByteWidth, int maxNumPktParts, int chanBitWidth, int pktLenBitWidth) {
      logger = Logger.getLogger("com.torrazo.debug.core");
      this.wordByteWidth = wordByteWidth;
      this.maxNumPktParts = maxNumPktParts;
      // Header bits for the part count: maxNumPktParts 3 needs 2 bits. The mask can allow more
      // parts than the maximum, for example up to 3 when the maximum is 2.
      this.numPktPartsBitWidth = numBitRequired(this.maxNumPktParts);
      this.chanBitWidth = chanBitWidth;
      this.pktPartLenBitWidth = pktLenBitWidth;

      this.numPktPartsMask = (1 << this.numPktPartsBitWidth) - 1;
      this.chanMask = (1 << this.chanBitWidth) - 1;
      this.maxPktPartLen = 1 << pktLenBitWidth;
      // A length field of 0 stands for the maximum length, which the mask alone cannot hold.
      this.pktPartLenMask = this.maxPktPartLen - 1;

      this.partialPkts = new HashMap<Integer, byte[]>();
      this.output = new LinkedList<Packet>();
      this.discardIfNotSeenBefore = new HashSet<Integer>();

      // A header word is read into a long, so it cannot be wider than 8 bytes.
      if ((wordByteWidth < 1) || (wordByteWidth > 8)) {
         throw new IllegalArgumentException(" Word width of " + this.wordByteWidth
               + " is not supported");
      }

   }

   public void offer(List<ByteBuffer> bytes) {
      // Each buffer holds headers, each followed by the packet parts it describes.
      for (ByteBuffer bb : bytes) {
         // Packets finished in this buffer are queued only after the whole buffer parses. An
         // underflow therefore loses them, along with every partial packet.
         try {
            final List<Packet> pkts;
            pkts = new LinkedList<Packet>();
            while (bb.hasRemaining()) {
               final List<PktPartDescriptor> ppds;

               // Get one header word describing the following packet parts
               ppds = parseHeader(bb);
               for (PktPartDescriptor desc : ppds) {
                  // The length is 1 to maxPktPartLen, and a short buffer throws
                  // BufferUnderflowException here.
                  byte[] newBytes = new byte[desc.getPktLen()];
                  bb.get(newBytes);

                  // Parts are joined per source id, so parts from different sources can be
                  // interleaved.
                  if (this.partialPkts.containsKey(desc.getSrcId())) {
                     byte[] oldBytes = this.partialPkts.get(desc.getSrcId());
                     byte[] finalBytes = new byte[oldBytes.length + newBytes.length];
                     System.arraycopy(oldBytes, 0, finalBytes, 0, oldBytes.length);
                     System.arraycopy(newBytes, 0, finalBytes, oldBytes.length, newBytes.length);
                     if (desc.isEop()) {
                        // While discarding, drop the first completed packet from each source,
                        // as it may be only a fragment.
                        if (this.discardFirstPkt
                              && !this.discardIfNotSeenBefore.contains(desc.getSrcId())) {
                           this.discardIfNotSeenBefore.add(desc.getSrcId());
                        } else {
                           pkts.add(new Packet(desc.getSrcId(), finalBytes));
                        }
                        // Leaves no buffer behind, so the source's next part starts a new packet.
                        this.partialPkts.remove(desc.getSrcId()); // Clean up partial pkt buffer
                     } else {
                        this.partialPkts.put(desc.getSrcId(), finalBytes);
                     }
                  } else {
                     if (desc.isEop()) {
                        // While discarding, drop the first completed packet from each source,
                        // as it may be only a fragment.
                        if (this.discardFirstPkt
                              && !this.discardIfNotSeenBefore.contains(desc.getSrcId())) {
                           this.discardIfNotSeenBefore.add(desc.getSrcId());
                        } else {
                           pkts.add(new Packet(desc.getSrcId(), newBytes));
                        }
                     } else {
                        this.partialPkts.put(desc.getSrcId(), newBytes);
                     }
                  }

                  // Throw away the bytes required to pad the message out, because the sideband
                  // message isn't nicely aligned
                  int paddingBytes = this.wordByteWidth
                        - (((desc.getPktLen()) % this.wordByteWidth));
                  if (paddingBytes == this.wordByteWidth) {
                     paddingBytes = 0;
                  }
                  for (int i = 0; i < paddingBytes; i++) {
                     bb.get();
                  }
               }
            }
            this.output.addAll(pkts);
         } catch (BufferUnderflowException e) {
            logger.severe( "Trace byte stream corrupted. Attempting to recover by discarding corrupted data.");
            // Set the drop stuff back a bit and try to recover the stream
            this.discardFirstPkt();
         }
      }
   }

   public Packet getPkt() {
      // Returns null when no complete packet is waiting.
      return this.output.poll();
   }

   void dontDiscardFirstPacketForTest() {
      this.discardFirstPkt = false;
   }

   /**
    * The flag starts false and stays true once set. Each source then loses one completed packet,
    * and only the first after each call, because this clears the seen set and partial buffers.
    */
   void discardFirstPkt() {
      this.discardFirstPkt = true;
      this.discardIfNotSeenBefore.clear();
      this.partialPkts.clear();
   }

   List<PktPartDescriptor> parseHeader(ByteBuffer buffer) {
      long header = 0;
      long bite;
      for (int i = 0; i < this.wordByteWidth; i++) {
         // Carefully read into a long, because bytes are signed
         bite = buffer.get();
         bite &= 0xFF;
         // Header bytes are most significant first. Fields are then taken from the low end: part
         // count first, then length, channel and end-of-packet bit for each part.
         header = (header << 8) | bite;
      }
      int numPkts = (int) (header & this.numPktPartsMask);
      header >>= this.numPktPartsBitWidth;

      List<PktPartDescriptor> ppds = new ArrayList<PktPartDescriptor>(numPkts);
      // A count of 0 gives a header with no parts, and parsing moves on to the next word.
      for (int i = 0; i < numPkts; i++) {
         int length = (int) (header & pktPartLenMask);
         if (length == 0)
            length = this.maxPktPartLen;
         header >>= this.pktPartLenBitWidth;
         int chanNo = (int) (header & this.chanMask);
         header >>= this.chanBitWidth;

         boolean eop = (header & 1) != 0;
         header >>= 1;
         ppds.add(new PktPartDescriptor(chanNo, length, eop));
      }
      return ppds;
   }

   /* Calculates the number of bits needed to represent the given value
    * e.g. 
    * given 256 => 9
    * given 127 => 7
    * given 128 => 8
    */
   private int numBitRequired(int value) {
      // 0 gives 0 and 3 gives 2.
      return 32 - Integer.numberOfLeadingZeros(value);
   }

   // A simple class describing the packet fragment
   private static class PktPartDescriptor {
      private final int srcId;

      private final int pktLen;

      private final boolean eop;

      public PktPartDescriptor(int srcId, int pktLen, boolean eop) {
         this.srcId = srcId;
         this.pktLen = pktLen;
         this.eop = eop;
      }

      int getSrcId() {
         return this.srcId;
      }

      int getPktLen() {
         return this.pktLen;
      }

      boolean isEop() {
         return this.eop;
      }

      public String toString() {
         return "Channel: " + this.srcId + ", Pkt Len: " + this.pktLen + ", EOP: " + this.eop;
      }
   }

   // Our packet class, which holds the channel source and data
   public static class Packet {
      private final int srcId;

      private final byte[] data;

      /**
       * Keeps the given array as is.
       */
      public Packet(int srcId, byte[] data) {
         this.srcId = srcId;
         this.data = data;
      }

      int getSrcId() {
         return this.srcId;
      }

      byte[] getData() {
         return this.data;
      }
   }

}
