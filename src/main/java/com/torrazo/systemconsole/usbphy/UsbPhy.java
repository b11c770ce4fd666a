/*
 * Drives a USB cable as a packet link by splitting its bulk endpoints into two pairs. The first
 * output and input pair carries the encoded packet stream, and the second pair carries short
 * management commands whose replies come back in the order the commands were sent. A background
 * scanner reads usage, soft logic version, clock state and ident ROM over the management pair,
 * then republishes the node's services when any of these change. openDriver opens the pipes, runs
 * a reset pulse, with a loopback check when the soft logic allows it, and then starts a reader and
 * a writer thread. closeDriver stops those threads and closes the pipes; usbChannel and the
 * endpoints set in openInternal are shared by every thread.
 */
package com.torrazo.systemconsole.usbphy;

import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ident.IIdentChannel;
import com.torrazo.systemconsole.core.ident.IIdentChannelFactory;
import com.torrazo.systemconsole.core.ident.IdentMatcher;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.ILoopbackChannel;
import com.torrazo.systemconsole.core.services.ILoopbackChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.MultiFuture;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.core.phyhelper.IPacketDriver;
import com.torrazo.systemconsole.internal.core.phyhelper.ISendPacket;
import com.torrazo.systemconsole.internal.core.phyhelper.PacketStreamEncoder;
import com.torrazo.systemconsole.internal.core.phyhelper.PhyPacketHelper;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.internal.core.services.DebugConnectionDiscovery;
import com.torrazo.systemconsole.internal.core.services.RescanSource;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.utilities.BaseDeviceConnection;
import com.torrazo.systemconsole.internal.utilities.ClockBadgeFactory;
import com.torrazo.systemconsole.internal.utilities.DiscoveryScanner;
import com.torrazo.systemconsole.internal.utilities.ServiceLinkHolder;
import com.torrazo.systemconsole.usb.IUSBChannel;
import com.torrazo.systemconsole.usb.IUSBChannelFactory;
import com.torrazo.systemconsole.usb.USBEndpoint;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Implements the packet driver for PhyPacketHelper, which the constructor builds around this
 * instance.
 */
public class UsbPhy implements IPacketDriver {
  private static final boolean LOG = false;

  private final ISystemNode node;

  private final UsbPhyScanner scanner;
  private final UsbIdentChannelFactory icf;
  private final ClockBadgeFactory badgeFactory;
  private final PhyPacketHelper packetHelper;
  private final IDebugChannelFactory dcf;
  private final PacketStreamEncoder encoder;
  private final MgmtReceiver mgmt;
  private final ServiceLinkHolder linkHolder;
  private final BaseDeviceConnection dc;
  private final ILoopbackChannelFactory loopbackFactory;

  /**
   * Copy of the last config response, kept so that readUsage logs its warnings only when the
   * response differs from the previous scan, not on every rescan.
   */
  private ByteBuffer usageResponse;
  /**
   * Soft logic version from the last accepted scan; it stays 0 until then, which keeps
   * supportsLoopback false.
   */
  private int softVersion;
  private DebugConnectionDiscovery.ConnectionUsage usage;

  /**
   * Reader and writer threads started by openDriver and joined by stopThreads.
   */
  private final List<Thread> threads = new ArrayList<Thread>();
  /**
   * Current reader, so that LoopbackHelper can switch its loop mode from another thread; null once
   * the threads are stopped.
   */
  private final AtomicReference<ReadThread> readThread = new AtomicReference<ReadThread>();

  private IUSBChannel usbChannel; // Set within open
  private USBEndpoint outEndpoint; // Set within open
  private USBEndpoint inEndpoint; // Set within open
  private USBEndpoint outMgmtEndpoint; // Set within open
  private USBEndpoint inMgmtEndpoint; // Set within open
  
  /**
   * Builds the phy, publishes the rescan source, the device connection and the clock badge on the
   * node, then starts a first scan. rescanRequest asserts the node's event thread, so create must
   * also be called there.
   */
  public static UsbPhy create(ISystemNode node) {
    UsbPhy phy = new UsbPhy(node);
    node.putInterface(RescanSource.class, RescanSource.SOURCE);
    node.putInterface(IDeviceConnection.class, phy.dc);
    SystemNodeBadger.addBadgeFactory(node, phy.badgeFactory);
        
    phy.rescanRequest();
    return phy;
  }

  /**
   * The debug channel factory is built on the packet helper, which in turn wraps this driver. The
   * cable serial is read from the node's IUSBChannelFactory, which must be present at
   * construction.
   */
  private UsbPhy(ISystemNode node) {
    this.node = node;
    scanner = new UsbPhyScanner(node.getInterface(ISystemExecutor.class));
    badgeFactory = new ClockBadgeFactory();
    packetHelper = new PhyPacketHelper(this);
    dcf = new DebugChannelFactory(packetHelper);
    encoder = new PacketStreamEncoder(PacketStreamEncoder.EscapeMode.PACKET);
    mgmt = new MgmtReceiver();
    linkHolder = ServiceLinkHolder.create(node);
    dc = new BaseDeviceConnection(node, null, IDeviceConnection.Type.USB);

    icf = new UsbIdentChannelFactory();

    IUSBChannelFactory ucf = node.getInterface(IUSBChannelFactory.class);
    dc.setSerial(ucf.getSerial());
    
    loopbackFactory = new UsbLoopbackChannelFactory();
  }

  UsbIdentChannelFactory getIdentChannelFactoryForTest() {
    return icf;
  }
  
  public void rescanRequest() {
    Utility.assertRunningInEventThread(node);
    scanner.rescanRequest();
  }

  /**
   * Runs doRescan through the DiscoveryScanner base on the node's executor and passes each result
   * to updateResults.
   */
  class UsbPhyScanner extends DiscoveryScanner<UsageAndVersion> {
    public UsbPhyScanner(ISystemExecutor exec) {
      super(exec, "USB Scanner");
    }

    @Override
    protected UsageAndVersion doRescan() {
      UsageAndVersion uav = null;
      IPacketChannel chan = null;
      try {
        // The packet channel is held open only while the management registers are read, and the
        // finally block closes it even when the read fails.
        chan = packetHelper.createWithNoClaims();
        uav = readUsage();
      } catch (Exception e) {
        // Any exception becomes a SEVERE result that carries its message, so the badge shows the
        // failure.
        uav = new UsageAndVersion(Level.SEVERE, e.getMessage());
      } finally {
        if (chan != null) {
          chan.close();
        }
      }
      if (uav == null) {
        uav = new UsageAndVersion(null, null);
      }
      return uav;
    }

    @Override
    protected void updateResults(UsageAndVersion value) {
      UsbPhy.this.updateResults(value);
    }
  }

  /**
   * Updates the badge on every scan, but removes the children and rebuilds the services only when
   * the ident ROM, usage or soft version changed; otherwise it only fires a node change for
   * IRescanRequest.
   */
  private void updateResults(UsageAndVersion uav) {
    badgeFactory.setLevel(uav.level);
    badgeFactory.setMessage(uav.message);
    // Bit 0 of the clock state byte is the running flag: 0x03 gives running and 0x02 gives
    // stopped.
    badgeFactory.setClockRunning((uav.clockState & 1) != 0);
    
    // setIdentRom is evaluated first and on every scan, so the ident is stored even when the early
    // return is taken; a true result from it forces a rebuild.
    if (!dc.setIdentRom(uav.identRom) && uav.usage == usage && uav.softVersion == softVersion) {
      // No change of usage
      node.fireNodeChanged(IRescanRequest.class);
      return;
    }
    usage = uav.usage;
    softVersion = uav.softVersion;
    
    dc.enable(true);
    
    // Alert the ident matcher that it may be worth looking at this ident factory
    IdentMatcher.getIdentMatcher(node.getInterface(ISystemConsole.class)).identifyConnection(icf);

    List<ISystemNode> removed = new ArrayList<ISystemNode>(node.getChildren());
    node.removeChildren(removed);

    Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
    // A null usage, meaning an unknown purpose or a failed scan, offers no packet or debug
    // services, while loopback depends only on the soft version.
    if (usage != null) {
      services.put(IPacketChannelFactory.class, packetHelper);
      MarkerBuilder.putMarker(services, "packet");
      // CONFIGROM usage gets the packet factory and the marker but no debug channel factory.
      if (usage != DebugConnectionDiscovery.ConnectionUsage.CONFIGROM) {
        services.put(IDebugChannelFactory.class, dcf);
      }
      Integer connIndexI = dc.getConnectionIndex();
      // A missing connection index reaches the marker as -1.
      int connIndex = connIndexI != null ? connIndexI : -1;
      IDebugMarker marker = DebugMarker.createForUsage(usage, connIndex);
      services.put(IDebugMarker.class, marker);
    }
    if (supportsLoopback()) {
      services.put(ILoopbackChannelFactory.class, loopbackFactory);
    }
    linkHolder.updateServices(services);
  }

  class UsbIdentChannelFactory implements IIdentChannelFactory {
    @Override
    public BigInteger getDesignHash() {
      return dc.getDesignHash();
    }

    @Override
    public int getLatency() {
      return 100000;
    }

    @Override
    public IIdentChannel create() {
      // Returns null rather than throwing when the packet channel cannot be created.
      try {
        return new UsbIdentChannel();
      } catch (Exception e) {
        return null;
      }
    }

    @Override
    public void setDeviceNumber(int number) {
      dc.setDeviceInstance(number);
    }

    @Override
    public String toString() {
      return UsbPhy.this.toString();
    }
  }

  /**
   * Keeps a packet channel open for its lifetime, while the ident reads and writes themselves go
   * through the management pipe.
   */
  class UsbIdentChannel implements IIdentChannel {
    IPacketChannel chan = null;

    UsbIdentChannel() throws Exception {
      chan = packetHelper.createWithNoClaims();
    }

    @Override
    public void close() {
      chan.close();
    }

    @Override
    public boolean isOpen() {
      return chan.isOpen();
    }

    @Override
    public Future<Integer> readMixedIdent() {
      // Reads one byte at register 0x1F. Byte 0 of the reply is the ack, so the ident is the upper
      // nibble of byte 1: 0xA5 gives 10.
      Future<ByteBuffer> configFuture = mgmt.send(makeI2CRead(0x1F,1));
      
      return new MultiFuture<Integer, ByteBuffer>(Collections.singletonList(configFuture)) {
        @Override
        protected Integer mergeResults(List<ByteBuffer> results) throws Exception {
          ByteBuffer buffer = results.get(0);
          return (buffer.get(1)>>4)&0x0F;
        }
      };
    }

    @Override
    public Future<Void> writeIdent(int value) {
      // Shifts the value into the upper nibble, so 3 becomes 0x30. The byte cast in
      // setRegisterAsync drops higher bits, so 16 becomes 0; only 0 to 15 arrive intact.
      Future<ByteBuffer> configFuture = setRegisterAsync(0x1F, value << 4);
      return new MultiFuture<Void, ByteBuffer>(Collections.singletonList(configFuture)) {
        @Override
        protected Void mergeResults(List<ByteBuffer> results) throws Exception {
          // Completes once the register write is answered; the reply bytes are ignored.
          return null;
        }
      };
    }
  }

  /**
   * If the reset pulse or loopback check fails, the threads are stopped and the pipes closed
   * before the exception is rethrown, so a failed open leaves nothing running.
   */
  @Override
  public void openDriver() throws Exception {
    openInternal();
    
    threads.clear();

    ReadThread readRunner = new ReadThread();
    readThread.set(readRunner);
    // Loop mode with no receiver drops any device data that arrives during the reset instead of
    // decoding it as packets.
    readRunner.setLoopMode(true,null); // Start in loop mode

    Thread read = new Thread(readRunner, "USB PHY reader thread");
    threads.add(read);
    read.start();

    try {
      pulseDebugReset(supportsLoopback() ? readRunner : null);
    } catch (Exception e) {
      stopThreads();
      closeInternal();
      throw e;
    }
    
    // The writer starts only after loop mode ends, so no packet data is sent while the loopback
    // check may still be reading.
    readRunner.setLoopMode(false,null); // Leave loop mode

    Runnable writeRunner = new WriteThread();
    Thread writeThread = new Thread(writeRunner, "USB PHY writer thread");
    threads.add(writeThread);
    writeThread.start();

  }
  
  /**
   * softVersion comes from the last scan, so loopback stays off until a scan has reported version
   * 2 or later.
   */
  private boolean supportsLoopback() {
    return softVersion >= 2;
  }

  /**
   * The threads are stopped before the reset pulse, and a ChannelException from the pulse is
   * ignored so that the pipes are still closed.
   */
  @Override
  public void closeDriver() {
    stopThreads();
    if (usbChannel != null) {
      try {
        pulseDebugReset(null);
      } catch (ChannelException e) {
      }
    }
    closeInternal();
  }

  /**
   * Interrupts and joins each thread in turn and restores the caller's interrupt flag at the end.
   * The current thread is left out so that it never joins itself.
   */
  private void stopThreads() {
    List<Thread> threadsCopy = new LinkedList<Thread>(threads);
    // The list is cleared at once, so a second call finds nothing to stop.
    threads.clear();
    
    // Clearing the reference turns LoopbackHelper.setLoopMode into a no-op from now on.
    readThread.set(null);
    
    // Take self out of list of threads to stop (cannot be interrupted)
    threadsCopy.remove(Thread.currentThread());
    
    boolean interrupted = false;

    while (!threadsCopy.isEmpty()) {
      try {
        Thread first = threadsCopy.get(0);
        first.interrupt();
        // If the join is interrupted, the remove is skipped, so the same thread is interrupted and
        // joined again on the next pass.
        first.join();
        threadsCopy.remove(first);
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }

    if (interrupted) {
      Thread.currentThread().interrupt();
    }

  }

  /**
   * Assigns bulk endpoints in the order they are listed. The first output and input become the
   * packet pair, the second of each becomes the management pair, and any further endpoints,
   * including non-bulk ones, are ignored.
   */
  private void openInternal() throws Exception {
    IUSBChannelFactory factory = node.getInterface(IUSBChannelFactory.class);
    if (factory == null) {
      throw new Exception("Node did not support IUSBChannelFactory");
    }
    usbChannel = factory.create(null);
    outEndpoint = null;
    inEndpoint = null;
    outMgmtEndpoint = null;
    inMgmtEndpoint = null;

    List<USBEndpoint> endpoints = usbChannel.getEndpoints();
    for (USBEndpoint ep : endpoints) {
      if (ep.getType() == USBEndpoint.Type.BULK) {
        if (ep.isOutput()) {
          if (outEndpoint == null) {
            outEndpoint = ep;
          } else if (outMgmtEndpoint == null) {
            outMgmtEndpoint = ep;
          }
        } else {
          if (inEndpoint == null) {
            inEndpoint = ep;
          } else if (inMgmtEndpoint == null) {
            inMgmtEndpoint = ep;
          }
        }
      }
    }
    // Without both management endpoints the channel is closed and cleared before the open fails.
    if (inMgmtEndpoint == null || outMgmtEndpoint == null) {
      usbChannel.close();
      usbChannel = null;
      throw new Exception("USB cable has old firmware");
    }

    try {
      // Sends value 2 (flush, disabled) and then value 1 (enabled); a failure of either closes the
      // channel before rethrowing.
      setPipeActive(false, true);
      setPipeActive(true, false);
    } catch (Exception e) {
      usbChannel.close();
      usbChannel = null;
      throw e;
    }

    // Reads and decodes management input for up to 50 ms; with no futures queued, any stale
    // replies are dropped in processResponsePacket.
    mgmt.flush(50);
  }

  /**
   * Queues three reads back to back. The reply to the first read, at register 0x03, is never used,
   * but it takes the first slot in the reply queue, so the later replies still reach the right
   * futures.
   */
  private UsageAndVersion readUsage() {
    mgmt.send(makeI2CRead(0x03, 1));
    Future<ByteBuffer> configFuture = mgmt.send(makeI2CRead(0x00, 4));
    Future<ByteBuffer> identFuture = mgmt.send(makeI2CRead(0x10, 16));

    // A timeout, failure or interrupt gives null here.
    ByteBuffer response = waitFor(configFuture, 1000);

    // change is also true when only one of the two responses is null, so each warning below is
    // logged once for each change.
    boolean change = !bufferEqual(response, usageResponse);
    usageResponse = response != null ? response.duplicate() : null;

    if (response == null || response.remaining() < 1) {
      if (change) {
        SystemConsole.logWarning("USB cable firmware is not responding");
      }
      return new UsageAndVersion(Level.WARNING, "cable failed");
    }

    byte ack = response.get(0);
    if (ack != 0) {
      if (change) {
        SystemConsole.logWarning("FPGA does not contain SystemConsole USB soft logic (no I2C ack)");
      }
      return new UsageAndVersion(Level.WARNING, "no soft logic");
    }
    // A valid reply is 5 bytes: ack 0, signature 'n', version, purpose and clock state. A 1-byte
    // reply reads signature 0 and fails here.
    byte softSig = response.remaining()>=2 ? response.get(1) : 0;
    if (softSig != 'n' || response.remaining() != 5) {
      if (change) {
        SystemConsole.logWarning(String.format("FPGA does not contain SystemConsole USB soft logic (signature 0x%02X)",softSig));
      }
      return new UsageAndVersion(Level.WARNING, "wrong signature");
    }
    int softVer = response.get(2);
    // Only versions 1, 2 and 3 are accepted.
    if (softVer<1 || softVer>3) {
      if (change) {
        SystemConsole.logSevere(String.format("SystemConsole USB soft logic version %d not supported", softVer), null);
      }
      return new UsageAndVersion(Level.SEVERE, "unknown version");
    }

    int purpose = response.get(3);
    // An unknown purpose gives a null usage, but the scan still counts as read, so updateResults
    // publishes no packet services.
    DebugConnectionDiscovery.ConnectionUsage vop = DebugConnectionDiscovery.ConnectionUsage.valueOfPurpose(purpose);
    if (vop==null && change) {
      SystemConsole.logSevere(String.format("SystemConsole USB soft logic purpose %d not supported", purpose),null);
    }
    
    int clockState = response.get(4);
    if ((clockState&1)==0 && change) {
      SystemConsole.logWarning("USB PHY input clock not running");
    }

    BigInteger identRom = null;
    // Only version 3 reads the ident, and the reply must be 17 bytes with ack 0.
    if (softVer>=3) {
      ByteBuffer identResponse = waitFor(identFuture,1000);
      if (identResponse!=null && identResponse.remaining()==17 && identResponse.get(0)==0) {
        // Reverse the ident bytes behind a leading zero so the value is non-negative
        byte[] zeroPrefix = new byte[17];
        // Reverses bytes 1 to 16 into indexes 16 down to 1, so reply byte 1 becomes the least
        // significant byte and byte 16 the most significant: 00 01 .. 10 gives 0x1000..01.
        for (int i = 1; i<17; i++) {
          zeroPrefix[i] = identResponse.get(17-i);
        }
        identRom = new BigInteger(zeroPrefix);
        if (BigInteger.ZERO.equals(identRom)) { identRom = null; }
      }
    }
    // A successful scan carries no level or message.
    return new UsageAndVersion(vop,softVer,identRom,clockState,null,null);
  }
  
  /**
   * Builds 2+count bytes: 'o', the register base, then count 'z' bytes, so (0x00, 4) gives 6
   * bytes. The buffer is flipped so it is ready to be read.
   */
  private ByteBuffer makeI2CRead(int regBase, int count) {
    ByteBuffer send = ByteBuffer.allocate(2+count);
    send.put((byte)'o');
    send.put((byte)regBase);
    for (int i = 0; i<count; i++) {
      send.put((byte)'z');
    }
    send.flip();
    return send;
  }

  /**
   * Result of one scan. The two-argument form is the failure case, with a null usage and ident and
   * a zero version and clock state.
   */
  static class UsageAndVersion {
    final DebugConnectionDiscovery.ConnectionUsage usage;
    final int softVersion;
    final BigInteger identRom;
    final int clockState;
    final Level level;
    final String message;

    UsageAndVersion(Level level, String message) {
      this(null, 0, null, 0, level, message);
    }

    UsageAndVersion(DebugConnectionDiscovery.ConnectionUsage usage, int softVersion, BigInteger identRom, int clockState, Level level, String message) {
      this.usage = usage;
      this.softVersion = softVersion;
      this.identRom = identRom;
      this.clockState = clockState;
      this.level = level;
      this.message = message;
    }
  }

  /**
   * Compares only the remaining bytes by absolute index, leaving both positions untouched. Two
   * nulls are equal and one null is not. A 5-byte buffer at position 0 equals a 7-byte buffer at
   * position 2 if those five bytes match.
   */
  static boolean bufferEqual(ByteBuffer first, ByteBuffer second) {
    if (first == null) {
      return second == null;
    } else if (second == null) {
      return false;
    }
    if (first.remaining() != second.remaining()) {
      return false;
    }
    int i = first.position();
    int j = second.position();

    while (i < first.limit()) {
      if (first.get(i) != second.get(j)) {
        return false;
      }
      i++;
      j++;
    }
    return true;
  }

  /**
   * Sends value 0 (disabled, no flush) before closing. A failure here is ignored, so the channel
   * is still closed and cleared.
   */
  private void closeInternal() {
    if (usbChannel != null) {
      try {
        setPipeActive(false, false);
      } catch (Exception e) {
        // If we lost the device, we can't disable it
      }
      usbChannel.close();
      usbChannel = null;
    }
  }

  private void setPipeActive(boolean enable, boolean flush) throws Exception {
    // Bit 0 asks for enable and bit 1 for flush: enable alone gives 1, flush alone gives 2, and
    // both give 3.
    int value = (enable ? 1 : 0) | (flush ? 2 : 0);
    usbChannel.controlTransfer(0x41, 0x80, value, 0, null);
  }

  /**
   * Writes 1 to register 0x04 and always ends by writing 0 there. With a reader, it writes 2,
   * waits 10 ms, sends the analyser's stimulus on the packet endpoint and checks what loops back.
   * An interrupt during the wait skips the check but still writes 0.
   */
  private void pulseDebugReset(ReadThread readRunner) throws ChannelException {
    setRegister(0x04, 1);
    try {
      if (readRunner != null) {
        setRegister(0x04, 2);
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
        CapturingLoopbackReceiver lr = new CapturingLoopbackReceiver();
        // The reader is already in loop mode; attaching the capture receiver makes incoming data
        // go to it instead of being dropped.
        readRunner.setLoopMode(true,lr);
        LoopbackAnalyser la = new LoopbackAnalyser();
        ByteBuffer data = la.getStimulus();
        int loopSize = data.remaining();
        usbChannel.writePipe(outEndpoint, data);
        // Waits until as many bytes as were sent have arrived or 500 ms have passed; a short
        // buffer is left for analyse to judge.
        ByteBuffer loopData = lr.getBuffer(loopSize,500);
        boolean ok = la.analyse(loopData);
        if (!ok) {
          throw new ChannelException("SystemConsole USB "+la.getError());
        }
      }
    } finally {
      setRegister(0x04, 0);
    }
  }
  
  /**
   * Collects reader data into a 4096-byte buffer and wakes any waiter. Once getBuffer has handed
   * the buffer over and nulled it, process ignores further data.
   */
  static class CapturingLoopbackReceiver implements LoopbackReceiver {
    private ByteBuffer total = ByteBuffer.allocate(4096);
    
    @Override
    public synchronized void process(ByteBuffer buffer) {
      if (total!=null) {
        // Narrows the incoming limit to what still fits: with 100 bytes free and 300 incoming,
        // only 100 are copied.
        buffer.limit(buffer.position()+Math.min(total.remaining(),buffer.remaining()));
        total.put(buffer);
        notifyAll();
      }
    }
    
    /**
     * Loops on a deadline, so early wakeups keep waiting until expect bytes or the timeout. An
     * interrupt ends the wait with the flag restored. It can be called only once, since total is
     * null afterwards.
     */
    synchronized ByteBuffer getBuffer(int expect,int timeout) {
      long target = System.currentTimeMillis()+timeout;
      while (total.position()<expect) {
        long remain = target-System.currentTimeMillis();
        if (remain<=0) { break; }
        try {
          wait(remain);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      ByteBuffer result = total;
      total = null; // prevent future updates
      result.flip();
      return result;
    }
  }
  

  /**
   * Waits up to 500 ms for the reply; a timeout or failure is ignored, because waitFor returns
   * null.
   */
  private void setRegister(int regnum, int... value) {
    Future<ByteBuffer> resp = setRegisterAsync(regnum, value);
    waitFor(resp, 500);
  }

  /**
   * The command is 'n', the register, then each value cut to one byte.
   */
  private Future<ByteBuffer> setRegisterAsync(int regnum, int... value) {
    ByteBuffer send = ByteBuffer.allocate(2 + value.length);
    send.put((byte) 'n');
    send.put((byte) regnum);
    for (int v : value) {
      send.put((byte) v);
    }
    send.flip();
    return mgmt.send(send);
  }

  @Override
  public Future<Void> enableChannels(List<Integer> channels, boolean enable) {
    List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();

    for (int channel : channels) {
      ByteBuffer send = ByteBuffer.allocate(7);
      send.put((byte) 'n');
      send.put((byte) 0x0B);
      send.order(ByteOrder.BIG_ENDIAN);
      send.putInt(channel);
      send.put((byte)(enable ? 1 : 0));
      send.flip();
      Future<ByteBuffer> future = mgmt.send(send);
      futures.add(future);
    }
    return new MultiFuture<Void, ByteBuffer>(futures) {
      @Override
      protected Void mergeResults(List<ByteBuffer> results) throws Exception {
        return null;
      }
    };
  }

  @Override
  public void lock(boolean lock) {
    // NO-OP
  }

  /**
   * Returns null on timeout, failure or interrupt, setting the interrupt flag again in the last
   * case, so callers must test for null instead of catching exceptions.
   */
  static ByteBuffer waitFor(Future<ByteBuffer> future, int maxDelay) {
    try {
      return future.get(maxDelay, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    } catch (ExecutionException e) {
      return null;
    } catch (TimeoutException e) {
      return null;
    }
  }

  /**
   * Returned by getPushInterval of each management future.
   */
  private static final long TEN_MILLISECONDS = TimeUnit.MILLISECONDS.toNanos(10);

  /**
   * Each send adds a future to the tail of a FIFO and writes the encoded command. Replies decoded
   * from the input pipe complete those futures strictly in order, so commands and replies must
   * stay one to one. At most one read is outstanding on the input endpoint, held in future.
   */
  class MgmtReceiver {
    final PacketStreamEncoder mgmtEncoder = new PacketStreamEncoder(PacketStreamEncoder.EscapeMode.MGMT);
    final Queue<SimpleFuture<ByteBuffer>> responses = new LinkedList<SimpleFuture<ByteBuffer>>();
    final PacketStreamEncoder.IDecodeCallbacks callbacks = new PacketStreamEncoder.IDecodeCallbacks() {
      @Override
      public int getExpectedReceiveSize(int channel) {
        return 64;
      }

      @Override
      public void processResponsePacket(int channel, ByteBuffer data) {
        // A reply with no waiting future is dropped.
        SimpleFuture<ByteBuffer> resp = responses.poll();
        if (resp != null) {
          resp.set(data);
        }
      }
    };
    Future<ByteBuffer> future = null;

    /**
     * Keeps waiting for and decoding input until a wait yields nothing or the deadline passes.
     * With delay 50, reading goes on while data keeps arriving within 50 ms, and the last pass
     * does not wait.
     */
    void flush(int delay) {
      long target = System.currentTimeMillis() + delay;
      for (;;) {
        long d = Math.max(target - System.currentTimeMillis(), 0);
        if (!pushAll(d) || d == 0) {
          break;
        }
      }
    }
    
    /**
     * Synchronized so that the queue order matches the order the commands are written. Each future
     * pulls data through push, which runs pushAll without waiting.
     */
    synchronized Future<ByteBuffer> send(ByteBuffer send) {
      final SimpleFuture<ByteBuffer> resp = new SimpleFuture<ByteBuffer>() {
        @Override
        protected void push() {
          pushAll(0);
        }

        @Override
        protected long getPushInterval() {
          return TEN_MILLISECONDS;
        }
      };
      responses.add(resp);
      ByteBuffer sendBuffer = mgmtEncoder.encode(0, send);
      // A read is queued before the write so that the reply has a read waiting to land in.
      queueRead();

      usbChannel.writePipe(outMgmtEndpoint, sendBuffer);
      return resp;
    }

    /**
     * Waits up to delay ms on the single outstanding read and decodes it; one buffer may complete
     * several futures or none. Returns false on timeout or interrupt, keeping the read, and on
     * failure, dropping it.
     */
    private synchronized boolean pushAll(long delay) {
      queueRead();
      ByteBuffer recvBuffer;
      try {
        recvBuffer = future.get(delay, TimeUnit.MILLISECONDS);
        // Clearing future lets the next queueRead start a new read.
        future = null;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      } catch (ExecutionException e) {
        future = null;
        return false;
      } catch (TimeoutException e) {
        return false;
      }
      byte[] buffer = new byte[recvBuffer.remaining()];
      recvBuffer.get(buffer);

      mgmtEncoder.decode(buffer, 0, buffer.length, callbacks);
      return true;
    }

    private void queueRead() {
      if (future == null) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(256);
        future = usbChannel.readPipe(inMgmtEndpoint, buffer);
      }
    }
  }

  /**
   * Size of every read and write buffer on the packet endpoints.
   */
  static final int BUFFER_SIZE = 1024*32;
  /**
   * Reads the reader keeps outstanding; the writer allows eight times as many writes in flight.
   */
  final static int QUEUE_READS = 16;

  /**
   * Takes packets from the helper, encodes them and packs them into 32 KiB direct buffers written
   * to the packet endpoint. Finished buffers go back on a free list for reuse, and any exception
   * is reported to the packet helper.
   */
  private class WriteThread implements Runnable {
    @Override
    public void run() {
      try {
        runInternal();
      } catch (Exception e) {
        packetHelper.failed(e);
      }
    }

    public void runInternal() throws Exception {
      Queue<PendingWrite> freeBuffers = new LinkedBlockingQueue<PendingWrite>();
      List<PendingWrite> pending = new LinkedList<PendingWrite>();

      PendingWrite prepare = null;
      ByteBuffer buffer = null;
      ByteBuffer partialSend = null;
      Map<PendingWrite, Integer> queued = null;
      int next = 1;
      int count = 0;

      while (!Thread.currentThread().isInterrupted()) {

        // With 128 writes in flight, block on the oldest one; otherwise retire the oldest only if
        // it is already done.
        if (pending.size() >= QUEUE_READS * 8) {
          PendingWrite first = pending.remove(0);
          first.future.get();
          freeBuffers.offer(first);

        } else if (!pending.isEmpty()) {
          PendingWrite first = pending.get(0);
          try {
            first.future.get(0, TimeUnit.MILLISECONDS);
            pending.remove(0);
            freeBuffers.offer(first);
          } catch (TimeoutException e) {
          }
        }

        if (buffer == null) {
          prepare = freeBuffers.poll();
          if (prepare == null) {
            prepare = new PendingWrite();
          }
          buffer = prepare.buffer;
          buffer.clear();
        }

        while (buffer.hasRemaining() && !Thread.currentThread().isInterrupted()) {
          if (partialSend == null) {
            // Blocks for a packet only when the buffer is empty and no write is in flight;
            // otherwise it polls, so a partly filled buffer is sent promptly.
            boolean block = buffer.position() == 0 && pending.isEmpty();
            ISendPacket send = packetHelper.getSendPacket(block);
            if (send == null) {
              if (buffer.position() == 0) {
                // Sleeps briefly when nothing was gathered, so polling while writes are in flight
                // does not spin.
                Thread.sleep(5);
              }
              break;
            }
            int channel = send.getChannel();
            ByteBuffer rawData = send.getData();
            partialSend = encoder.encode(channel, rawData);
          }
          if (buffer.remaining() >= partialSend.remaining()) {
            buffer.put(partialSend);
            partialSend = null;
            count++;
          } else {
            // A packet larger than the free space is split: with 100 bytes free and 250 encoded,
            // 100 go now and 150 stay in partialSend for the next buffer.
            int oldLimit = partialSend.limit();
            partialSend.limit(partialSend.position() + buffer.remaining());
            buffer.put(partialSend);
            partialSend.limit(oldLimit);
            break;
          }
        }
        // Any gathered bytes are written at once, even when the buffer is not full.
        if (buffer.position() > 0) {
          buffer.flip();
          prepare.future = usbChannel.writePipe(outEndpoint, buffer);
          pending.add(prepare);
          buffer = null;
        }
      }
    }
  }

  /**
   * A reusable 32 KiB direct buffer, paired with the future of the write that is using it.
   */
  static class PendingWrite {
    final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
    Future<Void> future;
  }

  /**
   * Keeps 16 reads of 32 KiB queued and handles them in the order they were issued, reusing each
   * buffer for a new read. Outside loop mode the data is decoded into packets for the helper; in
   * loop mode it goes to the receiver, or is dropped when there is none.
   */
  private class ReadThread implements Runnable {
    // loopMode records if data from the device is still in loopback mode.
    private final AtomicBoolean loopMode = new AtomicBoolean();
    
    // Optional receiver for any data received in experiments in loopback mode.
    private final AtomicReference<LoopbackReceiver> rec = new AtomicReference<LoopbackReceiver>(null);
    @Override
    public void run() {
      try {
        runInternal();
      } catch (Exception e) {
        packetHelper.failed(e);
      }
    }
    
    /**
     * Called from other threads; the atomics make each change visible to the reader.
     */
    public void setLoopMode(boolean newLoop,LoopbackReceiver newRec) {
      loopMode.set(newLoop);
      rec.set(newRec);
    }

    public void runInternal() throws Exception {

      List<Future<ByteBuffer>> pending = new LinkedList<Future<ByteBuffer>>();
      Map<Future<ByteBuffer>, Integer> queued = null;
      int next = 1;
      int count = 0;

      for (int i = 0; i < QUEUE_READS; i++) {
        Future<ByteBuffer> future = usbChannel.readPipe(inEndpoint, ByteBuffer.allocateDirect(BUFFER_SIZE));
        pending.add(future);
      }
      // Matches BUFFER_SIZE, so any completed read fits.
      byte[] bounce = new byte[1024 * 32];
      final PacketStreamEncoder.IDecodeCallbacks decodeCallbacks = new PacketStreamEncoder.IDecodeCallbacks() {

        @Override
        public int getExpectedReceiveSize(int channel) {
          return packetHelper.getExpectedReceiveSize(channel);
        }

        @Override
        public void processResponsePacket(int channel, ByteBuffer data) {
          packetHelper.processResponsePacket(data, channel);
        }
      };

      while (!Thread.currentThread().isInterrupted()) {
        Future<ByteBuffer> first = pending.remove(0);
        // Blocks on the oldest read; an exception here, interrupt included, goes to run, which
        // reports it to the packet helper.
        ByteBuffer buffer = first.get();

        // First if we are not in loopback mode, send the data to packet decoder
        if (!loopMode.get()) {
          int size = buffer.remaining();
          buffer.get(bounce, 0, size);
          count += encoder.decode(bounce, 0, size, decodeCallbacks);
        } else {
          // If we are in loopback mode, send the data to the loopback receiver, if any.
          LoopbackReceiver lr = rec.get();
          if (lr!=null) {
            lr.process(buffer);
          }
        }

        // The buffer is cleared and read into again whichever mode handled it.
        buffer.clear();

        Future<ByteBuffer> future = usbChannel.readPipe(inEndpoint, buffer);
        pending.add(future);
      }

      while (!pending.isEmpty()) {
        Future<ByteBuffer> first = pending.remove(0);
        first.cancel(true);
      }
    }

  }

  /**
   * Ignores its claims; every create goes through createLoopback.
   */
  class UsbLoopbackChannelFactory implements ILoopbackChannelFactory {
    @Override
    public Class<ILoopbackChannel> getFlavour() {
      return ILoopbackChannel.class;
    }

    @Override
    public ILoopbackChannel create(List<LoopbackClaim> claims) throws Exception {
      return createLoopback();
    }
  }

  /**
   * Refuses soft logic older than version 2, then opens a packet channel whose channel-0 claim
   * rejects every other claim in isCompatible.
   */
  ILoopbackChannel createLoopback() throws Exception {
    if (!supportsLoopback()) {
      throw new ChannelException("This soft logic does not support loopback");
    }
    
    IPacketChannelFactory.PacketClaim claim = new IPacketChannelFactory.PacketClaim(0) {
      @Override
      public boolean isCompatible(IClaim other) {
        return false;
      }
    };
    IPacketChannel channel = packetHelper.create(Collections.singletonList(claim));

    return new UsbLoopbackChannel(channel, new LoopbackHelper());
  }

  /**
   * Gives a loopback channel access to register 0x04, raw writes to the packet endpoint and the
   * reader's loop mode. setLoopMode does nothing once the reader has been stopped.
   */
  class LoopbackHelper {
    public void enableLoopback(boolean b) {
      
      // Writes 2 to enable and 0 to disable, the same values that pulseDebugReset uses.
      setRegister(0x04, b ? 2 : 0);
    }

    public void send(ByteBuffer buffer) {
      
      usbChannel.writePipe(outEndpoint, buffer);
    }

    public void setLoopMode(boolean loopMode,LoopbackReceiver rec) {
      ReadThread rt = readThread.get();
      if (rt!=null) {
        rt.setLoopMode(loopMode,rec);
      }
    }
  }

  /**
   * Prints the tag, id, count and limit, then up to 32 bytes in hex read by absolute index, adding
   * "..." when the buffer is longer; the position is left unchanged.
   */
  void debugDump(String tag, int id, int count, ByteBuffer buffer) {
    StringBuilder sb = new StringBuilder(128);
    sb.append(String.format("%s %4d %4d (%4d)", tag, id, count, buffer.limit()));
    for (int i = 0; i < buffer.limit() && i < 32; i++) {
      sb.append(String.format(" %02X", buffer.get(i)));
    }
    if (buffer.limit() > 32) {
      sb.append(" ...");
    }
    System.out.println(sb.toString());
  }

  /**
   * Called on the reader thread for each completed read while loop mode is on.
   */
  interface LoopbackReceiver {
    // Receives raw data read from the device while in loopback mode.
    void process(ByteBuffer buffer);
  }
}
