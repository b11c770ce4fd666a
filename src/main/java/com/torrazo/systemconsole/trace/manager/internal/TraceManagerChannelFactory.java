/*
 * Runs trace capture on top of a capture-channel factory. It lazily opens one capture channel and
 * configures monitors through hardware registers or in-memory virtual registers. It builds a
 * decoder and info map for each monitor in a trace database, and runs a decoder thread that turns
 * captured packets into events and sync records stored in that database. init() opens the channel
 * once and schedules decoder setup. startAll() resets the database, repeats that setup, installs
 * the packet handler and starts the channel. Packets then flow from DataHandler through a queue to
 * decode(). The sync lock guards the virtual register map and channel configuration.
 */
package com.torrazo.systemconsole.trace.manager.internal;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDebugMarker.InfoKey;
import com.torrazo.systemconsole.core.services.IMonitoredNodes;
import com.torrazo.systemconsole.core.services.ISlaveAccess;
import com.torrazo.systemconsole.core.services.ISlaveAccess.ISlaveMapping;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel.ITracePacket;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel.ITracePacketHandler;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannel.TraceCaptureStatus;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannelFactory;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannelFactory.TraceClaim;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.core.services.ITraceTransportAction;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceCaptureDriver;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs;
import com.torrazo.systemconsole.internal.plugin.trace.capture.TraceRegs.CtrlReg;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorDecodeKeys;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorInfoKey;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorSlaveMap;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.ITraceSync;
import com.torrazo.systemconsole.trace.database.internal.TraceDatabase;
import com.torrazo.systemconsole.trace.database.internal.TraceDecoderBroker;
import com.torrazo.systemconsole.trace.database.internal.TraceEvent;
import com.torrazo.systemconsole.trace.database.internal.TraceSync;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannel;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannel.CaptureMode;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannel.Status;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannel.TriggerMode;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannelFactory;
import com.torrazo.utilities.AltString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Published on a node by bind(); every channel returned by create() holds a reference back to this
 * object and so shares its capture channel, packet queue and database.
 */
public final class TraceManagerChannelFactory implements ITraceManagerChannelFactory {

	// synchronizes:
	// - writeMonitor()
	// - readMonitorInternal()
	// - doSetUpDecodersAndMonitorInfo() (virtual register map updates)
	// - startAll()
	// - setTriggerMode()
	private final Object sync = new Object();

	private final TraceCaptureController captureController;
	/**
	 * Flipped once by init(), so channel creation and the first decoder setup happen on the first
	 * call only, even when several callers arrive together.
	 */
	private final AtomicBoolean initDone = new AtomicBoolean();
	/**
	 * Holds the running decoder thread, or null when none runs; startDecodeThread() sets it only
	 * when empty, and the thread clears it on exit.
	 */
	private final AtomicReference<Thread> decoderThread = new AtomicReference<>();

	private final ISystemNode node;
	private final ITraceDatabase db;
	private final Logger logger = Logger
			.getLogger("com.torrazo.debug.core");

	/**
	 * These three statistics are reset on every startDecodeThread() call.
	 */
	private final AtomicLong cumulativeTraceUserBytesReceived = new AtomicLong();
	private final AtomicLong cumulativeTraceEventsReceived = new AtomicLong();
	private final AtomicLong startTimeInNano = new AtomicLong();

	private static final boolean REPORT_PERFORMANCE = false;

	/**
	 * Seconds to wait for each register read or write to complete.
	 */
	private static final int TIMEOUT = 10;

	long prevTimeStamp = 0;

	private final ITracePacketHandler dataHandler = new DataHandler();

	/**
	 * Unbounded hand-off between the capture channel's packet callback (producer) and the decoder
	 * thread (consumer).
	 */
	private final BlockingQueue<ITracePacket> incomingPackets =
			new LinkedBlockingQueue<>();

	/* map that contains all virtual register values*/
	private final Map<ITraceMonitor, Map<Integer, Integer>> monToVirtualRegisters =
			new HashMap<>();

	/**
	 * Wraps the capture channel factory and lazily opens the capture
	 * channel used for monitor configuration and data capture.
	 */
	static final class TraceCaptureController {
		private final ITraceCaptureChannelFactory factory;
		/**
		 * Replaced only when it is null or no longer open, so an open channel is reused across
		 * captures.
		 */
		private final AtomicReference<ITraceCaptureChannel> traceChannel =
				new AtomicReference<ITraceCaptureChannel>();

		/**
		 * Built on the first getMonitor() call and not rebuilt afterwards.
		 */
		private Map<Integer, ITraceMonitor> idToMonitorMap;

		TraceCaptureController(ITraceCaptureChannelFactory factory) {
			this.factory = factory;
		}

		/**
		 * Opens a new channel only when none exists or the current one is closed; compareAndSet
		 * keeps whichever channel another thread installed first.
		 */
		public void createChannel(List<TraceClaim> claims) throws Exception {
			ITraceCaptureChannel tc = traceChannel.get();
			if (tc == null || !tc.isOpen()) {
				traceChannel.compareAndSet(tc, factory.create(null));
			}
		}

		public List<ITraceMonitor> getMonitors() {
			return factory.getMonitors();
		}

		public ITraceCaptureChannel getTraceChannel() {
			return traceChannel.get();
		}

		/**
		 * Requires createChannel() to have run, since traceChannel.get() is null before that.
		 */
		public Future<Void> writeConfig(ITraceMonitor mon, int regBase,
				List<Integer> data) throws Exception {
			return traceChannel.get().writeConfig(
					mon, regBase, data);
		}

		public Future<List<Integer>> readConfig(ITraceMonitor mon, int regBase,
				int regCount) throws Exception {
			return traceChannel.get().readConfig(
					mon, regBase, regCount);
		}

		/**
		 * Maps a monitor id to its monitor using the id index built from getMonitors(); an id with
		 * no monitor returns null.
		 */
		public ITraceMonitor getMonitor(int id) {
			if (idToMonitorMap == null) {
				idToMonitorMap = new HashMap<>();
				for (ITraceMonitor m : getMonitors()) {
					idToMonitorMap.put(m.getId(), m);
				}
			}
			return idToMonitorMap.get(id);
		}
	}

	/**
	 * Timestamp monitors carry sync data rather than user trace, so getMonitors() and decoder
	 * setup both skip them.
	 */
	private static boolean isSync(ITraceMonitor m) {
		String typeStr = m.getType();
		return TraceCaptureDriver.TIMESTAMP_MONITOR_TYPE.equals(typeStr);
	}


	/**
	 * Creates the manager node with a fresh database, exposes both this factory and the database
	 * as interfaces on it, attaches it under the parent, and publishes a service link for each
	 * interface in the virtual filesystem.
	 */
	public static TraceManagerChannelFactory bind(ISystemConsole sys,
			ISystemNode parentNode, String name, ITraceCaptureChannelFactory tc) {
		  ISystemNode managerNode = new SystemNode(name);
		  TraceDatabase database = new TraceDatabase();
		  TraceManagerChannelFactory manager =
				  new TraceManagerChannelFactory(sys, managerNode, database, tc);
		  managerNode.putInterface(ITraceManagerChannelFactory.class, manager);
		  managerNode.putInterface(ITraceDatabase.class, database);
		  parentNode.addChild(managerNode);
		  ServiceManager.addServiceInstanceLink(
				  sys.getVirtualFilesystem(), managerNode, ITraceManagerChannelFactory.class);
		  ServiceManager.addServiceInstanceLink(
				  sys.getVirtualFilesystem(), managerNode, ITraceDatabase.class);
		  return manager;
	}

	/**
	 * Throws NullPointerException when either the database or the capture factory is null.
	 */
	TraceManagerChannelFactory(ISystemConsole sys, ISystemNode managerNode,
			ITraceDatabase db, ITraceCaptureChannelFactory captureFactory) {
				this.node = managerNode;
				if (db != null && captureFactory != null) {
					this.captureController = new TraceCaptureController(captureFactory);
					this.db = db;
				}
				else {
					throw new NullPointerException();
				}
	}

	@Override
	public Class<ITraceManagerChannel> getFlavour() {
		return ITraceManagerChannel.class;
	}

	ISystemNode getNode() {
		return node;
	}

	public void captureControllerChanged(ITraceCaptureChannelFactory tc) {
	}

	public void removeCaptureController(ITraceCaptureChannelFactory tc) {
	}

	/**
	 * Claims are not examined; each call returns a new channel bound to this shared factory.
	 */
	@Override
	public ITraceManagerChannel create(List<ManagerClaim> claims)
			throws Exception {
		return new TraceManagerChannel(this);
	}

	/**
	 * Order matters: init() guarantees a channel exists, the decoder thread must be waiting before
	 * data arrives, and an already running capture returns early so it is not reset. The packet
	 * handler is installed before start() so no packet is missed, and the queue is cleared first
	 * so packets from an earlier run are not decoded into the fresh database.
	 */
	void startAll(CaptureMode m) throws Exception {
		init();
		startDecodeThread();
		Status s = getStatusInternal();
		if (s != Status.IDLE) {
			return;
		}
		((TraceDatabase) db).init();
		setUpDecodersAndMonitorInfo();
		incomingPackets.clear();
		synchronized (sync) {
			captureController.traceChannel.get().setPacketHandler(dataHandler);

			Map<ITraceCaptureChannel.TraceCaptureKey, Object> flags =
					new EnumMap<ITraceCaptureChannel.TraceCaptureKey, Object>(
							ITraceCaptureChannel.TraceCaptureKey.class);
			// Only STORE_AND_FORWARD adds a flag; any other mode starts with an empty flag map.
			if (m == CaptureMode.STORE_AND_FORWARD) {
				flags.put(ITraceCaptureChannel.TraceCaptureKey.STORE_AND_FORWARD,
						Boolean.TRUE);
			}
			captureController.traceChannel.get().start(flags);
		}
	}

	/**
	 * Stops only the capture channel; the decoder thread keeps waiting on the queue for more
	 * packets.
	 */
	void stopAll() throws Exception {
		captureController.traceChannel.get().stop();
	}

	Status getStatusAll() throws Exception {
		init();
		return getStatusInternal();
	}

	/**
	 * Writes the control register starting from a zero value, so only the trigger-enable field is
	 * set. When enabled, the trigger depth is a fraction of the buffer size; for a 1000-word
	 * buffer PRE gives 100, POST gives 900 and CENTER gives 500.
	 */
	void setTriggerMode(TriggerMode mode) throws Exception {
		init();
		synchronized (sync) {
			EnumMap<TraceRegs.CtrlReg.Fields, Integer> ctrlRegFields =
					new EnumMap<>(CtrlReg.Fields.class);

			int enable = mode != TriggerMode.NONE ? 1 : 0;
			ctrlRegFields.put(CtrlReg.Fields.TRIGGER_ENABLE, enable);

			ITraceCaptureChannel channel = captureController.getTraceChannel();

			CtrlReg ctrlReg = new CtrlReg(0);
			ctrlReg.update(ctrlRegFields);
			ctrlReg.write(channel);

			if (enable == 1) {
				long depth = 0;
				ITraceCaptureChannel captureChannel = captureController.getTraceChannel();
				long bufferSize = captureChannel.getProperty(
						ITraceCaptureChannel.TraceProperty.BUFFER_SIZE , Long.class);
				switch (mode) {
				case PRE:
					depth = bufferSize / 10;
					break;
				case POST:
					depth = (bufferSize * 9) / 10;
					break;
				case NONE :
				case CENTER:
					depth = bufferSize / 2;
					break;
				}
				captureChannel.setProperty(
						ITraceCaptureChannel.TraceProperty.TRIGGER_DEPTH, (int) depth);
			}
		}
	}

	/**
	 * Blocks up to TIMEOUT seconds; a TimeoutException or read failure propagates to the caller.
	 * Only the first returned word is used.
	 */
	int readMonitor(ITraceMonitor monitor, int addr) throws Exception {
		init();
		Future<List<Integer>> future = readMonitorInternal(monitor, addr);
		List<Integer> buf = future.get(TIMEOUT, TimeUnit.SECONDS);
		return buf.get(0);
	}

	/**
	 * Virtual addresses are answered at once from the in-memory map, giving 0 for a monitor or
	 * address never written. Real addresses become a one-register read on the capture channel.
	 */
	Future<List<Integer>> readMonitorInternal(
			ITraceMonitor monitor, int addr) throws Exception {
		if (isVirtualReg(addr)) {
			SimpleFuture<List<Integer>>future = null;
			synchronized (sync) {
				int result = 0;
				Map<Integer, Integer> vRegs =
						monToVirtualRegisters.get(monitor);
				if (vRegs != null) {
					Integer regVal = vRegs.get(addr);
					if (regVal != null) {
						result = regVal;
					}
				}
				future = new SimpleFuture<>(
						Collections.singletonList(result));
			}
			return future;
		}
		else {
			Future<List<Integer>>result = captureController.readConfig(
					monitor, addr, 1);
			return result;
		}
	}

	/**
	 * Internal helper function to see whether we are operating with
	 * a virtual register address.
	 *
	 * @param addr Virtual Register Address
	 * @return true if the address is virtual.
	 */
	static boolean isVirtualReg(int addr) {
		// For example, -1 and -42 are virtual; 0 and above address real monitor registers.
		return addr < 0;
	}

	/**
	 * Refuses any write while capture is running. Virtual registers are only stored in memory and
	 * never reach the device; real writes wait up to TIMEOUT seconds.
	 */
	void writeMonitor(
			ITraceMonitor monitor, int addr, int data) throws Exception {
		init();

		if (getStatusInternal() == Status.RUNNING) {
			String s = "Can not write to the monitor while " +
					"the capture contoller is running";
			logger.warning(s);
			throw new IllegalStateException(s);
		}
		if (isVirtualReg(addr)) {
			synchronized (sync) {
				Map<Integer, Integer> vRegs = getVirtualRegisters(monitor);
				vRegs.put(addr, data);
			}
			return ;
		}
		Future<Void> f = captureController.writeConfig(monitor, addr,
				Collections.singletonList(data));
		f.get(TIMEOUT, TimeUnit.SECONDS);
	}

	/**
	 * Returns the user-visible monitors in channel order, leaving out timestamp monitors.
	 */
	public List<ITraceMonitor> getMonitors() throws Exception {
		init();
		List<ITraceMonitor> mm = captureController.getMonitors();

		List<ITraceMonitor> monitors = new ArrayList<>(mm.size());
		for (ITraceMonitor m : mm) {
			if (isSync(m)) {
				continue;
			}
			monitors.add(m);
		}
		return monitors;
	}

	/**
	 * A missing channel counts as idle, and every non-IDLE capture status collapses to RUNNING.
	 */
	private Status getStatusInternal()
			throws Exception {
		ITraceCaptureChannel traceChannel = captureController.getTraceChannel();
		TraceCaptureStatus s = traceChannel != null ?
				traceChannel.getStatus() : TraceCaptureStatus.IDLE;

		if (s != TraceCaptureStatus.IDLE){
			return Status.RUNNING;
		}
		else {
			return Status.IDLE;
		}
	}

	/**
	 * Runs its body once for the lifetime of this object, regardless of how many callers arrive.
	 */
	private void init() throws Exception {
		if (initDone.compareAndSet(false, true)) {
			captureController.createChannel(null);
			setUpDecodersAndMonitorInfo();
		}
	}

	/**
	 * Schedules the decoder and monitor info setup as a mutator task
	 * on the system executor.
	 *
	 * @throws Exception
	 */
	void setUpDecodersAndMonitorInfo() throws Exception {
		// Hands the setup to the node's executor at mutator priority via addTaskIfNecessary rather
		// than calling it directly.
		ISystemExecutor exec =
				node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(exec, TaskPriority.MUTATOR, new Callable<Void>(){

			@Override
			public Void call() throws Exception {
				doSetUpDecodersAndMonitorInfo();
				return null;
			}});
	}

	/**
	 * For each non-timestamp monitor: seed virtual registers from debug assignments, build the
	 * info map, read the registers its decoder type requires, create the decoder and register both
	 * with the database. A required register may be virtual, in which case it is read from the
	 * values seeded here.
	 */
	void doSetUpDecodersAndMonitorInfo() throws Exception {
		ISystemConsole sys =
				node.getInterface(ISystemConsole.class);
		TraceDecoderBroker traceDecoderFactory =
				TraceDecoderBroker.getInstance(sys);
		List<ITraceMonitor> monitors = captureController.getMonitors();

		for (int i = 0; i < monitors.size(); i++) {
			ITraceMonitor m = monitors.get(i);

			if (isSync(m)) {
				continue;
			}

			Map<Integer, Integer> reqRegs = new HashMap<>();
			ISystemNode hybridNode = SystemNodeGroup.getAspect(m.getNode(),
							SystemNodeGroup.Aspect.HYBRID_CONN);
			IDebugMarker marker = hybridNode == null ? null : hybridNode.getInterface(
					IDebugMarker.class, IInterfaceContext.Route.GROUPS);
			if (marker != null) {
				// A key such as "virtual_register(-3)" with value "7" stores 7 at address -3. Only
				// negative numbers match, which keeps seeded addresses inside the range
				// isVirtualReg() accepts.
				Pattern virtualReg = Pattern.compile(
						"virtual[\\-_]register\\((\\-\\d+)\\)");
				// Held because writeMonitor() and readMonitorInternal() use the same virtual
				// register map.
				synchronized(sync) {
				for (Entry<String, String> entry :
						marker.getDebugAssignments().entrySet()) {
					Matcher matcher = virtualReg.matcher(entry.getKey());
					String value = entry.getValue();
					if (matcher.matches() && AltString.stringIsInt(value)) {
						getVirtualRegisters(m).put(
								AltString.stringToInt(matcher.group(1)),
								AltString.stringToInt(value));
					}
				}
				}
			}

			Map<MonitorInfoKey, Object > infoMap =
					new EnumMap<>(MonitorInfoKey.class);

			infoMap.put(MonitorInfoKey.TYPE, m.getType());
			// The path is omitted when no hybrid node or path source exists.
			String hPath = getFullHpath(m.getNode(), logger);
			if (hPath != null) {
				infoMap.put(MonitorInfoKey.FULL_HPATH, hPath);
			}
			infoMap.put(MonitorInfoKey.NAME, getUserName(m, logger));
			Map<BigInteger,ISlavePeripheral> slaves =
					getSlaveRegisterMaps(m, logger);
			// Left out when no slave peripherals map to this monitor's master.
			if (slaves != null) {
				infoMap.put(MonitorInfoKey.SLAVE_MAP,
						new MonitorSlaveMap(slaves));
			}
			Object driverOptions =
					m.getProperty(ITraceMonitor.PropertyKey.DRIVER_SETUP);
			if (driverOptions instanceof String) {
				infoMap.put(MonitorInfoKey.DRIVER_SETUP, driverOptions);
			}
			// The monitor's domain id is recorded under SYNC_MONITOR_ID.
			int domainId = m.getDomain().getId();
			infoMap.put(MonitorInfoKey.SYNC_MONITOR_ID,
					Integer.valueOf(domainId));

			List<Integer> reqRegAddrs =
					traceDecoderFactory.getRequiredRegisters(m.getType());

			// All reads are issued before any is awaited, so real reads can be in flight together;
			// each result is then waited on for up to TIMEOUT seconds.
			Map<Integer, Future<List<Integer>>> regReadFutures = new HashMap<>();
			for (Integer regAddr : reqRegAddrs) {
				regReadFutures.put(regAddr, readMonitorInternal(m, regAddr));
			}
			for (Entry<Integer, Future<List<Integer>>> entry : regReadFutures.entrySet()) {
				Integer value = entry.getValue().get(TIMEOUT,
						TimeUnit.SECONDS).get(0);
				reqRegs.put(entry.getKey(), value);
			}

			ITraceDecoder decoder =
					traceDecoderFactory .create(m.getType(), reqRegs, infoMap);
			// decoder can be null here.

			db.setDecoder(m.getId(), decoder, reqRegs);

			// DECODE_KEYS is added only when a decoder exists.
			if (decoder != null) {
				addMonitorKeysToMap(infoMap, decoder);
			}
			db.setMonitorInfo(m.getId(), infoMap);
		}
	}

	private void addMonitorKeysToMap(
			Map<MonitorInfoKey, Object> infoMap, ITraceDecoder decoder) {
		// delegates to a generic helper that binds the key enum type
		addMonitorKeysToMap2(infoMap, decoder);
	}

	/**
	 * Binds the decoder's key enum type; a null key map becomes an empty one, so DECODE_KEYS is
	 * always present for a monitor with a decoder.
	 */
	private static <E extends Enum<E>> void addMonitorKeysToMap2(
			Map<MonitorInfoKey, Object> infoMap, ITraceDecoder decoder) {
		Map<Enum<E>, ITraceDecoder.ITraceDecodeKey> km
		= decoder.getKeyInfo();

		if (km == null) {
			km = Collections.emptyMap();
		}
		infoMap.put(MonitorInfoKey.DECODE_KEYS,
				new MonitorDecodeKeys<>(km));
	}


	/**
	 * Falls back to the monitor node's own name, with a severe log entry, when no hybrid node is
	 * found.
	 */
	public static String getUserName(ITraceMonitor m, Logger logger) {
		ISystemNode hybridNode = getHybridNode(m.getNode(), logger);
		if (hybridNode != null) {
			return hybridNode.getName();
		}
		logger.severe("Internal Error: No hybrid node for " + m.getNode());
		return m.getNode().getName();
	}

	/**
	 * Collects each slave peripheral under the hybrid node by base address, keeping only mappings
	 * whose master is the monitor's design node. The TreeMap orders bases ascending, and a
	 * repeated base keeps the last peripheral seen. A peripheral child without slave access makes
	 * the whole result null, and an empty result is also returned as null.
	 */
	static Map<BigInteger,ISlavePeripheral> getSlaveRegisterMaps(
			ITraceMonitor m, Logger logger) {
		ISystemNode connNode = m.getNode();
		ISystemNode hybridNode = getHybridNode(connNode, logger);
		ISystemNode designNode =
				SystemNodeGroup.getAspect(connNode, SystemNodeGroup.Aspect.DESIGN);
		if (hybridNode == null || designNode == null) {
			return null;
		}
		Map<BigInteger,ISlavePeripheral> result = new TreeMap<>();
		for (ISystemNode hybridChild : hybridNode.getChildren()) {
			ISlavePeripheral sp = hybridChild.getInterface(
					ISlavePeripheral.class, IInterfaceContext.Route.GROUPS);
			if (sp == null) {
				continue;
			}
			ISlaveAccess acc = hybridChild.getInterface(
					ISlaveAccess.class, IInterfaceContext.Route.GROUPS);
			if (acc == null) {
				return null;
			}
			List<ISlaveAccess.ISlaveMapping> mappings = acc.getMappings();
			for (ISlaveMapping mapping : mappings) {
				if (mapping.getMasterNode() != designNode) {
					continue;
				}
				BigInteger base = mapping.getBaseAddress();
				result.put(base, sp);
			}
		}
		return result.isEmpty() ? null : result;
	}


	/**
	 * Logs a warning and returns null when the node has no hybrid-connection aspect.
	 */
	public static ISystemNode getHybridNode(
			ISystemNode node, Logger logger) {
		ISystemNode hybridNode = SystemNodeGroup.getAspect(node,
				SystemNodeGroup.Aspect.HYBRID_CONN);
		if (hybridNode == null) {
			logger.log(Level.WARNING , "Can't find Hybrid Node for " + node);
		}
		return hybridNode;
	}

	/**
	 * Prefers the first monitored hierarchy path. It then falls back to the debug marker's
	 * FULL_HPATH entry, which may itself be null, and returns null with a warning when neither
	 * source exists.
	 */
	public static String getFullHpath(
			ISystemNode node, Logger logger) {
		ISystemNode hybridNode = getHybridNode(node, logger);
		if (hybridNode == null) {
			return null;
		}

		IMonitoredNodes mn = hybridNode.getInterface(IMonitoredNodes.class,
				IInterfaceContext.Route.GROUPS);
		if (mn != null) {
			List<HPath> hpaths = mn.getMonitoredHpaths();
			if (hpaths.size() >= 1) {
				return hpaths.get(0).toString();
			}
		}
		IDebugMarker marker = hybridNode.getInterface(IDebugMarker.class,
				IInterfaceContext.Route.GROUPS);
		if (marker != null) {
			Map<InfoKey, String> debugInfo = marker.getDebugInformation();
			return debugInfo.get(InfoKey.FULL_HPATH);

		}
		logger.log(Level.WARNING , "Can't find IDebugMarker for " + hybridNode);
		return null;
	}

	/**
	 * Statistics are reset on every call, even when a thread is already running. A new thread
	 * object is built each time but started only if no decoder thread is registered.
	 */
	private void startDecodeThread() {
		startTimeInNano.set(System.nanoTime());
		cumulativeTraceUserBytesReceived.set(0);
		cumulativeTraceEventsReceived.set(0);
		Thread dt = new Thread("Trace Decoder Thread") {
			@Override
			public void run() {
				try {
					// Loops until interrupted; decode() restores the interrupt flag when its wait
					// is interrupted, which ends this loop.
					while (!Thread.interrupted()) {
						decode();
					}
				} catch (AssertionError e) {
					logger.severe("Invalid data received from device, " +
							"stopping.");
				} catch (Exception e) {
					e.fillInStackTrace();
					logger.severe("Invalid data received from device, " +
							"stopping.");
				} finally {
					try {
						// Whether the thread ended normally or on bad data, capture is stopped so
						// the channel does not keep filling with packets nobody reads.
						stopAll();
					} catch (Exception e) {
						logger.severe("Trace decoder thread exited " +
								"unexpectedly");
					}
					// Clears the slot only if it still holds this thread, so the next startAll()
					// can launch a fresh one.
					decoderThread.compareAndSet(Thread.currentThread(), null);
				}
			}
		};
		if (decoderThread.compareAndSet(null, dt)) {
			dt.start();
		}
	}


	/**
	 * Invoked by the capture channel for each packet; it only enqueues so the channel's thread is
	 * not held up by decoding.
	 */
	class DataHandler implements ITracePacketHandler {
		@Override
		public void handlePacket(ITracePacket data) {
			incomingPackets.add(data);
		}
	}

	/**
	 * Feeds a packet through the same handler path the channel uses.
	 */
	void injectDataForTest(ITracePacket data) {
		dataHandler.handlePacket(data);
	}

	/**
	 * Blocks for at least one packet, then drains whatever else is queued so packets are processed
	 * in batches.
	 */
	void decode() {
		Collection<ITracePacket> traceData = new ArrayList<>();
		try {
			traceData.add(incomingPackets.take());
			incomingPackets.drainTo(traceData);
		}
		catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return;
		}

		for (ITracePacket td : traceData) {
			List<ITraceTransportAction> traceActions;
			// A packet whose actions cannot be read is skipped; an AssertionError is rethrown and
			// ends the decoder thread.
			try {
				traceActions = td.getTraceActions();
			} catch (AssertionError e) {
				// rethrow assertion failures unchanged
				throw e;
			} catch (Exception e) {
				continue;
			}

			// Events from one packet are stored in a single addEvents() call after the packet is
			// processed, while sync records are stored as they are met, so a packet's syncs reach
			// the database before its events.
			List<ITraceEvent> eventList = new ArrayList<>();
			for (ITraceTransportAction action : traceActions) {
				// Action types other than ADD_EVENT and TRACE_SYNC are ignored.
				switch (action.getType()) {
				case ADD_EVENT: {
					ITraceTransportAction.TraceTransportKind kind =
							action.getKind();
					ITraceEvent.Kind eventKind;

					// TRUNCATED becomes DATA_CORRUPTION, LOSS_MARKER becomes EVENT_LOSS, and every
					// other kind is plain DATA.
					switch (kind) {
					case TRUNCATED:
						eventKind = ITraceEvent.Kind.DATA_CORRUPTION;
						break;
					case LOSS_MARKER:
						eventKind = ITraceEvent.Kind.EVENT_LOSS;
						break;
					default:
						eventKind = ITraceEvent.Kind.DATA;
						break;
					}
					ITraceEvent e = new TraceEvent(action.getSrcId(),
											action.getLocalTimestamps()[0],
											action.getRawData(),
											eventKind,
											db);
					eventList.add(e);
					break;
				}
				case TRACE_SYNC: {
					// Uses the first local timestamp; the first sync-info word is narrowed to int
					// and the second is passed as is.
					ITraceSync s = new TraceSync(action.getSrcId(),
										action.getLocalTimestamps()[0],
										(int) action.getSyncInfo()[0],
										action.getSyncInfo()[1]);
					db.addTraceSync(s);
					break;}

				}
			}
			if (!eventList.isEmpty()) {
				db.addEvents(eventList);
			}
		}
	}


	ITraceDatabase getDatabase() {
		return db;
	}

	/**
	 * Returns the virtual register map of a monitor, creating it if needed.
	 *
	 * @param monitor
	 * @return map containing all virtual registers. might return empty map.
	 */
	private Map<Integer, Integer> getVirtualRegisters(ITraceMonitor monitor) {
		// Callers hold sync, since the map is shared with reads, writes and seeding.
		Map<Integer, Integer> vRegs = monToVirtualRegisters.get(monitor);
		if (vRegs == null) {
			vRegs = new HashMap<>();
			monToVirtualRegisters.put(monitor, vRegs);
		}
		return vRegs;
	}
}
