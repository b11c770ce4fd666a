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
 * Common infrastructure for packet channels: queues packets to be sent,
 * matches responses to their receives and supports asynchronous receive
 * channels.
 * <p>
 * The {@link IPacketDriver} supplied in the constructor fetches queued packets
 * with {@link #getSendPacket(boolean)} and hands responses back through
 * {@link #processResponsePacket(ByteBuffer, int)}.
 * <p>
 * <code>PhyPacketHelper</code> is a "fanout" device: it offers a virtual
 * packet channel ({@link PhyPacketChannel}) for each set of claimed "logical
 * channels" of the underlying driver, and merges their traffic onto it.
 */
public final class PhyPacketHelper implements IPacketChannelFactory
{
	private static enum State
	{
		CLOSED, OPEN, CLOSING
	}

	/** List of open channels */
	private final List<WeakReference<PhyPacketChannel>> openChannels = new LinkedList<WeakReference<PhyPacketChannel>>();
	/** Current state of {@link #driver} */
	private State state = State.CLOSED;
	/**
	 * Reason the driver was last closed. Reset to {@code null} when the driver
	 * is opened.
	 */
	private volatile Exception closeReason;

	/** Future for all driver-enabled channels signaling they are enabled. */
	private final Map<Integer, Future<Void>> enabledChannels = new HashMap<Integer, Future<Void>>();
	/** Completed future marking a channel as enabled. */
	private final static Future<Void> ENABLED_CHANNEL = new SimpleFuture<Void>(
			null);

	/**
	 * Object used to wake up {@link #getSendPacket(boolean)} or
	 * {@link #waitUntilNextPoll(int)}. All objects referenced in the fields
	 * declared below are protected by synchronizing on this object (other than
	 * {@link #closeReason}).
	 */
	private final Object wakeThread = new Object();

	/** Whether the next {@link #waitUntilNextPoll(int)} should return at once. */
	private boolean notifyWaiting;
	/** List of all packets waiting to be sent out on a channel. */
	private final List<SendPacket> sendQueue = new LinkedList<SendPacket>();
	/**
	 * Channel holding the lock: while non-null, only its packets are sent. It
	 * is reset by an unlock packet or when the channel is closed.
	 */
	private WeakReference<PhyPacketChannel> lockedChannel = null;

	/**
	 * Maximum number of packets that can be queued by some client. If more than
	 * this are sent then {@link PhyPacketChannel#sendPacket(Future, ByteBuffer, int, boolean)}
	 * will block until there are fewer.
	 * <p>
	 * This is a safety measure against a client running amok and sending so many
	 * packets that we run out of memory.
	 */
	private static final int SEND_LIMIT = 256;
	/**
	 * Semaphore used to track the depth of {@link #sendQueue} (above) to try to
	 * catch runaway loops that would otherwise overflow the heap. The number
	 * represents the number of available slots left in the queue, and is
	 * manipulated upwards by {@link #getSendPacket(boolean)} after packets have
	 * been removed, and downwards when a packet is added to the queue in
	 * {@link PhyPacketHelper#queuePackets(SendPacket)}.
	 */
	private final Semaphore sendSpace = new Semaphore(0);

	/** Receive state for each claimed channel. */
	private final Map<Integer, ReceiveQueue> receiveQueues = new HashMap<Integer, ReceiveQueue>();

	/** Information about a receive channel. */
	private static final class ReceiveQueue
	{
		/** List of packets waiting for a response. */
		final List<ReceivePacket> waiting = new LinkedList<ReceivePacket>();
		/**
		 * Number of waiting packets that still have to be dequeued from the
		 * sendQueue.
		 */
		int waitingForSend;

		// Fields concerning asynchronous mode:
		/** Reference to the PhyPacketChannel that has enabled async mode. */
		WeakReference<PhyPacketChannel> queueRef;
		/** Expected din packet size. */
		int expectSize;
		/** Poll interval for read-only packets, in milliseconds. */
		int pollIntervalMs;
		/** Number of bytes to expect per {@link #pollIntervalMs}. */
		public int bytesPerTick;
		/**
		 * For asynchronous receive channels, this is when the next packet is
		 * expected to be received.
		 */
		long nextPoll;
		/**
		 * Function to call when packets are received. A {@code null} value
		 * means that received packets are queued instead.
		 */
		IPacketChannel.IPacketAsyncHandler handler;
		/** Maximum number of received packets to buffer without a handler. */
		int queueDepth;

		ReceiveQueue()
		{
			// Field initializers, including received, run before this body whatever their textual
			// order, so the clear here is safe.
			disableAsync();
		}

		/**
		 * Disable async mode for the channel. Receive packets for this channel
		 * must now be manually dequeued, synchronous style.
		 */
		void disableAsync()
		{
			queueRef = null;
			handler = null;
			queueDepth = 0;
			// -1 means unknown size; getExpectedReceiveSize turns it into 1024.
			expectSize = -1;
			// MAX_VALUE marks the queue as not polled in getExpectedAsyncBytes and calcRxDelay.
			pollIntervalMs = Integer.MAX_VALUE;
			bytesPerTick = 0;

			received.clear();
		}

		/** Packets received since they could not be processed immediately. */
		final List<ReceivePacket> received = new LinkedList<ReceivePacket>();
	}

	/** Implementation of packet driver in use. */
	private final IPacketDriver driver;

	public PhyPacketHelper(IPacketDriver driver)
	{
		this.driver = driver;
	}

	public Class<IPacketChannel> getFlavour()
	{
		return IPacketChannel.class;
	}

	public final IPacketChannel create(List<PacketClaim> claims)
			throws Exception
	{
		if (claims == null || claims.size() == 0)
			throw new ChannelException("Must claim at least one channel");
		return createInternal(claims);
	}

	/**
	 * Create a packet channel that doesn't claim any channels.
	 * @return A channel that will fail or drop received data until other
	 *         channels for the underlying driver are opened.
	 */
	public final IPacketChannel createWithNoClaims() throws Exception
	{
		return createInternal(Collections.<PacketClaim> emptyList());
	}

	/**
	 * Handle the create request. If needed it sets up state in the driver ready
	 * for issuing the first requests.
	 * 
	 * @param claims
	 *            Channel claims for the created channel.
	 * @return The created channel.
	 */
	private IPacketChannel createInternal(List<PacketClaim> claims)
			throws Exception
	{
		PhyPacketChannel mc = new PhyPacketChannel(claims
				.toArray(new PacketClaim[0]));
		BigInteger channelsToOpen = mc.getClaimedChannels();
		synchronized (wakeThread)
		{
			// Waits for doClose to finish, so the driver is not reopened while it is being closed.
			while (state == State.CLOSING)
			{
				wakeThread.wait();
			}
			// Check for channel re-use.
			for (WeakReference<PhyPacketChannel> ref : openChannels)
			{
				PhyPacketChannel omc = ref.get();
				if (omc == null || !omc.isOpen())
					continue;
				// Channels already used by another open channel are already enabled in the driver,
				// so only the remaining bits are enabled.
				channelsToOpen = channelsToOpen.andNot(omc.getClaimedChannels());
				// Every new claim is checked against every claim of each open channel; the first
				// incompatible pair rejects the whole create.
				for (PacketClaim exist : omc.getClaims())
					for (PacketClaim claim : claims)
						if (!claim.isCompatible(exist))
							throw new ChannelException(
									"Channel(s) have already been claimed, and the new claims are not compatible with the existing claims(s).");
			}
			openChannels.add(mc.ref);
			for (PacketClaim claim : claims)
			{
				int channel = claim.getChannel();
				if (receiveQueues.get(channel) == null)
					receiveQueues.put(channel, new ReceiveQueue());
			}
			if (state == State.CLOSED)
			{
				try
				{
					// doClose empties sendQueue without returning permits, so the count is reset
					// to exactly SEND_LIMIT on every open.
					sendSpace.drainPermits();
					sendSpace.release(SEND_LIMIT);
					driver.openDriver();
					state = State.OPEN;
					closeReason = null;
				} catch (Exception e)
				{
					// This also removes mc, added above, and the state stays CLOSED.
					openChannels.clear();
					throw e;
				}
			}
			enableChannels(channelsToOpen, true);
			return mc;
		}
	}

	/**
	 * Detach a PhyPacketChannel and remove all its entries in the queues.
	 * <p>
	 * Should only be called by {@link PhyPacketChannel#doClose(Exception)}
	 * 
	 * @param mc
	 *            Channel to close.
	 * @param e
	 *            Exception to pass to threads in Futures.
	 */
	private void closeChannel(PhyPacketChannel mc, Exception e)
	{
		// Disable channel mask.
		BigInteger channelsToClose = mc.getClaimedChannels();
		boolean needCloseDriver;
		synchronized (wakeThread)
		{
			// Remove pending receives.
			BigInteger channels = mc.getClaimedChannels();
			while (!channels.equals(BigInteger.ZERO))
			{
				int channel = channels.getLowestSetBit();
				channels = channels.clearBit(channel);
				ReceiveQueue rq = receiveQueues.get(channel);
				if (rq == null)
					continue;
				for (ReceivePacket pr : rq.waiting)
					if (pr.getMuxChannelRef() == mc.ref)
						pr.setException(e);
				if (rq.queueRef == mc.ref)
					rq.disableAsync();
			}
			// Remove pending sends.
			List<SendPacket> purgeSend = new ArrayList<SendPacket>();
			for (SendPacket send : sendQueue)
			{
				if (send.channelRef == mc.ref)
				{
					purgeSend.add(send);
					ReceivePacket receive = send.matchingReceive;
					if (receive != null)
					{
						receive.setException(e);
						ReceiveQueue rq = receiveQueues.get(send.channel);
						// Keeps waitingForSend in step with the queue, which arePacketsQueued
						// relies on.
						rq.waitingForSend--;
					}
				}
			}
			sendQueue.removeAll(purgeSend);
			sendSpace.release(purgeSend.size());
			// Remove lock.
			if (lockedChannel == mc.ref)
			{
				driver.lock(false);
				lockedChannel = null;
			}
			// Remove channel from open channels, and calculate channels to keep open.
			List<WeakReference<PhyPacketChannel>> goners = new ArrayList<WeakReference<PhyPacketChannel>>();
			for (WeakReference<PhyPacketChannel> ref : openChannels)
			{
				PhyPacketChannel omc = ref.get();
				if (omc == null || !omc.isOpen())
				{
					goners.add(ref);
					continue;
				}
				// Make sure we don't turn off any channels other open channels use.
				channelsToClose = channelsToClose.andNot(omc
						.getClaimedChannels());
			}
			openChannels.removeAll(goners);
			// When no channel is left, the driver is closed as a whole instead of per channel.
			if (!openChannels.isEmpty())
				enableChannels(channelsToClose, false);
			// CLOSING is set under the monitor so createInternal waits and failed() returns.
			// doClose then runs outside it, because it calls the driver and closes channels.
			needCloseDriver = state == State.OPEN && openChannels.isEmpty();
			if (needCloseDriver)
			{
				state = State.CLOSING;
			} else
			{
				// Wake up the sendThread so it can remove more packets if necessary.
				wakeThread.notifyAll();
			}
		}
		// Close the driver with the reason if required.
		if (needCloseDriver)
			doClose(e);
	}

	/**
	 * Enable or disable a set of channels on the driver.
	 * 
	 * @param channelsMask
	 *            Mask of channels to enable/disable.
	 * @param enable
	 *            What to do.
	 */
	private void enableChannels(BigInteger channelsMask, boolean enable)
	{
		// Return-early case for the common "no more needed channels"
		if (channelsMask.equals(BigInteger.ZERO))
			return;
		List<Integer> channels = new ArrayList<Integer>(
				channelsMask.bitCount());
		int chan;
		// getLowestSetBit returns -1 once no bits are left.
		while ((chan = channelsMask.getLowestSetBit()) >= 0)
		{
			channelsMask = channelsMask.clearBit(chan);
			channels.add(chan);
		}
		Future<Void> future = driver.enableChannels(channels, enable);
		if (enable)
		{
			// A finished or absent future is stored as ENABLED_CHANNEL so later checks compare by
			// identity.
			if (future == null || future.isDone())
			{
				future = ENABLED_CHANNEL;
			}
			for (Integer channel : channels)
			{
				enabledChannels.put(channel, future);
			}
		} else
		{
			for (Integer channel : channels)
			{
				enabledChannels.remove(channel);
			}
		}
	}

	/**
	 * Fail all handlers.
	 * <p>
	 * Called by {@link #driver} when the channel fails.
	 * 
	 * @param e
	 *            {@link Exception} to pass to all Futures still queued.
	 */
	public void failed(Exception e)
	{
		if (e == null)
			throw new NullPointerException();
		// An interruption is not treated as a driver failure.
		if (e instanceof InterruptedException || e instanceof InterruptedIOException)
			return;
		synchronized (wakeThread)
		{
			// Only the first failure while OPEN closes the driver; later or concurrent ones
			// return.
			if (state != State.OPEN)
				return;
			state = State.CLOSING;
		}
		doClose(e);
	}

	/**
	 * Close all handlers.
	 * 
	 * @param e
	 *            {@link Exception} to pass to all Futures still queued.
	 */
	private void doClose(Exception e)
	{
		try
		{
			// Set before closeDriver, so readers see the reason while the close is in progress.
			closeReason = e;
			driver.closeDriver();
		} finally
		{
			List<WeakReference<PhyPacketChannel>> channels;
			synchronized (wakeThread)
			{
				// Signal all waiting users that this operation has failed.
				for (ReceiveQueue rq : receiveQueues.values())
				{
					List<ReceivePacket> queue = rq.waiting;
					for (ReceivePacket future : queue)
						future.setException(e);
					queue.clear();
					// Forget packets that we can't deliver any more.
					rq.received.clear();
				}
				for (SendPacket send : sendQueue)
				{
					ReceivePacket receive = send.getMatchingReceive();
					if (receive != null)
						receive.setException(e);
				}
				sendQueue.clear();
				// Copied and cleared under the monitor, then closed outside it. Each forced close
				// re-enters closeChannel, which finds the state not OPEN and so does not call
				// doClose again.
				channels = new ArrayList<WeakReference<PhyPacketChannel>>(
						openChannels);
				openChannels.clear();
			}
			// Close the remaining channels with the error since a user may be waiting.
			for (WeakReference<PhyPacketChannel> ref : channels)
			{
				PhyPacketChannel omc = ref.get();
				if (omc != null && omc.isOpen())
					omc.forceCloseWithError(e);
			}
			synchronized (wakeThread)
			{
				// Cleared last; from now on processResponsePacket discards packets for every
				// channel.
				receiveQueues.clear();
				state = State.CLOSED;
				// Wakes createInternal waiting on CLOSING and any blocked sender thread.
				wakeThread.notifyAll();
			}
		}
	}

	public Exception getHelperCloseReason()
	{
		return closeReason;
	}

	/** Implementation of multiplexed packet channel. */
	final class PhyPacketChannel extends BaseChannel implements IPacketChannel
	{
		/** Created claims. */
		private final PacketClaim[] claims;
		/** Bitmask of claimed channel(s) for claims on {@link #claims}. */
		private final BigInteger claimedChannels;
		/** Bitmap of all channels in asynchronous mode. */
		private BigInteger asyncChannels;
		/** Lock state last requested through {@link #lock(boolean)}. */
		private final AtomicBoolean locked = new AtomicBoolean();
		/** Weak reference to this object, used to tag queue entries. */
		private final WeakReference<PhyPacketChannel> ref;
		/** List of open receives for channels. */
		private final List<ReceivePacket> receives = new LinkedList<ReceivePacket>();

		/**
		 * Construct a channel object.
		 * 
		 * @param claims
		 *            Channel claims for the created channel.
		 */
		PhyPacketChannel(PacketClaim[] claims)
		{
			super(null);
			this.claims = claims;
			BigInteger channels = BigInteger.ZERO;
			for (PacketClaim claim : claims)
			{
				channels = channels.setBit(claim.getChannel());
			}
			claimedChannels = channels;
			asyncChannels = BigInteger.ZERO;

			// Queue entries are matched to their channel by comparing this reference with ==.
			this.ref = new WeakReference<PhyPacketChannel>(this);
		}

		protected void doClose(Exception exception)
		{
			// The helper queues are purged before the channel's own unsent receives fail.
			PhyPacketHelper.this.closeChannel(this, exception);
			// Cancel any pending futures.
			cancelHangingReceives(exception);
		}

		/** Repeat {@link #closeWithError(Exception)} in the superclass. */
		private void forceCloseWithError(Exception e)
		{
			super.closeWithError(e);
		}

		/** Get array of created channel claims */
		PacketClaim[] getClaims()
		{
			return claims;
		}

		/** Get bit mask of all claimed channels. */
		public BigInteger getClaimedChannels()
		{
			return claimedChannels;
		}

		public void acceptAsync(int channel, int expectSize, int pollIntervalMs,
				int queueDepth) throws ChannelException
		{
			acceptAsync(channel, expectSize, pollIntervalMs, null, queueDepth);
		}

		public void acceptAsync(int channel, int expectSize, int pollIntervalMs,
				IPacketAsyncHandler handler) throws ChannelException
		{
			acceptAsync(channel, expectSize, pollIntervalMs, handler, 0);
		}

		private synchronized void acceptAsync(int channel, int expectSize,
				int pollIntervalMs, IPacketAsyncHandler handler, int queueDepth)
				throws ChannelException
		{
			if (!isOpen())
				throw new ChannelClosedException(getCloseReason());
			if (!claimedChannels.testBit(channel))
				throw new ChannelException(String.format(
						"Channel %d was not claimed", channel));
			// No handler and no queue, a zero interval or a non-positive size all mean disabling
			// async mode.
			if ((handler == null && queueDepth == 0) || pollIntervalMs == 0
					|| expectSize <= 0)
			{
				queueDepth = 0;
				handler = null;
				asyncChannels = asyncChannels.clearBit(channel);
			} else
			{
				asyncChannels = asyncChannels.setBit(channel);
			}
			// One expected packet per poll interval.
			int bytesPerTick = expectSize;
			PhyPacketHelper.this.acceptAsync(channel, ref, expectSize,
					pollIntervalMs, bytesPerTick, handler, queueDepth);
		}

		public synchronized Future<ByteBuffer> receivePacket(int channel,
				int expectSize) throws ChannelException
		{
			if (!isOpen())
				throw new ChannelClosedException(getCloseReason());
			if (!claimedChannels.testBit(channel))
			{
				throw new ChannelException(String.format(
						"Channel %d was not claimed", channel));
			}
			ReceivePacket receive;
			if (!asyncChannels.testBit(channel))
			{
				receive = new ReceivePacket(ref, channel, expectSize, false);
				receives.add(receive);
			} else
			{
				receive = getAsyncPacket(channel, ref);
			}
			return receive;
		}

		public synchronized void sendPacket(Future<ByteBuffer> future,
				ByteBuffer data, int channel, boolean hardwareWontBlock)
				throws ChannelException
		{
			if (future == null || data == null)
				throw new NullPointerException();
			if (!isOpen())
				throw new ChannelClosedException(getCloseReason());
			if (!claimedChannels.testBit(channel))
			{
				throw new ChannelException(String.format(
						"Channel %d was not claimed", channel));
			}
			if (!(future instanceof ReceivePacket))
			{
				throw new ChannelException(
						"Future did not come from receivePacket()");
			}
			ReceivePacket receive = (ReceivePacket) future;
			// The receive must come from this channel and be for the same channel number.
			if (receive.getMuxChannelRef() != ref
					|| receive.getChannel() != channel)
			{
				throw new ChannelException("Future does not match send");
			}
			// Each receive may be sent once. Async receives are never in this list, so they end up
			// in the second branch.
			if (!receives.remove(receive))
			{
				if (!asyncChannels.testBit(channel))
				{
					throw new ChannelException("Multiple sends for this receive");
				} else
				{
					throw new ChannelException(
							"Can't use same channel for notifies and commands");
				}
			}
			SendPacket send = new SendPacket(ref, data, channel,
					hardwareWontBlock, receive);
			PhyPacketHelper.this.queuePackets(send);
		}

		public void lock(boolean lock) throws ChannelException
		{
			if (!isOpen())
				throw new ChannelClosedException(getCloseReason());
			// Only a change of state queues a packet; a repeated lock(true) does nothing.
			if (locked.compareAndSet(!lock, lock))
			{
				// Null data and channel -1 mark a lock or unlock packet; the boolean carries the
				// direction.
				SendPacket send = new SendPacket(ref, null, -1, lock, null);
				PhyPacketHelper.this.queuePackets(send);
			}
		}

		/**
		 * Cancel pending futures.
		 * 
		 * @param exception
		 *            Cancellation reason
		 */
		private synchronized void cancelHangingReceives(Exception exception)
		{
			for (ReceivePacket receive : receives)
				receive.setException(exception);
		}
	}

	private void queuePackets(SendPacket send)
	{
		try
		{
			// Blocks while SEND_LIMIT packets are queued. On interrupt the packet is dropped, the
			// flag restored and the receive failed.
			sendSpace.acquire();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			if (send.getMatchingReceive() != null)
				send.getMatchingReceive().setException(e);
			return;
		}
		ReceivePacket receive = send.getMatchingReceive();
		synchronized (wakeThread)
		{
			if (receive != null)
			{
				ReceiveQueue rq = receiveQueues.get(send.channel);
				// The channel is in async mode; the receive fails and the slot is returned.
				if (rq.handler != null || rq.queueDepth > 0)
				{
					receive
							.setException(new ChannelException(
									"Can't use same channel for notifies and commands"));
					sendSpace.release();
					return;
				}

				// Links the two, so cancelling the receive can abandon the queued send.
				receive.setMatchingSend(send);
				rq.waitingForSend++;
			}

			sendQueue.add(send);
			wakeThread.notifyAll();
		}
	}

	private ReceivePacket getAsyncPacket(int channel,
			WeakReference<PhyPacketChannel> ref)
	{
		synchronized (wakeThread)
		{
			ReceiveQueue rq = receiveQueues.get(channel);

			// Fails at once if another channel owns async mode here or async mode is off.
			if (rq.queueRef != ref
					|| (rq.handler == null && rq.queueDepth <= 0))
			{
				ReceivePacket receive = new ReceivePacket(ref, channel, 0, true);
				receive.setException(new ChannelException(
						"Another channel has enabled notifies"));
				return receive;
			}

			// Buffered packets are handed out first, oldest first.
			if (!rq.received.isEmpty())
				return rq.received.remove(0);

			ReceivePacket receive = new ReceivePacket(ref, channel,
					rq.expectSize, true);
			rq.waiting.add(receive);
			wakeThread.notifyAll();
			return receive;
		}
	}

	/**
	 * Start or stop polling of a given channel.
	 * 
	 * @param channel
	 *            Channel to modify.
	 * @param ref
	 *            Weak reference to the channel calling this method.
	 *            Operation will succeed if called by the registered channel
	 *            for the ReceiveQueue or if polling is currently disabled on
	 *            the channel.
	 * @param expectSize
	 *            Size (in bytes) of the receive packet to be generated for each
	 *            tick.
	 * @param pollIntervalMs
	 *            Number of milliseconds per tick when polling.
	 * @param bytesPerTick
	 *            Estimated number of bytes to receive per tick.
	 * @param handler
	 *            Handler function when data comes in.
	 * @param queueDepth
	 *            Depth of queue to establish. If both handler and queueDepth are
	 *            0, queuing is disabled for the channel.
	 * @throws ChannelException
	 *             Thrown if the ref does not match the currently registered
	 *             owner. The caller must call the disable function on the owner
	 *             to turn off other modes before using the socket for soft
	 *             polling.
	 */
	private void acceptAsync(int channel, WeakReference<PhyPacketChannel> ref,
			int expectSize, int pollIntervalMs, int bytesPerTick,
			IPacketChannel.IPacketAsyncHandler handler, int queueDepth)
			throws ChannelException
	{
		synchronized (wakeThread)
		{
			ReceiveQueue rq = receiveQueues.get(channel);
			// A disable request from a channel that does not own polling is silently ignored.
			if (handler == null && queueDepth <= 0 && rq.queueRef != ref)
			{
				// Already not polling. Do nothing.
				return;
			}
			if (rq.queueRef != null && rq.queueRef != ref)
			{
				// Polling enabled on this receive by another channel. Don't steal.
				throw new ChannelException(
						"Another channel has enabled notifies");
			}
			// Switching to async mode is refused while synchronous sends or receives are
			// outstanding.
			if ((handler != null || queueDepth > 0) && arePacketsQueued(channel))
			{
				throw new ChannelException(
						"Can't use same channel for notifies and commands");
			}
			if (handler == null && queueDepth <= 0)
			{
				rq.disableAsync();
			} else
			{
				rq.queueRef = ref;
				rq.expectSize = expectSize;
				rq.pollIntervalMs = pollIntervalMs;
				rq.bytesPerTick = bytesPerTick;
				// The first poll is due immediately.
				rq.nextPoll = System.currentTimeMillis();
				rq.handler = handler;
				rq.queueDepth = queueDepth;
			}
		}
	}

	/**
	 * Is the passed channel effectively "in use"?
	 * 
	 * @param channel
	 *            Channel to check for use.
	 * @return true if there is anything pending for the channel that we would
	 *         not be able to deal with if we switched it into notification
	 *         mode.
	 */
	private boolean arePacketsQueued(int channel)
	{
		ReceiveQueue rq = receiveQueues.get(channel);
		if (rq.waitingForSend > 0)
			return true;
		// Async receives in the waiting list do not block switching modes.
		for (ReceivePacket receive : rq.waiting)
			if (!receive.isAsync())
				return true;
		return false;
	}

	/**
	 * Get the first packet that can be sent. Blocks if asked for, otherwise
	 * returns null if no packet is immediately found.
	 * 
	 * @param block
	 *            Whether or not to block until a packet is found.
	 * @return A SendPacket or null.
	 */
	public ISendPacket getSendPacket(boolean block)
	{
		synchronized (wakeThread)
		{
			for (;;)
			{
				SendPacket send = null;
				for (SendPacket s : sendQueue)
				{
					// While a channel holds the lock, packets of all other channels stay queued.
					if (lockedChannel == null || lockedChannel == s.channelRef)
					{
						// Lock and unlock packets (null data) ignore the enable state. Data for a
						// channel whose enable is still pending is skipped, so later packets for
						// enabled channels can still go out.
						if (!isChannelEnabled(s.channel) && s.data != null)
							continue;
						send = s;
						break;
					}
				}
				if (send != null)
				{
					sendQueue.remove(send);
					if (send.data == null)
					{
						sendSpace.release();
						if (send.isHardwareWontBlock())
						{
							// The lock owner is recorded before the driver is told, and cleared
							// only after the driver unlocks.
							lockedChannel = send.getChannelRef();
							driver.lock(true);
						} else
						{
							driver.lock(false);
							lockedChannel = null;
						}
					} else
					{
						ReceiveQueue rq = receiveQueues.get(send.channel);
						ReceivePacket receive = send.getMatchingReceive();
						rq.waitingForSend--;
						sendSpace.release();
						// False when the receive was cancelled or failed after queuing, since
						// abandonSend already cleared the flag. The queue count and send slot were
						// already returned above, so a skipped packet still frees its slot.
						if (!send.dequeue())
						{
							// The send was cancelled as we locked wakethread.
							continue;
						}
						// The send has left the queue, so a later cancel of the receive has
						// nothing to abandon.
						receive.lazySetMatchingSend(null);
						// Appended in send order, so responses are matched to receives first in,
						// first out.
						rq.waiting.add(receive);
						return send;
					}
				} else
				{
					// Nothing is sendable yet, but a pending enable may have finished since the
					// last scan.
					if (checkForNewlyEnabledChannels())
					{
						// Reiterate with the newly-enabled channels.
						continue;
					} else if (block)
					{
						try
						{
							wakeThread.wait();
						} catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
							return null;
						}
					} else
					{
						return null;
					}
				}
			}
		}
	}

	/**
	 * Is the channel enabled?
	 * 
	 * @param channel
	 *            Channel identifier to check.
	 * @return true if the channel's enable future has completed; false if it
	 *         is pending or there is no future for it.
	 */
	private boolean isChannelEnabled(int channel)
	{
		// A channel with no entry counts as not enabled, and its data packets wait.
		Future<Void> future = enabledChannels.get(channel);
		if (future != null)
		{
			if (future == ENABLED_CHANNEL)
				return true;
			if (future.isDone())
			{
				// Caches the result so later checks are a single identity test.
				enabledChannels.put(channel, ENABLED_CHANNEL);
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether some channels that were not previously enabled have just
	 * become enabled.
	 * 
	 * @return true if we found at least one new channel that is now enabled.
	 */
	private boolean checkForNewlyEnabledChannels()
	{
		Set<Future<Void>> skip = new HashSet<Future<Void>>();
		List<Integer> newlyEnabled = new ArrayList<Integer>();
		for (Map.Entry<Integer, Future<Void>> entry : enabledChannels.entrySet())
		{
			Future<Void> future = entry.getValue();
			if (future == ENABLED_CHANNEL)
				continue;
			if (skip.contains(future))
				continue;
			try
			{
				// A zero timeout makes this a non-blocking check.
				future.get(0, TimeUnit.MILLISECONDS);
				newlyEnabled.add(entry.getKey());
			} catch (ExecutionException e)
			{
				// A failed enable also counts as enabled, so packets for that channel are not held
				// back forever.
				newlyEnabled.add(entry.getKey());
			} catch (TimeoutException e)
			{
				// One driver call gives the same future to several channels, so a future that is
				// not done is polled only once per scan.
				skip.add(future);
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		if (newlyEnabled.isEmpty())
			return false;
		for (Integer channel : newlyEnabled)
		{
			enabledChannels.put(channel, ENABLED_CHANNEL);
		}
		return true;
	}

	/** Notify any threads that have already called waitUntilNextPoll. */
	public void notifyWaitingThreads()
	{
		synchronized (wakeThread)
		{
			notifyWaiting = true;
			wakeThread.notifyAll();
		}
	}

	/**
	 * Wait until the next packet is needed. Unless interrupted (or the time
	 * expires) this method will usually return right after we expect to see
	 * data from some receive channel that is being polled.
	 * 
	 * @param maxTimeout
	 *            Maximum time to wait even if a read poll is expected.
	 */
	public void waitUntilNextPoll(int maxTimeout)
	{
		synchronized (wakeThread)
		{
			// Consumes one wakeup, even one that arrived before this call.
			if (notifyWaiting)
			{
				notifyWaiting = false;
				return;
			}
			// If there are any sends we need to send, return early.
			for (SendPacket s : sendQueue)
			{
				// Returns at once if any packet is currently sendable under the lock rule; the
				// enable state is not checked here.
				if (lockedChannel == null || lockedChannel == s.channelRef)
				{
					return;
				}
			}

			// Wait until the next read poll unless woken earlier by something
			// else.
			int rxDelay = calcRxDelay();
			long delay = Math.min(rxDelay, maxTimeout);
			try
			{
				// At least 5 ms. Example: an outstanding synchronous receive (rxDelay 0) waits 5
				// ms; no polling with maxTimeout 100 waits 100 ms.
				wakeThread.wait(Math.max(5, delay));
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Get the number of read-only bytes we should be picking up from the device
	 * driver as of now.
	 * 
	 * @return Bytes we expect to read based on past estimates.
	 */
	public int getExpectedAsyncBytes()
	{
		long now = System.currentTimeMillis();
		int bytes = 0;
		synchronized (wakeThread)
		{
			for (ReceiveQueue rq : receiveQueues.values())
			{
				if (rq.pollIntervalMs != Integer.MAX_VALUE
						&& (now - rq.nextPoll) >= 0)
				{
					// Whole intervals elapsed since the due time, plus the one now due. Example:
					// pollIntervalMs 100, nextPoll 1000, now 1250 gives ticks 3, nextPoll 1300,
					// and 3 * bytesPerTick bytes added.
					int ticks = 1 + (int) (now - rq.nextPoll) / rq.pollIntervalMs;
					rq.nextPoll += ticks * rq.pollIntervalMs;
					bytes += ticks * rq.bytesPerTick;
				}
			}
			return bytes;
		}
	}

	/**
	 * Assesses how long we should wait until the next receive poll is due.
	 * 
	 * @return Timeout after which the next receive poll is expected to show any
	 *         data.
	 */
	private int calcRxDelay()
	{
		int rxDelay = Integer.MAX_VALUE;
		for (ReceiveQueue rq : receiveQueues.values())
		{
			// A non-polled queue with outstanding receives needs an immediate check, and nothing
			// can be shorter than 0.
			if (rq.pollIntervalMs == Integer.MAX_VALUE
					&& (!rq.waiting.isEmpty() || rq.waitingForSend > 0))
			{
				rxDelay = 0;
				break;
			}
			// Non-polled queues hold MAX_VALUE here, so they never lower the delay.
			rxDelay = Math.min(rxDelay, rq.pollIntervalMs);
		}
		return rxDelay;
	}

	/**
	 * Get the expected receive size for a given receive channel.
	 * 
	 * @param receiveChannel
	 *            Channel identifier.
	 * @return Expected receive size, in bytes.
	 */
	public int getExpectedReceiveSize(int receiveChannel)
	{
		int expectSize = -1;
		synchronized (wakeThread)
		{
			ReceiveQueue rq = receiveQueues.get(receiveChannel);
			if (rq != null)
			{
				List<ReceivePacket> queue = rq.waiting;
				// The head of the waiting list is the next response expected.
				if (!queue.isEmpty())
					expectSize = queue.get(0).getExpectSize();
				else
					expectSize = rq.expectSize;
			}
		}
		// Round small sizes up to 64 bytes and unknown sizes to 1024 bytes.
		if (expectSize < 64)
			expectSize = (expectSize < 0) ? 1024 : 64;
		return expectSize;
	}

	/**
	 * Find the receive handle waiting on the given channel and deliver the
	 * data.
	 * <p>
	 * Called by implementations of {@link IPacketDriver} when they have a
	 * response packet they want to be delivered to the correct receive
	 * {@link Future}.
	 * 
	 * @param data
	 *            Data for buffer
	 * @param receiveChannel
	 *            Channel identifier.
	 */
	public void processResponsePacket(ByteBuffer data, int receiveChannel)
	{
		processResponsePacket(data, receiveChannel, 0L);
	}

	/**
	 * Find the receive handle waiting on the given channel and deliver the
	 * data.
	 * <p>
	 * Called by implementations of {@link IPacketDriver} when they have a
	 * response packet they want to be delivered to the correct receive
	 * {@link Future}.
	 * 
	 * @param data
	 *            Data for buffer
	 * @param receiveChannel
	 *            Channel identifier.
	 * @param timestamp
	 *            Millisecond-time at which the data should logically be
	 *            considered received. This is exposed to the user via the
	 *            {@link ITimedFuture#getTimestamp()} method. Zero means now.
	 */
	public void processResponsePacket(ByteBuffer data, int receiveChannel,
			long timestamp)
	{
		if (data == null)
			throw new NullPointerException();
		// Zero means the time of arrival here.
		if (timestamp == 0L)
			timestamp = System.currentTimeMillis();
		for (;;)
		{
			ReceivePacket dest;
			IPacketChannel.IPacketAsyncHandler handler;
			synchronized (wakeThread)
			{
				ReceiveQueue rq = receiveQueues.get(receiveChannel);
				// Null after doClose or for a channel never claimed.
				if (rq == null)
				{
					// Channel has been closed in the meantime. Discard packet.
					return;
				}
				handler = rq.handler;

				List<ReceivePacket> waiting = rq.waiting;
				// Waiting receives take the data before the handler does.
				if (!waiting.isEmpty())
				{
					dest = waiting.remove(0);
				} else if (handler != null)
				{
					// Delivered straight to the handler below.
					dest = null;
				} else
				{
					// Didn't expect this packet, but we store it ready for the
					// user if we're in buffered mode. Since there was nowhere
					// to put it, we create a phantom ReceivePacket object into
					// which the data can be placed and queued for later.
					if (rq.received.size() >= rq.queueDepth)
					{
						// If the queue is full then drop the packet.
						SystemConsole.logWarning(String.format(
								"Discarded packet on unused channel %d (length %d bytes)",
								receiveChannel, data.remaining()));

						return;
					}
					// The phantom receive is tagged with the owning channel so getAsyncPacket can
					// hand it out.
					dest = new ReceivePacket(rq.queueRef, receiveChannel,
							rq.expectSize, true);
					rq.received.add(dest);
				}
			}

			// If we're in callback mode, call handler. Otherwise: if the
			// future was not cancelled, we add it.
			if (handler != null && dest == null)
			{
				// The handler runs outside the monitor.
				handler.handleAsync(data, timestamp);
				return;
			}

			// We set the time first because we don't want data delivered
			// before the time is set.
			dest.setTimestamp(timestamp);

			// An asynchronous receive that refused the data (already done) is
			// skipped and the data goes to the next one.
			if (!dest.set(data) && dest.isAsync())
				continue;
			return;
		}
	}

	/**
	 * Is this packet channel open at the moment?
	 * 
	 * @return true if there are open packet channels using this helper.
	 */
	public boolean hasOpenChannels()
	{
		synchronized (wakeThread)
		{
			return !openChannels.isEmpty();
		}
	}

	/** Implementation of {@link ISendPacket} for this class. */
	static final class SendPacket implements ISendPacket
	{
		/** Channel to send on. */
		private final WeakReference<PhyPacketChannel> channelRef;
		/** Data to send. */
		private final ByteBuffer data;
		/** Channel number. */
		private final int channel;
		/** If it's a lock, whether the channel should be locked. */
		private final boolean hardwareWontBlock;
		/** Receive paired with this send, if not a lock or unlock. */
		private final ReceivePacket matchingReceive;
		/** true until the packet is dequeued or abandoned. */
		private final AtomicBoolean queued = new AtomicBoolean(true);

		/**
		 * Constructs a new SendPacket with an already-associated receive.
		 * 
		 * @param ref
		 *            Channel to send on.
		 * @param data
		 *            Data to send.
		 * @param channel
		 *            Channel number.
		 * @param hardwareWontBlock
		 *            If it's a lock, whether the channel should be locked.
		 * @param matchingReceive
		 *            Receive paired with this send to be queued if this send is
		 *            undertaken.
		 */
		SendPacket(WeakReference<PhyPacketChannel> ref, ByteBuffer data,
				int channel, boolean hardwareWontBlock,
				ReceivePacket matchingReceive)
		{
			// Data and a matching receive come together; only lock and unlock packets have
			// neither.
			if ((matchingReceive != null) != (data != null))
				throw new IllegalArgumentException();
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
			return matchingReceive;
		}

		public ByteBuffer getData()
		{
			return data;
		}

		public int getChannel()
		{
			return channel;
		}

		public boolean isHardwareWontBlock()
		{
			return hardwareWontBlock;
		}

		public int getRespSize()
		{
			// Only valid for data packets; lock packets have no receive.
			return matchingReceive.expectSize;
		}

		boolean dequeue()
		{
			// Whichever of the sender or abandonSend gets here first wins; the other sees false.
			return queued.compareAndSet(true, false);
		}

		@Override
		public String toString()
		{
			if (data == null)
			{
				return String.format("%s @%d",
						hardwareWontBlock ? "LOCK" : "UNLOCK", channel);
			} else
			{
				return String.format("%d @%d", data.remaining(), channel);
			}
		}
	}

	/** Implementation of {@link ITimedFuture} for this class. */
	static final class ReceivePacket extends SimpleFuture<ByteBuffer> implements
			Future<ByteBuffer>, ITimedFuture
	{
		/**
		 * The updater allows a lazySet on the volatile field.
		 */
		private static final AtomicReferenceFieldUpdater<ReceivePacket, SendPacket> matchingSendUpdater = AtomicReferenceFieldUpdater
				.newUpdater(ReceivePacket.class, SendPacket.class,
						"matchingSend");

		/** Channel to receive on. */
		private final WeakReference<PhyPacketChannel> ref;
		/** Channel number. */
		private final int channel;
		/** Expected size of result, in bytes. */
		private final int expectSize;
		/** True for an asynchronous, or buffered receive. */
		private final boolean async;
		/** Millisecond-time this packet was received. */
		private long timestamp;

		/**
		 * Send associated with this receive if it has been pushed onto the
		 * queue. Otherwise null. Needs to be volatile for synchronization with
		 * bulk sender.
		 */
		private volatile SendPacket matchingSend = null;

		/**
		 * Construct a packet to be received.
		 * 
		 * @param ref
		 *            Channel on which the packet is to be received.
		 * @param channel
		 *            HW channel number.
		 * @param expectSize
		 *            Size of packet expected.
		 * @param async
		 *            {@code true} for an asynchronous, or buffered receive.
		 */
		ReceivePacket(WeakReference<PhyPacketChannel> ref, int channel,
				int expectSize, boolean async)
		{
			this.ref = ref;
			this.channel = channel;
			this.expectSize = expectSize;
			this.async = async;
		}

		WeakReference<PhyPacketChannel> getMuxChannelRef()
		{
			return ref;
		}

		/**
		 * Record the send that has been queued for this receive.
		 */
		void setMatchingSend(SendPacket send)
		{
			matchingSend = send;
		}

		/**
		 * Lazily store the matching packet. Cut back on synchronization.
		 */
		void lazySetMatchingSend(SendPacket send)
		{
			matchingSendUpdater.lazySet(this, send);
		}

		int getChannel()
		{
			return channel;
		}

		public void setTimestamp(long ts)
		{
			// The timestamp is fixed once the future is done.
			if (!isDone())
				timestamp = ts;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		int getExpectSize()
		{
			return expectSize;
		}

		boolean isAsync()
		{
			return async;
		}

		public boolean cancel(boolean mayInterruptIfRunning)
		{
			// Never interrupt; on success also abandon the queued send.
			if (!super.cancel(false))
				return false;
			abandonSend();
			return true;
		}

		public void setException(Exception e)
		{
			// Only the first completion abandons the send.
			if (!super.setException(e))
				return;
			abandonSend();
		}

		/**
		 * Request that the corresponding {@link SendPacket} be cancelled.
		 */
		private void abandonSend()
		{
			SendPacket ms = matchingSend;
			if (ms != null)
				ms.dequeue();
		}
	}
}
