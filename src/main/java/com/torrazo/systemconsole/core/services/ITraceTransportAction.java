package com.torrazo.systemconsole.core.services;

/**
 * One action decoded from the trace transport: an event of a monitor, or a time sync.
 */
public interface ITraceTransportAction
{
   public static enum TraceTransportActionType
   {
      ADD_EVENT, TRACE_SYNC
   }

   public static enum TraceTransportKind
   {
      NORMAL, TRUNCATED, LOSS_MARKER
   }

   public TraceTransportActionType getType();

   /** The id of the monitor that sent it. */
   public int getSrcId();

   public TraceTransportKind getKind();

   public long[] getLocalTimestamps();

   public byte[] getRawData();

   /** Picoseconds per tick and offset of a TRACE_SYNC; null otherwise. */
   public long[] getSyncInfo();
}
