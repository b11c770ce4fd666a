/*
 * Multiplexes client packet channels over one IPacketDriver, tracking which numbered channels are
 * claimed, enabled in the driver and in async mode. Channels made by create() or
 * createWithNoClaims() queue SendPacket entries paired with ReceivePacket futures. A driver-side
 * thread takes them out with getSendPacket(), paces itself with waitUntilNextPoll() and returns
 * replies through processResponsePacket(), which completes the oldest waiting future, calls an
 * async handler or buffers the data per channel. All shared state is guarded by the wakeThread
 * monitor, and a semaphore of 256 permits bounds queued sends. The driver is opened when the first
 * channel is created and closed, failing pending futures, when the last channel closes or the
 * driver reports failed().
 */
package com.torrazo.systemconsole.internal.core.phyhelper;

import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.ITimedFuture;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemConsole;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * This class implements the basic flow control for packet based systems, such
 * as the JTAG-to-Avalon-Stream link. Drivers for these technologies only
 * need to implement IPacketDriver, and provide some basic signalling to allow the
 * helper to model the behaviour of the hardware.
 */
public final class PhyPacketHelper implements IPacketChannelFactory
{
    // We need to ensure that only 1 mux creation/tear-down operation is occurring
    // at any one time.
    private enum State
    {
        /**
         * Moves CLOSED to OPEN in createInternal, OPEN to CLOSING in closeChannel or failed, and
         * CLOSING back to CLOSED at the end of doClose; createInternal waits while it is CLOSING.
         */
        CLOSED, OPEN, CLOSING
    }

    /**
     * Used here for opening, closing, channel enabling and locking; packet data is not passed to
     * it but taken out through getSendPacket.
     */
    private final IPacketDriver driver;

    /**
     * Weak references let a channel that was never closed be collected; cleared and closed entries
     * are pruned in closeChannel, and an empty list there is what triggers closing the driver.
     */
    private final List<WeakReference<PhyPacketChannel>> openChannels = new LinkedList<>();

    // These all guarded by wakeThread. Yes, one big lock, but things are a
    // bit MT, and it's really tricky doing it any other way
    private State   state = State.CLOSED;
    /**
     * Volatile because getHelperCloseReason reads it without taking wakeThread; doClose sets it
     * before closing the driver and a successful open resets it to null.
     */
    private volatile Exception closeReason;

    /**
     * Maps a channel number to the driver's enable future, or to ENABLED_CHANNEL once it is known
     * to be complete; with no entry or an unfinished future, getSendPacket holds back data packets
     * for that channel.
     */
    private final Map<Integer, Future<Void>> enabledChannels = new HashMap<Integer, Future<Void>>();
    /**
     * Shared marker compared by identity, so an enabled channel is recognised without polling any
     * future.
     */
    private static final Future<Void> ENABLED_CHANNEL = new SimpleFuture<Void>(null);

    /**
     * The single monitor for the state, queues and maps here, and the object waited on by
     * createInternal, getSendPacket and waitUntilNextPoll.
     */
    private final Object          wakeThread     = new Object();
    /**
     * Set by notifyWaitingThreads and consumed by the next waitUntilNextPoll, so a wake request
     * made while no thread waits still cuts the following wait short.
     */
    private boolean               notifyWaiting;
    /**
     * FIFO of pending sends, including lock markers whose data is null; each entry holds one
     * sendSpace permit until it leaves the queue.
     */
    private final List<SendPacket> sendQueue = new LinkedList<SendPacket>();
    /**
     * While set, getSendPacket and waitUntilNextPoll only consider packets from this channel,
     * giving it the driver to itself until it queues an unlock or closes.
     */
    private WeakReference<PhyPacketChannel> lockedChannel = null;

    // Where to join commands with resps
    private static final int         SEND_LIMIT     = 256;
    /**
     * Permits count free slots out of SEND_LIMIT; queuePackets takes one per send, and
     * getSendPacket, closeChannel or a rejected send gives it back. Reset to 256 in createInternal
     * each time the driver opens.
     */
    private final Semaphore       sendSpace = new Semaphore(0); // start at 0 until driver is opened
    /**
     * One queue per claimed channel number, created on first claim and kept until doClose clears
     * the map.
     */
    private final Map<Integer, ReceiveQueue> receiveQueues = new HashMap<Integer, ReceiveQueue>();

    /**
     * Per-channel receive state: futures awaiting replies, the count of sends not yet taken from
     * sendQueue, and the async settings stored by acceptAsync.
     */
    private static final class ReceiveQueue
    {
        // TODO Make these final
        // TODO Reference in SendPacket directly
        final List<ReceivePacket> waiting = new LinkedList<ReceivePacket>();
        /**
         * Number of this channel's data sends still in sendQueue; raised by queuePackets, lowered
         * when getSendPacket takes one or closeChannel purges one.
         */
        int waitingForSend;

        /**
         * Identity of the channel that owns async mode on this number; null while async is off.
         */
        WeakReference<PhyPacketChannel> queueRef;
        /**
         * -1 means no size is known, which getExpectedReceiveSize reports as 1024.
         */
        int expectSize;
        /**
         * Integer.MAX_VALUE marks the queue as not polled; getExpectedAsyncBytes and calcRxDelay
         * both test for it.
         */
        int pollIntervalMs;
        public int bytesPerTick;
        /**
         * Millisecond time the next poll is due; getExpectedAsyncBytes moves it forward in whole
         * intervals.
         */
        long nextPoll;
        IPacketChannel.IPacketAsyncHandler handler;
        /**
         * Upper bound on unsolicited packets held in received when there is no handler and no
         * waiting future.
         */
        int queueDepth;
        /**
         * Completed async packets not yet collected by receivePacket; getAsyncPacket hands them
         * out oldest first.
         */
        final List<ReceivePacket> received = new LinkedList<ReceivePacket>();

        ReceiveQueue()
        {
            // Every queue starts in the non-async state.
            this.disableAsync();
        }

        /**
         * Returns the queue to non-async mode and drops buffered packets; futures already in
         * waiting are left where they are.
         */
        void disableAsync()
        {
            this.queueRef = null;
            this.handler = null;
            this.queueDepth = 0;
            this.expectSize = -1;
            this.pollIntervalMs = Integer.MAX_VALUE;
            this.bytesPerTick = 0;
            this.received.clear();
        }
    }

    /**
     * Creates a channel mux over the specified driver
     * @param packetDriver the driver which talks to the JTAG master
     */
    public PhyPacketHelper(final IPacketDriver packetDriver)
    {
        this.driver = packetDriver;
    }

    @Override
    public Class<IPacketChannel> getFlavour()
    {
        return IPacketChannel.class;
    }

    /**
     * Rejects a null or empty claim list; createWithNoClaims is the only way to get a channel that
     * claims nothing.
     */
    @Override
    public final IPacketChannel create(final List<PacketClaim> claims) throws Exception
    {
        if (claims == null || claims.size() == 0)
        {
            throw new ChannelException("Must claim at least one channel");
        }

        return createInternal(claims);
    }

    public final IPacketChannel createWithNoClaims() throws Exception
    {

        // Such a channel has an empty claim mask, so sendPacket, receivePacket and acceptAsync
        // reject every channel number and only lock() can queue anything.
        return createInternal(Collections.<PacketClaim>emptyList());
    }

    private IPacketChannel createInternal(final List<PacketClaim> claims) throws Exception
    {
        // Building the channel only computes its claim bitmask; nothing shared is touched until
        // the lock is taken below.
        final PhyPacketChannel mc = new PhyPacketChannel(claims.toArray(new PacketClaim[0]));

        // Starts as every claimed channel and loses the bits other open channels already claim, so
        // only new numbers are enabled in the driver.
        BigInteger channelsToOpen = mc.getClaimedChannels();
        synchronized (wakeThread)
        {
            // Wait until the driver is closed
            while (state == State.CLOSING)
            {
                // A close in progress must finish first, or this channel would join a list that
                // doClose is about to clear.
                wakeThread.wait();
            }

            // Check if we need to claim any new channels
            for (final WeakReference<PhyPacketChannel> ref : openChannels)
            {
                final PhyPacketChannel omc = ref.get();
                if (omc != null && omc.isOpen())
                {
                    // For example new claims 0b0110 against an existing 0b0010 leave 0b0100, so
                    // only channel 2 is enabled.
                    channelsToOpen = channelsToOpen.andNot(omc.getClaimedChannels());
                    for (final PacketClaim exist : omc.getClaims())
                    {
                        for (final PacketClaim claim : claims)
                        {
                            // Every new claim is tested against every claim of each open channel,
                            // so one incompatible pair rejects the request before anything is
                            // registered.
                            if (!claim.isCompatible(exist))
                            {
                                throw new ChannelException(
                                    "Channel(s) have already been claimed, and the new claims are not compatible with the existing claims(s).");
                            }
                        }
                    }
                }
            }

            // Registered before the driver is opened so the catch below can undo it by clearing
            // the list.
            openChannels.add(mc.ref);

            // Create receive Q
            for (final PacketClaim claim : claims)
            {
                final int channel = claim.getChannel();
                // An existing queue is reused, keeping its async settings when a number is shared
                // between channels.
                if (receiveQueues.get(channel) == null)
                {
                    receiveQueues.put(channel, new ReceiveQueue());
                }
            }

            if (state == State.CLOSED)
            {
                try
                {
                    // Drops any permits left from an earlier session and restores SEND_LIMIT;
                    // until this point queuePackets blocks on zero permits.
                    sendSpace.drainPermits();
                    sendSpace.release(SEND_LIMIT);
                    driver.openDriver();
                    state = State.OPEN;
                    closeReason = null;
                }
                catch (final Exception e)
                {
                    // After a failed open the state stays CLOSED and the channel list is emptied;
                    // receive queues created above remain.
                    openChannels.clear();
                    throw e;
                }
            }

            // Runs on every create, also when the driver was already open; an empty mask returns
            // at once inside enableChannels.
            enableChannels(channelsToOpen, true);
        }

        return mc;
    }

    /**
     * Detaches one client channel: fails its outstanding futures, drops its queued sends, releases
     * the driver lock if it holds it and disables numbers no other open channel claims. Called
     * from PhyPacketChannel.doClose; when no open channel remains the driver is closed after the
     * lock is released.
     */
    private void closeChannel(final PhyPacketChannel mc, final Exception e)
    {
        BigInteger channelsToClose = mc.getClaimedChannels();
        boolean needCloseDriver;
        synchronized (wakeThread)
        {
            // Abandon anything queued for this mux channel
            BigInteger channels = mc.getClaimedChannels();
            while (!channels.equals(BigInteger.ZERO))
            {
                // Walks the claim mask one bit at a time, lowest first, until it reaches zero.
                final int channel = channels.getLowestSetBit();
                channels = channels.clearBit(channel);
                final ReceiveQueue rq = receiveQueues.get(channel);
                if (rq != null)
                {
                    for (final ReceivePacket pr : rq.waiting)
                    {
                        // Compared by identity; each channel owns exactly one WeakReference, made
                        // in its constructor.
                        if (pr.getMuxChannelRef() == mc.ref)
                        {
                            pr.setException(e);
                        }
                    }
                    // Async mode is switched off only if this channel owned it, leaving another
                    // owner's settings intact.
                    if (rq.queueRef == mc.ref)
                    {
                        rq.disableAsync();
                    }
                }
            }

            final List<SendPacket> purgeSend = new ArrayList<SendPacket>();
            for (final SendPacket send : sendQueue)
            {
                // Lock markers from this channel are purged too; they carry no receive.
                if (send.channelRef == mc.ref)
                {
                    purgeSend.add(send);
                    final ReceivePacket receive = send.matchingReceive;
                    if (receive != null)
                    {
                        receive.setException(e);
                        final ReceiveQueue rq = receiveQueues.get(send.channel);
                        // Keeps waitingForSend equal to the number of this channel's data sends
                        // still in sendQueue.
                        rq.waitingForSend--;
                    }
                }
            }
            sendQueue.removeAll(purgeSend);
            // Each purged entry held one permit from queuePackets, so exactly that many go back.
            sendSpace.release(purgeSend.size());

            // Without this unlock, getSendPacket would keep skipping every other channel's packets
            // for a channel that no longer exists.
            if (lockedChannel == mc.ref)
            {
                driver.lock(false);
                lockedChannel = null;
            }

            final List<WeakReference<PhyPacketChannel>> goners = new ArrayList<WeakReference<PhyPacketChannel>>();
            for (final WeakReference<PhyPacketChannel> ref : openChannels)
            {
                final PhyPacketChannel omc = ref.get();
                if (omc == null || !omc.isOpen())
                {
                    goners.add(ref);
                }
                else
                {
                    // A number still claimed by a surviving channel stays enabled.
                    channelsToClose = channelsToClose.andNot(omc.getClaimedChannels());
                }
            }
            openChannels.removeAll(goners);

            // Disable channels
            if (!openChannels.isEmpty())
            {
                // When none remain, the driver is closed below instead, so per-channel disabling
                // is skipped.
                enableChannels(channelsToClose, false);
            }

            // Only the OPEN state leads to a close; during a running doClose the state is CLOSING,
            // so channels closed from there start no second close.
            needCloseDriver = state == State.OPEN && openChannels.isEmpty();
            if (needCloseDriver)
            {
                state = State.CLOSING;
            }
            else
            {
                // Wakes threads in createInternal and getSendPacket, since the queues and channel
                // sets changed.
                wakeThread.notifyAll();
            }
        }

        if (needCloseDriver)
        {
            // Runs outside the lock because doClose calls into the driver and the channels.
            doClose(e);
        }
    }

    /**
     * Caller holds wakeThread. Turns the bitmask into a list of numbers, for example 0b1010 into
     * [1, 3], and passes it to the driver in one call. On enable every listed channel maps to the
     * same returned future, which lets checkForNewlyEnabledChannels poll it once; a null or
     * finished future is replaced by ENABLED_CHANNEL.
     */
    private void enableChannels(BigInteger channelsMask, final boolean enable)
    {
        if (channelsMask.equals(BigInteger.ZERO))
        {
            return; // No work to do
        }

        final List<Integer> channels = new ArrayList<Integer>(channelsMask.bitCount());
        int chan;
        while ((chan = channelsMask.getLowestSetBit()) >= 0)
        {
            channelsMask = channelsMask.clearBit(chan);
            channels.add(Integer.valueOf(chan));
        }
        Future<Void> future = driver.enableChannels(channels, enable);
        if (enable)
        {
            if (future == null || future.isDone())
            {
                future = ENABLED_CHANNEL;
            }
            for (final Integer channel : channels)
            {
                enabledChannels.put(channel, future);
            }
        }
        else
        {
            for (final Integer channel : channels)
            {
                // Without an entry isChannelEnabled is false, so queued data for these numbers
                // stays in sendQueue.
                enabledChannels.remove(channel);
            }
        }
    }

    /**
     * Called by Driver to indicate the driver has failed and must close
     * @param e the reason why
     */
    public void failed(final Exception e)
    {
        // Null is refused so closeReason and the futures failed with it never get a null cause.
        if (e == null)
        {
            throw new NullPointerException();
        }

        // Interrupts are treated as a stop request rather than a hardware failure and leave the
        // driver open.
        if (e instanceof InterruptedException || e instanceof InterruptedIOException)
        {
            return; //Ignore
        }

        synchronized (wakeThread)
        {
            // Only the first failure while OPEN closes the driver; later ones, or ones during a
            // close, are dropped.
            if (state != State.OPEN)
            {
                return;
            }
            state = State.CLOSING;
        }
        doClose(e);
    }

    /**
     * Performs the driver close
     */
    private void doClose(final Exception e)
    {
        // Closes the driver, then fails all outstanding work with e; the finally block makes the
        // cleanup run also when closeDriver throws.
        try
        {
            // Set before the driver call so the reason is visible through getHelperCloseReason
            // while the driver closes.
            this.closeReason = e;
            driver.closeDriver();
        }
        finally
        {
            final List<WeakReference<PhyPacketChannel>> channels;
            synchronized (wakeThread)
            {
                // Remove pending receive packets
                for (final ReceiveQueue rq : receiveQueues.values())
                {
                    final List<ReceivePacket> queue = rq.waiting;
                    for (final ReceivePacket future : queue)
                    {
                        // Async and regular futures awaiting a reply are failed alike.
                        future.setException(e);
                    }
                    queue.clear();
                    rq.received.clear();
                }
                // Remove pending send packets
                for (final SendPacket send : sendQueue)
                {
                    // Sends not yet taken still own their receive future, which fails here; lock
                    // markers have none.
                    final ReceivePacket receive = send.getMatchingReceive();
                    if (receive != null)
                    {
                        receive.setException(e);
                    }
                }
                sendQueue.clear();

                // Copied under the lock so the channels can be closed outside it; the state is
                // still CLOSING, so any closeChannel reached from them starts no further driver
                // close.
                channels = new ArrayList<WeakReference<PhyPacketChannel>>(openChannels);
                openChannels.clear();
            }

            for (final WeakReference<PhyPacketChannel> ref : channels)
            {
                final PhyPacketChannel omc = ref.get();
                if (omc != null && omc.isOpen())
                {
                    omc.forceCloseWithError(e);
                }
            }

            synchronized (wakeThread)
            {
                // Queues are dropped only after the channels are closed, so closeChannel calls
                // made above still find them.
                receiveQueues.clear();
                state = State.CLOSED;
                // Releases createInternal callers waiting for the close to finish.
                wakeThread.notifyAll();
            }
        }
    }

    /**
     * Null while open or before any close; otherwise the exception passed to the latest doClose.
     */
    public Exception getHelperCloseReason()
    {
        return closeReason;
    }

    /**
     * Client-facing channel returned by create: checks each call against its claims and forwards
     * the work to the helper. Its own monitor guards asyncChannels and receives, while queue state
     * is under the helper's wakeThread lock.
     */
    final class PhyPacketChannel extends BaseChannel implements IPacketChannel
    {
        private final PacketClaim[]                     claims;
        /**
         * Bit n is set when channel n is claimed; claims on channels 0 and 3 give 0b1001.
         */
        private final BigInteger                        claimedChannels;
        /**
         * Numbers this object has put in async mode; receivePacket uses it to choose between a
         * fresh future and getAsyncPacket.
         */
        private BigInteger                        asyncChannels;
        /**
         * Last lock state requested, so that only a change queues a lock marker.
         */
        private final AtomicBoolean                   locked = new AtomicBoolean();
        /**
         * Fixed identity token for this channel, stored in packets and queues and compared with
         * ==.
         */
        private final WeakReference<PhyPacketChannel> ref;

        // Result futures, with aggregated list
        // TODO A proper aggregate future
        private final List<ReceivePacket> receives       = new LinkedList<ReceivePacket>();

        PhyPacketChannel(final PacketClaim[] claims)
        {
            super(null);
            this.claims = claims;
            BigInteger channels = BigInteger.ZERO;
            for (final PacketClaim claim : claims)
            {
                channels = channels.setBit(claim.getChannel());
            }
            this.claimedChannels = channels;
            this.asyncChannels = BigInteger.ZERO;

            this.ref = new WeakReference<PhyPacketChannel>(this);
        }

        @Override
        protected void doClose(final Exception exception)
        {
            // Helper-side cleanup first, then the futures from receivePacket never paired with a
            // send, which closeChannel cannot see.
            PhyPacketHelper.this.closeChannel(this, exception);
            cancelHangingReceives(exception);
        }

        private void forceCloseWithError(final Exception e)
        {
            // Closes this channel with the driver's failure as its reason.
            super.closeWithError(e);
        }

        PacketClaim[] getClaims()
        {
            return claims;
        }

        public BigInteger getClaimedChannels()
        {
            return claimedChannels;
        }

        @Override
        public void acceptAsync(int channel, final int expectSize, final int pollIntervalMs, final int queueDepth)
                        throws ChannelException
        {
            // Buffered mode without a handler: up to queueDepth unsolicited packets are kept for
            // later receivePacket calls.
            acceptAsync(channel, expectSize, pollIntervalMs, null, queueDepth);
        }

        @Override
        public void acceptAsync(final int channel, int expectSize, final int pollIntervalMs, final IPacketAsyncHandler handler)
                        throws ChannelException
        {
            // Handler mode: unsolicited packets go to the handler and none are buffered.
            acceptAsync(channel, expectSize, pollIntervalMs, handler, 0);
        }

        private synchronized void acceptAsync(final int channel, final int expectSize, final int pollIntervalMs, IPacketAsyncHandler handler, int queueDepth)
            throws ChannelException
        {
            if (!isOpen())
            {
                throw new ChannelClosedException(getCloseReason());
            }
            if (!this.claimedChannels.testBit(channel))
            {
                throw new ChannelException(String.format("Channel %d was not claimed", channel));
            }

            // Any of these switches async off: no handler and no buffering, a zero poll interval
            // or a non-positive size; for example acceptAsync(2, 0, 10, h) disables channel 2 even
            // with a handler.
            if ((handler == null && queueDepth == 0) || pollIntervalMs == 0 || expectSize <= 0)
            {
                queueDepth = 0;
                handler = null;
                asyncChannels = asyncChannels.clearBit(channel);
            }
            else
            {
                asyncChannels = asyncChannels.setBit(channel);
            }
            // The expected size doubles as the bytes counted per interval in
            // getExpectedAsyncBytes.
            final int bytesPerTick = expectSize;

            // The helper checks ownership and pending commands, then stores or clears the
            // settings.
            PhyPacketHelper.this.acceptAsync(channel, this.ref, expectSize, pollIntervalMs, bytesPerTick, handler, queueDepth);
        }

        @Override
        public synchronized Future<ByteBuffer> receivePacket(final int channel, final int expectSize) throws ChannelException
        {
            if (!isOpen())
            {
                throw new ChannelClosedException(getCloseReason());
            }
            if (!this.claimedChannels.testBit(channel))
            {
                throw new ChannelException(String.format("Channel %d was not claimed", channel));
            }

            final ReceivePacket receive;
            // Regular futures stay in receives until sendPacket pairs them, so each can be sent
            // once.
            if (!this.asyncChannels.testBit(channel))
            {
                receive = new ReceivePacket(this.ref, channel, expectSize, false);
                receives.add(receive);
            }
            else
            {
                // Async futures never enter receives, so passing one to sendPacket is refused.
                receive = getAsyncPacket(channel, this.ref);
            }

            return receive;
        }

        @Override
        public synchronized void sendPacket(final Future<ByteBuffer> future, final ByteBuffer data, final int channel, final boolean hardwareWontBlock) throws ChannelException
        {
            if (future == null || data == null)
            {
                throw new NullPointerException();
            }

            if (!isOpen())
            {
                throw new ChannelClosedException(getCloseReason());
            }
            if (!this.claimedChannels.testBit(channel))
            {
                throw new ChannelException(String.format("Channel %d was not claimed", channel));
            }
            // Only futures from receivePacket carry the identity and channel checked next.
            if (!(future instanceof ReceivePacket))
            {
                throw new ChannelException("Future did not come from receivePacket()");
            }

            final ReceivePacket receive = (ReceivePacket) future;
            if (receive.getMuxChannelRef() != this.ref || receive.getChannel() != channel)
            {
                throw new ChannelException("Future does not match send");
            }
            // Removal is what enforces one send per receive; a second call finds it gone.
            if (!receives.remove(receive))
            {
                if (!this.asyncChannels.testBit(channel))
                {
                    throw new ChannelException("Multiple sends for this receive");
                }
                else
                {
                    throw new ChannelException("Can't use same channel for notifies and commands");
                }
            }

            final SendPacket send = new SendPacket(this.ref, data, channel, hardwareWontBlock, receive);
            // May block on sendSpace while holding this channel's monitor, so other synchronized
            // calls on the same channel wait too.
            queuePackets(send);
        }

        @Override
        public void lock(final boolean lock) throws ChannelException
        {
            if (!isOpen())
            {
                throw new ChannelClosedException(getCloseReason());
            }

            // Only a real change queues a marker, so lock(true) twice queues one. The marker has
            // no data and channel -1, and carries the requested state in hardwareWontBlock.
            if (locked.compareAndSet(!lock, lock))
            {
                final SendPacket send = new SendPacket(this.ref, null, -1, lock, null);
                queuePackets(send);
            }
        }

        private synchronized void cancelHangingReceives(final Exception exception)
        {
            // Fails regular futures never sent; paired ones were already removed from the list by
            // sendPacket.
            for (final ReceivePacket receive : receives)
            {
                receive.setException(exception);
            }
        }
    }

    /**
     * Queues packets and blocks if more than 256 responses are
     * pending in case of response read threads being starved, notification enabled
     * channels being starved, or the hardware blocking.
     * @param send the new sent future to queue
     */
    private void queuePackets(final SendPacket send)
    {
        // Takes a permit before touching the queue, blocking while 256 sends are outstanding; the
        // wait happens outside wakeThread so getSendPacket can free permits meanwhile.
        try
        {
            sendSpace.acquire();
        }
        catch (final InterruptedException e)
        {
            // Restores the interrupt flag and reports through the receive future instead of
            // throwing; a lock marker is simply dropped.
            Thread.currentThread().interrupt();
            if (send.getMatchingReceive() != null)
            {
                send.getMatchingReceive().setException(e);
            }
            return;
        }

        final ReceivePacket receive = send.getMatchingReceive();
        synchronized (wakeThread)
        {
            if (receive != null)
            {
                final ReceiveQueue rq = receiveQueues.get(send.channel);
                // A number in async mode takes no commands; the permit taken above goes back since
                // nothing is queued.
                if (rq.handler != null || rq.queueDepth > 0)
                {
                    // Can't use the same channel for notifies and commands
                    receive.setException(new ChannelException("Can't use same channel for notifies and commands"));
                    sendSpace.release();
                    return;
                }
                // Links the pair so that cancelling or failing the receive can withdraw the send
                // through SendPacket.dequeue.
                receive.setMatchingSend(send);
                rq.waitingForSend++;
            }

            sendQueue.add(send);
            // Wakes a thread blocked in getSendPacket or waitUntilNextPoll.
            wakeThread.notifyAll();
        }
    }

    /**
     * Returns a pending notification packet or creates a new packet for the
     * notification
     * @param channel the channel to monitor
     * @param ref the channel claiming the notification channel, to ensure only
     *            one channel is enabled
     * @return the packet future
     */
    private ReceivePacket getAsyncPacket(final int channel, final WeakReference<PhyPacketChannel> ref)
    {
        synchronized (wakeThread)
        {
            final ReceiveQueue rq = receiveQueues.get(channel);
            // A caller that does not own async mode, or a queue with async off, gets a future that
            // has already failed rather than an exception.
            if (rq.queueRef != ref || (rq.handler == null && rq.queueDepth <= 0))
            {
                // Must be another channel or closed
                final ReceivePacket receive = new ReceivePacket(ref, channel, 0, true);
                receive.setException(new ChannelException("Another channel has enabled notifies"));
                return receive;
            }

            if (!rq.received.isEmpty())
            {
                // Buffered packets come out oldest first, already completed.
                return rq.received.remove(0);
            }

            final ReceivePacket receive = new ReceivePacket(ref, channel, rq.expectSize, true);
            // processResponsePacket fills waiting futures before it considers any handler or
            // buffering.
            rq.waiting.add(receive);

            wakeThread.notifyAll(); // Wake up in case they were waiting for a send.
            return receive;
        }
    }

    /**
     * Enable notifications or setup a new async handler
     * @param channel the channel to monitor
     * @param ref the channel claiming the notification channel, to ensure only
     *            one channel is enabled
     * @throws ChannelException if the channel is already enabled from a
     *             different channel
     */
    private void acceptAsync(final int channel, final WeakReference<PhyPacketChannel> ref, final int expectSize, final int pollIntervalMs, final int bytesPerTick,
        final IPacketChannel.IPacketAsyncHandler handler, final int queueDepth) throws ChannelException
    {
        synchronized (wakeThread)
        {
            // Checks run in order: a disable from a non-owner is ignored, a second owner is
            // refused, and enabling is refused while regular commands are in flight on this
            // number.
            final ReceiveQueue rq = receiveQueues.get(channel);

            // Ignore if disabling but not already enabled
            if (handler == null && queueDepth <= 0 && rq.queueRef != ref)
            {
                return;
            }
            if (rq.queueRef != null && rq.queueRef != ref)
            {
                throw new ChannelException("Another channel has enabled notifies");
            }
            // arePacketsQueued expects wakeThread held, which it is here.
            if ((handler != null || queueDepth > 0) && this.arePacketsQueued(channel))
            {
                throw new ChannelException("Can't use same channel for notifies and commands");
            }

            if (handler == null && queueDepth <= 0)
            {
                // Disable notifications
                rq.disableAsync();
            }
            else
            {
                // Enable/update notifications
                rq.queueRef = ref;
                rq.expectSize = expectSize;
                rq.pollIntervalMs = pollIntervalMs;
                rq.bytesPerTick = bytesPerTick;
                // The first poll is due at once, so the next getExpectedAsyncBytes counts at least
                // one tick.
                rq.nextPoll = System.currentTimeMillis();
                rq.handler = handler;
                rq.queueDepth = queueDepth;
            }
        }
    }

    /**
     * Are there any regular packets currently queued?
     * @param channel the channel to query
     * @return true if regular packets are waiting or sending
     */
    private boolean arePacketsQueued(final int channel)
    {
        // Caller holds wakeThread. True when a regular send is still queued or a regular future
        // awaits its reply; async futures in waiting do not count.
        final ReceiveQueue rq = receiveQueues.get(channel);

        if (rq.waitingForSend > 0)
        {
            return true;
        }

        for (final ReceivePacket receive : rq.waiting)
        {
            if (!receive.isAsync())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Waits for the next transmission.
     * <p>
     * The method blocks until a viable packet to transmit is available, or
     * waiting threads are notified via {@link #notifyWaitingThreads()}.
     * @param block true to wait or false to only return immediately available
     * @return the send packet tracker
     */
    public ISendPacket getSendPacket(final boolean block)
    {
        // Scans sendQueue oldest first for the first packet allowed to go: from the locking
        // channel if one holds the lock, and on an enabled channel unless it is a marker. Markers
        // are applied here and never returned; the loop repeats until a data packet can be
        // returned, or returns null when nothing is ready and block is false or the thread is
        // interrupted.
        synchronized (wakeThread)
        {
            for (;;)
            {
                SendPacket send = null;
                for (final SendPacket s : sendQueue)
                {
                    // For example with channel A holding the lock, an older packet from B stays
                    // queued while A's goes.
                    if ((lockedChannel == null || lockedChannel == s.channelRef) && (isChannelEnabled(s.channel) || s.data == null))
                    {
                        send = s;
                        break;
                    }
                }

                if (send != null)
                {
                    sendQueue.remove(send);

                    if (send.data == null)
                    {
                        // Markers hold a permit like data packets and give it back once applied.
                        sendSpace.release();
                        if (send.isHardwareWontBlock())
                        {
                            // hardwareWontBlock on a marker means lock, so the sending channel
                            // becomes the only one served.
                            lockedChannel = send.getChannelRef();
                            driver.lock(true);
                        }
                        else
                        {
                            driver.lock(false);
                            lockedChannel = null;
                        }
                    }
                    else
                    {
                        final ReceiveQueue rq = receiveQueues.get(send.channel);
                        final ReceivePacket receive = send.getMatchingReceive();

                        // Bookkeeping is done whether or not the send is still wanted, as it has
                        // left the queue either way.
                        rq.waitingForSend--;
                        sendSpace.release();
                        // Fails when the receive was cancelled or failed first; the packet is then
                        // dropped and the scan repeats.
                        if (send.dequeue())
                        {
                            // After unlinking, a later cancel of the receive no longer touches
                            // this send; lazySet suffices as the link is read only by abandonSend.
                            receive.lazySetMatchingSend(null);
                            // Placed in waiting before the driver sends it, so replies meet
                            // futures in send order.
                            rq.waiting.add(receive);
                            return send;
                        }
                    }
                }
                else if (checkForNewlyEnabledChannels())
                {
                    // Try again
                }
                else if (block)
                {
                    try
                    {
                        // Woken by queuePackets, getAsyncPacket, closeChannel, doClose or
                        // notifyWaitingThreads.
                        wakeThread.wait();
                    }
                    catch (final InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        // Restores the flag and returns null, as for a non-blocking call with
                        // nothing ready.
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }
        }
    }

    /**
     * Caller holds wakeThread. A finished future is swapped for ENABLED_CHANNEL so later calls
     * skip isDone; a missing entry or unfinished future reads as disabled.
     */
    private boolean isChannelEnabled(final int channel)
    {
        final Future<Void> future = enabledChannels.get(channel);
        if (future != null)
        {
            if (future == ENABLED_CHANNEL)
            {
                return true;
            }
            else if (future.isDone())
            {
                // Use ENABLED_CHANNEL once this future is complete
                enabledChannels.put(channel, ENABLED_CHANNEL);
                return true;
            }
        }
        return false;
    }

    /**
     * Polls each pending enable future with a zero timeout and marks channels whose future
     * finished, also with an error, as enabled. The skip set stops a future shared by several
     * channels from being polled again after it timed out; returns true when anything changed so
     * getSendPacket rescans.
     */
    private boolean checkForNewlyEnabledChannels()
    {
        final Set<Future<Void>> skip = new HashSet<Future<Void>>();
        final List<Integer> newlyEnabled = new ArrayList<Integer>();
        for (final Map.Entry<Integer, Future<Void>> entry : enabledChannels.entrySet())
        {
            final Future<Void> future = entry.getValue();
            if (future != ENABLED_CHANNEL && !skip.contains(future))
            {
                try
                {
                    future.get(0, TimeUnit.MILLISECONDS);
                    newlyEnabled.add(entry.getKey());
                }
                catch (final ExecutionException e)
                {
                    newlyEnabled.add(entry.getKey()); // Abandon!
                }
                catch (final TimeoutException e)
                {
                    skip.add(future);
                }
                catch (final InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    // Restores the flag and reports no change, so a blocking getSendPacket then
                    // returns null at its wait.
                    return false;
                }
            }
        }

        if (newlyEnabled.isEmpty())
        {
            return false;
        }

        for (final Integer channel : newlyEnabled)
        {
            // Done after the loop so the map is not changed while its entries are iterated.
            enabledChannels.put(channel, ENABLED_CHANNEL);
        }
        return true;
    }

    /**
     * Forcefully notifies any threads which are blocking on {@link #getSendPacket(boolean)}.
     *
     * If another thread is not already waiting, then the next thread to call
     * getSendPacket() will return promptly.
     */
    public void notifyWaitingThreads()
    {
        synchronized (wakeThread)
        {
            // Set under the same lock that waitUntilNextPoll reads it with.
            this.notifyWaiting = true;
            wakeThread.notifyAll();
        }
    }

    /**
     * Waits the specified time unless a packet is waiting ready to be processed
     * or an asynchronous message is waiting to be sent.
     * @param maxTimeout the maximum delay time
     */
    public void waitUntilNextPoll(final int maxTimeout)
    {
        synchronized (wakeThread)
        {
            // A pending wake request is consumed here and nowhere else.
            if (this.notifyWaiting)
            {
                this.notifyWaiting = false;
                return;
            }

            for (final SendPacket s : sendQueue)
            {
                // Channel enablement is not checked, so a packet on a still-disabled number also
                // ends the wait early.
                if (lockedChannel == null || lockedChannel == s.channelRef)
                {
                    // We'll be sending at least one packet in _the near future_
                    return;
                }
            }

            // Example: a pending regular reply gives rxDelay 0 and a 5 ms wait; one async queue
            // polled every 100 ms with maxTimeout 50 gives a 50 ms wait.
            final int rxDelay = calcRxDelay();
            final long delay = Math.min(rxDelay, maxTimeout);
            // The 5 ms floor also keeps a zero delay from becoming Object.wait(0), which waits
            // with no limit.
            try
            {
                // Sleep until the next notification is due
                wakeThread.wait(Math.max(5, delay));
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Checks the interval for the next async channel and returns the number of
     * bytes which should be received by the target since the last call.
     * <p>
     * Note: Under-estimates are OK as the underlying HW will take care of
     * blocking any reads. Over-estimates are also OK, but can cause time out
     * errors instead of read blocking.
     * @return the expected number of bytes
     */
    public int getExpectedAsyncBytes()
    {
        // For each polled queue counts the whole intervals elapsed and moves nextPoll past now.
        // Example: interval 100 ms, bytesPerTick 8, nextPoll 250 ms ago: ticks = 1 + 250/100 = 3,
        // nextPoll moves 300 ms to 50 ms ahead, and 24 bytes are added.
        final long now = System.currentTimeMillis();
        int bytes = 0;

        synchronized (wakeThread)
        {
            for (final ReceiveQueue rq : receiveQueues.values())
            {
                // A queue whose poll is not yet due adds nothing.
                if (rq.pollIntervalMs != Integer.MAX_VALUE && (now - rq.nextPoll >= 0))
                {
                    final int ticks = 1 + (int) (now - rq.nextPoll) / rq.pollIntervalMs;

                    rq.nextPoll += rq.pollIntervalMs * ticks;
                    bytes += rq.bytesPerTick * ticks;
                }
            }
        }

        return bytes;
    }

    /**
     * Returns the time delay until the next receive packet needs to be called
     */
    private int calcRxDelay()
    {
        // Caller holds wakeThread. Integer.MAX_VALUE is also the result when no queue exists.
        int rxDelay = Integer.MAX_VALUE;
        for (final ReceiveQueue rq : receiveQueues.values())
        {
            // Only a non-async queue can force zero; an async queue contributes its interval.
            if (rq.pollIntervalMs == Integer.MAX_VALUE && (!rq.waiting.isEmpty() || rq.waitingForSend > 0))
            {
                // A channel is expecting a response immediately
                rxDelay = 0;
                break;
            }
            rxDelay = Math.min(rxDelay, rq.pollIntervalMs);
        }

        return rxDelay;
    }

    /**
     * Uses the oldest waiting future's size, since replies complete futures in that order, and
     * falls back to the queue's async size.
     */
    public int getExpectedReceiveSize(final int receiveChannel)
    {
        int expectSize = -1;
        synchronized (wakeThread)
        {
            final ReceiveQueue rq = this.receiveQueues.get(receiveChannel);
            if (rq != null)
            {
                final List<ReceivePacket> queue = rq.waiting;
                if (!queue.isEmpty())
                {
                    expectSize = queue.get(0).getExpectSize();
                }
                else
                {
                    expectSize = rq.expectSize;
                }
            }
        }

        // Under-estimate is OK, but over-estimate is not
        if (expectSize < 64)
        {
            // Example: -1 or no queue becomes 1024, 10 becomes 64, and 64 or more is returned
            // unchanged.
            expectSize = expectSize < 0 ? 1024 : 64;
        }
        return expectSize;
    }

    /**
     * Finds and completes the pending receive packet on the specified channel.
     * @param data the received data
     * @param receiveChannel the first channel to check for packets
     */
    public void processResponsePacket(final ByteBuffer data, final int receiveChannel)
    {
        // Timestamp 0 makes the overload below use the current time.
        processResponsePacket(data, receiveChannel, 0);
    }

    /**
     * Finds and completes the pending receive packet on the specified channel.
     * @param data the received data
     * @param receiveChannel the first channel to check for packets
     * @param timestamp the millisecond time stamp, or 0 if now
     */
    public void processResponsePacket(final ByteBuffer data, final int receiveChannel, long timestamp)
    {
        // Picks a destination under wakeThread: the oldest waiting future, else the async handler,
        // else a new buffered packet while fewer than queueDepth are held, else the data is logged
        // and discarded. Completion and handler calls run outside the lock.
        if (data == null)
        {
            throw new NullPointerException();
        }

        if (timestamp == 0)
        {
            timestamp = System.currentTimeMillis();
        }

        // Loops only when an async future had already finished, by cancel or error, so the data
        // moves on to the next candidate.
        for (;;)
        {
            final ReceivePacket dest;
            final IPacketChannel.IPacketAsyncHandler handler;
            synchronized (wakeThread)
            {
                final ReceiveQueue rq = receiveQueues.get(receiveChannel);
                if (rq == null)
                {
                    return;
                }
                // Read under the lock, called after it is released.
                handler = rq.handler;

                final List<ReceivePacket> waiting = rq.waiting;
                if (!waiting.isEmpty())
                {
                    dest = waiting.remove(0);
                }
                else if (handler != null)
                {
                    dest = null;
                }
                else if (rq.received.size() < rq.queueDepth)
                {
                    // Completed below and later handed out by getAsyncPacket.
                    dest = new ReceivePacket(rq.queueRef, receiveChannel, rq.expectSize, true);
                    rq.received.add(dest);
                }
                else
                {
                    SystemConsole.logWarning(String.format("Discarded packet on unused channel %d (length %d bytes)", receiveChannel, data.remaining()));
                    return;
                }
            }

            // A set handler takes the data and ends the call.
            if (handler != null)
            {
                handler.handleAsync(data, timestamp);
                return;
            }

            // setTimestamp leaves a finished future's time unchanged.
            dest.setTimestamp(timestamp);
            // A regular future that had already finished absorbs the reply, since the reply was
            // its own; an async one passes it on.
            if (dest.set(data) || !dest.isAsync())
            {
                return;
            }
        }
    }

    /**
     * One queued transmission: a data packet paired with its reply future, or a lock marker with
     * neither. The queued flag settles which of the driver taking it and the receive abandoning it
     * happens: whichever calls dequeue first wins.
     */
    static final class SendPacket implements ISendPacket
    {
        private final WeakReference<PhyPacketChannel> channelRef;

        private final ByteBuffer data;
        private final int        channel;
        private final boolean    hardwareWontBlock;
        private final ReceivePacket              matchingReceive;

        /**
         * True while the packet waits in sendQueue; dequeue clears it once.
         */
        private final AtomicBoolean queued = new AtomicBoolean(true);

        SendPacket(WeakReference<PhyPacketChannel> ref, final ByteBuffer data, final int channel, final boolean hardwareWontBlock, final ReceivePacket matchingReceive)
        {
            // One or the other
            if ((matchingReceive != null) != (data != null))
            {
                // Data without a receive, or a receive without data, is refused, so data == null
                // identifies a lock marker.
                throw new IllegalArgumentException();
            }
            this.channelRef = ref;
            this.data = data;
            this.channel = channel;
            this.hardwareWontBlock = hardwareWontBlock;
            this.matchingReceive = matchingReceive;
        }

        WeakReference<PhyPacketChannel> getChannelRef()
        {
            return channelRef;
        }

        ReceivePacket getMatchingReceive()
        {
            return this.matchingReceive;
        }

        @Override
        public ByteBuffer getData()
        {
            return this.data;
        }

        @Override
        public int getChannel()
        {
            return this.channel;
        }

        @Override
        public boolean isHardwareWontBlock()
        {
            return this.hardwareWontBlock;
        }

        @Override
        public int getRespSize()
        {
            // Comes from the paired receive future; only data packets have one.
            return this.matchingReceive.expectSize;
        }

        boolean dequeue()
        {
            // Only the first call returns true, whether it comes from getSendPacket or from
            // abandonSend.
            final boolean result = queued.compareAndSet(true, false);
            return result;
        }

        @Override
        public String toString()
        {
            // Markers print as LOCK or UNLOCK with channel -1; data packets as remaining bytes and
            // channel, such as 12 @3.
            if (this.data == null)
            {
                return String.format("%s @%d", this.hardwareWontBlock ? "LOCK" : "UNLOCK", this.channel);
            }
            else
            {
                return String.format("%d @%d", this.data.remaining(), this.channel);
            }
        }
    }

    /**
     * Future for one reply, either paired with a SendPacket or async. It keeps the owning
     * channel's identity, the expected size and the arrival time, and while paired it withdraws
     * its send when cancelled or failed.
     */
    static final class ReceivePacket extends SimpleFuture<ByteBuffer> implements Future<ByteBuffer>, ITimedFuture
    {
        /**
         * Lets getSendPacket clear matchingSend with lazySet instead of a full volatile write.
         */
        private static final AtomicReferenceFieldUpdater<ReceivePacket, SendPacket> matchingSendUpdater = AtomicReferenceFieldUpdater.newUpdater(ReceivePacket.class,
            SendPacket.class, "matchingSend");

        private final WeakReference<PhyPacketChannel> ref;
        private final int    channel;
        private final int    expectSize;
        private final boolean async;
        private long timestamp;

        /**
         * Set by queuePackets when queued, cleared by getSendPacket once taken.
         */
        private volatile SendPacket matchingSend = null;

        ReceivePacket(final WeakReference<PhyPacketChannel> channelRef, final int channel, final int expectSize, final boolean async)
        {
            this.ref = channelRef;
            this.channel = channel;
            this.expectSize = expectSize;
            this.async = async;
        }

        WeakReference<PhyPacketChannel> getMuxChannelRef()
        {
            return ref;
        }

        void setMatchingSend(final SendPacket send)
        {
            matchingSend = send;
        }

        void lazySetMatchingSend(final SendPacket send)
        {
            matchingSendUpdater.lazySet(this, send);
        }

        int getChannel()
        {
            return this.channel;
        }

        public void setTimestamp(final long ts)
        {
            // Updated only while pending, so a late reply does not overwrite the time of the one
            // that completed it.
            if (!isDone())
            {
                this.timestamp = ts;
            }
        }

        @Override
        public long getTimestamp()
        {
            return this.timestamp;
        }

        int getExpectSize()
        {
            return this.expectSize;
        }

        boolean isAsync()
        {
            return this.async;
        }

        @Override
        public boolean cancel(final boolean mayInterruptIfRunning)
        {
            // Cancels without interrupting; false when the future is already done.
            if (!super.cancel(false))
            {
                return false;
            }
            // Withdraws the send so getSendPacket drops it instead of handing it out.
            abandonSend();
            return true;
        }

        public void setException(final Exception e)
        {
            // Only the call that actually completes the future withdraws the send.
            if (!super.setException(e))
            {
                return;
            }
            abandonSend();
        }

        private void abandonSend()
        {
            final SendPacket ms = matchingSend;
            if (ms != null)
            {
                // The result is ignored: if the send was already taken, it goes out and its reply
                // lands on a finished future.
                ms.dequeue();
            }
        }
    }
}
