/* Stand-in for the QuickServer library (not the real QuickServer): a small plain-socket server
 * with only the members the console's app package calls. */
package org.quickserver.net.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;

/** One connected client: runs the connect event, then passes what the client sends to the
 * binary handler (BINARY input mode) or, line by line, to the command handler (STRING). */
public class ClientHandler implements Runnable {

	private final QuickServer server;
	private final Socket socket;
	private final ClientData clientData;
	private final InputStream in;
	private final BufferedOutputStream out;
	private volatile boolean closing;

	ClientHandler(QuickServer server, Socket socket, ClientData clientData) throws IOException {
		this.server = server;
		this.socket = socket;
		this.clientData = clientData;
		in = socket.getInputStream();
		out = new BufferedOutputStream(socket.getOutputStream());
		if (server.timeout > 0) {
			socket.setSoTimeout(server.timeout);
		}
	}

	public QuickServer getServer() {
		return server;
	}

	public ClientData getClientData() {
		return clientData;
	}

	public Socket getSocket() {
		return socket;
	}

	public InputStream getInputStream() {
		return in;
	}

	public BufferedOutputStream getBufferedOutputStream() {
		return out;
	}

	public void sendClientBinary(byte[] data) throws IOException {
		sendClientBinary(data, 0, data.length);
	}

	public void sendClientBinary(byte[] data, int offset, int length) throws IOException {
		synchronized (out) {
			out.write(data, offset, length);
			out.flush();
		}
	}

	/** Ends the connection: reading stops and closingConnection is sent instead of lostConnection. */
	public void closeConnection() {
		closing = true;
		try {
			socket.shutdownInput();
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	public void run() {
		server.logger.fine("Client connected: " + socket.getRemoteSocketAddress());
		try {
			if (!server.banner.isEmpty()) {
				sendClientBinary(server.banner.getBytes(StandardCharsets.ISO_8859_1));
			}
			if (server.eventHandler != null) {
				server.eventHandler.gotConnected(this);
			}
			if (server.getDataMode(DataType.IN) == DataMode.BINARY) {
				byte[] buffer = new byte[8192];
				int n;
				while (!closing && (n = in.read(buffer)) >= 0) {
					if (n > 0) {
						server.binaryHandler.handleBinary(this, Arrays.copyOf(buffer, n));
					}
				}
			} else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
				String line;
				while (!closing && (line = reader.readLine()) != null) {
					server.commandHandler.handleCommand(this, line);
				}
			}
		} catch (SocketTimeoutException e) {
			// A read timeout here only logs and ends the connection, without writing anything to
			// the client, unlike QuickServer, which first sends the client its configured timeout
			// message.
			server.logger.fine("Client timed out: " + socket.getRemoteSocketAddress());
			closing = true;
		} catch (Exception e) {
			if (!closing) {
				server.logger.log(Level.FINE, "Client connection error", e);
			}
		} finally {
			try {
				if (server.eventHandler != null) {
					if (closing) {
						server.eventHandler.closingConnection(this);
					} else {
						server.eventHandler.lostConnection(this);
					}
				}
			} catch (Exception e) {
				server.logger.log(Level.WARNING, "Client event handler failed", e);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
			server.clients.remove(this);
			server.logger.fine("Client closed: " + socket.getRemoteSocketAddress());
		}
	}
}
