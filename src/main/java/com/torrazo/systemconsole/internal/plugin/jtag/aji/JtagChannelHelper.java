/*
 * Wraps a JTAG channel to repeat a data-register access until the masked read data matches a
 * success or failure pattern or a millisecond deadline passes, returning a future that carries the
 * data or the error. The helper also keeps a sticky stall in an AtomicReference: the first
 * failure, timeout or channel error from accessDrRepeat is stored and stays until cancelStall
 * clears it. isStalled, getStall and getStallFuture let callers see that stall.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.internal.core.SimpleFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class JtagChannelHelper {
  private final IJtagChannel base;
  /**
   * compareAndSet(null, ...) below means a later error never replaces the stored one until
   * cancelStall runs.
   */
  private final AtomicReference<ChannelException> stall = new AtomicReference<ChannelException>();

  public JtagChannelHelper(IJtagChannel base) {
    this.base = base;
  }

  /**
   * Each pass reissues the same access with one repetition and waits only as long as the deadline
   * allows. extractArray drains the four pattern buffers, leaving their positions at their limits.
   * Because the deadline is tested only after a pass, at least one access is made even with a zero
   * timeout.
   */
  public Future<ByteBuffer> accessDrRepeat(int length, int writeOffset, ByteBuffer write, int readOffset,
                                           ByteBuffer userRead, ByteBuffer successValueB, ByteBuffer successMaskB,
                                           ByteBuffer failureValueB, ByteBuffer failureMaskB, int timeout)
  throws ChannelException {
    byte[] successValue = extractArray(successValueB);
    byte[] successMask = extractArray(successMaskB);

    byte[] failureValue = extractArray(failureValueB);
    byte[] failureMask = extractArray(failureMaskB);

    int successLen = numBytes(successMask);
    int failureLen = numBytes(failureMask);

    boolean checkFailure = failureLen > 0;

    // The read must cover the longest significant mask and any space the caller wants, e.g.
    // success mask {FF,00}, no failure mask and userRead with 4 bytes remaining gives max(1,0,4) =
    // 4. If both masks are all zero bytes and userRead is null, readLen is 0 and the empty compare
    // succeeds on the first pass.
    int readLen = Math.max(successLen, failureLen);
    if (userRead != null)
      readLen = Math.max(readLen, userRead.remaining());

    ByteBuffer read = ByteBuffer.allocateDirect(readLen);
    byte[] readData = new byte[readLen];

    SimpleFuture<ByteBuffer> future = new SimpleFuture<ByteBuffer>();

    long now = System.currentTimeMillis();
    long stopTime = now + timeout;

    do {
      try {
        // clear resets position and limit so each pass reads into the whole buffer; the bytes are
        // then copied from offset 0 wherever the access left the position.
        read.clear();
        Future<ByteBuffer> r = base.accessDrAsync(length, writeOffset, write, readOffset, read, 1);
        r.get(stopTime - now, TimeUnit.MILLISECONDS);
        read.position(0);
        read.get(readData);

        // if a failure check was requested (failureLen > 0), then first check
        // for a failure
        // if we find one, return with an exception
        // since failureLen will be zero if not used, we check for failure first
        if (checkFailure) {
          // A match against the failure value under the failure mask counts as failure.
          if (maskAndCompare(readData, failureValue, failureMask)) {
            // Only as many bytes as userRead has room for are copied, so a longer readLen from the
            // masks cannot overflow it.
            if (userRead != null)
              userRead.put(readData, 0, Math.min(readData.length, userRead.remaining()));
            JtagFailureException e = new JtagFailureException(userRead);
            future.setException(e);
            stall.compareAndSet(null, e);
            return future;
          }
        }

        if (maskAndCompare(readData, successValue, successMask)) {
          if (userRead != null)
            userRead.put(readData, 0, Math.min(readData.length, userRead.remaining()));

          // The future holds userRead itself with its position advanced past the copied bytes, or
          // null when no userRead was given.
          future.set(userRead);
          return future;
        }

        // Refreshing now both shortens the next wait and drives the loop condition.
        now = System.currentTimeMillis();
      } catch (TimeoutException e) {
        // An access that outlasts the remaining time ends polling with the same timeout error as
        // an expired deadline.
        break;
      } catch (InterruptedException e) {
        // Restores the interrupt flag that the wait cleared.
        Thread.currentThread().interrupt();
        return future;
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();
        future.setException(cause);
        // Other causes are wrapped so the stall is always a ChannelException.
        ChannelException ee = (cause instanceof ChannelException) ? (ChannelException)cause :
          new ChannelException(cause.toString(), cause);
        stall.compareAndSet(null, ee);
        return future;
      }
    } while (stopTime - now > 0);
    JtagTimeoutException e = new JtagTimeoutException();
    future.setException(e);
    stall.compareAndSet(null, e);
    return future;
  }

  private byte[] extractArray(ByteBuffer buffer) {
    if (buffer == null)
      return null;
    
    byte[] array = new byte[buffer.remaining()];
    buffer.get(array);
    return array;
  }

  /**
   * Returns one past the index of the highest non-zero mask byte, so trailing zero bytes are not
   * read: {0F,FF,00,00} gives 2, while null or all zero gives 0.
   */
  private int numBytes(byte[] mask) {
    if (mask == null)
      return 0;
    
    for (int i = mask.length; i > 0; i--) {
      // array is little-endian
      if (mask[i - 1] != 0)
        return i;
    }
    return 0;
  }

  /**
   * True when every bit set in the mask matches between value and expected, e.g. value 0x35,
   * expected 0x05, mask 0x0F gives (0x35 ^ 0x05) & 0x0F = 0x30 & 0x0F = 0, a match.
   */
  private boolean maskAndCompare(byte[] value, byte[] expected, byte[] mask) {
    // expected must be at least mask.length bytes long; mask bytes past the end of value are zero.
    for (int i = 0; i < Math.min(mask.length, value.length); i ++) {
      if (((value[i] ^ expected[i]) & mask[i]) != 0)
        return false;
    }
    return true;
  }

  public void cancelStall() {
    stall.set(null);
  }

  public boolean isStalled() {
    return stall.get() != null;
  }

  /**
   * Builds a new future that has already failed with the stall, or returns null when there is no
   * stall.
   */
  public Future<ByteBuffer> getStallFuture() {
    ChannelException s = stall.get();
    if (s == null)
      return null;
    SimpleFuture<ByteBuffer> future = new SimpleFuture<ByteBuffer>();
    future.setException(s);
    return future;
  }

  public ChannelException getStall() {
    return stall.get();
  }

}
