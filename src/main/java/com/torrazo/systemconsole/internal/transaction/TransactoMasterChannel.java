/*
 * Reads and writes target memory by turning each request into packets of an 8-byte big-endian
 * header (type code, zero byte, 16-bit size, 32-bit address), plus payload for writes, and sending
 * them over a debug channel. splitTransaction cuts a span into packet sizes that fit the 16-bit
 * size field and keep edge bytes apart, and PendingRead or PendingWrite merge the per-packet
 * response futures into one result. When auto-restart is on, every packet goes through a
 * ProxyTransactoFuture kept in the shared pending list. A shepherd thread watches the oldest entry
 * and, if it stalls, reopens the debug channel and resends everything still pending.
 */
package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.MultiFuture;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TransactoMasterChannel extends BaseChannel implements
		IMasterChannel {

	public static final int REQUEST_PACKET_HEADER_SIZE = 8;

	public static final int RESPONSE_PACKET_HEADER_SIZE = 4;

	public static final int MAX_TRANSACTION_SIZE = 65535;

	public static final int MAX_TRANSACTION_SIZE_ALIGNED = 65532;

	/**
	 * Highest 32-bit address; splitTransaction rejects any base or end address above it.
	 */
	public static final long BIGGEST_ADDRESS = 0xFFFFFFFFL;

	private final TransactoMasterChannelFactory factory;

	/**
	 * Used both for access checks on every request and to reopen the debug channel during
	 * recovery.
	 */
	private final IMasterChannelFactory.MasterClaim[] claims;

	/**
	 * Passed with every command so the debug channel can route the packet.
	 */
	private final int channelNumber;

	private final boolean autoRestart;

	private final Thread shepherd;

	/**
	 * Combines the responses of one split read into a single buffer, checking that each part has
	 * exactly the length that was requested for it.
	 */
	class PendingRead extends MultiFuture<ByteBuffer, ByteBuffer> {

		private final List<Future<ByteBuffer>> futures;

		/**
		 * One entry per packet, indexed in step with the results list, so the order must match the
		 * order the futures were built in.
		 */
		private final int[] expectedSizes;

		PendingRead(List<Future<ByteBuffer>> futures, int ... expectSizes) {
			super(futures);
			this.futures = futures;
			expectedSizes = expectSizes;
		}

		@Override
		protected ByteBuffer mergeResults(List<ByteBuffer> results)
				throws Exception {
			int totalSize = 0;
			int i = 0;
			// For example, a split of [1, 4, 1] must yield parts of 1, 4 and 1 bytes, giving
			// totalSize 6; any mismatch fails the whole read.
			for (ByteBuffer result : results) {
				int size = result.remaining();
				int expectedSize = expectedSizes[i++];
				if (size != expectedSize) {
					throw new Exception(String.format("The read response is malformed, expected %d bytes but got %d bytes", expectedSize, size));
				}
				totalSize += size;
			}
			ByteBuffer completeResult = ByteBuffer.allocate(totalSize);
			for (ByteBuffer result : results) {
				completeResult.put(result);
			}
			completeResult.flip();
			// Only the returned buffer takes the factory's byte order; the request headers are
			// always big-endian.
			completeResult.order(factory.getEndianFlavour().order());
			return completeResult;
		}

		// This is just here for the unit tests to have access to debug
		// channel information that it needs to test
		List<Future<ByteBuffer>> getFutureListFromDebugChannelForTest() {
			return this.futures;
		}
	}

	/**
	 * A write succeeds only if every packet's response is exactly the 4-byte response header with
	 * no payload.
	 */
	class PendingWrite extends MultiFuture<Void, ByteBuffer> {

		private final List<Future<ByteBuffer>> futures;

		PendingWrite(List<Future<ByteBuffer>> futures) {
			super(futures);
			this.futures = futures;
		}

		@Override
		protected Void mergeResults(List<ByteBuffer> results) throws Exception {
			for (ByteBuffer result : results) {
				if (result.remaining() != RESPONSE_PACKET_HEADER_SIZE) {
					throw new Exception(String.format("The write response is malformed, expected %d bytes but got %d bytes", RESPONSE_PACKET_HEADER_SIZE, result.remaining()));
				}
			}
			return null;
		}

		// This is just here for the unit tests to have access to debug
		// channel information that it needs to test
		List<Future<ByteBuffer>> getFutureListFromDebugChannelForTest() {
			return this.futures;
		}
	}

	/**
	 * Cleared once by doClose; the shepherd loop runs only while it is true.
	 */
	private final AtomicBoolean open = new AtomicBoolean(true);

	private static final int RESTART_TIMEOUT = 5000;

	/**
	 * Requests in submission order, guarded by synchronizing on the list itself; the shepherd
	 * drops entries from the head as they complete.
	 */
	private final List<ProxyTransactoFuture> pending = new LinkedList<TransactoMasterChannel.ProxyTransactoFuture>();

	/**
	 * Volatile because the shepherd replaces it during recovery while other threads keep sending
	 * commands.
	 */
	private volatile IDebugChannel debugChannel;

	/**
	 * Oldest pending entry last seen by the shepherd; pendTimeout is its deadline, reset whenever
	 * the head of the list changes.
	 */
	private ProxyTransactoFuture firstPend;

	private long pendTimeout;

	/**
	 * True while the shepherd is closing and reopening the debug channel; closes seen then do not
	 * close this channel, and new requests are queued but not sent.
	 */
	private boolean recovery;


	public TransactoMasterChannel(TransactoMasterChannelFactory factory,
			IMasterChannelFactory.MasterClaim[] claims, IDebugChannel debugChannel, int channelNumber,
			boolean restart) {
		super(null);
		this.factory = factory;
		this.debugChannel = debugChannel;
		this.claims = claims;
		this.channelNumber = channelNumber;
		this.autoRestart = restart;
		// A close of the debug channel closes this channel too, except when recovery closed it on
		// purpose.
		debugChannel.addListener(new IChannel.Listener() {
			@Override
			public void channelClosed(IChannel channel, Exception exception) {
				if (!recovery) {
					closeWithError(exception);
				}
			}
		});
		Thread thread = null;
		// The monitor thread exists only with auto-restart and is a daemon, so it never keeps the
		// JVM alive.
		if (autoRestart) {
			thread = new Thread("Transacto monitor") {
				public void run() {
					runShepherd();
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
		this.shepherd = thread;
	}

	@Override
	public IMasterChannelFactory getFactory() {
		return this.factory;
	}

	/**
	 * Sends one read packet for exactly one transfer unit after checking size support, alignment
	 * and access rights.
	 */
	@Override
	public Future<ByteBuffer> readMemory(IAddress address, IMemoryService.TransferSize size)
			throws ChannelException {
		checkTransferSizeAndAddressAlignment(address, size);
		checkValidAccess(address, size.getSizeInBytes(), false);
		ByteBuffer readRequest = ByteBuffer.allocate(REQUEST_PACKET_HEADER_SIZE);
		fillHeader(readRequest, TransactionType.BurstingReadSequentialAddress,
				size.getSizeInBytes(), address);
		readRequest.flip();
		Future<ByteBuffer> future = executeCommand(readRequest, false,
				size.getSizeInBytes());
		List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();
		futures.add(future);
		return new PendingRead(futures, size.getSizeInBytes());
	}

	/**
	 * Splits an n-byte read into packets; synchronized so the packets of two large reads are not
	 * interleaved as they are queued.
	 */
	@Override
	public synchronized Future<ByteBuffer> readMemory(IAddress address, int n)
			throws ChannelException {
		checkValidAccess(address, n, false);
		// A zero-length read sends nothing and returns an already completed empty buffer.
		if (n == 0) {
			return new SimpleFuture<ByteBuffer>(ByteBuffer.allocate(0));
		}
		BigInteger baseAddress = address.getValue();
		int[] transactionSizes = splitTransaction(baseAddress, n);
		List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();
		for (int i = 0; i < transactionSizes.length; i++) {
			ByteBuffer readRequest = ByteBuffer.allocate(REQUEST_PACKET_HEADER_SIZE);
			fillHeader(readRequest,
					TransactionType.BurstingReadSequentialAddress,
					transactionSizes[i],
					factory.createAddress(baseAddress.longValue()));
			readRequest.flip();
			Future<ByteBuffer> future = executeCommand(readRequest, false,
					transactionSizes[i]);
			futures.add(future);
			// Each packet starts where the previous one ended, so the sizes in transactionSizes
			// are laid out back to back.
			baseAddress = baseAddress.add(BigInteger
					.valueOf(transactionSizes[i]));
		}
		return new PendingRead(futures, transactionSizes);
	}

	/**
	 * Copies exactly one transfer unit from data, advancing its position, into a single write
	 * packet.
	 */
	@Override
	public Future<Void> writeMemory(IAddress address, ByteBuffer data,
			IMemoryService.TransferSize size) throws ChannelException {
		checkTransferSizeAndAddressAlignment(address, size);
		checkValidAccess(address, size.getSizeInBytes(), true);
		if (data.remaining() < size.getSizeInBytes()) {
			throw new ChannelException(
					"Buffer does not contain enough data to be written");
		}
		ByteBuffer writeRequest = ByteBuffer.allocate(REQUEST_PACKET_HEADER_SIZE + size.getSizeInBytes());
		fillHeader(writeRequest, TransactionType.BurstingWriteSequentialAddress, size.getSizeInBytes(), address);
		// Fills the payload after the 8-byte header until the request buffer is full, i.e. exactly
		// size bytes.
		while (writeRequest.hasRemaining()) {
			writeRequest.put(data.get());
		}
		writeRequest.flip();
		// A write response carries only the 4-byte response header.
		Future<ByteBuffer> future = executeCommand(writeRequest, false,
				RESPONSE_PACKET_HEADER_SIZE);
		List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();
		futures.add(future);
		return new PendingWrite(futures);
	}

	@Override
	public synchronized Future<Void> writeMemory(IAddress address,
			ByteBuffer data) throws ChannelException {
		// The whole remaining content of data is written; afterwards its position has advanced to
		// its limit.
		int n = data.remaining();
		checkValidAccess(address, n, true);
		if (n == 0) {
			return new SimpleFuture<Void>(null);
		}
		BigInteger baseAddress = address.getValue();
		int[] transactionSizes = splitTransaction(baseAddress, n);
		List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();
		for (int i = 0; i < transactionSizes.length; i++) {
			// Narrowing the limit makes put copy only this packet's bytes. Since the sizes sum to
			// n, the last pass leaves the limit where it started.
			data.limit(data.position() + transactionSizes[i]);
			ByteBuffer writeRequest = ByteBuffer.allocate(REQUEST_PACKET_HEADER_SIZE + transactionSizes[i]);
			fillHeader(writeRequest,
					TransactionType.BurstingWriteSequentialAddress,
					transactionSizes[i],
					factory.createAddress(baseAddress.longValue()));
			writeRequest.put(data);
			writeRequest.flip();
			Future<ByteBuffer> future = executeCommand(writeRequest, false,
					RESPONSE_PACKET_HEADER_SIZE);
			futures.add(future);
			baseAddress = baseAddress.add(BigInteger.valueOf(transactionSizes[i]));
		}
		return new PendingWrite(futures);
	}

	/**
	 * Reads expect.remaining() bytes from the same address and lets the helper compare them with
	 * expect.
	 */
	@Override
	public Future<Boolean> verifyMemory(IAddress address, ByteBuffer expect)
			throws ChannelException {
		Future<ByteBuffer> future = readMemory(address, expect.remaining());
		return MasterChannelHelper.makeVerifyFuture(future, expect);
	}

	protected void doClose(final Exception exception) {
		// compareAndSet makes the shutdown run once; the interrupt wakes the shepherd from its
		// sleep so its loop exits.
		if (open.compareAndSet(true, false)) {
			debugChannel.close();
			if (shepherd != null) {
				shepherd.interrupt();
			}
		}
	}

	void checkTransferSizeAndAddressAlignment(IAddress address,
			IMemoryService.TransferSize size) throws UnsupportedOperationException,
			IllegalArgumentException {
		boolean ok = false;
		if (!factory.getSupportedTransferSizes().contains(size)) {
			throw new UnsupportedOperationException(
					(size.getSizeInBytes() * 8)
							+ "-bit is not a supported transfer size");
		}
		// Only the low byte matters for alignment; for example address 0x1002 passes 16-bit but
		// fails 32-bit access.
		int addr = (int) (address.getLowerValue() & 0xFF);
		if (size == IMemoryService.TransferSize.TRANSFER_8) {
			ok = true;
		} else if (size == IMemoryService.TransferSize.TRANSFER_16) {
			ok = ((addr & 1) == 0);
		} else if (size == IMemoryService.TransferSize.TRANSFER_32) {
			ok = ((addr & 3) == 0);
		}
		if (!ok) {
			throw new IllegalArgumentException("Address is not aligned for "
					+ (size.getSizeInBytes() * 8) + "-bit access");
		}
	}

	void checkValidAccess(IAddress address, int n, boolean write)
			throws ChannelException {
		MasterChannelHelper.checkValidAccess(address, n, write, claims, 1);
	}

	/**
	 * Writes the 8-byte header at the buffer's position and switches the buffer to big-endian for
	 * all later puts.
	 */
	static void fillHeader(ByteBuffer buffer, TransactionType type, int size,
			IAddress address) {
		byte transactionCode = (byte) type.getTypeValue();
		// A size of 65535 becomes -1 as a short, but putShort still writes the bytes 0xFF 0xFF.
		short transactionSize = (short) size;
		// Keeps only the low 32 bits of the address value.
		int transactionAddress = address.getValue().intValue();
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put(transactionCode);
		buffer.put((byte) 0x00);
		buffer.putShort(transactionSize);
		buffer.putInt(transactionAddress);
	}

	/**
	 * Returns packet sizes that together cover size bytes from baseAddress, with the first byte
	 * split off when its address ends in binary 01 and the last byte split off when its address
	 * ends in binary 10.
	 */
	static int[] splitTransaction(BigInteger baseAddress, long size)
			throws ChannelException {
		// Sanity check on input
		if (baseAddress.compareTo(BigInteger.valueOf(BIGGEST_ADDRESS)) > 0) {
			throw new ChannelException("Base address is out of range");
		}
		if (size < 0) {
			throw new ChannelException("Size cannot be a negative number");
		}
		if (size > 0) {
			BigInteger endAddress = baseAddress.add(BigInteger
					.valueOf(size - 1));
			if (endAddress.compareTo(BigInteger.valueOf(BIGGEST_ADDRESS)) > 0) {
				throw new ChannelException("Address span is out of range");
			}
		}

		int[] transactionSizes;
		if (size == 0) {
			transactionSizes = new int[0];
		} else if (size == 1) {
			transactionSizes = new int[1];
			transactionSizes[0] = 1;
		} else { // most generic algorithm
			// For example base 0x1001 has low bits 1, so its first byte goes alone.
			boolean firstAddressCausesInvalidByteenable = (baseAddress
					.intValue() & 0x3) == 1;
			if (size <= MAX_TRANSACTION_SIZE_ALIGNED) {
				BigInteger lastAddress = baseAddress.add(BigInteger
						.valueOf(size - 1));
				// For example base 0x1000 with size 3 ends at 0x1002, giving [2, 1]; base 0x1001
				// with size 6 ends at 0x1006, giving [1, 4, 1].
				boolean lastAddressCausesInvalidByteenable = (lastAddress
						.intValue() & 0x3) == 2;

				// An invalid byte enable at the end splits off the last byte,
				// one at the start splits off the first byte.
				if (lastAddressCausesInvalidByteenable) {
					if (size == 2) {
						transactionSizes = new int[2];
						transactionSizes[0] = 1;
						transactionSizes[1] = 1;
					} else if (firstAddressCausesInvalidByteenable) {
						transactionSizes = new int[3];
						transactionSizes[0] = 1;
						transactionSizes[1] = (int) size - 2;
						transactionSizes[2] = 1;
					} else {
						transactionSizes = new int[2];
						transactionSizes[0] = (int) size - 1;
						transactionSizes[1] = 1;
					}
				} else if (firstAddressCausesInvalidByteenable) {
					transactionSizes = new int[2];
					transactionSizes[0] = 1;
					transactionSizes[1] = (int) size - 1;
				} else {
					transactionSizes = new int[1];
					transactionSizes[0] = (int) size;
				}
			} else {
				// The lone first byte is emitted separately, so the big packets start one address
				// later.
				if (firstAddressCausesInvalidByteenable) {
					baseAddress = baseAddress.add(BigInteger.ONE);
				}

				// The first transaction runs from the base address to the end
				// of the aligned maximum-size window it starts in.
				BigInteger roundedBaseAddress = baseAddress
						.and(BigInteger.valueOf(0xFFFFFFFCL));
				BigInteger lastAddress = roundedBaseAddress.add(BigInteger
						.valueOf(MAX_TRANSACTION_SIZE_ALIGNED - 1));
				// For example base 2 gives 65531 - 2 + 1 = 65530 bytes up to the end of the first
				// 65532-byte window.
				int firstBigTransactionSize = lastAddress.subtract(baseAddress)
						.intValue() + 1;
				// Bytes left after the first transaction
				long remainingSize = size - firstBigTransactionSize
						- (firstAddressCausesInvalidByteenable ? 1 : 0);
				// A 3-byte tail is folded into the first packet and then its final byte is split
				// off. For example base 0 with size 65535 gives [65534, 1].
				if (remainingSize == 3) {
					firstBigTransactionSize += remainingSize;
					if (firstAddressCausesInvalidByteenable)
						transactionSizes = new int[3];
					else
						transactionSizes = new int[2];
					if (firstAddressCausesInvalidByteenable) {
						transactionSizes[0] = 1;
						transactionSizes[1] = firstBigTransactionSize - 1;
						transactionSizes[2] = 1;
					} else {
						transactionSizes[0] = firstBigTransactionSize - 1;
						transactionSizes[1] = 1;
					}
				} else if (firstBigTransactionSize + remainingSize > MAX_TRANSACTION_SIZE) {
					// stealing some of the remaining bytes from the loop.
					if (firstBigTransactionSize + 4 <= MAX_TRANSACTION_SIZE) {
						// Moves four more bytes into the first packet when it still fits in 65535.
						// For example base 2 with size 70000 makes the first packet 65534 and
						// leaves 4466.
						firstBigTransactionSize += 4;
						remainingSize -= 4;
					}
					// Counts the first packet plus the tail; each full 65532-byte window in
					// between adds one.
					int numTransactions = 2;
					while (remainingSize > MAX_TRANSACTION_SIZE_ALIGNED) {
						remainingSize -= MAX_TRANSACTION_SIZE_ALIGNED;
						numTransactions++;
					}
					// A tail of at most 3 bytes is avoided by giving one full window back to it.
					if (numTransactions > 2 && remainingSize <= 3) {
						numTransactions--;
						remainingSize += MAX_TRANSACTION_SIZE_ALIGNED;
					}
					// Advances baseAddress past the first packet and the full windows to where the
					// tail begins.
					for (int i = 0; i < numTransactions - 1; i++) {
						baseAddress = baseAddress.add(BigInteger
								.valueOf(i == 0 ? firstBigTransactionSize
										: MAX_TRANSACTION_SIZE_ALIGNED));
					}
					// The tail is split recursively and ends at or below 65532 bytes. Continuing
					// the example, the tail at 65536 with 4466 bytes gives [4466], so the result
					// is [65534, 4466].
					int[] lastSizes = splitTransaction(baseAddress,
							remainingSize);

					// A tail that itself splits into two parts needs one more slot in the result.
					numTransactions += lastSizes.length == 2 ? 1 : 0; // typically
																		// when
																		// we
																		// leave
																		// 3
																		// bytes
				// here for the tail end
					if (firstAddressCausesInvalidByteenable) {
						numTransactions++;

						// Layout is the lone first byte, the first big packet, then full
						// 65532-byte windows up to where the tail parts begin.
						transactionSizes = new int[numTransactions];
						transactionSizes[0] = 1;
						transactionSizes[1] = firstBigTransactionSize;
						for (int i = 2; i < numTransactions
								- lastSizes.length; i++) {
							transactionSizes[i] = MAX_TRANSACTION_SIZE_ALIGNED;
						}
					} else {
						transactionSizes = new int[numTransactions];
						transactionSizes[0] = firstBigTransactionSize;
						for (int i = 1; i < numTransactions
								- lastSizes.length; i++) {
							transactionSizes[i] = MAX_TRANSACTION_SIZE_ALIGNED;
						}
					}

					// The tail sizes fill the last slots of the array.
					System.arraycopy(lastSizes, 0, transactionSizes,
							numTransactions - lastSizes.length,
							lastSizes.length);
					return transactionSizes;
				} else {
					// Everything fits in one packet of at most 65535 bytes, e.g. base 0 with size
					// 65534 gives [65534].
					firstBigTransactionSize += remainingSize;

					if (firstAddressCausesInvalidByteenable) {
						transactionSizes = new int[2];
						transactionSizes[0] = 1;
						transactionSizes[1] = firstBigTransactionSize;
					} else {
						transactionSizes = new int[1];
						transactionSizes[0] = firstBigTransactionSize;
					}
				}
			}
		}

		return transactionSizes;
	}

	/**
	 * Without auto-restart the debug channel's own future is returned. Otherwise a proxy is queued
	 * first, so the shepherd can see it and resend it later.
	 */
	Future<ByteBuffer> executeCommand(ByteBuffer send,
			boolean hardwareWontBlock, int expectSize) throws ChannelException {
		if (!autoRestart) {
			return execute(send, hardwareWontBlock, expectSize);
		} else {
			ProxyTransactoFuture future = new ProxyTransactoFuture(send,
					hardwareWontBlock, expectSize);
			synchronized (pending) {
				pending.add(future);
				// During recovery the packet is only queued; the shepherd sends it once the new
				// debug channel is open.
				if (!recovery) {
					future.submit();
				}
			}
			return future;
		}
	}

	private Future<ByteBuffer> execute(ByteBuffer send,
			boolean hardwareWontBlock, int expectSize) throws ChannelException {
		return debugChannel.executeCommand(send, channelNumber,
				hardwareWontBlock, expectSize);
	}

	/**
	 * Future for one packet that can be attached to a new underlying future when the packet is
	 * sent again after recovery.
	 */
	class ProxyTransactoFuture extends ProxyFuture<ByteBuffer> {

		private final ByteBuffer send;

		private final int initialPosition;

		private final boolean hardwareWontBlock;

		private final int expectSize;

		ProxyTransactoFuture(ByteBuffer send, boolean hardwareWontBlock,
				int expectSize) {
			this.send = send;
			this.initialPosition = send.position();
			this.hardwareWontBlock = hardwareWontBlock;
			this.expectSize = expectSize;
		}

		void submit() throws ChannelException {
			// Rewinds to the recorded start so a resend transmits the whole packet, even if an
			// earlier send moved the position.
			send.position(initialPosition);
			Future<ByteBuffer> future = execute(send, hardwareWontBlock,
					expectSize);
			set(future);
		}
	}

	/**
	 * Polls every 500 ms. If the oldest pending packet is not done within 5000 ms of becoming the
	 * head, it detaches all pending futures, closes the debug channel, waits 2 s, opens a new one
	 * and resubmits every pending packet in order.
	 */
	public void runShepherd() {
		while (open.get()) {
			ProxyTransactoFuture pend;
			synchronized (pending) {
				pend = pending.isEmpty() ? null : pending.get(0);
			}
			// Finished heads are removed one per pass; continue rechecks the new head without
			// sleeping.
			if (pend != null && pend.isDone()) {
				synchronized (pending) {
					pending.remove(0);
					continue;
				}
			}
			long now = System.currentTimeMillis();
			if (pend != firstPend) {
				firstPend = pend;
				pendTimeout = now + RESTART_TIMEOUT;
			}
			// Subtracting before comparing keeps the deadline test correct even if the millisecond
			// values wrap around.
			if (pend != null && (now - pendTimeout >= 0)) {
				SystemConsole.logInfo("Entering recovery mode");

				synchronized (pending) {
					recovery = true;
					for (ProxyTransactoFuture p : pending) {
						// Clearing each principal makes isDone return false and makes callers of
						// get wait for the resend instead of taking a result from the old channel.
						p.set(null);
					}
				}
				debugChannel.close();

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) { // shutdown all
					break;
				}
				try {
					debugChannel = factory.openDebugChannel(Arrays.asList(claims));
					debugChannel.addListener(new IChannel.Listener() {
						@Override
						public void channelClosed(IChannel channel, Exception exception) {
							if (!recovery) {
								closeWithError(exception);
							}
						}
					});
					// If this channel was closed during the reopen, the new debug channel is
					// closed again and monitoring stops.
					if (!open.get()) {
						debugChannel.close();
						break;
					}
					synchronized (pending) {
						recovery = false;
						for (ProxyTransactoFuture p : pending) {
							p.submit();
						}
					}
					SystemConsole.logInfo("Recovery mode complete");
				} catch (Exception e) {
					// On failure recovery stays true, so new requests are only queued and another
					// attempt follows after a further RESTART_TIMEOUT.
					SystemConsole.logWarning("Recovery mode failed");
				}
				// Forces the next pass to treat the head as new and restart its deadline.
				firstPend = null;
			} else {
				try {
					Thread.sleep(RESTART_TIMEOUT / 10);
				} catch (InterruptedException e2) { // shutdown all
					break;
				}
			}
		}
	}

	/**
	 * Future that delegates to a principal that can be replaced; cancel never has any effect.
	 */
	static class ProxyFuture<T> implements Future<T> {

		private final AtomicReference<Future<T>> principal = new AtomicReference<Future<T>>();

		void set(Future<T> future) {
			principal.set(future);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			Future<T> p = principal.get();
			if (p != null && p.isCancelled()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean isDone() {
			Future<T> p = principal.get();
			if (p != null && p.isDone()) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Polls every 100 ms until a principal is set. If the principal changes while its result
		 * is awaited, the result or failure is discarded and the new one is awaited.
		 */
		@Override
		public T get() throws InterruptedException, ExecutionException {
			for (;;) {
				if (principal.get() == null) {
					Thread.sleep(100);
				} else {
					Future<T> p = principal.get();
					try {
						T result = p.get();
						if (principal.get() != p) {
							continue; // new principal was set - redo
						}
						return result;
					} catch (ExecutionException t) {
						if (principal.get() != p) {
							continue; // new principal was set - redo
						}
						throw t; // propagate
					}
				}
			}
		}

		/**
		 * Waits in slices of at most 100 ms so a newly set principal is picked up. For example,
		 * with 250 ms it waits 100, 100 and 50 ms, then makes one zero-length try and throws
		 * TimeoutException.
		 */
		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException,
				ExecutionException, TimeoutException {
			long ms = unit.toMillis(timeout);
			long stopTime = System.currentTimeMillis() + ms;
			for (;;) {
				long delay = Math.max(0, Math.min(100, stopTime
						- System.currentTimeMillis()));
				Future<T> p = principal.get();
				if (p != null) {
					try {
						T result = p.get(delay, TimeUnit.MILLISECONDS);
						if (principal.get() != p) {
							continue; // new principal was set - redo
						}
						return result;
					} catch (TimeoutException e) {
						/* ignore */
					} catch (ExecutionException t) {
						if (principal.get() != p) {
							continue; // new principal was set - redo
						}
						throw t; // propagate
					}
				} else {
					Thread.sleep(delay);
				}
				// The timeout is raised only after a pass whose wait length had already dropped to
				// zero.
				if (delay <= 0) {
					throw new TimeoutException();
				}
			}
		}
	}

}
