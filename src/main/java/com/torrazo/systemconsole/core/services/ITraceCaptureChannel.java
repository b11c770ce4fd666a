package com.torrazo.systemconsole.core.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * A channel to the trace capture hardware: starts and stops capture, reads and writes the
 * configuration registers of the capture engine (monitor null) or of a monitor, and hands the
 * captured packets to a handler.
 */
public interface ITraceCaptureChannel
   extends IChannel
{
   public static enum TraceCaptureStatus
   {
      IDLE, STARTING, RUNNING, STOPPING
   }

   /** Flags given to start. */
   public static enum TraceCaptureKey
   {
      /** Boolean: store and forward rather than FIFO capture. */
      STORE_AND_FORWARD
   }

   public static enum TraceProperty
   {
      /** The size of the trace buffer. */
      BUFFER_SIZE(Long.class),
      /** The post-trigger depth of the capture. */
      TRIGGER_DEPTH(Integer.class);

      private final Class<?> type;

      private TraceProperty(Class<?> type)
      {
         this.type = type;
      }

      public Class<?> getType()
      {
         return type;
      }
   }

   /** A packet received from the capture hardware. */
   public interface ITracePacket
   {
      public ITraceCaptureChannel getChannel();

      /** The decoded transport actions; the packet is decoded once. */
      public List<ITraceTransportAction> getTraceActions();

      /** In nanoseconds. */
      public long getReceiveTime();
   }

   public interface ITracePacketHandler
   {
      public void handlePacket(ITracePacket packet);
   }

   public void start(Map<TraceCaptureKey, Object> flags) throws ChannelException;

   public void stop() throws ChannelException;

   public TraceCaptureStatus getStatus();

   public <T> T getProperty(TraceProperty key, Class<T> type) throws ChannelException;

   public void setProperty(TraceProperty key, Object value) throws ChannelException;

   public Future<List<Integer>> readConfig(ITraceMonitor monitor, int regBase, int regCount) throws ChannelException;

   public Future<Void> writeConfig(ITraceMonitor monitor, int regBase, List<Integer> data) throws ChannelException;

   public void setPacketHandler(ITracePacketHandler handler) throws ChannelException;
}
