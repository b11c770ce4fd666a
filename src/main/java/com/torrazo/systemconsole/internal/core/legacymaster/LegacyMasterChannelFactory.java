/*
 * Hands out master channels over one memory service that spans the whole 32-bit space, opening the
 * service for the first channel and closing it after the last is released. create checks the
 * claims, rejects any that clash with a still-open channel, and records a weak reference to the
 * new channel. The state field moves through CLOSED, OPENING, OPEN, CLOSING and back to CLOSED by
 * compare-and-set, with open and close run as mutator tasks on the system executor. safeOpen and
 * safeClose recheck the channel list afterwards to catch channels that came or went while the
 * service was changing state.
 */
package com.torrazo.systemconsole.internal.core.legacymaster;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class LegacyMasterChannelFactory implements IMasterChannelFactory {
  private static final Set<IMemoryService.TransferSize> transferSizes;
  static {
    // Only 8-, 16- and 32-bit transfers are advertised, through one shared unmodifiable set.
    final EnumSet<IMemoryService.TransferSize> sizes = EnumSet.of(IMemoryService.TransferSize.TRANSFER_8,
        IMemoryService.TransferSize.TRANSFER_16, IMemoryService.TransferSize.TRANSFER_32);
    transferSizes = Collections.unmodifiableSet(sizes);
  }

  private final IMemoryService memServ;
  private final ISystemExecutor sys;
  
  private enum State {
    CLOSED, OPENING, OPEN, CLOSING;
  }
  
  private final AtomicReference<State> state = new AtomicReference<State>(State.CLOSED);

  /**
   * The claim starts at 0 with length 2^32, the whole 32-bit space; the shift is done in long, so
   * it does not overflow.
   */
  private static final IMasterChannelFactory.MasterClaim claimAll = new IMasterChannelFactory.MasterClaim(
      new Address32(0L), BigInteger.valueOf(1L << 32),
      IMasterChannelFactory.MasterClaim.Mode.NORMAL);

  public LegacyMasterChannelFactory(final IMemoryService memServ, final ISystemExecutor sys) {
    this.memServ = memServ;
    this.sys = sys;
  }

  /**
   * Entries are removed by WeakReference identity, so getRef must return the same object that
   * create added.
   */
  private final List<WeakReference<LegacyMasterChannel>> channels = new LinkedList<WeakReference<LegacyMasterChannel>>();

  public IMasterChannel create(List<MasterClaim> claims) throws Exception {
    // Null or empty claims mean the new channel claims everything.
    if (claims == null || claims.size() == 0) {
      claims = Collections.singletonList(claimAll);
    }
    MasterClaim[] claimArray = claims
        .toArray(new MasterClaim[claims.size()]);
    MasterChannelHelper
        .checkClaims(claimArray, BigInteger.valueOf(1L << 32));
    LegacyMasterChannel chan = new LegacyMasterChannel(this,
        sys, memServ, claimArray);
    // The lock on this guards channels and is shared with closeChannel and hasOpenChannels. Each
    // new claim is checked against every claim of every open channel; cleared references and
    // channels that are not open are skipped.
    synchronized (this) {
      for (WeakReference<LegacyMasterChannel> ref : channels) {
        LegacyMasterChannel other = ref.get();
        if (other != null && other.isOpen()) {
          for (MasterClaim claim : claims) {
            for (MasterClaim otherClaim : other.getClaims()) {
              if (!claim.isCompatible(otherClaim)) {
                throw new ChannelException(
                    "Channel(s) have already been claimed, and the new claims are not compatible with the existing claims(s).");
              }
            }
          }
        }
      }
      // The channel is registered only after every check passes, so a rejected channel is never
      // counted.
      channels.add(chan.getRef());
    }
    // Only the caller that moves the state from CLOSED to OPENING queues the open; creates during
    // OPENING or OPEN just return their channel.
    if (state.compareAndSet(State.CLOSED, State.OPENING)) {
      SystemExecutor.addTaskIfNecessary(sys, new SystemTask(
          TaskPriority.MUTATOR) {
        @Override
        public void run() {
          safeOpen();
        }
      });
    }
    return chan;
  }

  private void safeOpen() {
    try {
      memServ.open();
      state.compareAndSet(State.OPENING, State.OPEN);
    } catch (Exception e) {
      synchronized (this) {
        // The loop runs over a snapshot, so changes to channels during the close calls do not
        // disturb it.
        final List<WeakReference<LegacyMasterChannel>> chans = new ArrayList<WeakReference<LegacyMasterChannel>>(
            channels);
        for (WeakReference<LegacyMasterChannel> ref : chans) {
          LegacyMasterChannel other = ref.get();
          if (other != null) {
            other.close();
          }
        }
      }
      state.compareAndSet(State.OPENING, State.CLOSED);
    }
    // If every channel was released while opening, closeChannel's OPEN-to-CLOSING step failed, so
    // the close happens here instead.
    if (!hasOpenChannels() && state.compareAndSet(State.OPEN, State.CLOSING)) {
      safeClose();
    }
  }

  synchronized void closeChannel(LegacyMasterChannel chan) {
    channels.remove(chan.getRef());
    // Only a removal that leaves the list empty while the state is OPEN schedules the close.
    if (channels.isEmpty() && state.compareAndSet(State.OPEN, State.CLOSING)) {
      SystemExecutor.addTaskIfNecessary(sys, new SystemTask(
          TaskPriority.MUTATOR) {
        @Override
        public void run() {
          safeClose();
        }
      });
    }
  }

  private void safeClose() {
    memServ.close();
    state.compareAndSet(State.CLOSING, State.CLOSED);
    // A channel created during CLOSING found the state not CLOSED and queued no open, so the
    // service is reopened here.
    if (hasOpenChannels() && state.compareAndSet(State.CLOSED, State.OPENING)) {
      safeOpen();
    }
  }

  private synchronized boolean hasOpenChannels() {
    return !channels.isEmpty();
  }

  public IAddress createAddress(long addr) {
    return memServ.createAddress(addr);
  }

  public EndianFlavour getEndianFlavour() {
    // Any byte order other than big-endian is reported as little-endian.
    if (memServ.getByteOrder() == ByteOrder.BIG_ENDIAN) {
      return EndianFlavour.BIG_ENDIAN;
    } else {
      return EndianFlavour.LITTLE_ENDIAN;
    }
  }

  public Set<IMemoryService.TransferSize> getSupportedTransferSizes() {
    return transferSizes;
  }

  public Class<IMasterChannel> getFlavour() {
    return IMasterChannel.class;
  }

  boolean isOpen() {
    return state.get() == State.OPEN;
  }
}
