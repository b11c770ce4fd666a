/*
 * Decodes raw trace capture data into per-channel trace transport actions and measures the capture
 * controller's clock from timestamp monitor packets. Call setup first: it builds the packet
 * extractor and one TransChannel per monitor. processRawPackets then splits buffers into packets
 * and sends each to its channel's protocol decoder. Ordinary channels emit events one packet late
 * and carry timestamps extended past counter overflow. detectCaptureClock arms sync handling and
 * starts a 10 Hz background sync request. Sync packets feed handleSyncEvent, which emits one
 * TRACE_SYNC action per sync channel; once no sync channel is still armed, the background request
 * is cancelled.
 */
package com.torrazo.systemconsole.internal.plugin.trace.transport;

import com.torrazo.infrastructure.common.QuartusIni;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.core.services.ITraceTransportAction;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.plugin.trace.capture.ITraceSyncRequestable;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceCaptureDriver;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class TraceTransportDecoder {
   private static final String INI_VAR = "trace_halt_on_hw_failures";
   /**
    * Set once in the static block when the ini value is "on" or "true" in any letter case; when
    * set, corrupt packets are rethrown instead of logged and dropped.
    */
   private static boolean HALT_ON_CORRUPT = false;
   
   private enum DebugFilter {
      PRINT_TRACE_SYNC
   }

   static {
	   String shouldHalt = QuartusIni.getInstance().getValue(INI_VAR);
       if (shouldHalt.toLowerCase().equals("on") || shouldHalt.toLowerCase().equals("true")){
           HALT_ON_CORRUPT = true;
       }
   }

   /**
    * Keyed by monitor id, which is matched against each packet's source id.
    */
   private final Map<Integer, TransChannel> channels = new HashMap<Integer, TransChannel>();
   private TracePacketExtractor tpe;
   private ITraceSyncRequestable timeSyncProvider;
   /**
    * Volatile because it is written by detectCaptureClock and read by cancelSyncTask, which runs
    * from processRawPackets.
    */
   private volatile ScheduledFuture<?> requestSyncFuture;
   /**
    * One daemon thread, so a running sync request does not keep the JVM alive.
    */
   private final ScheduledExecutorService syncScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
         Thread t = new Thread(r);
         t.setDaemon(true);
         return t;
      }
   });
   private static final long SYNC_INTERVAL_MILLIS = 100;   // 10 Hz
   /**
    * Per channel, the running extended timestamp and the last raw hardware value;
    * getOverflowMitigatedTs uses the pair to detect counter wrap.
    */
   private final Map<Integer, Long> lastFullTimeStamp = new HashMap<Integer, Long>();
   private final Map<Integer, Long> lastRawTimeStamp = new HashMap<Integer, Long>();

   private final Logger logger = Logger.getLogger("com.torrazo.debug.core");
   private final Set<DebugFilter> dbgSet = EnumSet.noneOf(DebugFilter.class);
    
   /**
    * Must run before processRawPackets or detectCaptureClock, since both rely on the extractor and
    * channel map built here; calling it again resets all per-channel state.
    */
   public void setup(TraceRegs.ConfigInfoOneReg info1,
                     List<? extends ITraceMonitor> monitors, ITraceSyncRequestable timeSyncProvider) {
      // Set up packet extractor and discard first packet.
      this.tpe = new TracePacketExtractor(info1.getValue(TraceRegs.ConfigInfoOneReg.Fields.CELL_HEADER_WORD_WIDTH),
                                          info1.getValue(TraceRegs.ConfigInfoOneReg.Fields.MAX_NUM_PPD_PER_CELL),
                                          info1.getValue(TraceRegs.ConfigInfoOneReg.Fields.PPD_CHANNEL_FIELD_WIDTH),
                                          info1.getValue(TraceRegs.ConfigInfoOneReg.Fields.PPD_PKT_LEN_FIELD_WIDTH));

      this.channels.clear();
      this.lastFullTimeStamp.clear();
      this.lastRawTimeStamp.clear();

      for (ITraceMonitor m : monitors) {
         this.channels.put(m.getId(), new TransChannel(m));
         // Seeding with zero means every known channel has a baseline, so its first timestamp is
         // extended from zero.
         this.lastFullTimeStamp.put(m.getId(), 0L);
         this.lastRawTimeStamp.put(m.getId(), 0L);
      }
      this.tpe.discardFirstPkt();
     
      this.timeSyncProvider = timeSyncProvider;
   }
    
   void prepareForTest(int... channels) {
      this.tpe.dontDiscardFirstPacketForTest();
   }
         
   /**
    * Returns true only when no sync channel is still waiting for its sync result; with no sync
    * channels at all it returns true.
    */
   private boolean shouldCancelSync() {
      boolean ret = true;
      for (Map.Entry<Integer, TransChannel> transChannels : this.channels.entrySet()) {
         TransChannel transChan = transChannels.getValue();
         if (transChan != null && transChan.sync && transChan.checkShouldHandleSyncEvent()) {
            ret = false; break;
         }
      }
      return ret;
   }

   /**
    * All buffers are drained into packets before any is decoded. Packets from ids that have no
    * channel are skipped.
    */
   public List<ITraceTransportAction> processRawPackets(List<ByteBuffer> data, long receiveTimeNs) {
      // Decode all received packets into per-channel trace transport actions.
      final long receiveTime = receiveTimeNs * 1000;    // nanoseconds to picoseconds

      final List<ITraceTransportAction> actions = new ArrayList<ITraceTransportAction>();
      List<TracePacketExtractor.Packet> pkts = new ArrayList<TracePacketExtractor.Packet>();
      this.tpe.offer(data);
      TracePacketExtractor.Packet pkt = null;
      while ((pkt = this.tpe.getPkt()) != null) {
         pkts.add(pkt);
      }

      for (TracePacketExtractor.Packet p : pkts) {
         final int id = p.getSrcId();
         final TransChannel tc = this.channels.get(id);
         final long[] timestamps;
         AvalonStTraceProtocol.Packet stTracePkt = null;
         // Create one or more list of action objects
         if (tc == null) {
            // Ignore packets from unknown channels
            continue;
         }
         try {
            stTracePkt = tc.transDecoder.decode(p.getData());
         } catch(java.lang.AssertionError e) {
            // When halting is not enabled, a failed decode costs only that packet, and the
            // channel's pending action is left as it was.
            if (HALT_ON_CORRUPT) {
                throw e;
            }
            // Log the situation and simply drop the packet rather than crashing the whole debug application
            final String msg = "Corrupt packet received. Discarding.";
            SystemConsole.logSevere(msg, e);
            continue;
         }
         // For a normal channel, each packet's action is held in tc.ttp and emitted when the next
         // packet arrives. That way a corrupted follower can still mark it truncated. The newest
         // packet stays pending until a later call.
         if (!tc.sync) {
            timestamps = new long[] {getOverflowMitigatedTs(id, stTracePkt.getFullTimeStamp(), tc.full_timestamp_width)};

            AvalonStTraceProtocol.Packet.Error error = stTracePkt.getError();
            // Corruption is moved onto the previous packet as truncation, so the current packet is
            // treated as clean, or only as dropped when a drop was also flagged.
            if ((error == AvalonStTraceProtocol.Packet.Error.PACKET_CORRUPTED)
                  || (error == AvalonStTraceProtocol.Packet.Error.PACKET_DROPPED_AND_CORRUPTED)) {
               if (error == AvalonStTraceProtocol.Packet.Error.PACKET_CORRUPTED) {
                  error = AvalonStTraceProtocol.Packet.Error.NONE;
               } else {
                  error = AvalonStTraceProtocol.Packet.Error.PACKET_DROPPED;
               }
               if (tc.ttp != null) {
                  // Mark the previous packet as truncated
                  tc.ttp.setTruncated();
               }
            }

            if (tc.ttp != null) {
               actions.add(tc.ttp);
            }
            // The loss marker is added after the previous packet's action and carries the current
            // packet's timestamp.
            if (error == AvalonStTraceProtocol.Packet.Error.PACKET_DROPPED) {
               final TraceTransportAction lossAction = new TraceTransportAction(ITraceTransportAction.TraceTransportActionType.ADD_EVENT, id, ITraceTransportAction.TraceTransportKind.LOSS_MARKER, timestamps, null);
               actions.add(lossAction);
            }

            tc.ttp = new TraceTransportAction(ITraceTransportAction.TraceTransportActionType.ADD_EVENT, id, ITraceTransportAction.TraceTransportKind.NORMAL, timestamps, stTracePkt.getData());
         } else {
            // Special Path for Sync events.
            if (tc.checkShouldHandleSyncEvent()) {
               // Only error-free sync packets are used
               if (stTracePkt.getError() == AvalonStTraceProtocol.Packet.Error.NONE) {
                  final List<ITraceTransportAction> a = tc.handleSyncEvent(stTracePkt, receiveTime);
                  actions.addAll(a);
               }
            }
            // Checked after every sync packet, so the periodic request stops as soon as each sync
            // channel has produced its result.
            if (shouldCancelSync()) {
               cancelSyncTask();
            }
         }
      }
      return actions;
   }

   /**
    * Per-monitor decoding state. Only channels whose monitor type is the timestamp monitor type
    * are sync channels; their clock rate property is read, and other channels use -1.
    */
   class TransChannel {
      final int id;
      final AvalonStTraceProtocol transDecoder;
      final boolean sync;
      final int specifiedClockRateHz;
      final int full_timestamp_width;
      TraceTransportAction ttp;
      boolean processSyncEvents;
      /**
       * Guards processSyncEvents, which detectCaptureClock sets and handleSyncEvent clears.
       */
      Object processSyncEventsLock = new Object();
      long prevTimeStamp = -1;
      long prevReceivedTime = 0;
      /**
       * Intervals gathered between consecutive sync packets; cleared after each clock-rate
       * calculation.
       */
      List<TickRecord> tickRecords = new ArrayList<TickRecord>();

      TransChannel(ITraceMonitor m) {
         this.id = m.getId();
         this.transDecoder = new AvalonStTraceProtocol(m.getFullTsWidth(), m.getShortTsWidth());
         this.sync = TraceCaptureDriver.TIMESTAMP_MONITOR_TYPE.equals(m.getType());
         this.processSyncEvents = false;
         if (this.sync) {
            this.specifiedClockRateHz = (Integer) m.getProperty(ITraceMonitor.PropertyKey.SPECIFIED_CLOCK_RATE);
         } else {
            this.specifiedClockRateHz = -1;
         }
         this.full_timestamp_width = m.getFullTsWidth();
      }

      boolean checkShouldHandleSyncEvent() {
         boolean ret = false;
         synchronized (processSyncEventsLock) {
            ret = this.sync && this.processSyncEvents;
         }
         return ret;
      }

      void setMustHandleSyncEvent() {
         synchronized (processSyncEventsLock) {
            this.processSyncEvents = true;
         }
      }

      /**
       * Compares hardware cycle counts with host receive time between consecutive sync packets.
       * The first packet only sets the baseline, and the result is empty until more than 10
       * intervals are gathered.
       */
      List<ITraceTransportAction> handleSyncEvent(AvalonStTraceProtocol.Packet stTracePkt, long receiveTime) {
         List<ITraceTransportAction> actions = Collections.<ITraceTransportAction>emptyList();
         final long hardwareStamp = stTracePkt.getFullTimeStamp();
         if (prevTimeStamp >= 0) {
            final long deltaCycles = hardwareStamp - prevTimeStamp;
            final long deltaPico = receiveTime - prevReceivedTime;
            // Intervals of 1,000,000 ps (1 µs) or less are discarded.
            if (deltaPico > 1000000) {
              tickRecords.add(new TickRecord(deltaCycles, deltaPico));
            }
            if (tickRecords.size() > 10) {
               // This is enough data to do a reference calculation.
               Collections.sort(tickRecords);
               if (dbgSet.contains(DebugFilter.PRINT_TRACE_SYNC)) {
                  for (TickRecord tr : tickRecords)
                     System.out.println(tr.toString());
               }
               
               // Ignore the two highest and two lowest rates as outliers.
               double meanClockRate = 0;
               for (int i = 2; i < (tickRecords.size() - 2); i++) {
                  meanClockRate += tickRecords.get(i).getClockRate();
               }
               meanClockRate /= tickRecords.size() - 4.0;
               final double measuredClockRateMHz = meanClockRate / 1.0e6;
               final double specifiedClockRateMHz = specifiedClockRateHz / 1.0e6;
               // Example: measured 106 MHz against 100 MHz specified gives ratio 1.06 and error
               // 0.06, so the measured rate is used. At 104 MHz the error is 0.04 and the
               // specified rate is kept.
               final double ratio = measuredClockRateMHz / specifiedClockRateMHz;
               final double error = Math.abs(ratio - 1.0);
               final double clockRateMHz;
               final String msg;
               if (error > 0.05) {
                  // The measured clock rate differs from the specified rate by
                  // more than 5%, so the measured rate is used and reported.
                  clockRateMHz = measuredClockRateMHz;
                  msg = String.format("Detected capture controller clock rate of %.1f MHz " +
                     "differs from the specified rate of %.1f MHz by %.1f%%. Detected clock " +
                     "rate will be used.", measuredClockRateMHz, specifiedClockRateMHz, error * 100);
                  logger.warning(msg);
               } else {
                  // Within the 5% threshold, just use the specified clock rate.
                  clockRateMHz = specifiedClockRateMHz;
                  msg = String.format("Detected capture controller clock rate of %.1f MHz " +
                    "differs from the specified rate of %.1f MHz by %.1f%%. Specified clock " +
                    "rate will be used.", measuredClockRateMHz, specifiedClockRateMHz, error * 100);
                  logger.info(msg);
               }

               long[] timestamps = {Long.MAX_VALUE};
               // Picoseconds per tick: 1e6 / 100 MHz = 10000 ps.
               long[] syncInfo = {(long) (1.0e6 / clockRateMHz), 0};   // picoseconds per tick
               TraceTransportAction action = new TraceTransportAction(ITraceTransportAction.TraceTransportActionType.TRACE_SYNC, id, ITraceTransportAction.TraceTransportKind.NORMAL, timestamps, stTracePkt.getData(), syncInfo);
               actions = Collections.singletonList((ITraceTransportAction) action);

               // Only one sync event is produced. Switch off.
               synchronized (processSyncEventsLock) {
                  // Clearing the flag makes checkShouldHandleSyncEvent false, so later sync
                  // packets on this channel are ignored and shouldCancelSync can return true.
                  this.processSyncEvents = false;
               }
               tickRecords.clear();
            }
         }
         // Updated for every packet, including intervals too short to record, so each delta is
         // measured against the immediately preceding packet.
         prevTimeStamp = hardwareStamp;
         prevReceivedTime = receiveTime;
         return actions;
      }
   }

   /**
    * One interval between sync packets, with clock rate in Hz = 1e12 × cycles / picoseconds.
    */
   static class TickRecord implements Comparable<TickRecord> {
      final long deltaCycles;
      final long deltaPico;
      final double clockRate;

      TickRecord(long deltaCycles, long deltaPico) {
         this.deltaCycles = deltaCycles;
         this.deltaPico = deltaPico;
         // Example: 5,000,000 cycles over 50,000,000,000 ps (50 ms) gives 1e8 Hz, i.e. 100 MHz; a
         // zero interval yields rate 0.
         this.clockRate = deltaPico == 0 ? 0 : 1.0e12 * this.deltaCycles / this.deltaPico;
      }

      public double getClockRate() {
         return clockRate;
      }

      /**
       * Descending by clock rate: a record with a higher rate sorts before one with a lower rate.
       */
      @Override
      public int compareTo(TickRecord o) {
         double r = o.clockRate - clockRate;
         return r > 0 ? 1 : (r < 0 ? -1 : 0);
      }

      @Override
      public String toString() {
         return String.format("%9d cycles = %9d ps (%1.1f MHz)", deltaCycles, deltaPico, getClockRate());
      }
   }

   /**
    * Extends a tswidth-bit raw counter into a running total, assuming at most one wrap between
    * consecutive packets of a channel. With no baseline for the id, the raw value is returned.
    */
   private long getOverflowMitigatedTs(int id, long timestamp, int tswidth) {
      Long lastRaw = lastRawTimeStamp.get(id);
      Long lastFull = lastFullTimeStamp.get(id);
      if (lastRaw != null && lastFull != null) {
         if (timestamp < lastRaw) {
            // Wrap case, e.g. tswidth 8, lastRaw 250, new raw 4: the total grows by 256 − 250 + 4
            // = 10 ticks.
            lastFull += ((1L << tswidth) - lastRaw + timestamp);
         } else {
            lastFull += (timestamp - lastRaw);
         }
         lastFullTimeStamp.put(id, lastFull);
         lastRawTimeStamp.put(id, timestamp);
         timestamp = lastFullTimeStamp.get(id);
      }
      return timestamp;
   }

   /**
    * Requires a timestamp monitor on channel 0, whose timestamp width gates the whole detection.
    * Each sync channel is armed before the width check.
    */
   public void detectCaptureClock() {
      // All the timestamp monitors in the system should synchronize.
      TransChannel tc = channels.get(0);
      if (tc != null && tc.sync) {
         for (Map.Entry<Integer, TransChannel> transChanMapping : this.channels.entrySet()) {
            TransChannel transChan = transChanMapping.getValue();
            if (transChan != null && transChan.sync) {
               transChan.setMustHandleSyncEvent();
            }
         }
         // Widths below 27 bits return here, after arming but before any sync request is
         // scheduled.
         if (tc.full_timestamp_width < 27) {
            logger.severe("Time stamp counter width is too small to detect the clock rate. Please increase it to at least 27, it is currently " + tc.full_timestamp_width);
            return;
         }
         
         Runnable requestSync = new Runnable() {
            @Override 
            public void run() {
               timeSyncProvider.requestSync();
            }
         };
         // The first request fires at once, then every 100 ms, until cancelSyncTask cancels the
         // future.
         requestSyncFuture =
            syncScheduler.scheduleAtFixedRate(requestSync, 0, SYNC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
      } else {
         logger.severe("Internal Error: No timestamp monitor on channel 0.");
      }
   }

   /**
    * Interrupts a request in progress; does nothing if detectCaptureClock never scheduled one.
    */
   void cancelSyncTask() {
      if (requestSyncFuture != null)
         requestSyncFuture.cancel(true);
   }
}
