/*
 * Wraps a JTAG channel so that hub-information entries whose 18-bit field is not in an allowed set
 * are read back as numbered fake entries. It tracks the last instruction and the selected data
 * chain. A write under instruction 0xe picks the overlay, and overlay 0 marks the hub-information
 * chain, which is then read under 0xc. Four-bit reads of that chain come from a 256-byte buffer
 * that is refilled from the wrapped channel and rewritten entry by entry. All other calls go
 * straight through, and the tracked state changes only through calls on this object.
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

	public static IJtagChannel create(IJtagChannel channel, int... whitelist) {
		
		// wrap the channel so that only whitelisted hub entries are visible
		return new WhitelistHubJtagChannel(channel, integerSet(whitelist));
	}
	
	private static Set<Integer> integerSet(int... values) {
		Set<Integer> result = new HashSet<Integer>();
		for (int v : values) result.add(v);
		return result;
	}

	private enum DataChain { UNKNOWN, HUBINFO }

	private final IJtagChannel base;
	private final Set<Integer> whitelist;
	/**
	 * -1 until the first instruction or overlay access, so neither the 0xe nor the 0xc branch
	 * applies before then.
	 */
	private int ir;
	private DataChain sel;
	/**
	 * Bytes of hub information fetched since the chain was last selected; 0 means the next read
	 * starts again from the first entry.
	 */
	private int romIndex;
	private final ByteBuffer nextHubInfo;
	/**
	 * Numbers the fake entries; it is reset to 1 only at the start of a fresh read, so numbering
	 * carries on across refills.
	 */
	private int nextFake;

	private WhitelistHubJtagChannel(IJtagChannel channel, Set<Integer> whitelist) {
		base = channel;
		this.whitelist = whitelist;
		nextHubInfo = ByteBuffer.allocateDirect(256);
		nextHubInfo.order(ByteOrder.LITTLE_ENDIAN);
		ir = -1;
		sel = DataChain.UNKNOWN;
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

		// Overlay access leaves the channel under 0xc, and resetting romIndex makes the next
		// hub-information read start fresh.
		ir = 0xc; // USER0
		sel = pickDataChain(overlay);
		romIndex = 0;

		return rc;
	}

	@Override
	public void accessDr(int length, ByteBuffer write, ByteBuffer read) throws ChannelException {

		accessDr(length, 0, write, 0, read);
	}

	@Override
	public void accessDr(int length, int woff, ByteBuffer write, int roff, ByteBuffer read) throws ChannelException {

		// Runs the asynchronous path with a single read and waits, so the hub filtering also
		// applies to blocking scans; failures are rethrown as ChannelException.
		Future<ByteBuffer> answer = accessDrAsync(length, woff, write, roff, read, 1);
		try {
			answer.get();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the call fails, since the read buffer may not be
			// filled.
			Thread.currentThread().interrupt();
			throw new ChannelException("Interrupted");
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ChannelException) {
				throw (ChannelException) cause;
			}
			throw new ChannelException(String.valueOf(cause));
		}
	}

	@Override
	public Future<ByteBuffer> accessDrAsync(int length, ByteBuffer write, ByteBuffer read) throws ChannelException {
		
		return accessDrAsync(length, 0, write, 0, read, 1);
	}

	@Override
	public Future<ByteBuffer> accessDrAsync(int length, int woff, ByteBuffer write, int roff, ByteBuffer read, int numberOfReads)
			throws ChannelException {
		
		if (ir == 0xe) { // select overlay
			// The overlay number is decoded only when the write offset is 0; any other offset
			// yields -1 and so an unknown chain. The write itself is still forwarded below.
			int ov = (woff!=0) ? -1 : decodeBuffer(write);
			sel = pickDataChain(ov);
			romIndex = 0;
		} else if (ir == 0xc) {
			switch (sel) {
			case HUBINFO:
				// Only plain four-bit reads into offset 0 are rewritten; any other scan of this
				// chain goes to the wrapped channel unchanged.
				if (length == 4 && roff == 0 && read != null) {
					return hubInfoRead(read, numberOfReads);
				}
				break;
			default:
				break;
			}
		}

		Future<ByteBuffer> answer = base.accessDrAsync(length, woff, write, roff, read, numberOfReads);

		return answer;
	}

	@Override
	public Future<ByteBuffer> accessDrRepeat(int length, int outOffset, ByteBuffer readData, int inOffset,
			ByteBuffer compareData, ByteBuffer compareMask, ByteBuffer expectData, ByteBuffer expectMask,
			ByteBuffer stopMask, int maxRepeat, RepeatFlag... flags) throws ChannelException {
		
		// Repeated scans do not pass through the rewriting, so they return a future failed with a
		// ChannelException while an overlay is being selected or the hub-information chain is
		// active.
		if (ir == 14 /* select overlay */ || ir == 0xc /* user0 */ && sel == DataChain.HUBINFO) {
			SimpleFuture<ByteBuffer> future = new SimpleFuture<ByteBuffer>();
			future.setException(new ChannelException("Not permitted"));
			return future;
		}
		
		return base.accessDrRepeat(length, outOffset, readData, inOffset, compareData, compareMask, expectData, expectMask, stopMask, maxRepeat, flags);
	}

	@Override
	public void cancelStall() {
		base.cancelStall();
	}

	@Override
	public void testLogicReset() throws ChannelException {
		base.testLogicReset();
	}

	private DataChain pickDataChain(int ov) {
		switch (ov) {
		case 0: return DataChain.HUBINFO;
		}
		return DataChain.UNKNOWN;
	}

	private Future<ByteBuffer> hubInfoRead(ByteBuffer read, int numberOfReads) throws ChannelException {
		while (numberOfReads > 0) {
			// On a fresh read nothing is buffered yet, so the loop fetches first and drains the
			// buffer on its next pass.
			if (romIndex > 0) {
				do {
					if (!nextHubInfo.hasRemaining()) break;
					read.put(nextHubInfo.get());
				} while (--numberOfReads != 0);
				if (numberOfReads == 0) break;
			}

			// force a hubinfo to be scanned into the buffer
			nextHubInfo.clear();
			boolean underflowPossible = romIndex == 0;
			if (underflowPossible) {
				nextFake = 1;
			}
			try {
				// Rounds the remaining reads up to whole eight-byte entries, capped at the buffer
				// size: 5 reads request 8, and 300 request 256.
				int request = Math.min(nextHubInfo.capacity(), (numberOfReads+7)&~7);
				base.accessDrAsync(4, 0, null, 0, nextHubInfo, request).get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				SimpleFuture<ByteBuffer> exc = new SimpleFuture<ByteBuffer>();
				exc.setException(e);
				return exc;
			} catch (ExecutionException e) {
				SimpleFuture<ByteBuffer> exc = new SimpleFuture<ByteBuffer>();
				exc.setException(e.getCause());
				return exc;
			}
			nextHubInfo.flip();

			// replace entries that are not whitelisted with fake ones;
			// on a fresh read the first entry is left unchanged
			for (int i = (underflowPossible)?8:0; i < nextHubInfo.limit(); i += 8) {

				// Each entry is eight bytes read little-endian, so shrink puts the first byte's
				// nibble into the lowest nibble of v.
				long d = nextHubInfo.getLong(i);
				int v = shrink(d);

				// An entry is kept when bits 8 to 25 of the packed value are in the whitelist; for
				// v = 0x00123400 that field is 0x1234.
				if (!whitelist.contains(0x3ffff&(v>>8))) {
					// Fake number 1 becomes stretch(1): its first byte holds 1 and the other seven
					// hold 0, so its checked field is 0.
					nextHubInfo.putLong(i, stretch(nextFake++));
				}
			}

			romIndex += nextHubInfo.limit();
		}

		return new SimpleFuture<ByteBuffer>(read);
	}

	private int decodeBuffer(ByteBuffer write) {

		if (write == null) return 0;

		int result = 0;
		for (int i=0; i<write.remaining() && i<4; i++) {
			// Builds up to four bytes little-endian from the current position without moving it;
			// the bytes 0x02, 0x01 give 0x0102.
			result |= (0xff & write.get(write.position()+i))<<(8*i);
		}

		return result;
	}

	// packs the low nibble of each of the 8 bytes into one int
	private int shrink(long d) {
		
		int v = 0;
		for (int j=0;j<8;j++) {
			// The top byte of d is handled first, so the byte stored last in the entry ends up in
			// the top nibble of the result.
			v = (v<<4)|(int) ((d>>56)&0xf);
			d = d<<8;
		}
		return v;
	}

	// spreads the 8 nibbles of an int over the low nibbles of 8 bytes
	private long stretch(int v) {

		long d = 0;
		for (int j=0;j<8;j++) {
			// Reverses shrink, so shrink(stretch(x)) equals x for any int x.
			d=(d<<8)|((v>>28)&0xf);
			v=v<<4;
		}
		return d;
	}

	@Override
	public void setScanFlags(UnusedBits unusedBits, boolean exactLength) {
		base.setScanFlags(unusedBits, exactLength);
	}

	@Override
	public void runTestIdle(int cycles) throws ChannelException {
		base.runTestIdle(cycles);
	}

	@Override
	public void delay(int microseconds) throws ChannelException {
		base.delay(microseconds);
	}

	@Override
	public Future<Void> watchDr(int length, int offset, ByteBuffer buffer, int flipCount, ByteBuffer hits1, ByteBuffer hits2, int bias)
			throws ChannelException, InterruptedException {

		return base.watchDr(length, offset, buffer, flipCount, hits1, hits2, bias);
	}
}
