package com.torrazo.systemconsole.internal.plugin.trace.transport;

import java.util.EnumSet;

final class AvalonStTraceProtocol {
   private final long shortTsInverseMask;
   private final long shortTsWrapVal;
   private final int longTsNumFullBytes;
   private final int shortTsNumFullBytes;
   private final byte longTsTopByteMask;
   private final byte shortTsTopByteMask;
   private long lastFullTimeStamp;
   private long lastShortTimeStamp;

   public AvalonStTraceProtocol(int longTimeStampBitWidth, int shortTimeStampWBitidth) {
      super();
      // Built as an int and sign-extended to long, so every bit above the short width is set. For
      // a width of 10 this gives ...FC00, which keeps all upper bits of the last full stamp.
      this.shortTsInverseMask = ~((1 << shortTimeStampWBitidth) - 1);
      // Amount added to the last full stamp when a short stamp rolls over; 1024 for a width of 10.
      // Both shifts use int, so widths of 32 or more do not give these values.
      this.shortTsWrapVal = 1 << shortTimeStampWBitidth;
      // A 36-bit stamp has 4 whole bytes plus a top byte masked with 0x0F. A width that is a
      // multiple of 8 gives mask 0, meaning there is no partial top byte.
      this.longTsNumFullBytes = longTimeStampBitWidth / 8;
      this.shortTsNumFullBytes = shortTimeStampWBitidth / 8;
      this.longTsTopByteMask = (byte) ((1 << (longTimeStampBitWidth % 8)) - 1);
      this.shortTsTopByteMask = (byte) ((1 << (shortTimeStampWBitidth % 8)) - 1);
   }

   public static class ProtocolException extends Exception {
      private static final long serialVersionUID = 1163452988274609350L;
   }

   public static final class Packet {
      // Type of the packet.
      private Kind kind;
      // Error or drop status associated with the packet.
      private Error error;
      // Additional packet flags; all set flags appear in this set.
      private EnumSet<Flags> flags;
      // The non-truncated time stamp (if the packet has one).
      private long fullTimeStamp;
      // Finally, the actual packet data.
      private byte[] data;

      /**
       * The values are the codes in bits 7:6 of the first byte, and getPacketKind maps them back
       * in this order.
       */
      public enum Kind {
         MANAGEMENT(0),
         NO_LEADING_TIMESTAMP(1),
         FULL_TIMESTAMP(2),
         SHORT_TIMESTAMP(3);

         private final int value;

         Kind(int value) {
            this.value = value;
         }

         public static int getOffset() {
            return 6;
         }

         public static int getMask() {
            return 0x3;
         }

         public int getValue() {
            return this.value;
         }
      }

      /**
       * EXP_B is bit 2 and TPOI is bit 3 of the first byte, and getPacketFlags relies on these
       * values.
       */
      public enum Flags {
         TPOI(2), EXP_B(1);

         private final int value;

         Flags(int value) {
            this.value = value;
         }

         public static int getOffset() {
            return 2;
         }

         public static int getMask() {
            return 0x3;
         }

         public int getValue() {
            return this.value;
         }
      }

      /**
       * The values are the codes in bits 1:0 of the first byte.
       */
      public enum Error {
         NONE(0), PACKET_DROPPED(1), PACKET_CORRUPTED(2), PACKET_DROPPED_AND_CORRUPTED(3);

         private final int value;

         Error(int value) {
            this.value = value;
         }

         public static int getOffset() {
            return 0;
         }

         public static int getMask() {
            return 0x3;
         }

         public int getValue() {
            return this.value;
         }
      }

      public Kind getKind() {
         return kind;
      }

      public Error getError() {
         return error;
      }

      public EnumSet<Flags> getFlags() {
         return flags;
      }

      public long getFullTimeStamp() {
         return fullTimeStamp;
      }

      public byte[] getData() {
         return data;
      }

      void setKind(Kind kind) {
         this.kind = kind;
      }

      void setError(Error error) {
         this.error = error;
      }

      void setFlags(EnumSet<Flags> flags) {
         this.flags = flags;
      }

      void setFullTimeStamp(long ts) {
         this.fullTimeStamp = ts;
      }

      void setData(byte[] data) {
         this.data = data;
      }

      @Override
      public String toString() {
         return "Kind: " + kind + ", Error: " + error + ", Flags:" + flags + ", full ts: " + fullTimeStamp + ", data: " + data;
      }
   }

   // Decodes a packet. Throws an AssertionError if the packet uses expansion bytes.
   public Packet decode(byte[] pkt) {
      final Packet p;

      p = new Packet();
      // An empty array fails here with an index exception.
      p.setKind(getPacketKind(pkt));
      p.setError(getPacketError(pkt));
      p.setFlags(getPacketFlags(pkt));

      // Short time stamps are extended with the upper bits of the last full time stamp.
      p.setFullTimeStamp(getFullTimeStamp(pkt, p.getKind()));

      // getFullTimeStamp has already updated the stored stamps by the time getData throws for an
      // EXP_B packet.
      p.setData(getData(pkt, p.getKind(), p.getFlags().contains(Packet.Flags.EXP_B)));

      return p;
   }

   /*
    * The first byte holds the in-band packet info: Kind [7:6], Flags [3:2] (TPOI [3], EXP_B [2])
    * and Error [1:0].
    */
   Packet.Kind getPacketKind(byte[] pkt) {
      int i;
      // The byte is sign-extended before the shift, but those extra bits land above bit 1 and the
      // mask removes them. The switch therefore always hits one of its four cases.
      i = (pkt[0] >>> Packet.Kind.getOffset()) & Packet.Kind.getMask();
      switch (i) {
      case 0:
         return Packet.Kind.MANAGEMENT;
      case 1:
         return Packet.Kind.NO_LEADING_TIMESTAMP;
      case 2:
         return Packet.Kind.FULL_TIMESTAMP;
      case 3:
         return Packet.Kind.SHORT_TIMESTAMP;
      }
      throw new AssertionError("Should never get here");
   }

   Packet.Error getPacketError(byte[] pkt) {
      int i;
      i = (pkt[0] >>> Packet.Error.getOffset()) & Packet.Error.getMask();
      switch (i) {
      case 0:
         return Packet.Error.NONE;
      case 1:
         return Packet.Error.PACKET_DROPPED;
      case 2:
         return Packet.Error.PACKET_CORRUPTED;
      case 3:
         return Packet.Error.PACKET_DROPPED_AND_CORRUPTED;
      }

      throw new AssertionError("Should never get here");
   }

   EnumSet<Packet.Flags> getPacketFlags(byte[] pkt) {
      int i;
      i = (pkt[0] >>> Packet.Flags.getOffset()) & Packet.Flags.getMask();
      switch (i) {
      case 0:
         return EnumSet.noneOf(Packet.Flags.class);
      case 1:
         return EnumSet.of(Packet.Flags.EXP_B);
      case 2:
         return EnumSet.of(Packet.Flags.TPOI);
      case 3:
         return EnumSet.of(Packet.Flags.EXP_B, Packet.Flags.TPOI);
      }
      throw new AssertionError("Should never get here");
   }

   /*
    * The time-stamp field follows the first byte for FULL_TIMESTAMP and SHORT_TIMESTAMP packets.
    * Less significant bytes are sent first. A short time stamp is combined with the upper bits of
    * the last full time stamp.
    */
   long getFullTimeStamp(byte[] pkt, Packet.Kind pktKind) {
      int numFullBytes;
      byte topByteMask;
      long timeStamp = 0;

      if ((pktKind == Packet.Kind.NO_LEADING_TIMESTAMP)) {
         // No timestamp at all
         return timeStamp;
      }
      if (pktKind == Packet.Kind.MANAGEMENT) {
         // Management packets carry no time stamp.
         return timeStamp;
      } else {
         if (pktKind == Packet.Kind.SHORT_TIMESTAMP) {
            numFullBytes = shortTsNumFullBytes;
            topByteMask = shortTsTopByteMask;
         } else {
            numFullBytes = longTsNumFullBytes;
            topByteMask = longTsTopByteMask;
         }
      }

      // Extract time-stamp from packet.
      int s = 0;
      long b;
      for (int i = 0; i < numFullBytes; i++) {
         b = (pkt[i + 1] & 0xFF);
         // b is a long, so shifts of 32 or more are kept.
         timeStamp |= b << s;
         s += 8;
      }
      if (topByteMask != 0) {
         // The partial top byte comes straight after the whole bytes, and only its low bits count.
         b = (pkt[numFullBytes + 1] & topByteMask);
         timeStamp |= b << s;
      }

      if (pktKind == Packet.Kind.FULL_TIMESTAMP) {
         lastFullTimeStamp = timeStamp;
         // The low-order bits of the full stamp are the reference for the next short stamp.
         lastShortTimeStamp = timeStamp & ~shortTsInverseMask;
      } else {
         // Add the short time-stamp. Mix in upper bits
         // This calculation need to detect short time-stamp rollovers. Look
         // for reordered time-stamps which is an indication that we rolled over.
         if (timeStamp < lastShortTimeStamp) {
            lastFullTimeStamp += shortTsWrapVal;
         }
         lastShortTimeStamp = timeStamp;
         timeStamp = (lastFullTimeStamp & shortTsInverseMask) | timeStamp;
      }

      return timeStamp;
   }

   // Returns the payload following the first byte and any time-stamp bytes.
   byte[] getData(byte[] pkt, Packet.Kind pktKind, boolean expByte) {
      // MANAGEMENT and NO_LEADING_TIMESTAMP data starts right after this byte.
      int dataOffset = 1; // First byte is error and configuration

      // Line below accounts for the time stamp bytes
      if (pktKind == Packet.Kind.SHORT_TIMESTAMP) {
         dataOffset += shortTsNumFullBytes;
         dataOffset += (shortTsTopByteMask == 0) ? 0 : 1;
      } else if (pktKind == Packet.Kind.FULL_TIMESTAMP) {
         dataOffset += longTsNumFullBytes;
         dataOffset += (longTsTopByteMask == 0) ? 0 : 1;
      }

      // We don't support packets with expansion bytes.
      if (expByte) {
         throw new AssertionError("Packets with expansion bytes are not supported yet!");
      }

      // A packet shorter than its header and stamp gives a negative size, and this throws.
      byte[] data = new byte[pkt.length - dataOffset];
      System.arraycopy(pkt, dataOffset, data, 0, pkt.length - dataOffset);

      return data;
   }

}
