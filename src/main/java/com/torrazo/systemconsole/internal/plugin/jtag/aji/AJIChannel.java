package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.ChannelBusyException;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.ITimedFuture;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Encapsulates an exclusive channel to a device in the jtag chain. Operations
 * on this channel will only affect the device selected or the jtag chain if the
 * device is the sole element in the chain.
 */
public class AJIChannel implements IJtagChannel {
  private final List<IChannel.Listener> listeners = new ArrayList<IChannel.Listener>();
  /**
   * This is the identity token for the cable lock owner and is compared by reference, so it must
   * stay one object for the life of the channel.
   */
  private final WeakReference<AJIChannel> ref = new WeakReference<AJIChannel>(this);
  private final AtomicBoolean open = new AtomicBoolean(false);
  private long openId;
  private ChannelException fail;
  private final AJIDevice device;	// This is null for AJIChannels created
  									// only to hold a jtag lock.
  private final boolean nodeStyle;	// True when opened with a node id
  private final String cableName;
  private final ServerState cable;	// JTAG cable server and lock state
  private WatchFuture watchResult;

  // Process one jtag lock request for the given cable. This call will block
  // until the timeout expires, or as long as needed to obtain the lock.
  static <T> T callWithLockHeld(String serverName, int timeoutMs, Callable<T> fn)
          throws Exception {
    JtagLockHolder holder = new JtagLockHolder(serverName);
    return holder.callWithLockHeld(timeoutMs, fn);
  }

  static AJIChannel create(AJIDevice device, int nodePos, int nodeId, long[] claims, int timeout)
          throws ChannelException, InterruptedException {
    // A nonzero node id makes this a node-style channel.
    AJIChannel on = new AJIChannel(device, device.getCable(), nodeId != 0, claims);
    on.open(device.getTapPosition(), nodePos, nodeId, claims, timeout);
    return on;
  }

  // Main channel constructor
  private AJIChannel(AJIDevice device, AJICable cable, boolean nodeStyle,
          long[] claims) {
    this.device = device;
    this.nodeStyle = nodeStyle;
    this.cableName = cable.getCableName();
    this.cable = ServerState.get(cable.getServerName());
  }
  // Special constructor for constructing Channels (usually only one) which are
  // only used to acquire a jtag lock.
  AJIChannel(String serverName) {
    device = null;
    nodeStyle = false;
    cableName = null;
    // A null server name uses the "localhost" state.
    this.cable = ServerState.get((serverName!=null)?(serverName):("localhost"));
  }

  WeakReference<AJIChannel> getRef() {
    return ref;
  }
  
  private void open(int tapPosition, int nodePos, int nodeId, long[] claims, int timeoutMs)
          throws ChannelException, InterruptedException {
    // The cable lock is held only for the native open and is released even if the open fails. It
    // is not nested, so a thread that already holds it gets a RuntimeException.
    if (!cable.lock(this, timeoutMs, false)) {
      throw new ChannelBusyException();
    }
    try {
      this.openId = open1(cableName, tapPosition, nodePos, nodeId, claims);
      this.open.set(true);
    } finally {
      cable.unlock();
    }
  }

  private native long open1(String cableName, int tapPosition, int nodePos, int nodeId, long[] claims)
          throws JtagException;
  
  @Override public void finalize() {
    close();
  }
  
  @Override public void close() {
    doClose(null);
  }

  void closeWithException(Exception e) {
    doClose(e);
  }

  private void doClose(Exception ee) {
    // The compare-and-set makes the close body run at most once. This matters because
    // processJtagException calls doClose, and so can unlockInternal inside doClose; the nested
    // call finds open already false and does nothing.
    if (open.compareAndSet(true, false)) {
      try {
        // force unlocking first, because we're going to do something that
        // requires the lock, to avoid deadlock
        if (cable.lockingChannel == ref) {
          try {
            unlockInternal();
          } catch (Exception e) {
            // just continue
          }
        }
        // close0 runs even if the 60 s lock attempt fails or is interrupted; unlock happens only
        // if the lock was obtained.
        boolean locked = false;
        try {
          try {
            // use a timeout of 60 seconds in case there's lock contention.
            locked = cable.lock(this, 60000, false);
          } catch (InterruptedException e) {
            // The interrupt status is restored so that callers still see the interrupt.
            Thread.currentThread().interrupt();
          }
          close0(openId);
        } finally {
          if (locked) {
            cable.unlock();
          }
        }
      } catch (JtagException e) {
      }
      // Lock-only channels have no device to notify.
      if (device != null) {
        device.channelClosed(this);
      }
      for (IChannel.Listener l : listeners) {
        l.channelClosed(this, ee);
      }
      // The native handle is cleared only after the listeners have run.
      openId = 0;
    }
  }

  private native void close0(long openId)
          throws JtagException;

  @Override public boolean isOpen() {
    return open.get();
  }

  public void addListener(IChannel.Listener l) {
    listeners.add(l);
  }
  public void removeListener(IChannel.Listener l) {
    listeners.remove(l);
  }
  /**
   *
   * @param timeout Time to wait for the channel lock in milliseconds.
   * @throws com.torrazo.systemconsole.core.services.ChannelException
   * @throws InterruptedException
   */
  @Override public void lock(int timeout) throws ChannelException,
          InterruptedException {
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    long start = System.currentTimeMillis();
    long end = start + timeout;
    if (!cable.lock(this, timeout, false)) {
      throw new ChannelBusyException("Unable to lock chain");
    }
    // A new lock discards any stall left by an earlier error and marks any watch of this channel
    // cancelled.
    cable.cancelStall();
    cancelWatch();
    // This is the time left after waiting for the cable lock, but never less than 1000 ms. With a
    // timeout of 5000 and 4500 ms spent waiting, the native lock still gets 1000.
    timeout = Math.max(1000, (int)(end - System.currentTimeMillis()));
    try {
      lock0(openId, timeout);
    } catch (JtagException e) {
      ChannelException ee = processJtagException(e);
      throw ee;
    }
  }

  private native void lock0(long openId, int timeout)
          throws JtagException;

  @Override public void unlock() throws ChannelException {
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    if (!cable.prepareUnlock(this)) {
      // was already unlocked, presumably because the channel failed.
      return;
    }
    unlockInternal();
  }

  // Just unlock without deferring any exceptions. Does do exception processing.
  private void unlockInternal() throws ChannelException {
    ChannelException ee = null;
    try {
      unlock0(openId);
    } catch (JtagException e) {
      ee = processJtagException(e);
    }
    // Every pending future is marked done without an exception, and the stall is cleared, before
    // the cable lock is released.
    cable.markAllCompleted(null);
    if (cable.isLocked(this)) {
      cable.unlock();
    }
    if (ee != null) {
      throw ee;
    }
  }

  private native void unlock0(long openId)
          throws JtagException;

  private native void unlockLock0(long openId, long cable_id, int timeout)
          throws JtagException;

  /**
   * The caller must hold the lock. Steps up to the returned checkpoint complete, and errors are
   * processed but not thrown.
   */
  void push(int timeout_ms) {
    cable.checkLocked(this);
    try {
      int checkpoint = push0(openId, timeout_ms);
      cable.markCompleted(checkpoint);
    } catch (JtagException e) {
      processJtagException(e);
    }
  }

  private native int push0(long openId, int timeout_ms)
          throws JtagException;

  /**
   * Shift the given instruction into IR.
   * @param instruction instruction
   * @throws com.torrazo.systemconsole.core.services.ChannelException
   */
  @Override public void accessIr(int instruction) throws ChannelException {
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    cable.checkLocked(this);
    // While a stall is recorded, IR, idle, reset and delay operations return silently. Synchronous
    // DR scans throw the stall, and async ones return an already failed future. lock() and
    // cancelStall() clear it.
    if (cable.getStall() != null) {
      return;
    }
    if (fail != null) {
      throw fail;
    }
    try {
      accessIr0(openId, instruction, false);
    } catch (JtagException e) {
      processJtagException(e);
    }
  }

  private native int accessIr0(long openId, int instruction, boolean shiftingDr)
          throws JtagException;

  @Override public int accessOverlay(int instruction, boolean readRegister)
          throws ChannelException {
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    cable.checkLocked(this);
    if (cable.getStall() != null) {
      return 0;
    }
    if (fail != null) {
      throw fail;
    }
    int capture = 0;
    try {
      if (nodeStyle) {
        capture = accessOverlay0(openId, instruction, readRegister);
      } else {
        accessIr(JTAG_USR1);
        ByteBuffer data = ByteBuffer.allocate(4);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(instruction);
        data.flip();
        // Instruction 0 shifts 32 bits; anything else shifts the hub IR length, rounded up to
        // whole bytes. A 10-bit hub IR sends 2 bytes, low bits first. The sequence is USR1, a DR
        // scan, then USR0, and capture stays 0 on this path.
        int hubIrWidth = instruction == 0 ? 32 : device.getHubIrLength();
        data.limit((hubIrWidth + 7) / 8);
        accessDrAsync(hubIrWidth, data, null);
        accessIr(JTAG_USR0);
      }
    } catch (JtagException e) {
      ChannelException ee = processJtagException(e);
      // For writes only, an error here is processed but not thrown.
      if (readRegister) {
        throw ee;
      }
    }
    return capture;
  }

  private native int accessOverlay0(long openId, int instruction, boolean needsCapture)
          throws JtagException;

  @Override public void accessDr(int length, ByteBuffer writeBits, ByteBuffer readBits) 
          throws ChannelException {
    accessDr(length, 0, writeBits, 0, readBits);
  }

  @Override public void accessDr(int length, int writeOffset, ByteBuffer writeBits,
          int readOffset, ByteBuffer readBits) throws ChannelException {
    if (length <= 0) {
      throw new IllegalArgumentException("Zero bit scans are not supported");
    }
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    cable.checkLocked(this);
    ChannelException stall = cable.getStall();
    if (stall != null) {
      throw stall;
    }
    if (fail != null) {
      throw fail;
    }
    try {
      accessDr1(openId, length, drScanFlags, writeOffset, writeBits, readOffset, readBits, 1, 0, null);
    } catch (JtagException e) {
      ChannelException ee = processJtagException(e);
      throw ee;
    }
  }

  @Override public Future<ByteBuffer> accessDrAsync(int length, ByteBuffer writeBits,
          ByteBuffer readBits) throws ChannelException {
    return accessDrAsync(length, 0, writeBits, 0, readBits, 1);
  }

  @Override public Future<ByteBuffer> accessDrAsync(int length, int writeOffset,
          ByteBuffer writeBits, int readOffset, ByteBuffer readBits, int steps)
          throws ChannelException {
    if (length <= 0) {
      throw new IllegalArgumentException("Zero bit scans are not supported");
    }
    if (readBits != null && !readBits.isDirect()) {
      throw new IllegalArgumentException("Read buffer must be direct for async access");
    }
    if (steps < 1) {
      throw new IllegalArgumentException();
    }
    // A buffer that isn't enough for the steps requested is ignored entirely.
    if (writeBits != null && writeBits.remaining() < steps) {
      writeBits = null;
    }
    if (readBits != null && readBits.remaining() < steps) {
      readBits = null;
    }
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    cable.checkLocked(this);
    ChannelException stall = cable.getStall();
    if (stall != null) {
      return new AjiDrFuture(stall);
    }
    if (fail != null) {
      return new AjiDrFuture(fail);
    }

    // The future is registered before the native call, so the checkpoint returned by the call can
    // complete it immediately.
    AjiDrFuture future = cable.getNextFuture(this, readBits, true);
    try {
      int cp = accessDr1(openId, length, drScanFlags, writeOffset, writeBits, readOffset, readBits, steps, future.checkpoint, future.stampbuffer);
      cable.markCompleted(cp);
    } catch (JtagException e) {
      processJtagException(e);
    }
    return future;
  }

  public Future<ByteBuffer> accessDrRepeat(int length, int writeOffset, ByteBuffer writeBits,
          int readOffset, ByteBuffer readBits, ByteBuffer successMatchValue,
          ByteBuffer successMatchMask, ByteBuffer failMatchValue,
          ByteBuffer failMatchMask, int timeout, RepeatFlag ... flags)
          throws ChannelException {
    if (length <= 0) {
      throw new IllegalArgumentException("Zero bit scans are not supported");
    }
    // Make sure that the read buffer (if specified) is direct. 
    if (readBits != null && !readBits.isDirect()) {
      throw new IllegalArgumentException("Read buffer must be direct for async access");
    }
    // An empty buffer is ignored entirely.
    if (writeBits != null && writeBits.remaining() < 1) {
      writeBits = null;
    }
    if (readBits != null && readBits.remaining() < 1) {
      readBits = null;
    }
    if (successMatchValue == null || successMatchMask == null) {
      throw new NullPointerException();
    }
    if (failMatchValue != null && failMatchMask == null) {
      throw new NullPointerException();
    }
    if (failMatchMask != null && failMatchValue == null) {
      throw new NullPointerException();
    }
    int bytes = successMatchValue.remaining();
    if (readBits != null && bytes != readBits.remaining()) {
      throw new IllegalArgumentException("All read lengths must be the same");
    }
    if (bytes != successMatchMask.remaining()) {
      throw new IllegalArgumentException("All read lengths must be the same");
    }
    if (failMatchMask != null && (bytes != failMatchMask.remaining() || bytes != failMatchValue.remaining())) {
      throw new IllegalArgumentException("All read lengths must be the same");
    }

    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    cable.checkLocked(this);
    ChannelException stall = cable.getStall();
    if (stall != null) {
      return new AjiDrFuture(stall);
    }
    if (fail != null) {
      return new AjiDrFuture(fail);
    }

    // No timestamp buffer is requested here, so getTimestamp on this future stays 0.
    AjiDrFuture future = cable.getNextFuture(this, readBits, false);
    
    // A non-direct match buffer is copied into a direct one, and makeDirect moves the caller's
    // position to its limit.
    if (!successMatchValue.isDirect()) {
      successMatchValue = makeDirect(successMatchValue);
    }
    if (!successMatchMask.isDirect()) {
      successMatchMask = makeDirect(successMatchMask);
    }
    if (failMatchValue != null && !failMatchValue.isDirect()) {
      failMatchValue = makeDirect(failMatchValue);
    }
    if (failMatchMask != null && !failMatchMask.isDirect()) {
      failMatchMask = makeDirect(failMatchMask);
    }
    
    int option = drScanFlags;
    try {
      int cp = accessDrRepeat0(openId, length, option, writeOffset, writeBits, readOffset, readBits, successMatchMask, successMatchValue, failMatchMask, failMatchValue, timeout, future.checkpoint);
      cable.markCompleted(cp);
    } catch (JtagException e) {
      processJtagException(e);
    }
    return future;
  }

  private ByteBuffer makeDirect(ByteBuffer src) {
    ByteBuffer direct = ByteBuffer.allocateDirect(src.remaining());
    direct.put(src);
    direct.flip();
    return direct;
  }
  
  public void cancelStall() {
    if (!isOpen()) {
      return;
    }
    cable.checkLocked(this);
    if (fail != null) {
      // TODO throw exception instead?
      return;
    }
    // Queued work is pushed first so its futures complete before the stall is cleared.
    push(-1);
    cable.cancelStall();
  }

  /**
   * DONTCARE maps to 0x0f, CAPTURE to 0, and anything else to 1; strictLen adds 0x10, so DONTCARE
   * with strictLen gives 0x1f. The flags apply to later DR scans and watches.
   */
  @Override public void setScanFlags(UnusedBits unusedBits, boolean strictLen) {
    int flags;
    switch (unusedBits) {
      // TODO: if DONTCARE doesn't work on capture streaming, don't let callers do it.
      case DONTCARE: flags = DR_UNUSED_X; break;
      case CAPTURE: flags = 0; break;
      default: flags = DR_UNUSED_0; break;
    }
    if (strictLen) {
      flags |= DR_NO_SHORT;
    }
    drScanFlags = flags;
  }

  private native int accessDr1(long openId, int length, int dr_scan_flags, int writeOffset,
          ByteBuffer write, int readOffset, ByteBuffer read, int steps, int checkpoint,
          ByteBuffer timestamp)
          throws JtagException;

  private native int accessDrRepeat0(long openId, int length, int dr_scan_flags,
          int writeOffset, ByteBuffer write, int readOffset, ByteBuffer read,
          ByteBuffer mask, ByteBuffer data, ByteBuffer fail_mask, ByteBuffer fail_data,
          int timeout, int checkpoint)
          throws JtagException;

  @Override public void runTestIdle(int length) throws ChannelException {
    runTestIdle(length, false);
  }

  public void runTestIdle(int length, boolean absoluteTime)
          throws ChannelException {
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    cable.checkLocked(this);
    if (cable.getStall() != null) {
      return;
    }
    if (fail != null) {
      throw fail;
    }
    try {
      // The flag value is 3 for absolute time and 0 otherwise.
      runTestIdle1(openId, length, absoluteTime ? 3 : 0);
    } catch (JtagException e) {
      processJtagException(e);
    }
  }

  private native void runTestIdle1(long openId, int length, int flags)
          throws JtagException;

  public void testLogicReset() throws ChannelException {
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    cable.checkLocked(this);
    if (cable.getStall() != null) {
      return;
    }
    if (fail != null) {
      throw fail;
    }
    try {
      testLogicReset0(openId);
    } catch (JtagException e) {
      processJtagException(e);
    }
  }

  private native void testLogicReset0(long openId)
          throws JtagException;

  @Override public void delay(int microsec)
          throws ChannelException {
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    cable.checkLocked(this);
    if (cable.getStall() != null) {
      return;
    }
    if (fail != null) {
      throw fail;
    }
    try {
      delay0(openId, microsec);
    } catch (JtagException e) {
      processJtagException(e);
    }
  }
  
  private native void delay0(long openId, int microsec)
          throws JtagException;

  private synchronized ChannelException processJtagException(JtagException e) {
    ChannelException ee = e;
    // The checkpoint reached before the error is applied first, so steps that finished earlier
    // complete without an exception. Only the rest get the error below.
    int checkpoint = getCheckpoint0(openId);
    cable.markCompleted(checkpoint);
    boolean anyError = true;
    boolean overallFailure = true;
    switch (e.getCode()) {
      case FAILURE:
        anyError = false;
        overallFailure = false;
        ee = new JtagFailureException(null);
        break;
      case TIMEOUT:
        anyError = false;
        overallFailure = false;
        ee = new JtagTimeoutException();
        break;
      case CHAIN_IN_USE:
        // if the error doesn't mean we can't keep using this Channel, then
        // don't change it into one.
        if (cable.isLocked(this)) {
          anyError = false;
          ee = new ChannelBusyException();
        }
        break;
      default:
        break;
    }
    // All pending steps are completed with this exception, which also
    // becomes the current stall.
    cable.markAllCompleted(ee);
    if (anyError) {
      // A fatal error fails and closes the channel.
      fail = ee;
      doClose(ee);
    }
    // Failures and timeouts keep the lock; other errors release it.
    if (overallFailure && cable.isLocked(this)) {
      cable.unlock();
    }
    return ee;
  }

  private native int getCheckpoint0(long openId);

  long extendTimestamp(int stamp) {
    // The update is lock-free: retry the compare-and-set until no other
    // thread has changed the previous stamp in between.
    long curtime;
    long newtime;
    simpleCAS:do {
      curtime = prevStamp.get();
      // Only the low 32 bits come from the device stamp. If the previous value is 0x1_FFFFFFF0 and
      // the stamp is 0x10, this gives 0x1_00000010, which is 0xFFFFFFE0 below the previous value,
      // so 0x100000000 is added to make 0x2_00000010. The mask keeps a negative int stamp from
      // sign-extending.
      newtime = (curtime & 0xffffffff00000000L) + (stamp & 0xffffffffL);
      // A new value far below the previous one means the lower 32 bits
      // have wrapped around.
      if (curtime - newtime > 0x7fffffff) {
        newtime += 0x100000000L;
      }
      if (prevStamp.compareAndSet(curtime, newtime)) {
        break simpleCAS;
      }
    } while (true);
    return newtime;
  }

  /**
   * Start watching the given pattern in the DR. If the length is longer than
   * what is given in the polarity and mask buffers, it will only watch for the
   * specified bits. The previous watch is cancelled before invoking this
   * action.
   * @param length Length of the scan in bits.
   * @param writeOffset Bit offset at which the write pattern starts.
   * @param write The pattern to write. It may exceed the scan by less than a
   * byte; the excess bits are ignored.
   * @param watchOffset Bit offset at which the watched bits start.
   * @param watchPolarity Expected values of the watched bits.
   * @param watchMask Which bits are watched.
   * @param intervalMs Poll loop interval in milliseconds.
   * @return The future of the new watch, or null if nothing is watched.
   * @throws com.torrazo.systemconsole.core.services.ChannelException 
   * @throws java.lang.InterruptedException 
   */
  public Future<Void> watchDr(int length, int writeOffset, ByteBuffer write,
          int watchOffset, ByteBuffer watchPolarity, ByteBuffer watchMask,
          int intervalMs) throws ChannelException, InterruptedException {
    // Write bits are whole bytes and may exceed the scan by at most 7 bits. With length 20 and
    // writeOffset 6 there are 14 bits available; 2 bytes (16 bits) are clipped to 14, while 3
    // bytes (24 bits) throw. When the offset is past the length, an empty write also throws.
    int wantedWriteBits = (write == null) ? 0 : (8 * write.remaining());
    int writeBits = wantedWriteBits;
    if (writeBits > length - writeOffset) {
      if (writeBits <= 0 || (writeBits - 7) > length - writeOffset) {
        throw new IllegalArgumentException();
      }
      writeBits = length - writeOffset;
    }
    if (watchPolarity == null || watchMask == null) {
      throw new NullPointerException();
    }
    if (watchPolarity.remaining() != watchMask.remaining()) {
      throw new IllegalArgumentException();
    }
    // This is the position of the highest set mask bit plus one, with the first byte holding bits
    // 0 to 7. A mask of {0xFF, 0x05} gives 8 + 3 = 11.
    int watchLength = maskBits(watchMask);
    if (watchLength > length - watchOffset) {
      throw new IllegalArgumentException();
    }
    if (!isOpen()) {
      throw new ChannelClosedException();
    }
    // A mask with no set bits turns the request into a stop request.
    if (watchLength == 0) {
      intervalMs = 0;
    }
    internalWatchDr(length, writeOffset, writeBits, write, watchOffset,
            watchLength, watchPolarity, watchMask, intervalMs);
    return watchResult;
  }

  static int maskBits(ByteBuffer mask) {
    if (mask == null) {
      return 0;
    }
    for (int i = mask.remaining() - 1; i >= 0; i--) {
      byte b = mask.get(i + mask.position());
      if (b != 0) {
        int bits = 32 - Integer.numberOfLeadingZeros(b & 0xff);
        bits += i * 8;
        return bits;
      }
    }
    return 0;
  }

  private void internalWatchDr(int length, int writeOffset, int writeLength,
          ByteBuffer write, int watchOffset, int watchLength,
          ByteBuffer watchValue, ByteBuffer watchMask, int intervalMs)
          throws JtagException, InterruptedException {
    // A stop request (interval 0) does nothing while this channel holds the lock.
    if (intervalMs == 0 && cable.isLocked(this)) {
      return;
    }
    // The lock is nested, so this also works when the caller already holds it. The count is raised
    // here and lowered again by the unlock in finally.
    cable.lock(this, Integer.MAX_VALUE, true);
    cancelWatch();
    // With interval 0, watchResult stays null after cancelWatch, so watchDr returns null.
    if (intervalMs > 0) {
      watchResult = new WatchFuture(intervalMs);
    }
    try {
      // Copying into arrays advances the position of each caller buffer to its limit. maskBits
      // uses absolute reads and leaves positions unchanged.
      byte[] write_arr = null;
      if (write != null) {
        write_arr = new byte[write.remaining()];
        write.get(write_arr);
      }
      byte[] watchValue_arr = null;
      if (watchValue != null) {
        watchValue_arr = new byte[watchValue.remaining()];
        watchValue.get(watchValue_arr);
      }
      byte[] watchMask_arr = null;
      if (watchMask != null) {
        watchMask_arr = new byte[watchMask.remaining()];
        watchMask.get(watchMask_arr);
      }
      watchDr0(openId, length, drScanFlags, writeOffset, writeLength, write_arr, watchOffset, watchLength, watchValue_arr, watchMask_arr, intervalMs);
    } finally {
      cable.unlock();
    }
  }

  private boolean cancelWatch() {
    if (watchResult == null) {
      return false;
    }
    watchResult.markCancelled();
    watchResult = null;
    return true;
  }

  // if interval_ms is 0, stop any current watch.
  private native void watchDr0(long openId, int length, int dr_scan_flags,
          int writeOffset, int writeLength, byte[] write, int watchOffset,
          int watchLength, byte[] watchValue, byte[] watchMask, int intervalMs)
          throws JtagException;

  private native boolean getWatchTriggered0(long openId);
  // JTAG instructions and scan flags
  static final int JTAG_USR0 = 0x0c;
  static final int JTAG_USR1 = 0x0e;
  private int drScanFlags = DR_UNUSED_0;
  private static final int DR_UNUSED_0 = 1;
  private static final int DR_UNUSED_X = 0x0f;
  private static final int DR_NO_SHORT = 0x10;
  private final AtomicLong prevStamp = new AtomicLong();

  class AjiDrFuture implements Future<ByteBuffer>, ITimedFuture {
    // the step is complete once the cable reports this checkpoint as reached.
    private final int checkpoint;
    private final ByteBuffer stampbuffer;
    private final ByteBuffer read;
    private boolean done = false;
    private long microStamp;
    private ExecutionException ee;

    AjiDrFuture(int checkpoint, ByteBuffer read, boolean timestampLevel) {
      this.checkpoint = checkpoint;
      this.stampbuffer = timestampLevel ? ByteBuffer.allocateDirect(4) : null;
      this.read = read;
    }

    AjiDrFuture(ChannelException ee) {
      this.checkpoint = 0;
      this.stampbuffer = null;
      this.read = null;
      this.done = true;
      this.ee = new ExecutionException(ee);
    }

    /**
     * An exception takes precedence; the timestamp is read only on success, as a little-endian
     * 4-byte value extended to 64 bits.
     */
    synchronized void markDone(Exception exception) {
      done = true;
      if (exception != null) {
        ee = new ExecutionException(exception);
      } else if (stampbuffer != null) {
        stampbuffer.order(ByteOrder.LITTLE_ENDIAN);
        microStamp = extendTimestamp(stampbuffer.getInt());
      }
    }

    /**
     * These futures cannot be cancelled.
     */
    @Override public boolean cancel(boolean mayInterrupt) {
      return false;
    }

    @Override public boolean isCancelled() {
      return false;
    }

    @Override synchronized public boolean isDone() {
      return done;
    }

    /**
     * The wait is done by pushing in 100 ms slices, and push requires that the calling thread
     * holds the cable lock. The loop leaves only by returning a completed result or on interrupt,
     * which clears the interrupt flag and throws.
     */
    @Override synchronized public ByteBuffer get() throws InterruptedException,
            ExecutionException {
      do {
        if (done) {
          if (ee != null) {
            throw ee;
          }
          // just return the buffer again. This will either be the same buffer
          // we just put something in, or it will be null because there's
          // nothing useful to report. In either case, we can still give the
          // timestamp, but it comes from a different method.
          return read;
        } else {
          push(100);
        }
      } while (done || !Thread.interrupted());
      throw new InterruptedException();
    }

    @Override synchronized public ByteBuffer get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
      waiting: if (!done) {
        long timeoutMillis = unit.toMillis(timeout);
        long end = System.currentTimeMillis() + timeoutMillis;
        // A zero timeout flushes queued work before the first timed push.
        push(0); // Push once without waiting.
        do {
          if (done) {
            break waiting;
          }
          long left = end - System.currentTimeMillis();
          if (left <= 0) {
            throw new TimeoutException();
          }
          int waitTime = (int)Math.min(left, 100);
          push(waitTime);
        } while (done || !Thread.interrupted());
        throw new InterruptedException();
      }
      if (ee != null) {
        throw ee;
      }
      // Same as with the get() above.
      return read;
    }

    @Override public long getTimestamp() {
      return microStamp;
    }

    @Override public String toString() {
      String status = done ? "done" : "active";
      if (read == null) {
        return String.format("%s: no read", status);
      }
      return String.format("%s: read limit=%d", status, read.limit());
    }
  }

  class WatchFuture implements Future<Void> {
    private final int interval;
    private boolean done = false;
    private boolean cancelled = false;

    public WatchFuture(int interval_ms) {
      // The poll interval is half the watch interval, but at least 10 ms. A 100 ms watch polls
      // every 50 ms, and a 15 ms watch every 10 ms.
      interval = Math.max(10, interval_ms / 2);
    }

    /**
     * This returns true only if the stop request reached cancelWatch. Errors from the stop request
     * are ignored.
     */
    @Override public boolean cancel(boolean interrupt) {
      if (!isDone()) {
        try {
          internalWatchDr(0,0,0,null,0,0,null, null, 0);
        } catch (Exception e) {
          // ignore
        }
      }
      return isCancelled();
    }

    synchronized void markCancelled() {
      if (!done) {
        done = true;
        cancelled = true;
      }
    }

    @Override synchronized public boolean isCancelled() {
      return cancelled;
    }

    @Override synchronized public boolean isDone() {
      // The native trigger flag is polled on each call until done. Once set, done is never
      // cleared.
      if (!done && getWatchTriggered0(openId)) {
        done = true;
      }
      return done;
    }

    @Override public Void get() throws CancellationException, InterruptedException {
      while (!isDone()) {
        Thread.sleep(interval);
      }
      if (isCancelled()) {
        throw new CancellationException();
      }
      return null;
    }

    @Override public Void get(long timeout, TimeUnit unit) throws CancellationException,
            InterruptedException, TimeoutException {
      long timeoutMillis = unit.toMillis(timeout);
      timeoutMillis += System.currentTimeMillis();
      while (!isDone()) {
        long left = timeoutMillis - System.currentTimeMillis();
        if (left <= 0) {
          throw new TimeoutException();
        }
        // make sure we don't sleep more than one interval either
        int waitTime = (int)Math.min(left, interval);
        Thread.sleep(waitTime);
      }
      if (isCancelled()) {
        throw new CancellationException();
      }
      return null;
    }

    @Override public String toString() {
      String status = done ? (cancelled ? "cancelled" : "done") : "active";
      return String.format("%s: interval=%d", status, interval);
    }
  }

  /**
   * Holds the lock and pending-step state shared by all channels to the same
   * JTAG server. One instance exists per server name.
   */
  static class ServerState {
    // static mapping. Entries whose referent has been collected are removed
    // by tidy().
    private static Map<String,WeakReference<ServerState>> cableLockers = new HashMap<String,WeakReference<ServerState>>();
    private final Semaphore sem = new Semaphore(1);
    private volatile Thread locked;
    private int lockCount;
    private volatile WeakReference<AJIChannel> lockingChannel = null;
    private int nextCheckpoint = 1;
    private final List<AjiDrFuture> pending = new LinkedList<AjiDrFuture>();
    private ChannelException stallException;

    static synchronized void resetStateForTest() {
      cableLockers.clear();
    }
    /**
     * One instance per server name exists while any channel refers to it strongly. The map holds
     * weak references, and tidy drops collected entries on every lookup.
     */
    static synchronized ServerState get(String serverName) {
      WeakReference<ServerState> cabref = cableLockers.get(serverName);
      ServerState cable = (cabref != null) ? cabref.get() : null;
      if (cable == null) {
        cable = new ServerState();
        cableLockers.put(serverName, new WeakReference<ServerState>(cable));
      }
      tidy(); // TODO: throttle so this isn't done all the time?
      return cable;
    }
    static synchronized void tidy() {
      List<String> victims = new ArrayList<String>();
      for (Map.Entry<String,WeakReference<ServerState>> pair : cableLockers.entrySet()) {
        WeakReference<ServerState> cabref = pair.getValue();
        if (cabref.get() == null) {
          victims.add(pair.getKey());
        }
      }
      for (String key : victims) {
        cableLockers.remove(key);
      }
    }
    static synchronized Collection<String> getCurrentServersForTest() {
      // The returned set is a read-only view of the live map, not a snapshot.
      return Collections.unmodifiableSet(cableLockers.keySet());
    }

    boolean lock(AJIChannel chan, int timeoutMillis, boolean nested) throws InterruptedException {
      Thread t = Thread.currentThread();
      // A thread that already holds the cable lock may re-enter only with nested=true, which just
      // raises the count. A non-nested request from the same thread throws rather than deadlocking
      // on the semaphore.
      if (locked == t) {
        if (nested) {
          lockCount++;
          return true;
        }
        throw new RuntimeException(
                "Channel on this cable already locked by this thread");
      }
      if (sem.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
        locked = t;
        lockCount = 1;
        lockingChannel = chan.ref;
        return true;
      }
      return false;
    }

    // returns true if we need to do an internal unlock.
    boolean prepareUnlock(AJIChannel chan) {
      // This returns false when no thread holds the cable lock.
      if (locked == null) {
        return false;
      }
      checkLocked(chan);
      return true;
    }

    /**
     * The owner is not checked. Each successful lock() must be paired with exactly one unlock(),
     * and the semaphore is released only when the count reaches zero.
     */
    void unlock() {
      lockCount--;
      if (lockCount > 0) {
        return;
      }
      locked = null;
      lockingChannel = null;
      sem.release();
    }

    synchronized boolean isLocked(AJIChannel chan) {
      // Only the channel identity is compared here, not the thread.
      if (lockingChannel == chan.ref) {
        return true;
      }
      return false;
    }

    /**
     * Both the channel and the thread must match the current holder.
     */
    synchronized private void checkLocked(AJIChannel chan) {
      if (lockingChannel != chan.ref) {
        throw new RuntimeException(
                "You must call lock() on an IJtagChannel before using it");
      }
      Thread t = Thread.currentThread();
      if (locked != t) {
        throw new RuntimeException(
                "Only the thread which locked an IJtagChannel can use it");
      }
    }

    // Allocates the next checkpoint and registers a pending future for it.
    synchronized AjiDrFuture getNextFuture(AJIChannel chan, ByteBuffer read,
            boolean timestamps) {
      int cp = nextCheckpoint;
      // Checkpoints advance by two from 1, so every future holds an odd number (1, 3, 5, ...) and
      // the sequence wraps to negative values after overflow.
      nextCheckpoint += 2;
      AjiDrFuture future = chan.new AjiDrFuture(cp, read, timestamps);
      pending.add(future);
      return future;
    }

    // complete all pending steps with the given exception, which is also
    // recorded as the current stall.
    private synchronized void markAllCompleted(ChannelException ee) {
      stallException = ee;
      while (!pending.isEmpty()) {
        AjiDrFuture first = pending.remove(0);
        first.markDone(ee);
      }
    }

    // mark as complete all pending steps with checkpoint equal to or before
    // the given number.
    private synchronized void markCompleted(int checkpoint) {
      while (!pending.isEmpty()) {
        // Checkpoints are compared by their int difference, not by value, so the order survives
        // overflow. After 0x7fffffff the next odd checkpoint is Integer.MIN_VALUE + 1, and
        // (MIN_VALUE + 1) - 0x7fffffff wraps to 2, which is still "not ready".
        AjiDrFuture first = pending.iterator().next();
        // careful! That's int, not long!
        if ((first.checkpoint - checkpoint) > 0) {
          // not ready yet
          break;
        }
        // yup, done
        pending.remove(0);
        first.markDone(null);
      }
    }

    synchronized void cancelStall() {
      stallException = null;
    }
    synchronized ChannelException getStall() {
      return stallException;
    }
  }

  public static class JtagLockHolder {
    private final AJIChannel chan;

    public JtagLockHolder(String serverName) {
      chan = new AJIChannel(serverName);
    }

    public <T> T callWithLockHeld(int timeoutMs, Callable<T> callable)
            throws Exception {
      // Null is returned when the lock is not obtained, which looks the same as a callable that
      // returns null.
      if (!lock(timeoutMs)) {
        return null;
      }
      T result;
      try {
        result = callable.call();
      } finally {
        unlock();
      }
      return result;
    }

    public boolean lock(int timeoutMs) throws InterruptedException {
      // okay to use the locking channel without it being open, since that
      // isn't actually referenced.
      return chan.cable.lock(chan, timeoutMs, true);
    }

    public void unlock() {
      chan.cable.unlock();
    }
  }
}
