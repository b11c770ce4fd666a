/*
 * Discovers trace hardware by reading a ROM table and each monitor's configuration registers
 * through one master channel per clock domain, publishes the result as monitor child nodes, and
 * hands out capture channels, of which at most one may be exclusive while any number are
 * read-only. Control steps such as start, stop, sync pulses and credit grants are issued as
 * asynchronous register writes; their futures wait in a FIFO that checkResponses drains in order.
 * Status reads feed updateStatus, which moves the IDLE, STARTING, RUNNING and STOPPING states.
 * Packets arriving on the debug channel go to the registered packet handler, and each consumed
 * packet returns a credit that is topped up once half have been used. The hardware snapshot is
 * swapped atomically on rescan, while the domain channels, the channel list and the debug channel
 * are guarded by the driver's monitor.
 */
package com.torrazo.systemconsole.internal.plugin.trace.capture;

import com.torrazo.systemconsole.agentlist.AgentList;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDebugMarker.InfoKey;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel.ITracePacket;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel.ITracePacketHandler;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel.TraceCaptureKey;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel.TraceCaptureStatus;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel.TraceProperty;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannelFactory;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannelFactory.TraceClaim.TraceClaimFlag;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.core.services.ITraceTransportAction;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.MultiFuture;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.services.RescanSource;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs.ConfigInfoFiveReg;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs.ConfigInfoOneReg;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs.ConfigInfoThreeReg;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs.ConfigInfoTwoReg;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs.CtrlReg;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs.CtrlReg.Fields;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs.TimeSyncCtrlReg;
import com.torrazo.systemconsole.internal.plugin.trace.transport.TraceTransportDecoder;
import com.torrazo.systemconsole.internal.translite.TransLiteMasterChannelFactory;
import com.torrazo.systemconsole.internal.utilities.DiscoveryScanner;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceCaptureDriver
		implements ITraceCaptureChannelFactory, TraceAgent.ITraceAgentReader, RescanSource.IRescanListener,
		ITraceSyncRequestable {

  /**
   * Type name given to the trace node's debug marker in createTraceNode.
   */
  private static final String TRACE_CONTROLLER_TYPE = "altera_trace_controller.h2t";
  /**
   * Type string given to the per-domain pseudo-monitors that decodeRoms creates; doRescan uses it
   * to skip configuration reads for those entries. It is built with makeType, so it resolves
   * through the agent list the same way real monitor types do.
   */
  public static final String TIMESTAMP_MONITOR_TYPE = makeType(0x6e, 0x106);

  /**
   * Used as the capture-controller register index that credit counts are written to:
   * Integer.MIN_VALUE before start and when capture goes idle, queueSize at start, and the top-up
   * amount in releaseCredit.
   */
  private static final int TIMESTAMP_CREDIT = 12;
  //Max queue size. Can also be limited by hardware
  private static final int MAX_QUEUE_SIZE = 64;

  /**
   * Holds a lazily opened master channel for one clock domain. Domain 0 uses factory index 0 and
   * domain n > 0 uses n + 1, so domain 2 maps to index 3 and index 1 is never used.
   */
  static class TraceClockDomain {

    private final IMasterChannelFactory tcf;
    private IMasterChannel chan;

    TraceClockDomain(ISystemNode node, int num) {
      tcf = new TransLiteMasterChannelFactory(node, (num == 0) ? 0 : num + 1);
    }

    /**
     * Creates a new channel when none exists or the previous one has closed, so a domain closed by
     * closeChannel is reopened on next use. The method is not synchronized itself; the driver
     * reaches it only through the synchronized getDomain.
     */
    IMasterChannel open() throws Exception {
      if (chan == null || !chan.isOpen()) {
        chan = tcf.create(null);
      }
      return chan;
    }

    /**
     * The closed channel stays referenced; open sees it is no longer open and replaces it.
     */
    void close() {
      if (chan != null) {
        chan.close();
      }
    }
  }


  private final ISystemNode node;
  private final ISystemNode traceNode;
  private final IDebugChannelFactory dcf;
  private final List<TraceClockDomain> domains = new ArrayList<TraceClockDomain>();
  private final TraceDiscoveryScanner scanner;

  private final TraceTransportDecoder transportDecoder = new TraceTransportDecoder();

  private final AsyncHandler asyncHandler = new AsyncHandler();

  /**
   * Weak references to every open capture channel, guarded by this. The list is used to enforce a
   * single exclusive channel and to close all channels at once. Dead references are skipped, not
   * pruned.
   */
  private final List<WeakReference<CaptureChannel>> channels =
      new ArrayList<WeakReference<CaptureChannel>>();
  /**
   * Starts as an empty snapshot, so get() always returns an object whose monitor list is empty
   * before the first rescan.
   */
  private final AtomicReference<TraceHardware> hardware = new AtomicReference<TraceHardware>(
      new TraceHardware());
  /**
   * Has no value until initialiseStatus runs on a hardware change or closeChannel sets IDLE.
   */
  private final AtomicReference<TraceCaptureStatus> status =
      new AtomicReference<ITraceCaptureChannel.TraceCaptureStatus>();

  /**
   * Created by the first exclusive channel and reused by later ones. It is closed and cleared when
   * the last capture channel closes.
   */
  private IDebugChannel debugChannel;

  /**
   * Outstanding register read and write futures, kept in issue order. checkResponses processes the
   * head only after it completes, so a later action waits for every earlier one.
   */
  private final BlockingQueue<TraceCaptureDriver.PendingAction<?>> pendingActions =
      new LinkedBlockingQueue<TraceCaptureDriver.PendingAction<?>>();

  //Lock to make sure we don't do pending actions at the same time
  private final Lock actionLock = new ReentrantLock();

  /**
   * Identifies which channel owns packetHandler. The reference object is compared by identity, so
   * only the owning channel can replace the handler, and closing that channel releases ownership.
   */
  private final AtomicReference<WeakReference<CaptureChannel>> packetHandlerRef =
      new AtomicReference<WeakReference<CaptureChannel>>();
  private volatile ITracePacketHandler packetHandler;

  /**
   * Expected packet size passed to acceptAsync when capture starts.
   */
  private final int expectSize = 1024;
  /**
   * Poll interval passed to acceptAsync when capture starts.
   */
  private final int pollIntervalMs = 10;

  /**
   * Credit ceiling computed in doStart; releaseCredit tops the grant back up to this value.
   */
  private int queueSize;
  /**
   * Credits believed to be outstanding at the hardware; decremented per consumed packet and raised
   * by each top-up.
   */
  private final AtomicInteger creditsGranted = new AtomicInteger();

  private final ScheduledExecutorService syncScheduler = Executors.newScheduledThreadPool(1);
  private volatile ScheduledFuture<?> requestSyncFuture;

  private final Logger logger = Logger.getLogger("com.torrazo.debug.core");

  /**
   * Because rescanRequest asserts the node's event thread, bind must be called on that thread.
   */
  public static void bind(ISystemNode node) {
    TraceCaptureDriver rttc = createTraceNode(node);
    rttc.rescanRequest();
  }

  /**
   * Builds a child node named trace that exposes the driver as ITraceCaptureChannelFactory, links
   * it as a service when the parent has a filesystem, and registers the driver for rescan
   * notifications.
   */
  static TraceCaptureDriver createTraceNode(ISystemNode node) {
    SystemNode traceNode = new SystemNode("trace");
    TraceCaptureDriver rttc = new TraceCaptureDriver(node, traceNode);
    traceNode.putInterface(ITraceCaptureChannelFactory.class, rttc);
    MarkerBuilder.putMarker(traceNode, "traceCapture");
    traceNode.putInterface(IDebugMarker.class, DebugMarker.create(TRACE_CONTROLLER_TYPE, null,
        null));

    node.addChild(traceNode);

    ISystemFilesystem fs = node.getInterface(ISystemFilesystem.class);
    if (fs != null) {
      ServiceManager.addServiceInstanceLink(fs, traceNode, ITraceCaptureChannelFactory.class);
    }

    RescanSource.attachListener(node, rttc);

    return rttc;
  }

  /**
   * Looks up the debug-channel factory and executor once from the parent node; dcf is used later
   * when the first exclusive channel opens.
   */
  private TraceCaptureDriver(ISystemNode node, SystemNode traceNode) {
    this.node = node;
    this.traceNode = traceNode;
    this.dcf = node.getInterface(IDebugChannelFactory.class);
    this.scanner = new TraceDiscoveryScanner(node.getInterface(ISystemExecutor.class));
  }

  @Override
  public void rescanRequest() {
    Utility.assertRunningInEventThread(node);
    scanner.rescanRequest();
  }

  //Location of the trace ROM table.
  private static final TraceAgent traceRomLoc = new TraceAgent(TraceMonitor.ROMTABLE_CSR_OFFSET,
      false);

  //The 'capture engine proper'
  private final TraceAgent captureLoc = new TraceAgent(TraceMonitor.CAPTURE_CSR_OFFSET, true);

  //Default claims - ie, normal mode.
  private static final List<TraceClaim> defaultClaims =
      Collections.singletonList(new TraceClaim(TraceClaimFlag.NORMAL));
  //Claims for read only operations.
  private static final List<TraceClaim> readonlyClaim =
      Collections.singletonList(new TraceClaim(TraceClaimFlag.READONLY));

  /**
   * doRescan builds a fresh TraceHardware snapshot; updateResults passes it to doUpdateResults,
   * which replaces the current snapshot only when the monitor list differs.
   */
  class TraceDiscoveryScanner extends DiscoveryScanner<TraceHardware> {

    TraceDiscoveryScanner(ISystemExecutor exec) {
      super(exec, "Trace capture");
    }

    /**
     * Issues the ROM-table read and the capture-engine config read together, and waits up to 10 s
     * for the ROM. A first decode gives the monitor locations, then a config read is issued for
     * every real monitor. Results are collected with 5 s allowed for the first entry and 1 s for
     * each later one.
     */
    @Override
    protected TraceHardware doRescan() {
      //Create a transient channel for the discovery and read the rom. We actually read the
      //credit bits at this point too, then write the real credit up to 64 once we create the
      //real channel.
      CaptureChannel chan = null;
      // Sorted map keyed by location; it must be able to match the TraceAgentLoc keys that
      // decodeRoms builds against the monitors stored here.
      Map<TraceAgentLoc, List<Integer>> roms = new TreeMap<TraceAgentLoc, List<Integer>>();
      try {
        // Uses a read-only claim so discovery can run while a user holds the exclusive channel.
        // Creating the channel also opens domain 0.
        chan = createInternal(readonlyClaim);
        // Passes false for updateStatus so discovery reads never queue status actions.
        Future<List<Integer>> romFuture = readConfigInternal(traceRomLoc, 0, TraceMonitor.NUM_ROM_REGS, false);
        Map<TraceAgentLoc, Future<List<Integer>>> pending =
            new TreeMap<TraceAgentLoc, Future<List<Integer>>>();
        pending.put(captureLoc, readConfigInternal(captureLoc, 0,
            TraceMonitor.NUM_CONFIG_REGS, false));
        List<Integer> romWords = romFuture.get(10, TimeUnit.SECONDS);
        roms.put(traceRomLoc, romWords);

        // First decode with complete false: only the locations matter here, so monitors without
        // ROM data get no error yet.
        List<TraceMonitor> romAddrs = decodeRoms(roms, false);
        for (TraceMonitor ml : romAddrs) {
          //Don't attempt to read from the timestamp domains.
          if (TIMESTAMP_MONITOR_TYPE.equals(ml.getType())) {
            continue;
          }
          pending.put(ml, readConfigInternal(ml, 0, TraceMonitor.NUM_CONFIG_REGS, false));
        }

        int romTimeout = 5000;
        // Entries come out in key order, so the 5 s allowance goes to the smallest location. An
        // ExecutionException from any read escapes to the outer catch and blanks the whole result.
        for (Map.Entry<TraceAgentLoc, Future<List<Integer>>> entry : pending.entrySet()) {
          TraceAgentLoc ml = entry.getKey();
          try {
            List<Integer> words = entry.getValue().get(romTimeout, TimeUnit.MILLISECONDS);
            roms.put(ml, words);
          }
          catch (TimeoutException e) {
            //Ignore individual timeout, just leaves this monitor blank.
          }
          // For example, the capture engine plus three monitors wait at most 5 + 1 + 1 + 1 = 8
          // seconds in total.
          romTimeout = 1000; //Shorter timeout for the remaining reads
        }
      }
      catch (Exception e) {
        //Creating the channel or reading the ROM has failed.
        //Blank out all the hardware data.
        e.getStackTrace();
        // This path is also taken when the 10 s ROM wait times out. A ROM table of all zero words
        // has header 0, which is not version 1, so decodeRoms returns no monitors and the hardware
        // appears empty.
        roms.clear();
        List<Integer> blank = new ArrayList<Integer>(TraceMonitor.NUM_ROM_REGS);
        while (blank.size() < TraceMonitor.NUM_ROM_REGS) {
          blank.add(0);
        }
        roms.put(traceRomLoc, blank);
      } finally {
        // Releases the transient discovery channel even when the reads failed.
        if (chan != null) {
          chan.close();
        }
      }
      // Second decode with complete true, so any monitor whose ROM could not be read gets an error
      // badge.
      List<TraceMonitor> ms = decodeRoms(roms, true);
      TraceHardware hw = new TraceHardware(roms, ms);
      return hw;
    }

    @Override
    protected void updateResults(TraceHardware hw) {
      doUpdateResults(hw);
    }
  }

  /**
   * Adapts a single byte read into a list of regCount 32-bit words.
   */
  class IntegerReadFuture extends MultiFuture<List<Integer>, ByteBuffer>
      implements Future<List<Integer>> {

    private final TraceAgentLoc ml;
    private final int regBase;
    private final int regCount;

    IntegerReadFuture(Future<ByteBuffer> future, TraceAgentLoc ml, int regBase, int regCount) {
      super(Collections.singletonList(future));
      this.ml = ml;
      this.regBase = regBase;
      this.regCount = regCount;
    }

    @Override
    protected List<Integer> mergeResults(List<ByteBuffer> results) throws Exception {
      ByteBuffer buffer = results.get(0);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      List<Integer> words = new ArrayList<Integer>(regCount);
      while (words.size() < regCount) {
        int word = 0;
        if (buffer.remaining() >= 4) {
          word = buffer.getInt();
        }
        words.add(word);
      }
      if (ml instanceof TraceAgent) {
        ((TraceAgent) ml).updateRegCache(regBase, words);
      }
      return words;
    }
  }

  /**
   * ROM layout: word 0 must be version 1 and word 1 is the domain count. From index 2 there is a
   * triple per domain: clock rate, monitor count and timestamp widths. Each domain yields one
   * pseudo-monitor followed by its monitors, and ids run across all of them. With 2 domains, the
   * first holding 3 monitors, ids are 0 for the domain, 1 to 3 for its monitors and 4 for the
   * second domain. Out-of-range counts return an empty list.
   */
  static List<TraceMonitor> decodeRoms(Map<TraceAgentLoc, List<Integer>> roms, boolean complete) {

    //The header we expect to find in every monitor's ROM
    final int ROM_VERSION_SHIFT = 28;
    final int ROM_VERSION_MASK = 0xf;

    final int ROM_TYPE = 0; //type of  monitor/config rom
    final int ROM_MFG_CODE_MASK = 0x07ff;
    final int ROM_MON_TYPE_CODE_SHIFT = 12; //shift for type code of monitor
    final int ROM_MON_TYPE_CODE_MASK = 0x0ffff; //mask for type code of given monitor

    final int VERSION_0 = 1; //version of the rom table we understand. must be exactly 1

    List<Integer> romWords = roms.get(traceRomLoc);
    if (romWords == null) {
      return Collections.emptyList();
    }
    final int ROMTABLE_HEADER_INDEX = 0;
    final int ROMTABLE_VERSION = 1;

    int version = romWords.get(ROMTABLE_HEADER_INDEX);
    if (version != VERSION_0) {
      //Invalid version or something went badly wrong...
      return Collections.emptyList();
    }
    int domainCount = romWords.get(ROMTABLE_VERSION);
    int i = 2;
    int n = 0;
    // Rejects more than 256 domains as a garbage read.
    if (domainCount > TraceMonitor.MAX_CLOCK_DOMAINS) {
      //There is definitely clock domains > Max clock domains in the design.
      //more than likeley, we may have read some garbage out for the clock domains reg.
      return Collections.emptyList();
    }
    List<TraceMonitor> ms = new ArrayList<TraceMonitor>();
    for (int j = 0; j < domainCount; j++) {
      int clockRate = romWords.get(i++);
      int monitorCount = romWords.get(i++);
      int syncTsWidths = romWords.get(i++);
      // Rejects more than 1024 monitors in one domain.
      if (monitorCount > TraceMonitor.MAX_CHANNEL_NUMBER) {
        //There is definitely monitors > Max monitors in the design.
        //more than likeley, we may have read some garbage out for the monitor reg.
        return Collections.emptyList();
      }
      //Create a pseudo-monitor for the time domain.
      Map<ITraceMonitor.PropertyKey, Object> properties
          = new HashMap<ITraceMonitor.PropertyKey, Object>();
      properties.put(ITraceMonitor.PropertyKey.SPECIFIED_CLOCK_RATE, clockRate);
      TraceMonitor domain = new TraceMonitor(n++, j,
          -1, // no monitor offset: the domain pseudo-monitor is not a real monitor
          null, // the time domain monitor has no parent domain
          TIMESTAMP_MONITOR_TYPE,
          syncTsWidths, null, properties);
      ms.add(domain);
      //Now parse the monitors.

      for (int k = 0; k < monitorCount; k++) {
        String type = null;
        int tsWidths = 0;
        // A new TraceAgentLoc built from domain and offset locates the config words that doRescan
        // stored under the TraceMonitor key for the same location.
        List<Integer> monRom = roms.get(new TraceAgentLoc(j, k));
        String error = null;
        // A monitor needs at least 4 words. Code bits 28 to 31 must be 0 and the code must be
        // nonzero. For code 0x00023045, the manufacturer is 0x045 = 69 and the type is (0x23045 >>
        // 12) & 0xffff = 0x23 = 35. Word 1 holds the timestamp widths. A ROM that was read but
        // fails this check leaves the type null and sets no error.
        if (monRom != null && monRom.size() >= 4) {
          int code = monRom.get(0);
          int monRomVer = (code >> ROM_VERSION_SHIFT) & ROM_VERSION_MASK;
          if (monRomVer == ROM_TYPE && code != 0) {
            int mfgCode = code & ROM_MFG_CODE_MASK;
            int typeCode = (code >> ROM_MON_TYPE_CODE_SHIFT) & ROM_MON_TYPE_CODE_MASK;
            type = makeType(mfgCode, typeCode);
            tsWidths = monRom.get(1);
          }
        }
        else if (complete) {
          error = "Unable to read from configuration interface";
        }

        TraceMonitor m = new TraceMonitor(n++, j, k, domain, type, tsWidths, error, null);
        ms.add(m);
      }
    }
    return ms;
  }

  /**
   * Prefers the agent list's debug type name; otherwise formats the two codes, so an unlisted
   * makeType(5, 7) gives "5:7".
   */
  private static String makeType(int mfgCode, int typeCode) {
    AgentList.AgentInfo agent = AgentList.getAgentInfo(mfgCode, typeCode);
    if (agent != null) {
      return agent.getDebugTypeName();
    }
    else {
      return String.format("%d:%d", mfgCode, typeCode);
    }
  }

  /**
   * Compares snapshots only by their monitor lists, so an unchanged layout keeps the old snapshot
   * and its control-register state. Otherwise it rebuilds the child nodes, swaps the snapshot,
   * resets status from the new RUNNING bit and notifies listeners, in that order.
   */
  private void doUpdateResults(TraceHardware hw) {
    if (hardware.get().equals(hw)) {
      return;
    }

    traceNode.removeChildren(traceNode.getChildren());
    for (TraceMonitor m : hw.monitors) {
      ISystemNode child = m.getChildNode();
      traceNode.addChild(child);
    }

    hardware.set(hw);
    initialiseStatus(hw);
    traceNode.fireNodeChanged(ITraceCaptureChannelFactory.class);
  }



  /**
   * TraceHardware contains the state describing the hardware configuration that is discovered.
   * Updates consist of throwing away this object and swapping in a new set of results
   */
  class TraceHardware {

    /**
     * Raw config words per location, including the ROM table and the capture engine.
     */
    final Map<TraceAgentLoc, List<Integer>> roms;
    final List<TraceMonitor> monitors;

    final ConfigInfoOneReg info1;
    final ConfigInfoTwoReg info2;
    final ConfigInfoThreeReg info3;
    final ConfigInfoFiveReg info5;
    final CtrlReg ctrl;
    final TimeSyncCtrlReg syncCtrl;

    TraceHardware() {
      this(Collections.<TraceAgentLoc, List<Integer>>emptyMap(),
          Collections.<TraceMonitor>emptyList());
    }

    /**
     * Capture-engine registers come from the capture config read; when that read is missing,
     * captureRegister yields 0 for each field. info5 is decoded with the address width taken from
     * info3.
     */
    TraceHardware(Map<TraceAgentLoc, List<Integer>> roms, List<TraceMonitor> ms) {
      this.roms = roms;
      monitors = ms;
      info1 = new ConfigInfoOneReg(captureRegister(roms.get(captureLoc), 1));
      info2 = new ConfigInfoTwoReg(captureRegister(roms.get(captureLoc), 2));
      info3 = new ConfigInfoThreeReg(captureRegister(roms.get(captureLoc), 3));
      info5 = new ConfigInfoFiveReg(info3.getValue(ConfigInfoThreeReg.Fields.ADDR_WIDTH),
          captureRegister(roms.get(captureLoc), 5));
      // ctrl and syncCtrl are mutable working copies. doStart, doStop, requestSync and
      // updateStatus change them before their encoded values are written out.
      ctrl = new CtrlReg(0);
      ctrl.read(captureRegister(roms.get(captureLoc), ctrl.getAddr()));
      syncCtrl = new TimeSyncCtrlReg(0);
    }

    /**
     * Returns 0 when the capture engine's words were not read.
     */
    private int captureRegister(List<Integer> capRom, int regNum) {
      return (capRom != null) ? capRom.get(regNum) : 0;
    }

    /**
     * Only the monitor list takes part in equality; register contents are ignored.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof TraceHardware)) {
        return false;
      }
      TraceHardware other = (TraceHardware) obj;
      if (!monitors.equals(other.monitors)) {
        return false;
      }
      return true;
    }
  }

  @Override
  public Class<ITraceCaptureChannel> getFlavour() {
    return ITraceCaptureChannel.class;
  }

  @Deprecated
  public ConfigInfoOneReg getConfigInfoOne() {
    return hardware.get().info1;
  }

  /**
   * Returns a read-only view of the snapshot current at call time; a later rescan swaps in a new
   * list rather than changing this one.
   */
  @Override
  public List<ITraceMonitor> getMonitors() {
    return Collections.<ITraceMonitor>unmodifiableList(hardware.get().monitors);
  }

  private static class TraceMonitor extends TraceAgent implements ITraceMonitor {

    /**
     * Capture-engine registers start at CSR offset 256 and the ROM table at 0. Both reads cover 16
     * words, and the two maximums are the sanity limits used by decodeRoms.
     */
    static final int ROMTABLE_CSR_OFFSET = 0;
    static final int CAPTURE_CSR_OFFSET = 256;
    static final int NUM_ROM_REGS = 16;
    static final int NUM_CONFIG_REGS = 16;
    static final int MAX_CLOCK_DOMAINS = 256;
    static final int MAX_CHANNEL_NUMBER = 1024;

    private final int id;
    private final ITraceMonitor domainMonitor;
    private final String type; //The type as got from ROM.
    private final ISystemNode node;
    private final int tsWidths;
    private final Map<PropertyKey, Object> properties;

    /**
     * Domain pseudo-monitors pass offset -1, a null domain and a clock-rate property; real
     * monitors pass null properties.
     */
    TraceMonitor(int id, int domainId, int offset, ITraceMonitor domain, String type, int tsWidths,
        final String error, Map<PropertyKey, Object> properties) {
      super(domainId, offset);
      this.id = id;
      this.domainMonitor = domain;
      this.type = type;
      node = makeChildNode(id, type);
      node.putInterface(ITraceMonitor.class, this);
      // A non-null error becomes a severe badge on the monitor's node.
      if (error != null) {
        SystemNodeBadger.addBadgeFactory(node, new SystemNodeBadger.IBadgeFactory() {
          @Override
          public List<SystemNodeBadger.ISystemNodeBadge> getBadges(ISystemNode n) {
            SystemNodeBadge errorBadge = new SystemNodeBadge(Level.SEVERE, error);
            return Collections.<SystemNodeBadger.ISystemNodeBadge>singletonList(errorBadge);
          }
        });
      }
      this.tsWidths = tsWidths;
      this.properties = properties;
    }

    /**
     * With id 3 and no type, the node is named ch3_monitor and carries the type name 0:0, an
     * offset of 3 and a count of 1.
     */
    private static ISystemNode makeChildNode(int id, String type) {
      String displayType = (type != null) ? type : "monitor";
      ISystemNode child = new SystemNode(String.format("ch%d_%s", id, displayType));
      MarkerBuilder.putMarker(child, "traceMonitor");
      Map<InfoKey, String> infoMap = new EnumMap<InfoKey, String>(InfoKey.class);
      String typeName = (type != null) ? type : "0:0";
      infoMap.put(InfoKey.TYPE_NAME, typeName);
      infoMap.put(InfoKey.CHANNEL_OFFSET, Integer.toString(id));
      infoMap.put(InfoKey.CHANNEL_COUNT, "1");
      IDebugMarker marker = DebugMarker.create(null, infoMap);
      child.putInterface(IDebugMarker.class, marker);
      return child;
    }

    /**
     * Compares location through super, then class, domain, id, timestamp widths and type. The
     * node, error and properties are left out, so a change in clock rate alone does not count as a
     * hardware change.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!super.equals(obj)) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      TraceMonitor other = (TraceMonitor) obj;
      if (domainMonitor == null) {
        if (other.domainMonitor != null) {
          return false;
        }
      }
      else if (!domainMonitor.equals(other.domainMonitor)) {
        return false;
      }
      if (id != other.id) {
        return false;
      }
      if (tsWidths != other.tsWidths) {
        return false;
      }
      if (type == null) {
        if (other.type != null) {
          return false;
        }
      }
      else if (!type.equals(other.type)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(super.toString());
      if (type != null) {
        sb.append(':').append(type);
      }
      return sb.toString();
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public ITraceMonitor getDomain() {
      return domainMonitor;
    }

    @Override
    public String getType() {
      return type;
    }

    ISystemNode getChildNode() {
      return node;
    }

    @Override
    public ISystemNode getNode() {
      return node;
    }

    /**
     * The low byte is the full width and the next byte is the short width; 0x0820 gives full 32
     * and short 8.
     */
    @Override
    public int getFullTsWidth() {
      return tsWidths & 0xff;
    }

    @Override
    public int getShortTsWidth() {
      return (tsWidths >> 8) & 0xff;
    }



    @Override
    public Object getProperty(PropertyKey key) {
      if (properties == null) {
        return null;
      }
      return properties.get(key);

    }
  }

  @Override
  public ITraceCaptureChannel create(List<TraceClaim> claims) throws Exception {
    // A null or empty claim list falls back to the NORMAL claim, which makes the channel
    // exclusive.
    if (claims == null || claims.isEmpty()) {
      //No claims given - use the normal claim.
      claims = defaultClaims;
    }
    return createInternal(claims); //May throw.
  }

  private CaptureChannel createInternal(List<TraceClaim> claims) throws Exception {
    Set<TraceClaimFlag> flags = EnumSet.noneOf(TraceClaimFlag.class);
    for (TraceClaim claim : claims) {
      flags.add(claim.getFlag());
    }
    // Exclusive whenever any claim is NORMAL; READONLY claims alone give a non-exclusive channel.
    boolean exclusive = flags.contains(TraceClaimFlag.NORMAL);
    return createInternal(exclusive);
  }

  /**
   * Under the driver's lock, rejects a second exclusive channel, registers the new one, drops any
   * queued actions and opens domain 0. The debug channel is created only for an exclusive channel
   * and only once.
   */
  private CaptureChannel createInternal(boolean exclusive) throws Exception {
    CaptureChannel chan = new CaptureChannel(exclusive);
    synchronized (this) {
      for (WeakReference<CaptureChannel> ref : channels) {
        CaptureChannel other = ref.get();
        if (other == null) {
          continue; //ref is dead
        }
        if (exclusive && other.exclusive) {
          throw new ChannelException("Another channel is open...");
        }
      }
      channels.add(chan.getRef());
      //Clear out pending actions
      pendingActions.clear();
      //Open a time domain channel - hacky!
      getDomain(0);

      if (exclusive && debugChannel == null) {
        debugChannel = dcf.create(Arrays.asList(new IPacketChannelFactory.PacketClaim(1)));
        debugChannel.addListener(new CaptureListener());
      }
    }
    return chan;
  }

  /**
   * Grows the domain list with nulls as needed; asking for domain 3 with a list of size 1 pads it
   * to size 4 and fills index 3. Any non-ChannelException failure is wrapped in a
   * ChannelException.
   */
  private synchronized IMasterChannel getDomain(int domainNum) throws ChannelException {
    TraceClockDomain domain = null;
    if (domains.size() > domainNum) {
      domain = domains.get(domainNum);
    }
    if (domain == null) {
      //No existing domain mux - create it.
      //Next bit is to munge the domains list into the correct size
      while (domains.size() < (domainNum + 1)) {
        domains.add(null);
      }
      domain = new TraceClockDomain(node, domainNum);
      domains.set(domainNum, domain);
    }

    try {
      IMasterChannel chan = domain.open();
      return chan;
    }
    catch (Exception e) {
      if (e instanceof ChannelException) {
        throw (ChannelException) e;
      }
      throw new ChannelException(e.getMessage(), e);
    }
  }

  /**
   * A null ref closes every channel, as when the debug channel closes. Under the lock it removes
   * the channels, and if none remain it closes the domain channels and the debug channel and sets
   * status to IDLE. Handler ownership is released and the channels are force-closed only after the
   * lock is released.
   */
  void closeChannel(WeakReference<CaptureChannel> ref, Exception exception) {
    List<WeakReference<CaptureChannel>> chanToClose = new ArrayList<WeakReference<CaptureChannel>>();
    synchronized (this) {
      boolean closeMuxes = false;
      if (ref != null) {
        //Close a specific channel
        chanToClose.add(ref);
        channels.remove(ref);
      }
      else {
        //Close all channels, e.g. when the debug channel has closed
        chanToClose.addAll(channels);
        channels.clear();
      }
      //Close the domain muxes if there are no more channels.
      if (channels.isEmpty()) {
        closeMuxes = true;
      }

      if (closeMuxes) {
        for (TraceClockDomain domain : domains) {
          if (domain != null) {
            domain.close();
          }
        }
        if (debugChannel != null) {
          debugChannel.close();
          debugChannel = null;
        }
        status.set(ITraceCaptureChannel.TraceCaptureStatus.IDLE);
      }
    }
    for (WeakReference<CaptureChannel> channelRef : chanToClose) {
      // Identity compare, so ownership is cleared only when the closing channel owned the handler;
      // doHandleAsync then drops packets because the reference is gone.
      packetHandlerRef.compareAndSet(channelRef, null);
      CaptureChannel chan = channelRef.get();
      if (chan != null) {
        chan.forceClose(exception);
      }
    }
  }

  class CaptureChannel extends BaseChannel implements ITraceCaptureChannel {

    /**
     * One weak reference per channel; its identity is the key in the channel list and in
     * packetHandlerRef.
     */
    private final WeakReference<CaptureChannel> ref = new WeakReference<CaptureChannel>(this);
    private final boolean exclusive;

    protected CaptureChannel(boolean exclusive) {
      super(null);
      this.exclusive = exclusive;
    }

    WeakReference<CaptureChannel> getRef() {
      return ref;
    }

    @Override
    protected void doClose(Exception exception) {
      closeChannel(ref, exception);
    }

    void forceClose(Exception exception) {
      closeWithError(exception);
    }

    /**
     * A null flag map is treated as empty.
     */
    @Override
    public void start(Map<TraceCaptureKey, Object> flags) throws ChannelException {
      if (!exclusive) {
        throw new RuntimeException("Read only channel");
      }
      if (!isOpen()) {
        throw new ChannelClosedException(getCloseReason());
      }
      if (flags == null) {
        flags = Collections.emptyMap();
      }
      doStart(flags);
    }

    @Override
    public void stop() throws ChannelException {
      if (!exclusive) {
        throw new RuntimeException("Read only channel");
      }
      if (!isOpen()) {
        throw new ChannelClosedException(getCloseReason());
      }
      doStop();
    }

    /**
     * A closed channel reports IDLE without touching the hardware.
     */
    @Override
    public TraceCaptureStatus getStatus() {
      if (!isOpen()) {
        return TraceCaptureStatus.IDLE;
      }
      return doGetStatus();
    }

    @Override
    public <T> T getProperty(TraceProperty key, Class<T> type) throws ChannelException {
      if (!isOpen()) {
        throw new ChannelClosedException(getCloseReason());
      }
      return doGetProperty(key, type);
    }

    @Override
    public void setProperty(TraceProperty key, Object value) throws ChannelException {

      if (!exclusive) {
        throw new ChannelException("Read only channel");
      }
      if (!isOpen()) {
        throw new ChannelClosedException(getCloseReason());
      }
      doSetProperty(key, value);
    }

    @Override
    public Future<List<Integer>> readConfig(ITraceMonitor mon, int regBase, int regCount)
        throws ChannelException {
      if (!isOpen()) {
        throw new ChannelClosedException(getCloseReason());
      }
      // A null monitor addresses the capture engine itself.
      TraceAgent ml = extractTraceAgent(mon);
      return doReadConfigRegs(ml, regBase, regCount);
    }

    @Override
    public Future<Void> writeConfig(ITraceMonitor mon, int regBase, List<Integer> data)
        throws ChannelException {
      if (!exclusive) {
        throw new ChannelException("Read only channel");
      }
      if (!isOpen()) {
        throw new ChannelClosedException(getCloseReason());
      }
      TraceAgent ml = extractTraceAgent(mon);
      return doWriteConfigRegs(ml, regBase, data);
    }

    @Override
    public void setPacketHandler(ITracePacketHandler handler) throws ChannelException {
      if (!exclusive) {
        throw new ChannelException("Read only channel");
      }
      if (!isOpen()) {
        throw new ChannelClosedException(getCloseReason());
      }
      doSetPacketHandler(ref, handler);
    }
  }

  /**
   * Accepts only monitors equal to one in the current snapshot, so a monitor kept from before a
   * rescan that changed the layout is rejected.
   */
  private TraceAgent extractTraceAgent(ITraceMonitor mon) {
    if (mon == null) {
      return captureLoc;
    }
    else if (mon instanceof TraceMonitor) {
      TraceMonitor ml = (TraceMonitor) mon;
      //Make sure it is a member of the hardware
      TraceHardware hw = hardware.get();
      if (!hw.monitors.contains(ml)) {
        throw new IllegalArgumentException(); //Could also be a different hardware
      }
      return ml;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Closing the debug channel closes every capture channel with the same exception.
   */
  private class CaptureListener implements IChannel.Listener {

    @Override
    public void channelClosed(IChannel channel, Exception exception) {
      // The debug channel is closing, so we need to close...
      closeChannel(null, exception);
    }

  }

  /**
   * Start the various steps needed to start the capture engine
   */
  void doStart(Map<TraceCaptureKey, Object> flags) {
    //Process any completed pending actions.
    checkResponses();
    if (status.compareAndSet(TraceCaptureStatus.IDLE, TraceCaptureStatus.STARTING)) {
      try {
        synchronized (this) {
          TraceHardware hw = hardware.get();
          transportDecoder.setup(hw.info1, hw.monitors, this);

          //Clear credits in the CSR, then set up the DCF. The start bit is written after
          //the credits have been granted.
          addPendingAction(doWriteCaptureController(TraceCaptureDriver.TIMESTAMP_CREDIT, Integer.MIN_VALUE));

          int creditBits = hw.info2.getValue(ConfigInfoTwoReg.Fields.CREDIT_WIDTH);
          // The credit width is capped at 24 bits. A width of 4 gives 15, so queueSize becomes 15;
          // a width of 8 gives 255, so queueSize is held at 64.
          int hardwareMaxCredit = (1 << Math.min(creditBits, 24)) - 1;
          queueSize = Math.min(MAX_QUEUE_SIZE, hardwareMaxCredit);

          debugChannel.acceptAsync(1, expectSize, pollIntervalMs,
              asyncHandler);
          creditsGranted.set(queueSize);
          //Grant all these credits to the system to start with.
          addPendingAction(doWriteCaptureController(TraceCaptureDriver.TIMESTAMP_CREDIT, queueSize));

          //Set up the start/stop CSR to start the system
          boolean storeForwardMode = Boolean.TRUE.equals(flags
              .get(TraceCaptureKey.STORE_AND_FORWARD));
          // FIFO mode is 0 when store-and-forward is requested and 1 otherwise.
          hw.ctrl.update(Fields.FIFO_MODE, storeForwardMode ? 0 : 1);
          hw.ctrl.update(Fields.STORE_AND_FWD_SEND, 1);
          hw.ctrl.update(Fields.START, 1);
          addPendingAction(doWriteCaptureController(hw.ctrl.getAddr(), hw.ctrl.getEncodedValue()));
          queueStatusRead();

          transportDecoder.detectCaptureClock();
        }
      }
      catch (Exception e) {
        status.set(TraceCaptureStatus.IDLE);
      }
    }
    //Clear out any current actions...
    checkResponses();
  }

  /**
   * stop capture
   */
  void doStop() {
    // Retries the compare-and-set until it wins. It returns without writing when capture is
    // already IDLE or STOPPING, so a repeated stop is a no-op.
    for (;;) {
      checkResponses();
      TraceCaptureStatus s = status.get();
      if (s == TraceCaptureStatus.IDLE || s == TraceCaptureStatus.STOPPING) {
        return;
      }
      if (status.compareAndSet(s, TraceCaptureStatus.STOPPING)) {
        break;
      }
    }
    try {
      synchronized (this) {
        TraceHardware hw = hardware.get();
        hw.ctrl.update(Fields.STOP, 1);
        addPendingAction(doWriteCaptureController(hw.ctrl.getAddr(), hw.ctrl.getEncodedValue()));
        queueStatusRead();
      }
    }
    catch (Exception e) {
      status.set(TraceCaptureStatus.IDLE);
    }
  }

  /**
   * While a transition is in progress, each call queues another status read. The state advances
   * only when a later checkResponses handles that read, so callers see the change by polling.
   */
  private TraceCaptureStatus doGetStatus() {
    checkResponses();
    TraceCaptureStatus s = status.get();
    if (s == TraceCaptureStatus.STARTING || s == TraceCaptureStatus.STOPPING) {
      queueStatusRead();
    }
    return s;
  }

  <T> T doGetProperty(TraceProperty key, Class<T> type) {
    if (!type.isAssignableFrom(key.getType())) {
      throw new ClassCastException();
    }
    Object result = null;
    switch (key) {
      case BUFFER_SIZE:
      result = hardware.get().info5.getBufferSize();
        break;
    }
    return type.cast(result);
  }

  /**
   * The value must be an instance of the key's declared type. TRIGGER_DEPTH is written to
   * capture-engine register 13, and the returned write future is not tracked.
   */
  void doSetProperty(TraceProperty key, Object v) throws ChannelException {
    if (!key.getType().isInstance(v)) {
      throw new ClassCastException();
    }
    switch (key) {
      case TRIGGER_DEPTH:
      doWriteConfigRegs(extractTraceAgent(null), 13,
          Arrays.asList((Integer) v));
    }
  }

  /**
   * Request sync pulse to be generated.
   */
  @Override
  public void requestSync() {
    // Sets the pulse-request bit in the sync control copy and queues its write; any failure sets
    // status to IDLE.
    try {
      synchronized (this) {
        TraceHardware hw = hardware.get();
        hw.syncCtrl.update(TimeSyncCtrlReg.Fields.PULSE_REQ, 1);
        addPendingAction(doWriteCaptureController(hw.syncCtrl.getAddr(), hw.syncCtrl
            .getEncodedValue()));
      }
    }
    catch (Exception e) {
      status.set(TraceCaptureStatus.IDLE);
    }
  }


  private <T> void addPendingAction(Future<T> response) {
    pendingActions.add(new PendingAction<T>(response));
  }


  /**
   * tryLock makes a concurrent caller return at once. Actions are handled strictly in order, and
   * the loop stops at the first future not yet done. A failed future is removed without running
   * its handler.
   */
  private void checkResponses() {
    if (!actionLock.tryLock()) {
      return; // We are doing stuff somewhere else. We will sort out our stuff later.
    }
    try {
      for (;;) {
        PendingAction<?> action = pendingActions.peek();
        if (action == null) {
          return;
        }
        try {
          // A zero timeout throws TimeoutException for an unfinished future, which ends the loop
          // with that action still at the head.
          action.waitForData(0);
        }
        catch (ExecutionException e) {
          //Failure occured - ignore - we can't do anything about it here
        }
        pendingActions.remove();
      }
    }
    catch (TimeoutException e) {
      //Nothing to do here - result not ready yet so item will still be in the queue
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    finally {
      actionLock.unlock();
    }
  }

  /**
   * @return the registers.
   * @throws ChannelException
   */
  Future<List<Integer>> doReadConfigRegs(TraceAgent ml, int regBase, int regCount)
      throws ChannelException {
    // Registers 0 to 63 are addressable, so regBase 60 with count 5 reaches 65 and is rejected. A
    // count of 0 or less returns an already completed empty list, and cached values are served
    // before any read is issued.
    if (regBase < 0 || regBase + regCount > 64) {
      throw new IllegalArgumentException();
    }
    if (regCount <= 0) {
      return new SimpleFuture<List<Integer>>(Arrays.<Integer>asList());
    }

    Future<List<Integer>> cachedResult = ml.readRegCache(this, regBase, regCount);
    if (cachedResult != null) {
      return cachedResult;
    }

    return readConfigInternal(ml, regBase, regCount, true);
  }


  /**
   * Reads all 16 capture registers with status tracking, so register 8 is passed to updateStatus
   * once the read completes.
   */
  private void queueStatusRead() {
    try {
      readConfigInternal(captureLoc, 0, TraceMonitor.NUM_CONFIG_REGS, true);
    }
    catch (ChannelException e) {
      return; // dont do anything here
    }
  }

  @Override
  public void readConfig(TraceAgent agent, int regBase, int regCount)
      throws ChannelException {
    // The returned future is dropped; the effect is the register-cache refresh done by
    // IntegerReadFuture, plus a status update when the read covers register 8 of the capture
    // engine.
    readConfigInternal(agent, regBase, regCount, true);
  }

  private Future<List<Integer>> readConfigInternal(TraceAgentLoc ml, int regBase, int regCount,
      boolean updateStatus) throws ChannelException {
    // Byte address equals the agent base plus 4 bytes per register.
    int addr = ml.getAddr() + regBase * 4;
    IMasterChannel chan = getDomain(ml.getDomainNum());
    Future<ByteBuffer> f = chan.readMemory(new Address32(addr), regCount * 4);
    IntegerReadFuture future = new IntegerReadFuture(f, ml, regBase, regCount);
    //Index of the control register within the read, if the read covers it
    int statusReg =
        (ml == captureLoc && regBase + regCount > 8) ? 8
            - regBase
            : -1;
    if (updateStatus && statusReg >= 0) {
      // Drains completed actions first, so the new status action is queued behind whatever is
      // still outstanding.
      checkResponses();
      PendingAction<List<Integer>> action = new PendingAction<List<Integer>>(future) {
        @Override
        void handleResponse(List<Integer> data) {
          updateStatus(data.get(statusReg));
        }
      };
      pendingActions.add(action);
    }
    return future;
  }

  private void initialiseStatus(TraceHardware hw) {
    status.set(captureRunning(hw) ? TraceCaptureStatus.RUNNING : TraceCaptureStatus.IDLE);
  }

  private boolean captureRunning(TraceHardware hw) {
    return hw.ctrl.getValue(Fields.RUNNING) != 0;
  }

  /**
   * Loads the read value into ctrl. A set RUNNING bit moves STARTING to RUNNING. A clear bit moves
   * RUNNING or STOPPING to IDLE, zeroes the credits and turns off async delivery. Every other
   * combination is left unchanged; for example, STARTING with the bit still clear stays STARTING.
   */
  void updateStatus(int value) {
    TraceHardware hw = hardware.get();
    hw.ctrl.read(value);
    TraceCaptureStatus s = status.get();
    if (captureRunning(hw)) {
      //Status of capture changed to started
      if (s == TraceCaptureStatus.STARTING) {
        status.compareAndSet(TraceCaptureStatus.STARTING, TraceCaptureStatus.RUNNING);
      }
    }
    else if (s == TraceCaptureStatus.RUNNING || s == TraceCaptureStatus.STOPPING) {
      //Something caused capture to stop...
      status.compareAndSet(s, TraceCaptureStatus.IDLE);
      // When capture goes idle, zero the credits and stop accepting async packets
      try {
        synchronized (this) {
          addPendingAction(doWriteCaptureController(TraceCaptureDriver.TIMESTAMP_CREDIT, Integer.MIN_VALUE));
          debugChannel.acceptAsync(1, 0, 0, null);
        }
      }
      catch (Exception e) {
        // whatever went wrong, we are going to ignore it here: our status thing
        // is already done
      }
    }
  }

  private Future<Void> doWriteCaptureController(int regNum, int value) throws ChannelException {
    return doWriteConfigRegs(captureLoc, regNum, Collections.singletonList(value));
  }

  Future<Void> doWriteConfigRegs(TraceAgent ml, int regBase, List<Integer> values)
      throws ChannelException {
    // Uses the same 64-register bound as reads. An empty list completes at once without a write.
    if (regBase < 0 || regBase + values.size() > 64) {
      throw new IllegalArgumentException();
    }

    if (values.isEmpty()) {
      return new SimpleFuture<Void>(null);
    }
    // The cache is updated before the write is issued, so cached reads return these values even if
    // the write later fails.
    ml.updateRegCache(regBase, values);

    ByteBuffer data = ByteBuffer.allocate(values.size() * 4);
    data.order(ByteOrder.LITTLE_ENDIAN);
    // Packs the values little-endian; two values give an 8-byte buffer written at base plus
    // regBase * 4. The buffer is flipped so the write sees it from position 0.
    for (int value : values) {
      data.putInt(value);
    }
    data.flip();

    int addr = ml.getAddr() + regBase * 4;
    IMasterChannel chan = getDomain(ml.getDomainNum());
    return chan.writeMemory(new Address32(addr), data);
  }

  /**
   * Only the first caller or the current owner can set the handler; a call from another channel is
   * ignored without error. Setting a null handler keeps ownership.
   */
  void doSetPacketHandler(WeakReference<CaptureChannel> ref, ITracePacketHandler handler) {
    WeakReference<CaptureChannel> current = packetHandlerRef.get();
    if ((current == null || current == ref) && packetHandlerRef.compareAndSet(current, ref)) {
      packetHandler = handler;
    }
  }

  class AsyncHandler implements IPacketChannel.IPacketAsyncHandler {

    @Override
    public void handleAsync(ByteBuffer data, long timestamp) {
      doHandleAsync(data, timestamp);
    }
  }

  /**
   * Packets that arrive while capture is IDLE are dropped without returning a credit. A packet
   * with no handler or owning channel returns its credit at once.
   */
  void doHandleAsync(ByteBuffer data, long timestamp) {
    //Drop packets while capture is idle.
    if (status.get() == TraceCaptureStatus.IDLE) {
      return;
    }
    Reference<CaptureChannel> ref = packetHandlerRef.get();
    CaptureChannel channel = (ref != null) ? ref.get() : null;
    ITracePacketHandler ph = packetHandler;
    if (ph != null && channel != null) {
      ph.handlePacket(new CaptureTracePacket(channel, data, timestamp));
    }
    else {
      //no handler - release credit and dump the packet
      releaseCredit();
    }
  }

  /**
   * Wraps one received buffer. Its credit is returned when getTraceActions is first called, so a
   * packet that is never decoded keeps its credit.
   */
  class CaptureTracePacket implements ITracePacket {

    private final ITraceCaptureChannel channel;
    private final ByteBuffer data;
    private final AtomicBoolean done = new AtomicBoolean();
    private final long receiveTime;

    CaptureTracePacket(ITraceCaptureChannel channel, ByteBuffer data, long ts) {
      this.channel = channel;
      this.data = data;
      // The incoming timestamp is multiplied by 1,000,000.
      receiveTime = ts * 1000000; //convert to nano seconds
    }

    @Override
    public ITraceCaptureChannel getChannel() {
      return channel;
    }

    /**
     * Decode the transport actions of this packet
     */
    @Override
    public List<ITraceTransportAction> getTraceActions() {
      if (done.compareAndSet(false, true)) {
        //This is only valid to call once -subsequent calls will return an empty list.
        releaseCredit();
        return transportDecoder.processRawPackets(Collections.singletonList(data), receiveTime);
      }
      return Collections.<ITraceTransportAction>emptyList();
    }

    @Override
    public long getReceiveTime() {
      return receiveTime;
    }

    /**
     * Debug/trace operation
     *
     * @return
     */
    @Override
    public String toString() {
      return String.format("len=%d channel=%s rxt=%d", (data.remaining()), channel,
          receiveTime);
    }
  }

  /**
   * Tops up once half the grant is used, writing the increment rather than the total. With
   * queueSize 64, the release that brings the count to 32 writes 32 and restores 64; with 15, the
   * threshold is 7 and the write is 8. If the write fails, the counter is not raised.
   */
  void releaseCredit() {
    int c = creditsGranted.decrementAndGet();
    if (c <= queueSize / 2) {
      try {
        //Top the credits back up to the full queue size
        int moreCredits = queueSize - c;
        checkResponses();
        addPendingAction(doWriteCaptureController(TraceCaptureDriver.TIMESTAMP_CREDIT, moreCredits));
        creditsGranted.addAndGet(moreCredits);
      }
      catch (ChannelException e) {
        return; // silently ignore.
      }
    }
  }

  /**
   * Wraps a register future. The base handler does nothing, and status reads override
   * handleResponse.
   */
  class PendingAction<T> {

    private final Future<T> future;
    private final AtomicBoolean done = new AtomicBoolean();

    PendingAction(Future<T> response) {
      this.future = response;
    }

    /**
     * Wait up to timeoutMs for the response, then process it
     *
     * @param timeoutMs
     */
    void waitForData(int timeoutMs) throws InterruptedException, ExecutionException,
        TimeoutException {
      // Throws TimeoutException or ExecutionException before the handler runs; the done flag then
      // keeps a completed response from being handled twice.
      T data = future.get(timeoutMs, TimeUnit.MILLISECONDS);
      if (done.compareAndSet(false, true)) {
        //The response is only handled once.
        handleResponse(data);
      }
    }

    void handleResponse(T data) {
    }
  }
}
