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

/**
 * A wrapper around IJtagChannel that only allows access to whitelisted modules and
 * fakes back nonsense for other hub addresses.
 */
public class WhitelistHubJtagChannel implements IJtagChannel {
	private final IJtagChannel base;
	private final Set<Integer> whitelist;

	// track the IR writes
	private int ir;

	// track the hub c-modes (from writes to IR 0x0e)
	private enum DataChain {
		UNKNOWN, HUBINFO
	};

	private DataChain sel;
	private int romIndex;

	public static IJtagChannel create(IJtagChannel base, int... whitelist) {
		return new WhitelistHubJtagChannel(base, integerSet(whitelist));
	}

	private static Set<Integer> integerSet(int... values) {
		Set<Integer> result = new HashSet<Integer>();
		for (int v : values) {
			result.add(v);
		}
		return result;
	}

	private WhitelistHubJtagChannel(IJtagChannel base, Set<Integer> whitelist) {
		this.base = base;
		this.whitelist = whitelist;
		this.nextHubInfo = ByteBuffer.allocateDirect(256);
		this.nextHubInfo.order(ByteOrder.LITTLE_ENDIAN);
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
		ir = instruction;
	}

	@Override
	public int accessOverlay(int overlay, boolean needCapture) throws ChannelException {
		int rc = base.accessOverlay(overlay, needCapture);
		ir = 0xc; // OVERLAY
		this.sel = pickDataChain(overlay);
		romIndex = 0;
		return rc;
	}

	@Override
	public void accessDr(int length, ByteBuffer write, ByteBuffer read) throws ChannelException {
		accessDr(length, 0, write, 0, read);
	}

	@Override
	public void accessDr(int length, int writeOffset, ByteBuffer write, int readOffset, ByteBuffer read)
			throws ChannelException {
		try {
			accessDrAsync(length, writeOffset, write, readOffset, read, 1).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ChannelException("Interrupted");
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ChannelException) {
				throw (ChannelException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
		}
	}

	@Override
	public Future<ByteBuffer> accessDrAsync(int length, ByteBuffer write, ByteBuffer read) throws ChannelException {
		return accessDrAsync(length, 0, write, 0, read, 1);
	}

	@Override
	public Future<ByteBuffer> accessDrAsync(int length, int writeOffset, ByteBuffer write, int readOffset,
			ByteBuffer read, int batch) throws ChannelException {
		switch (ir) {
		// TODO: add handling for AGENT_INFO once we can do AGENT4_INFO without
		// straight (and we'll need to know length)
		case 0x0e: // HUBINFO
			// If writeOffset != 0, we may be setting IGNORE_BUS_IND, so make
			// a note we don't know what we're doing after this point.
			int ov = writeOffset != 0 ? -1 : decodeBuffer(write);
			sel = pickDataChain(ov);
			romIndex = 0;
			break;
		case 0x0c: // OVERLAY
			switch (sel) {
			// We'll add these cases as we figure out each style of register.
			case HUBINFO:
				// Only Reads for the moment.
				/* FIXME: this will need some work to handle reads that don't go
				 * right to the end.
				 */
				if (length != 4 || readOffset != 0 || read == null) {
					break;
				}
				return hubInfoRead(read, batch);
			default:
				// If we don't know what we're doing, just pass the bytes on
				// through.
				break;
			}
			break;
		}
		// Anything we don't recognize just pass along.
		Future<ByteBuffer> future = base.accessDrAsync(length, writeOffset, write, readOffset, read, batch);
		return future;
	}

	private DataChain pickDataChain(int ov) {
		switch (ov) {
		case 0:
			return DataChain.HUBINFO; // (HUBINFO)
		default:
			return DataChain.UNKNOWN;
		}
	}

	// scratch buffer for read exchanges for hubinfo
	private final ByteBuffer nextHubInfo;

	// next fake hub code handed out for entries not in the whitelist
	private int nextFake;

	private Future<ByteBuffer> hubInfoRead(final ByteBuffer read, int batch) throws ChannelException {
		while (batch > 0) {
			// Consume any existing bytes still in the buffer before fetching
			// more
			check: {
				if (romIndex > 0) {
					do {
						if (!nextHubInfo.hasRemaining()) {
							break check;
						}
						read.put(nextHubInfo.get());
					} while (--batch != 0);
					break;
				}
			}
			// need to get more, so prep for flip
			nextHubInfo.clear();

			if (romIndex == 0) {
				nextFake = 1;
			}
			try {
				// round to multiple of 8 bytes
				int n = Math.min(nextHubInfo.capacity(), (batch + 7) & ~7);
				base.accessDrAsync(4, 0, null, 0, nextHubInfo, n).get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// Just make an empty future so we don't give the read
				// contents
				return new SimpleFuture<ByteBuffer>();
			} catch (ExecutionException e) {
				SimpleFuture<ByteBuffer> exc = new SimpleFuture<ByteBuffer>();
				exc.setException(e.getCause());
				return exc;
			}

			/* Decode each 64-bit entry and replace the ones whose node id
			 * is not in the whitelist.
			 */
			nextHubInfo.flip();
			for (int i = romIndex == 0 ? 8 : 0; i < nextHubInfo.limit(); i += 8) {
				long d = nextHubInfo.getLong(i);
				int v = shrink(d);
				if (!whitelist.contains((v >> 8) & 0x3ffff)) {
					// Substitute a fake entry.
					nextHubInfo.putLong(i, stretch(nextFake++));
				}
			}
			romIndex += nextHubInfo.limit();
		}
		return new SimpleFuture<ByteBuffer>(read);
	}

	private int decodeBuffer(ByteBuffer write) {
		if (write == null) {
			return 0;
		}
		int result = 0;
		for (int i = 0; i < write.remaining() && i < 4; ++i) {
			result |= ((int) write.get(write.position() + i) & 0xff) << (i * 8);
		}
		return result;
	}

	// Reduce a long to an integer made of the low nybble of each byte of
	// the long, most significant byte first.
	private int shrink(long d) {
		int v = 0;
		for (int j = 0; j < 8; ++j) {
			v = ((v << 4) | ((int) (d >> 56) & 0xf));
			d <<= 8;
		}
		return v;
	}

	// Stretch an int to a long with the n-th nybble of v in each byte of the
	// long.
	private long stretch(int v) {
		long d = 0;
		for (int j = 0; j < 8; ++j) {
			d = (d << 8) | ((v >> 28) & 0xf);
			v <<= 4;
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
	public Future<Void> watchDr(int length, int writeOffset, ByteBuffer write, int watchOffset, ByteBuffer watchPolarity,
			ByteBuffer watchMask, int intervalMs) throws ChannelException, InterruptedException {
		return base.watchDr(length, writeOffset, write, watchOffset, watchPolarity, watchMask, intervalMs);
	}
}
