/*
 * Wraps one USB interface. Control transfers run synchronously under a lock. Pipe reads and writes
 * become futures, and the subclass's submit0, check0 and abort0 hooks finish them by polling. Heap
 * buffers are copied into direct buffers before they reach those hooks. Each future sits in the
 * pending queue from submission until it finishes or is cancelled. On close, the lock is poisoned,
 * outstanding futures are drained and cancelled, finalLock is awaited, and only then is close0
 * called.
 */
package com.torrazo.systemconsole.usb;

import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/** USB base channel class. */
public abstract class USBChannel extends BaseChannel implements IUSBChannel {

  private final IUSBChannelFactory cable;
  // serialises control transfers; poisoned when the channel is closed
  private PoisonableLock hardwareActive = new PoisonableLock();
  /**
   * Holds futures between submission and a final outcome, so doClose can find and cancel transfers
   * that are still in flight.
   */
  private final BlockingQueue<UsbFuture<?>> pending = new LinkedBlockingQueue<UsbFuture<?>>();
  private final int ifaceNum;

  protected USBChannel(IUSBChannelFactory cable, int ifaceNum) {
    super(null);
    this.cable = cable;
    this.ifaceNum = ifaceNum;
  }

  @Override
  protected void doClose(Exception exception) {
    // Poisoning comes first so that a submit or check starting after this point fails its
    // isPoisoned test with ChannelClosedException, instead of reaching the native hooks during
    // teardown.
    hardwareActive.setPoison();
    // Cancel all outstanding transfers before releasing the device
    List<UsbFuture<?>> futures = new ArrayList<USBChannel.UsbFuture<?>>();
    pending.drainTo(futures);
    for (UsbFuture<?> future : futures)
      future.cancel(true);
    // close0 runs only if finalLock returns; if the wait is interrupted, the interrupt flag is
    // restored and the method returns without calling it.
    try {
      hardwareActive.finalLock();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return;
    }
    close0();
  }

  protected abstract void close0();

  @Override
  public List<USBEndpoint> getEndpoints() {
    return UsbUtils.getEndpoints(this, ifaceNum);
  }

  @Override
  public void controlTransfer(int type, int request, int value, int index, ByteBuffer data) throws ChannelClosedException {
    // The limit matches the 16-bit wLength field of a USB setup packet: 65535 remaining bytes
    // pass, 65536 are rejected.
    if (data != null && data.remaining() >= 65536)
      throw new IllegalArgumentException("Max control transfer is 64K");

    // A false result means the calling thread was interrupted; the transfer is then skipped
    // without error, with the interrupt flag left set.
    if (!acquireHardwareLock())
      return;
    try {
      boolean indirect = data != null && !data.isDirect();
      // Bit 7 of bmRequestType is the device-to-host direction bit, so a type such as 0x80 is a
      // read into data.
      boolean read = (type & 0x80) != 0;
      ByteBuffer directData = data;
      // Native code needs a direct buffer, so a heap buffer gets a temporary direct copy of the
      // same remaining size. It is filled from data only for writes, which also moves data's
      // position to its limit.
      if (indirect) {
        directData = ByteBuffer.allocateDirect(data.remaining());
        if (!read) {
          directData.put(data);
          directData.flip();
        }
      }
      // len is the byte count actually transferred. A direct buffer has its position advanced by
      // len in either direction. For an indirect read, only the first len bytes of the copy are
      // put back: a 64-byte heap buffer receiving 18 bytes ends with position +18.
      int len = controlTransfer0(type, request, value, index, directData);
      if (data != null) {
        if (!indirect) {
          data.position(data.position() + len);
        } else if (read) {
          directData.limit(len);
          data.put(directData);
        }
      }
    } finally {
      releaseHardwareLock();
    }
  }

  /**
   * Returns true with the lock held. Throws ChannelClosedException when lockInterruptably refuses.
   * Returns false, after restoring the interrupt flag, when the wait is interrupted.
   */
  private boolean acquireHardwareLock() throws ChannelClosedException {
    try {
      if (!hardwareActive.lockInterruptably())
        throw new ChannelClosedException();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
    return true;
  }

  private void releaseHardwareLock() {
    hardwareActive.unlock();
  }

  protected abstract int controlTransfer0(int type, int request, int value, int index, ByteBuffer data) throws USBException;

  @Override
  public Future<Void> writePipe(USBEndpoint ep, ByteBuffer data) {
    if (data == null)
      throw new NullPointerException();
    ByteBuffer directData = data;
    if (!data.isDirect()) {
      directData = ByteBuffer.allocateDirect(data.remaining());
      directData.put(data);
      directData.flip();
    }
    UsbWriteFuture future = new UsbWriteFuture(ep.getNumber(), directData);
    future.submit(true);
    return future;
  }

  private class UsbWriteFuture extends UsbFuture<Void> {

    UsbWriteFuture(int epNum, ByteBuffer data) {
      super(epNum, data);
    }

    @Override
    protected Void complete(int len) {
      // Dropping the reference lets the direct copy be collected while the caller still holds the
      // future; toString then shows no capacity.
      data = null;// for GC
      return null;
    }

  }

  @Override
  public Future<java.nio.ByteBuffer> readPipe(USBEndpoint ep, java.nio.ByteBuffer data) {
    if (data == null || !data.isDirect() || !data.hasRemaining())
      throw new IllegalArgumentException("Please provide a direct ByteBuffer");
    UsbReadFuture future = new UsbReadFuture(ep.getNumber(), data);
    future.submit(false);
    return future;

  }

  /** @return a negative value if the transfer is still pending, otherwise the number of bytes transferred */
  protected abstract int submit0(UsbFuture<?> future, int epNum, ByteBuffer data, boolean write) throws USBException;

  /** @return a negative value if the transfer is still pending, otherwise the number of bytes transferred */
  protected abstract int check0(UsbFuture<?> future, int millis) throws USBException;

  protected abstract void abort0(UsbFuture<?> future, int epNum) throws USBException;

  private class UsbReadFuture extends UsbFuture<ByteBuffer> {

    UsbReadFuture(int epNum, ByteBuffer data) {
      super(epNum, data);
    }

    @Override
    protected ByteBuffer complete(int len) {
      // Only the limit moves; the position stays put. A buffer at position 0 that receives 64
      // bytes comes back with 64 bytes remaining.
      data.limit(len);
      return data;
    }
  }

  /**
   * State moves from ACTIVE during submit to 0 while native code reports the transfer pending. Any
   * thread that wins compareAndSet(0, ACTIVE) may check or abort it, and the state ends at DONE or
   * CANCELLED. That compare-and-set lets only one thread at a time call check0 or abort0 for a
   * future.
   */
  abstract class UsbFuture<T> implements Future<T> {

    // state: 0 = pending, ACTIVE = a thread is submitting/checking/cancelling,
    // DONE = finished (with result or error), CANCELLED = aborted
    protected ByteBuffer data;
    private final int epNum;
    private final static int ACTIVE = 1;
    private final static int DONE = 2;
    private final static int CANCELLED = 4;
    /**
     * Starting as ACTIVE keeps cancel and check away from the transfer until submit0 has returned.
     */
    private final AtomicInteger state = new AtomicInteger(ACTIVE);
    private T result;
    private ExecutionException ee;
    private long completion;

    UsbFuture(int epNum, ByteBuffer data) {
      this.epNum = epNum;
      this.data = data;
    }

    void submit(boolean write) {
      // The future joins pending before the poison check, so a close racing with submission can
      // still cancel it. It leaves pending here only when the outcome is final. Any exception,
      // ChannelClosedException included, is stored and rethrown by get.
      pending.add(this);
      try {
        if (hardwareActive.isPoisoned())
          throw new ChannelClosedException();
        int rc = submit0(this, epNum, data, write);
        if (rc < 0) {
          state.set(0);
          return;
        }
        result = complete(rc);
        state.set(DONE);
      } catch (Exception e) {
        ee = new ExecutionException(e);
        state.set(DONE);
      }
      pending.remove(this);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      // Spins while another thread holds the ACTIVE state and returns false once the future is
      // done or cancelled. mayInterruptIfRunning has no effect, and abort0 is skipped once the
      // channel is closed.
      for (;;) {
        if (innerIsDone())
          return false;
        if (!state.compareAndSet(0, ACTIVE))
          continue;
        if (isOpen()) {
          try {
            abort0(this, epNum);
          } catch (USBException e) {
            // ignored; the transfer is marked cancelled regardless
          }
        }
        state.set(CANCELLED);
        pending.remove(this);
        return true;
      }
    }

    @Override
    public boolean isCancelled() {
      return (state.get() & CANCELLED) != 0;
    }

    @Override
    public boolean isDone() {
      // Polls once through check(0), so calling isDone can itself complete the transfer. It
      // reports false while another thread is active on the future or if that poll is interrupted.
      if (innerIsDone())
        return true;
      try {
        return check(0);
      } catch (InterruptedException e) {
        return false;
      }
    }

    private boolean innerIsDone() {
      return (state.get() & (DONE | CANCELLED)) != 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
      // Each step either blocks in check0 for up to 100 ms or, when another thread holds the
      // future, sleeps 100 ms; interruption is tested between steps. Cancellation takes precedence
      // over a stored error, which takes precedence over the result.
      while (!innerIsDone()) {
        if (check(100))
          break;
        if (Thread.interrupted())
          throw new InterruptedException();
      }
      if ((state.get() & CANCELLED) != 0)
        throw new CancellationException();
      if (ee != null)
        throw ee;
      return result;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      // One non-blocking check comes first, so a zero timeout still succeeds on a finished
      // transfer. Later waits are capped at 100 ms or the time left: with 250 ms the waits are
      // about 100, 100 and 50 ms, then TimeoutException.
      if (!innerIsDone() && !check(0)) {
        long target = System.currentTimeMillis() + unit.toMillis(timeout);
        for (;;) {
          if (innerIsDone())
            break;
          long delay = Math.min(100, target - System.currentTimeMillis());
          if (delay <= 0)
            throw new TimeoutException();
          if (check((int)delay))
            break;
          if (Thread.interrupted())
            throw new InterruptedException();
        }
      }
      if ((state.get() & CANCELLED) != 0)
        throw new CancellationException();
      if (ee != null)
        throw ee;
      return result;
    }

    private boolean check(int millis) throws InterruptedException {
      // Returns true only when this call reached the final state. When the state can't be claimed,
      // it sleeps millis so pollers don't spin. A failure also ends in DONE, with the error
      // stored.
      if (!state.compareAndSet(0, ACTIVE)) {
        if (millis > 0)
          Thread.sleep(millis);
        return false;
      }
      try {
        if (hardwareActive.isPoisoned())
          throw new ChannelClosedException();
        int rc = check0(this, millis);
        if (rc < 0) {
          state.set(0);
          return false;
        }
        result = complete(rc);
      } catch (Exception e) {
        ee = new ExecutionException(e);
      }
      state.set(DONE);
      pending.remove(this);
      return true;
    }

    protected abstract T complete(int len);

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(String.format("{ep=%d", epNum));
      ByteBuffer d = data;
      if (d != null)
        sb.append(String.format(",capacity=%d", data.capacity()));
      // The state holds one value at a time, so at most one of active, done or cancelled is
      // printed, and a pending transfer prints none.
      int s = state.get();
      if ((s & ACTIVE) != 0)
        sb.append(",active");
      if ((s & DONE) != 0) {
        sb.append(",done");
        if (ee != null)
          sb.append(",error");
      }
      if ((s & CANCELLED) != 0)
        sb.append(",cancelled");
      sb.append('}');
      return sb.toString();
    }
  }
}
