package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJIRecord;
import com.torrazo.systemconsole.lightclient.IJtagRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.quickserver.net.server.DataMode;
import org.quickserver.net.server.DataType;
import org.quickserver.net.server.QuickServer;

/** Implements the System Console RPC interface and the Jtag Server service
 * thereon. */
public class SystemConsoleServer {

	/** The session object, in which everything happens. */
	private final ISystemConsole sys;

	/** Allows the connection to trigger shutdown. Shared by all clients. */
	private final ExitDelegate exitDelegate;

	/** The address to bind, or <tt>null</tt> if anything is OK. */
	private final String addr;

	/** The port to bind, or <tt>0</tt> if anything is OK. */
	private final int port;

	private final boolean jtagServer;
	
	/** The QuickServer instance used to handle everything. */
	private final QuickServer server;

	/** Construct the server, but <i>do not</i> start it (<tt>start()</tt> ensures that). */
	SystemConsoleServer(ISystemConsole sys, boolean jtagServer) {
		this(sys, jtagServer, jtagServer);
	}

	/**
	 * Construct the server object, but do not actually start anything (that is
	 * the <tt>start()</tt> API). This constructor is for testing, and passes
	 * <code>true</code> for <code>testMode</code>.
	 * 
	 * @param sys
	 *            The ISystemConsole on which this serves
	 * @param callExit
	 *            Whether the exit countdown thread runs
	 */
	SystemConsoleServer(ISystemConsole sys, boolean callExit, boolean jtagServer) {
		this(sys, new ExitDelegate(callExit, true), "127.0.0.1", 0, jtagServer);
	}

	/**
	 * Construct the server object, but do not actually start anything (that is
	 * the <tt>start()</tt> API).
	 */
	public SystemConsoleServer(ISystemConsole sys, ExitDelegate ed, String addr, int port, boolean jtagServer) {
		this.sys = sys;
		this.exitDelegate = ed;
		this.addr = addr;
		this.port = Math.max(port, 0);
		this.jtagServer = jtagServer;

		server = new QuickServer();
	}
	
	/** Starts the server, returning the actual port used, or zero on failure. */
	public int start() throws IOException {
		
		server.getBasicConfig().getObjectPoolConfig().getThreadObjectPoolConfig().
			setInitSize(1);
		
		if (!jtagServer) {
			server.setClientBinaryHandler(SystemConsoleClientCommandHandler.class
					.getCanonicalName());
			server.setClientCommandHandler(SystemConsoleClientCommandHandler.class
					.getCanonicalName());
		} else {
			server.setClientBinaryHandler(JtagServerClientHandler.class.getCanonicalName());
			server.setClientCommandHandler(JtagServerClientHandler.class.getCanonicalName());
		}
		server.setClientData(SystemConsoleClientData.class.getCanonicalName());
		server.setDefaultDataMode(DataMode.BINARY, DataType.IN);
		server.setDefaultDataMode(DataMode.BINARY, DataType.OUT);
		String name = "System Console RPC";
		if (jtagServer) {
			name = "SystemConsole secondary JTAG server";
		}
		server.setName(name);
		server.setServerBanner("");

		if (addr != null) {
			server.setBindAddr(addr);
		}
		server.setPort(port);

		List<Object> storeObjects = new ArrayList<Object>();
		storeObjects.add(sys);
		storeObjects.add(exitDelegate);
		if (jtagServer) {
			storeObjects.add(JtagServerClientHandler.SystemConsoleJtagChainProvider.create(sys));
		}
		server.setStoreObjects(
				storeObjects.toArray(new Object[storeObjects.size()]));

		// Logging configuration
		server.setLoggingLevel(Level.FINEST);

		// No inactivity timeout for connections.
		server.setTimeout(-1);
		// Allow at most 10 simultaneous clients.
		server.setMaxConnection(10);

		if (!server.startService()) {
			return 0;
		}
		int tcpPort = server.getPort();
		
		if (jtagServer && !exitDelegate.testMode) {
			final AJIRecord jtagServerRegistration = AJIRecord.create(
					IJtagRecord.Type.JTAGSERVER, new int[] { tcpPort }, name);
			try {
				jtagServerRegistration.publish();
			} catch (AJIRecord.SingletonExistsException e) {
				e.printStackTrace();
				System.exit(1);
			}
			exitDelegate.addRecord(jtagServerRegistration);
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					jtagServerRegistration.tryUnpublish();
				}
			}));
		}
		return tcpPort;
	}

	/** Closes the server. */
	public void close() {
		server.stopService();
	}
	
	/**
	 * Central management class for shutting down SystemConsole. If SystemConsole
	 * is run as an application and all its connections are gone for long
	 * enough, it can shut down.
	 * 
	 * <p>
	 * This should be impervious to multi-threaded use.
	 */
	static class ExitDelegate {
		
		/** Whether the exit countdown thread should run at all. */
		private final boolean runExitThread;
		
		private final boolean testMode;
		
		/** The core JTAG AJI records that are held open. */
		private final List<AJIRecord> records = new ArrayList<AJIRecord>();
		
		/** The number of connected clients.  The exit countdown only
		 * proceeds while this is zero or less. */
		private final AtomicInteger connections = new AtomicInteger();
		
		/** The thread that is driving the exit countdown, or <tt>null</tt>
		 * if none is running. */
		private final AtomicReference<Thread> exitThread = new AtomicReference<Thread>();
		
		/** The value returned by {@link #isExitCalled()}.  Only meaningful
		 * in test mode, where exit is not actually called. */
		private boolean wouldCallExit;
		
		/**
		 * @param runExitThread
		 *            whether the {@link #exitThread} should run
		 * @param testMode
		 *            whether to skip calling exit and use a shorter countdown
		 */
		ExitDelegate(boolean runExitThread, boolean testMode) {
			this.runExitThread = runExitThread;
			this.testMode = testMode;
			// Start with a two-minute countdown to let the system settle.
			startExitCountdown(120000);
		}

		/** Adds a registered service record so that the application can control it. */
		void addRecord(AJIRecord record) {
			records.add(record);
		}

		/** Called as a connection comes in. */
		void connectionOpened() {
			connections.incrementAndGet();
			// Just in case...
			Thread t = exitThread.get();
			if (t != null) {
				t.interrupt();
			}
		}
		
		/** Called when a connection finally goes away.  Starts the countdown, so this
		 * would do nasty things if client accesses were ever asynchronous. */
		void connectionClosed() {
			if (0 == connections.decrementAndGet()) {
				startExitCountdown(testMode ? 5000 : 30000);
			}
		}
		
		/** Start the countdown thread. */
		private void startExitCountdown(final int msDelay) {
			if (runExitThread && !wouldCallExit) {
				Thread thread = new Thread("Exit countdown") {
					@Override
					public void run() {
						do {
							try {
								runExitThread(msDelay);
							} catch (InterruptedException e) {
								// Ignore, the connections value has been updated, so we see it below.
							} finally {
								exitThread.compareAndSet(Thread.currentThread(), null);
							}
						} while (false == connections.get() > 0 
								&& !wouldCallExit
								&& exitThread.compareAndSet(null, Thread.currentThread()));
					}
				};
				if (exitThread.compareAndSet(null, thread)) {
					thread.start();
				}
			}
		}
		
		/** Wait for the countdown, then call exit. */
		private void runExitThread(int msDelay) throws InterruptedException {
			Thread.sleep(msDelay);
			while (true) {
				if (connections.get() > 0) {
					return;
				}
				AJIRecord record = null;
				for (AJIRecord r : records) {
					if (r.getType() == IJtagRecord.Type.SYSTEMCONSOLE) {
						record = r;
					}
				}
				if (record == null || record.tryUnpublish()) {
					break;
				}
				// The record could not be unpublished yet, so wait and retry.
				Thread.sleep(10000);
			}
			if (connections.compareAndSet(0, Integer.MIN_VALUE)) {
				// Expiry success!!!
				if (!testMode) {
					System.exit(0);
				}
				wouldCallExit = true;
			}
		}
		
		/** Returns whether exit has been called.  Intended only for debugging
		 * and assertions. */
		boolean isExitCalled() {
			return wouldCallExit;
		}
	}

	/** Returns whether exit is about to be called.  Intended only for debugging
	 * and assertions. */
	boolean isExitCalled() {
		return exitDelegate.isExitCalled();
	}
}
