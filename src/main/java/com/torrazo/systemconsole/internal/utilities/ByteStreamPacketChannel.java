/*
 * Turns a byte stream channel into a packet driver. It hands itself to a PhyPacketHelper, and the
 * create methods return that helper as the packet channel factory. openDriver gets a byte stream
 * channel, either from a given factory or from the node, and starts two threads. One encodes
 * queued send packets onto the output stream. The other reads input bytes and decodes them into
 * response packets for each channel id. Both threads share one PacketStreamEncoder. closeDriver
 * stops the threads and closes the stream, and it expects openDriver to have set channel.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.phyhelper.IPacketDriver;
import com.torrazo.systemconsole.internal.core.phyhelper.ISendPacket;
import com.torrazo.systemconsole.internal.core.phyhelper.PacketStreamEncoder;
import com.torrazo.systemconsole.internal.core.phyhelper.PhyPacketHelper;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ByteStreamPacketChannel implements IPacketDriver {

	/** Enables and disables channels at the far end of the byte stream. */
	public interface IByteStreamHelper {
		Future<Void> enableChannels(List<Integer> channels, boolean enable);
	}

	private final ISystemNode node;
	private IByteStreamChannelFactory factory;
	private IByteStreamHelper helper;
	private final PhyPacketHelper packetHelper;
	private final PacketStreamEncoder encoder = new PacketStreamEncoder(false);

	private IByteStreamChannel channel;

	private ExecutorService executor;

	private Future<?> downStatus, upStatus;

	private DownRunner downRunner;

	private UpRunner upRunner;

	/**
	 * The byte stream factory is not looked up here. openDriver finds it through the node each
	 * time it opens.
	 */
	public static IPacketChannelFactory create(ISystemNode node) {
		ByteStreamPacketChannel bspc = new ByteStreamPacketChannel(node);
		return bspc.packetHelper;
	}

	public static IPacketChannelFactory create(IByteStreamChannelFactory factory) {
		return create(factory, null);
	}

	/**
	 * The helper may be null, and then enableChannels returns null instead of a Future.
	 */
	public static IPacketChannelFactory create(IByteStreamChannelFactory factory, IByteStreamHelper helper) {
		ByteStreamPacketChannel bspc = new ByteStreamPacketChannel(null);
		bspc.factory = factory;
		bspc.helper = helper;
		return bspc.packetHelper;
	}

	private ByteStreamPacketChannel(ISystemNode node) {
		this.node = node;

		this.packetHelper = new PhyPacketHelper(this);
	}

	@Override
	public void openDriver() throws Exception {
		// A factory given to create takes precedence. The node is asked only when none was given.
		IByteStreamChannelFactory factory = this.factory != null ? this.factory
				: node.getInterface(IByteStreamChannelFactory.class);
		if (factory == null) {
			throw new ChannelException(
					"No IByteStreamChannelFactory when expected");
		}
		channel = factory.create(Collections.emptyList());

		OutputStream down = channel.getOutput();
		InputStream up = channel.getInput();

		downRunner = new DownRunner(down);
		upRunner = new UpRunner(up);
		// Uses one thread for each runner, so the blocking read and the writes never wait on each
		// other.
		executor = Executors.newFixedThreadPool(2);

		downStatus = executor.submit(downRunner);
		upStatus = executor.submit(upRunner);
	}

	@Override
	public void closeDriver() {
		// The runners are marked done before shutdownNow interrupts them. A runner woken from a
		// blocked read then sees done and ignores the exception instead of reporting a failure.
		if (executor != null) {
			downRunner.finish();
			upRunner.finish();
			executor.shutdownNow();
			executor = null;
			cancelFutureAndWait(downStatus);
			downStatus = null;
			cancelFutureAndWait(upStatus);
			upStatus = null;
		}
		channel.close();
		channel = null;
	}

	/**
	 * Cancels with interruption. get on a cancelled future throws CancellationException, which is
	 * treated as normal.
	 */
	private void cancelFutureAndWait(Future<?> future) {
		boolean mayInterruptIfRunning = true;
		try {
			if (future != null) {
				future.cancel(mayInterruptIfRunning);
				future.get();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see it.
			Thread.currentThread().interrupt();
		} catch (CancellationException e) {
			// OK: already cancelled
		} catch (ExecutionException e) {
			// OK: most likely already threw exception and handled
		}
	}

	@Override
	public Future<Void> enableChannels(List<Integer> cids, boolean enabled) {
		// no-op for byte streams without a helper
		return helper != null ? helper.enableChannels(cids, enabled) : null;
	}

	@Override
	public void lock(boolean lock) {
		// no-op for byte streams
	}

	/**
	 * Calls step until finish is called. Any exception ends the loop, and it is passed to
	 * packetHelper.failed only when the runner is not finishing and the exception is not an
	 * interruption.
	 */
	abstract class BsRunner implements Runnable {
		private volatile boolean done;

		void finish() {
			done = true;
		}

		@Override
		public void run() {
			try {
				while (!done) {
					step();
				}
			} catch (Exception e) {
				if (done) {
					// ignore
				} else if (e instanceof InterruptedException) {
					// Ignore
				} else if (e instanceof InterruptedIOException) {
					// ignore
				} else {
					packetHelper.failed(e);
				}
			}
		}

		protected abstract void step() throws Exception;
	}

	class DownRunner extends BsRunner implements Runnable {

		private final OutputStream down;

		public DownRunner(OutputStream down) {
			this.down = down;
		}

		@Override
		public void step() throws Exception {
			// The first call passes true and later calls pass false. Every packet obtained in this
			// step is written before a single flush.
			ISendPacket rawPacket = packetHelper.getSendPacket(true);
			if (rawPacket == null) {
				// none available, try again on the next step
				return;
			}
			do {
				ByteBuffer data =
						encoder.encode(rawPacket.getChannel(),
								rawPacket.getData());
				// Writes just the buffer's remaining bytes from its backing array, offset by
				// arrayOffset plus position. This needs an array-backed buffer.
				down.write(data.array(), data.arrayOffset() + data.position(),
						data.remaining());

				rawPacket = packetHelper.getSendPacket(false);
			} while (rawPacket != null);

			down.flush();
		}
	}

	class UpRunner extends BsRunner implements Runnable {

		private final InputStream up;
		private final byte[] buffer = new byte[2048];

		/**
		 * Sends decoded data back to packetHelper by channel id. The decoder also asks it how many
		 * bytes each channel expects.
		 */
		private final PacketStreamEncoder.IDecodeCallbacks decodeCallbacks =
				new PacketStreamEncoder.IDecodeCallbacks() {

			@Override
			public int getExpectedReceiveSize(int cid) {
				return packetHelper.getExpectedReceiveSize(cid);
			}

			@Override
			public void processResponsePacket(int cid, ByteBuffer data) {
				packetHelper.processResponsePacket(data, cid);
			}

		};

		public UpRunner(InputStream up) {
			this.up = up;
		}

		@Override
		public void step() throws Exception {
			int n = up.read(buffer);
			// A return of -1 (end of stream) or 0 is treated as a closed input. The exception ends
			// this runner and is reported unless the driver is closing.
			if (n <= 0) {
				throw new ChannelClosedException("Input closed");
			}
			encoder.decode(buffer, 0, n, decodeCallbacks);
		}

	}
}
