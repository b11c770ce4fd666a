/*
 * Carries one trace transport action: its type, source id, kind, local time stamps, raw bytes and,
 * with the second constructor, sync info. Kind is the only field that can change, and only from
 * NORMAL to TRUNCATED.
 */
package com.torrazo.systemconsole.internal.plugin.trace.transport;

import com.torrazo.systemconsole.core.services.ITraceTransportAction;

class TraceTransportAction implements ITraceTransportAction {
   private final long[] timestamps;

   private final byte[] data;

   private final TraceTransportActionType type;

   private final int id;

   /**
    * Volatile, so a change made by setTruncated on one thread is seen by getKind on another.
    */
   private volatile TraceTransportKind kind;

    private final long[] syncInfo;

   TraceTransportAction(TraceTransportActionType type, int id, TraceTransportKind kind,
         long[] timestamps, byte[] data) {
      this.type = type;
      this.id = id;
      this.kind = kind;
      this.timestamps = timestamps;
      this.data = data;
      // With this constructor getSyncInfo returns null.
      this.syncInfo = null;
   }

    //Constructor to use in case SYNC packet was seen
    TraceTransportAction(TraceTransportActionType type, int id, TraceTransportKind kind,
                         long[] timestamps, byte[] data, long[] syncInfo) {
        this.type = type;
        this.id = id;
        this.kind = kind;
        this.timestamps = timestamps;
        this.data = data;
        this.syncInfo = syncInfo;
    }

   public TraceTransportActionType getType() {
      return this.type;
   }

   public int getSrcId() {
      return this.id;
   }

   public TraceTransportKind getKind() {
      return this.kind;
   }

   /**
    * Returns the same array the constructor received, so changes by either side show in both.
    */
   public long[] getLocalTimestamps() {
      return this.timestamps;
   }

   public byte[] getRawData() {
      return this.data;
   }

   public void setTruncated() {
      // Any kind other than NORMAL is left as is, so repeated calls change nothing further.
      if (this.kind == TraceTransportKind.NORMAL) {
         this.kind = TraceTransportKind.TRUNCATED;
      }
   }

    public long[] getSyncInfo() {
        // null if no SYNC info was supplied
        return syncInfo;
    }
}
