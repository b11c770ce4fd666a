package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.Serializer;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.tcl.interpreter.parser.NativeTclParser;
import com.torrazo.utilities.TclUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.quickserver.net.server.ClientData;
import org.quickserver.net.server.ClientHandler;

/** Client data object used by every {@link SystemConsoleClientCommandHandler}
 * instance to store important state.
 * 
 * This is an inner component which should never be used directly. */
public class SystemConsoleClientData implements ClientData, IResponseHandler {

	/** Serial UID for this class. */
	private static final long serialVersionUID = 1L;

	/** The next client ID to allocate. */
	private static AtomicInteger nextId = new AtomicInteger(1);
	
	/** Delegate for exiting the application.  Shared by all clients. */
	SystemConsoleServer.ExitDelegate exitDelegate;

	/** Will be set when the client connects. */
	ScriptEngine engine;
	/** Receives output in text mode. */
	ByteArrayOutputStream stdout;
	/** Receives output in text mode. */
	ByteArrayOutputStream stderr;

	/** Current {@link ICommandHandler} handling incoming data.  Can be 
	 * switched in order to switch the protocol halfway through a connection. */
	private final AtomicReference<ICommandHandler> rh = new AtomicReference<ICommandHandler>();
	/** Was there any executeCommand() seen yet? This influences the message we send. */
	private boolean firstCommand;
	/** The selected package version, after a <tt>package require systemconsole X.Y</tt>.
	 * Zero until so. */
	private float packageSelected;

	/** Are we done? */
	volatile boolean isDone;

	ISystemConsole sysc;
	
	/** The outgoing socket for this client. */
	private ClientHandler ch;

	private static final String INTERIM_RESPONSE = 
			"# Multi-line command, send } or \" to terminate\r\n";
	private static final String NEED_PACKAGE = 
			"# First command must be: package require systemconsole <version>\r\n";

	/** Connect to client.
	 * @param sysc the session, which can be used to execute tasks and such like
	 * @param exitDelegate the delegate shared with the entire application, which can
	 * 			be signalled to make the application terminate */
	void gotConnected(final ClientHandler handler, final ISystemConsole sysc,
			SystemConsoleServer.ExitDelegate exitDelegate) {
		this.exitDelegate = exitDelegate;
		final SyncInfoRequest<Void> done = new SyncInfoRequest<Void>();
		sysc.addTask(new SystemTask(TaskPriority.STARTUP) {
			@Override
			public void run() {
				// runs in the "system thread"
				connectedSystemThreadTask(handler, sysc);
				done.processInfo(null, null);
			}
		});
		// Wait for the client to be connected
		try {
			done.getInfo();
		} catch (Exception e) {
			// Nothing can really be done
			SystemConsole.logSevere(e.getMessage(), e);
		}
	}
	
	/** Task to run when we're connected, executed in the "system thread". */
	protected void connectedSystemThreadTask(ClientHandler handler, ISystemConsole sysc) {
		int id = nextId.getAndIncrement();
		String threadName = "Tcl Event Queue (id " + id;
		Socket socket = handler.getSocket();
		if (socket != null) {
			try {
				String remoteAddr = socket.getInetAddress().toString();
				int remotePort = socket.getPort();
				threadName += String.format(": %s.%d", remoteAddr, remotePort);
			} catch (Exception e) {
				// Ignore, just go with ID
			}
		}
		threadName += ")";
		ScriptEngine e = new ScriptEngine(sysc, true, id, Collections.emptyList(), threadName);
		ByteArrayOutputStream stdout = new ClientOutputStream();
		ByteArrayOutputStream stderr = new ClientOutputStream();
		engine = e;
		this.stdout = stdout;
		this.stderr = stderr;
		rh.set(new TextHandler());
		firstCommand = true;
		packageSelected = 0.0f;
		this.sysc = sysc;
		e.setChannel("stdout", stdout);
		e.setChannel("stderr", stderr);
		// Register the per-connection commands.
		try {
			List<ICommand> cmds = AnnotationParser.parseClassForCommands(null, 
					ClientCommands.class, new ClientCommands(), null);
			e.addLocalCommands(cmds);
		} catch (Exception ee) {
			// It must not fail, but try to go on anyway...
		}
		// Now consider me to be "ready"
		e.scriptEngineReady();
	}

	/** Output buffer whose writes are synchronized. */
	class ClientOutputStream extends ByteArrayOutputStream {
		@Override
		public synchronized void write(int b) {
			super.write(b);
		}
		@Override
		public synchronized void write(byte[] b, int off, int len) {
			super.write(b, off, len);
		}
	}

	/** The public API commands that the per-connection engine exposes. */
	@SuppressWarnings("unused")
	public class ClientCommands {
		/** The "package require" command. */
		@ISystemPlugin.Command(name="::systemconsole::select_package", nodeless=true, threadSafe=true)
		public void selectPackage(float version) {
			if (packageSelected == 0.0f)
				packageSelected = version;
		}
		/** The "exit" command. */
		@ISystemPlugin.Command(name="_exit",nodeless=true, requiredParams=0, threadSafe=true)
		public void exit(Integer code) {
			isDone = true;
		}
		/** Switches the entire Tcp connection over to binary mode. */
		@ISystemPlugin.Command(name="enable_binary_protocol", nodeless=true, paramNames={"channelPath"})
		public String enableBinaryProtocol(String path) throws Exception {
			return doEnableBinaryProtocol(path);
		}
	}
	
	public String doEnableBinaryProtocol(String path) throws Exception {
		ISystemFilesystem fs = sysc.getVirtualFilesystem();
		ISystemNode claimedNode = fs.findPath(path);
		List<String> types = engine.getServiceBroker().getIChannelTypes(claimedNode);
		if (types != null && types.size() == 1) {
			String type = types.get(0);
			IChannel delegate = engine.getServiceBroker().getIChannel(type, claimedNode);
			if (delegate == null) {
				throw new Exception(String.format("Node at path %s does not have a channel of type %s", 
						path, type));
			}
			ICommandHandler raw;
			if (delegate instanceof IByteStreamChannel) {
				raw = new ByteStreamAdapter(this, (IByteStreamChannel)delegate);
			} else {
				raw = makeRawAdapter(type, delegate);
			}
			setReceiveHandler(raw);
			engine.getServiceBroker().detachChannel(type, claimedNode);
		} else {
			throw new Exception(String.format("No node at path %s", path));
		}
		return "OK";
	}

	/** Set up a RawAdapter for this class and channel type.  If it's not possible, throw an
	 * Exception describing the problem.
	 * @param type the channel type that we need an adapter to
	 * @param delegate an instance of the delegate channel
	 * @return the adapter
	 * @throws Exception if an adapter can't be created */
	private RawAdapter makeRawAdapter(String type, IChannel delegate) throws Exception {
		Class<? extends Serializer> serClass = engine.getServiceBroker().getSerializerClass(type);
		if (serClass == null) {
			throw new Exception(String.format("Channel type %s is not supported for binary access",
					type));
		}
		Serializer ser;
		try {
			Class<? extends IChannel> delegateChannel = null;
			for (Class<?> iface : delegate.getClass().getInterfaces()) {
				if (IChannel.class.isAssignableFrom(iface)) {
					delegateChannel = classCast(iface, IChannel.class);
					break;
				}
			}
			Constructor<? extends Serializer> ctor = serClass.getConstructor(delegateChannel);
			ser = ctor.newInstance(delegate);
		} catch (Exception e) {
			throw new Exception(String.format(
					"Internal error setting up binary access for type %s", type));
		}
		try {
			ser.checkSerialiseIsSafe();
		} catch (Exception e) {
			throw new Exception(String.format(
					"Channel can't be converted to binary - %s", e.getMessage()));
		}
		return new RawAdapter(this, ser);
	}
	/** Unchecked cast of a class object to a channel class type. */
	@SuppressWarnings("unchecked")
	private <T extends IChannel>Class<T> classCast(Class<?> clazz, Class<T> cc) {
		return (Class<T>)clazz;
	}

	/** Disconnect from client. */
	void lostConnection() {
		engine.dispose();
		rh.get().close();
		engine = null;
		stdout = null;
		stderr = null;
	}

	/** Set the {@link ICommandHandler} that handles binary data. */
	void setReceiveHandler(ICommandHandler receiveHandler) {
		if (rh == null) {
			throw new NullPointerException();
		}
		rh.set(receiveHandler);
	}

	/** Called by the server's implementation of the {@link ClientCommandHandler} when
	 * binary content comes in.  This is the TextHandler if text mode, or the RawAdapter
	 * if the client enabled it.
	 * @param sccch the client command handler
	 * @param handler the socket handler
	 * @param cmd data received from the client
	 * @throws IOException */
	void handleBinary(SystemConsoleClientCommandHandler sccch, ClientHandler handler, byte[] cmd) throws SocketTimeoutException, IOException {
		this.ch = handler;
		ByteBuffer in = ByteBuffer.wrap(cmd);
		while (in.hasRemaining()) {
			try {
				rh.get().handleBinary(in);
			} catch (Throwable t) {
				SystemConsole.logSevere(t.getMessage(), t);
				isDone = true;
			}
		}
		if (isDone) {
			handler.closeConnection();
		}
	}

	/** Handles text-mode input.  Send a string to the actual executor, and send the
	 * responses back over the wire.  This is used to build a TCP "RPC" mechanism for
	 * other facilities. */
	class TextHandler implements ICommandHandler {

		private final NativeTclParser parser = new NativeTclParser();
		/** Holds the combined text as it builds up... */
		private final StringBuilder partialCmnd = new StringBuilder();
		/** Holds the raw bytes of the current line until it is complete. */
		private final ByteArrayOutputStream partialLine = new ByteArrayOutputStream();

		@Override
		public void close() {
		}

		@Override
		public void handleBinary(ByteBuffer in) throws IOException {
			boolean needInterimResponse = false;
			while (in.hasRemaining()) {
				byte b = in.get();
				partialLine.write(b);
				if (b == '\n') {
					partialCmnd.append(new String(partialLine.toByteArray(), StandardCharsets.UTF_8));
					partialLine.reset();
					String cmnd = partialCmnd.toString();
					if (parser.getCommandEndingInNewline(cmnd) == null) {
						needInterimResponse = true;
						continue;
					}
					needInterimResponse = false;
					executeCommand(cmnd);
					partialCmnd.setLength(0);
					return; // remaining data is handled by the caller's next pass
				}
			}
			if (needInterimResponse) {
				ch.sendClientBinary(INTERIM_RESPONSE.getBytes());
			}
		}

		@Override
		public void activate() {
		}

	}
	
	/** Execute a command and write the response to the client. */
	public void executeCommand(String command) throws IOException {
		String returnTcl = executeTclCommand(command);
		if (firstCommand && (packageSelected == 0.0f)) {
			firstCommand = false;
			returnTcl = NEED_PACKAGE + returnTcl;
		}
		ch.sendClientBinary(returnTcl.getBytes());
		if (! ( rh.get() instanceof TextHandler)) {
			rh.get().activate();
		}
	}

	String executeTclCommand(String cmd) {
		StringBuilder returnTcl = new StringBuilder();
		try {
			Future<String> response = engine.executeScript(cmd);
			// Blocks until the script has finished.
			String result = response.get();
			// Send back a control script that sets the output back up.
			String stdoutText;
			synchronized (stdout) {
				stdoutText = stdout.toString();
				stdout.reset();
			}
			appendPuts(returnTcl, "stdout", stdoutText);
			String stderrText;
			synchronized (stderr) {
				stderrText = stderr.toString();
				stderr.reset();
			}
			appendPuts(returnTcl, "stderr", stderrText);
			returnTcl.append("return " + TclUtilities.tclQuote(result) + "\n");
		} catch (Throwable t) {
			returnTcl.append("error " + TclUtilities.tclQuote(t.toString()) + "\n");
		} finally {
			if (rh.get() instanceof TextHandler) {
				// If we're not about to switch to binary mode, stop the client from complaining.
				returnTcl.append("\ntcl>\n");
			}
		}
		return returnTcl.toString();
	}

	private void appendPuts(StringBuilder returnTcl, String channel, String text) {
		if (text.length() == 0) {
			return;
		}
		String[] lines = text.split("(\\r)?\\n");
		for (String line : lines) {
			returnTcl.append("puts ").append(channel).append(' ').
				append(TclUtilities.tclQuote(line)).append('\n');
		}
	}
	
	/** Outgoing byte stream interface. */
	@Override
	public void handleBinary(ByteBuffer data) throws IOException {
		ch.sendClientBinary(data.array(), data.position()+data.arrayOffset(), data.remaining());
	}

	/** Command handler interface - abstracts the switch between text and binary mode. */
	interface ICommandHandler {
		void close();
		void handleBinary(ByteBuffer in) throws IOException;
		void activate();
	}
}
