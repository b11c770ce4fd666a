/* Stand-in for the QuickServer library (not the real QuickServer): a small plain-socket server
 * with only the members the console's app package calls. */
package org.quickserver.net.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Accepts clients on one port and serves each on a pooled thread through the configured
 * handler classes; each client gets a new instance of the client data class. */
public class QuickServer {

	/** Thread pool settings: the pool starts with initSize threads. */
	public static class PoolConfig {
		private int initSize = 0;

		public void setInitSize(int initSize) {
			this.initSize = initSize;
		}
	}

	public static class ObjectPoolConfig {
		private final PoolConfig threadConfig = new PoolConfig();

		public PoolConfig getThreadObjectPoolConfig() {
			return threadConfig;
		}
	}

	public static class BasicConfig {
		private final ObjectPoolConfig objectPoolConfig = new ObjectPoolConfig();

		public ObjectPoolConfig getObjectPoolConfig() {
			return objectPoolConfig;
		}
	}

	final Logger logger = Logger.getLogger(QuickServer.class.getName());
	private final BasicConfig basicConfig = new BasicConfig();
	private final EnumMap<DataType, DataMode> dataModes = new EnumMap<DataType, DataMode>(DataType.class);
	final Set<ClientHandler> clients = ConcurrentHashMap.newKeySet();
	private String binaryHandlerClass, commandHandlerClass, clientDataClass;
	ClientBinaryHandler binaryHandler;
	ClientCommandHandler commandHandler;
	ClientEventHandler eventHandler;
	private String name = "QuickServer";
	String banner = "";
	private String bindAddr;
	private int port;
	private Object[] storeObjects;
	int timeout = 0;
	private int maxConnection = -1;
	private ServerSocket serverSocket;
	private ThreadPoolExecutor pool;

	public QuickServer() {
		dataModes.put(DataType.IN, DataMode.STRING);
		dataModes.put(DataType.OUT, DataMode.STRING);
	}

	public BasicConfig getBasicConfig() {
		return basicConfig;
	}

	public void setClientBinaryHandler(String className) {
		binaryHandlerClass = className;
	}

	public void setClientCommandHandler(String className) {
		commandHandlerClass = className;
	}

	public void setClientData(String className) {
		clientDataClass = className;
	}

	public void setDefaultDataMode(DataMode mode, DataType type) {
		dataModes.put(type, mode);
	}

	DataMode getDataMode(DataType type) {
		return dataModes.get(type);
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Text sent to each client as it connects; empty sends nothing. */
	public void setServerBanner(String banner) {
		this.banner = banner;
	}

	public void setBindAddr(String bindAddr) {
		this.bindAddr = bindAddr;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setStoreObjects(Object[] storeObjects) {
		this.storeObjects = storeObjects;
	}

	public Object[] getStoreObjects() {
		return storeObjects;
	}

	public void setLoggingLevel(Level level) {
		logger.setLevel(level);
	}

	/** Read timeout in ms for each client; zero or less means none. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Most clients served at once; more are closed on arrival. Negative means no limit. */
	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	/** The bound port once started (the real one when 0 was asked for), else the set port. */
	public int getPort() {
		ServerSocket ss = serverSocket;
		return (ss != null) ? ss.getLocalPort() : port;
	}

	/** Binds and starts accepting clients. Returns false if the handlers can't be made or the
	 * port can't be bound. */
	public synchronized boolean startService() {
		if (serverSocket != null) {
			return false;
		}
		try {
			commandHandler = (ClientCommandHandler) newInstance(commandHandlerClass);
			binaryHandler = binaryHandlerClass == null ? null : binaryHandlerClass.equals(commandHandlerClass)
					? (ClientBinaryHandler) commandHandler : (ClientBinaryHandler) newInstance(binaryHandlerClass);
			eventHandler = (commandHandler instanceof ClientEventHandler) ? (ClientEventHandler) commandHandler : null;
			ServerSocket ss = new ServerSocket();
			ss.bind(new InetSocketAddress(bindAddr == null ? null : InetAddress.getByName(bindAddr), port));
			serverSocket = ss;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not start " + name, e);
			return false;
		}
		int initSize = basicConfig.getObjectPoolConfig().getThreadObjectPoolConfig().initSize;
		pool = new ThreadPoolExecutor(initSize, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		pool.prestartAllCoreThreads();
		Thread acceptor = new Thread(this::acceptClients, name + " on port " + getPort());
		acceptor.start();
		logger.fine(name + " started on port " + getPort());
		return true;
	}

	private Object newInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	private void acceptClients() {
		ServerSocket ss = serverSocket;
		while (ss != null && !ss.isClosed()) {
			Socket socket;
			try {
				socket = ss.accept();
			} catch (IOException e) {
				break;
			}
			try {
				if (maxConnection >= 0 && clients.size() >= maxConnection) {
					logger.warning(name + ": maximum connections reached, refusing " + socket.getRemoteSocketAddress());
					socket.close();
					continue;
				}
				ClientData data = clientDataClass == null ? null : (ClientData) newInstance(clientDataClass);
				ClientHandler handler = new ClientHandler(this, socket, data);
				clients.add(handler);
				pool.execute(handler);
			} catch (Exception e) {
				logger.log(Level.WARNING, name + ": could not serve client", e);
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/** Stops accepting clients and closes those connected. */
	public synchronized void stopService() {
		if (serverSocket == null) {
			return;
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		serverSocket = null;
		for (ClientHandler c : clients) {
			c.closeConnection();
		}
		pool.shutdown();
	}
}
