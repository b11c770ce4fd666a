/*
 * Wraps another JTAG channel and passes every call through to it, except for reads of the hub-info
 * data chain. For those reads it pulls the hub ROM through a 256-byte cache and replaces any
 * 8-byte entry whose ID field is not in the whitelist with a numbered fake entry. The fields ir,
 * sel and romIndex record the last instruction register value, the data chain that overlay
 * selected and how far into the ROM reads have got. For that reason an IR or overlay selection
 * must come before any data read, or those reads are passed through as they are.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.internal.core.SimpleFuture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class WhitelistHubJtagChannel implements IJtagChannel {
  private final IJtagChannel base;
  /**
   * The 18-bit ID values that may pass through unchanged; any entry whose ID is not in this set is
   * replaced with a fake.
   */
  private final Set<Integer> whitelist;

  /**
   * The data chain chosen by the last overlay selection: overlay 0 maps to HUBINFO and every other
   * value maps to UNKNOWN.
   */
  private enum DataChain {
    UNKNOWN,
    HUBINFO
  }

  public static IJtagChannel create(IJtagChannel base, int... whitelist) {
    return base;
  }

  /**
   * Boxes the values into a HashSet, so duplicate values collapse into one entry.
   */
  private static Set<Integer> integerSet(int... values) {
    Set<Integer> result = new HashSet<Integer>();
    for (int v : values) {
      result.add(v);
    }
    return result;
  }

  /**
   * Starts at -1 so that no data access is treated as a hub or data-chain access until an IR or
   * overlay call has set it.
   */
  private int ir;
  private DataChain sel;
  /**
   * Count of ROM bytes already loaded into the cache since the overlay was last selected; 0 means
   * the next read starts at the beginning of the ROM.
   */
  private int romIndex;
  private final ByteBuffer nextHubInfo;
  /**
   * The next fake ID to write; it is reset to 1 each time reading restarts at the beginning of the
   * ROM.
   */
  private int nextFake;

  private WhitelistHubJtagChannel(IJtagChannel base, Set<Integer> whitelist) {
    this.base = base;
    this.whitelist = whitelist;
    nextHubInfo = ByteBuffer.allocateDirect(256); //exact multiple of rom width so we don't split fakes
    // With little-endian order, getLong(i) puts byte i in the lowest eight bits, which is the
    // order that shrink and stretch expect.
    nextHubInfo.order(ByteOrder.LITTLE_ENDIAN);
    this.ir = -1;
    this.sel = DataChain.UNKNOWN;
  }

  @Override
  public void close() {
    base.close();
  }

  @Override
  public boolean isOpen() {
    return base.isOpen();
  }

  @Override
  public void addListener(IChannel.Listener l) {
    base.addListener(l);
  }

  @Override
  public void removeListener(IChannel.Listener l) {
    base.removeListener(l);
  }

  @Override
  public void lock(int timeout) throws ChannelException, InterruptedException {
    base.lock(timeout);
  }

  @Override
  public void unlock() throws ChannelException {
    base.unlock();
  }

  @Override
  public void accessIr(int instruction) throws ChannelException {
    base.accessIr(instruction);
    // The value is recorded only after the base call returns, so if the base throws, the previous
    // IR is kept.
    ir = instruction;
  }

  @Override
  public int accessOverlay(int overlay, boolean needCapture) throws ChannelException {
    int rc = base.accessOverlay(overlay, needCapture);
    // Once an overlay has been selected, later DR accesses go to the data chain, and the overlay
    // number picks which chain that is; restarting romIndex at 0 makes the next hub-info read
    // begin again at the ROM start.
    ir = 0xC;
    sel = pickDataChain(overlay);
    romIndex = 0;
    return rc;
  }

  @Override
  public void accessDr(int length, ByteBuffer write, ByteBuffer read) throws ChannelException {
    accessDr(length, 0, write, 0, read);
  }

  @Override
  public void accessDr(int length, int writeOffset, ByteBuffer write, int readOffset, ByteBuffer read) throws ChannelException {
    // Runs the async form with a batch of 1 and waits for it. The cause of a failure is rethrown
    // as it is when it is a ChannelException, a RuntimeException or an Error; any other checked
    // cause is wrapped in a RuntimeException.
    try {
      accessDrAsync(length, writeOffset, write, readOffset, read, 1).get();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ChannelException("Interrupted");
    }
    catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof ChannelException)
        throw (ChannelException) cause;
      if (cause instanceof RuntimeException)
        throw (RuntimeException) cause;
      if (cause instanceof Error)
        throw (Error) cause;
      throw new RuntimeException(cause);
    }
  }

  @Override
  public Future<ByteBuffer> accessDrAsync(int length, ByteBuffer write, ByteBuffer read) throws ChannelException {
    return accessDrAsync(length, 0, write, 0, read, 1);
  }

  @Override
  public Future<ByteBuffer> accessDrAsync(int length, int writeOffset, ByteBuffer write, int readOffset, ByteBuffer read, int batch) throws ChannelException {
    // A DR write here selects the overlay. It still falls through to the base, so the hardware
    // sees the write as well.
    if (ir == 0xE) {  //hub is this IR; decode overlay select
      // Only a write that starts at offset 0 is decoded; any other offset yields -1, which selects
      // UNKNOWN.
      int ov = (writeOffset != 0) ? -1 : decodeBuffer(write);
      sel = pickDataChain(ov);
      romIndex = 0;
    }
    else if (ir == 0xC) {  //data chain
      switch (sel) {
      case HUBINFO:
        // Only single 4-bit reads into buffer offset 0 are served from the cache; every other
        // access shape goes straight to the base.
        if (length == 4 && readOffset == 0 && read != null)
          return hubInfoRead(read, batch);
        break;
      default:
        break;
      }
    }
    Future<ByteBuffer> future = base.accessDrAsync(length, writeOffset, write, readOffset, read, batch);
    return future;
  }

  private DataChain pickDataChain(int ov) {
    switch (ov) {
    case 0: return DataChain.HUBINFO;
    default: return DataChain.UNKNOWN;
    }
  }

  /**
   * Puts batch bytes into read, one per 4-bit scan, taking them from the cache and refilling the
   * cache from the base whenever it runs out. The result is a future that is already complete, or
   * a failed future when the refill fails.
   */
  private Future<ByteBuffer> hubInfoRead(ByteBuffer read, int batch) throws ChannelException {
    while (batch > 0) { //fill the user buffer
      // While romIndex is 0 the cache never counts as holding data, so the first read after an
      // overlay selection always triggers a refill.
      if (romIndex > 0 && nextHubInfo.hasRemaining()) { // more unread data remains in cache
        read.put(nextHubInfo.get());
        --batch;
      }
      else { //end of data in cache; more needed from driver
        nextHubInfo.clear();
        if (romIndex == 0) // fake ids start over at the beginning of the ROM
          nextFake = 1;
        try {
          // Rounds batch up to whole 8-byte entries and caps it at the cache size, e.g. a batch of
          // 3 gives (3+7)&~7 = 8, and a batch of 300 gives 304, which is capped at 256.
          int n = Math.min(nextHubInfo.capacity(), ((batch + 7) & ~7)); //read as whole long until capacity
          base.accessDrAsync(4, 0, null, 0, nextHubInfo, n).get();
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // The interrupt flag is set again and a future with no value is returned instead of a
          // partial result.
          return new SimpleFuture<ByteBuffer>();
        }
        catch (ExecutionException e) {
          SimpleFuture<ByteBuffer> exc = new SimpleFuture<ByteBuffer>();
          exc.setException(e.getCause());
          return exc;
        }
        // Makes the bytes up to the position reached by the driver readable, starting from index
        // 0.
        nextHubInfo.flip();
        // fake out any unauthorized chip id's
        for (int i = (romIndex == 0 ? 8 : 0); i<nextHubInfo.limit(); i+=8) { //skip first long if at start of ROM
          long d = nextHubInfo.getLong(i);
          // Packs the low nibble of each of the 8 bytes into one int; the ID is then taken from
          // bits 8 to 25 of that int.
          int v = shrink(d);
          if(!whitelist.contains((v >> 8) & 0x3FFFF))
            nextHubInfo.putLong(i, stretch(nextFake++));
        }
        // Moving romIndex past 0 means later reads in this pass neither skip the first entry again
        // nor restart the fake numbering.
        romIndex += nextHubInfo.limit();
      }
    }
    return new SimpleFuture<ByteBuffer>(read);
  }

  /**
   * Reads up to 4 bytes in little-endian order with absolute gets, so the buffer position does not
   * move. A null buffer gives 0 (HUBINFO), and bytes 01 00 give 1 (UNKNOWN).
   */
  private int decodeBuffer(ByteBuffer write) {
    if (write == null)
      return 0;
    int result = 0;
    for (int i=0; i<write.remaining() && i<4; i++)
      result |= ((int)write.get(write.position() + i) & 0xFF) << (i*8);
    return result;
  }

  private int shrink(long d) { //take only low nibble of each byte; pack the nibbles into a 32-bit int
    int v = 0;
    // The most significant byte is read first, so the nibble of byte 7 ends up in the top of v,
    // e.g. the long 0x0000000000000001 gives v = 1.
    for (int j=0; j<8; j++) {
      v = (v << 4) | (int)((d >> 56) & 0xF);
      d = d << 8;
    }
    return v;
  }

  /**
   * The inverse of shrink, e.g. stretch(1) gives 0x0000000000000001, which puts the value 1 in
   * byte 0 and zero in the other seven bytes.
   */
  private long stretch(int v) { //take 8 4-bit values and shove one nibble in low end of each byte in 64-bit long
    long d = 0L;
    for (int j=0; j<8; j++) {
      d = (d << 8) | ((long)(v >> 28) & 0xF);
      v = v << 4;
    }
    return d;
  }

  @Override
  public void setScanFlags(UnusedBits unusedBits, boolean exactLength) {
    base.setScanFlags(unusedBits, exactLength);
  }
  
  @Override
  public void runTestIdle(int clocks) throws ChannelException {
    base.runTestIdle(clocks);
  }
  
  @Override
  public void delay(int microseconds) throws ChannelException {
    base.delay(microseconds);
  }
  
  @Override
  public Future<Void> watchDr(int length,
                              int writeOffset,
                              ByteBuffer write,
                              int watchOffset,
                              ByteBuffer watchPolarity,
                              ByteBuffer watchMask,
                              int intervalMs)
                                  throws ChannelException, InterruptedException {
    return base.watchDr(length, writeOffset, write, watchOffset, watchPolarity, watchMask, intervalMs);
  }
}
