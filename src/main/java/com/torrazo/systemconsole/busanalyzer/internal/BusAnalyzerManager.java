/*
 * Drives bus analyzer capture for the trace database node the user selects. getDatabaseNodePaths
 * finds the database service nodes and records them by path. selectedDatabase or
 * selectNodeForTrace then resolves the database and channel factory on the console task queue and
 * creates a trace channel. initializeSystem builds providers per monitor, gathers their virtual
 * registers into a dispatcher and attaches a data provider under the database node. Start, stop
 * and status calls go to the trace channel made by the last selection, and the time queries go to
 * the data provider.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IBusAnalyzerManager;
import com.torrazo.systemconsole.busanalyzer.IDataProvider;
import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IKeyGroupManager;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.AlteraStatsKeyGroupStrategy;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegister;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegisterDispatcher;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.VirtualSWRegisterDispatcher;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceControlBar;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannel;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class BusAnalyzerManager implements IBusAnalyzerManager {

	private ISystemConsole sys;
	private ISystemFilesystem fs;
	/**
	 * The whole map is replaced on every getDatabaseNodePaths call, so paths from an earlier
	 * listing can stop resolving.
	 */
	private Map<String, ISystemNode> databaseNodeMapping; // maps dbNode path to dbNode
	private ITraceManagerChannel traceChannel; // this is used to start/stop
												// channels and list the
												// monitors
	private ISystemNode dbNode; // points to the current db node selected for
								// capture

  private ISystemNode prevDbNode; // points to the previous db node selected for
                              // capture

	private ITraceDatabase db; // the database we use for the current node
								// selected for capture

	private DataProvider dp = null;
	private IKeyGroupManager keyGroupManager = null;

	private static final boolean FORCE_INTERVAL = true;
	/**
	 * Written to every provider setting whose name contains "interval", but only when a different
	 * database node is selected.
	 */
	private static final long FORCED_INTERVAL_VALUE = 4000*1000;
  /**
   * Applied as the database's maximum size on every successful selection, including reselecting
   * the same node.
   */
  private static final long INITIAL_DATABASE_SIZE = 50000000L;

	public BusAnalyzerManager(ISystemConsole sys) {
		this.sys = sys;
		this.fs = sys.getVirtualFilesystem();
		this.databaseNodeMapping = new HashMap<String, ISystemNode>();
	}

	@Override
	public void selectedDatabase(String hpath) {
		// An unknown path gives a null node; its interface lookup then fails inside the task and
		// returns null, so nothing beyond clearing the providers happens.
		selectNodeForTrace(databaseNodeMapping.get(hpath));
	}

	@Override
	public void selectNodeForTrace(ISystemNode node) {
    // The previous node is kept so that reselecting the same node keeps the existing data provider
    // and leaves the interval settings alone.
    prevDbNode = dbNode;
		dbNode = node;
		db = getClassFromNodeThreadSafe(dbNode, ITraceDatabase.class);
		// Providers are cleared before the checks below, so a failed selection leaves none.
		ProviderCollection.getInstance().clearProviders();
		ITraceManagerChannelFactory factory = getClassFromNodeThreadSafe(dbNode, ITraceManagerChannelFactory.class);
		try {
			traceChannel = (factory != null) ? factory.create(Collections.<ITraceManagerChannelFactory.ManagerClaim> emptyList()) : null;
		} catch (Exception e) {
			traceChannel = null;
			SystemConsole.logSevere("Error creating trace channel", e);
		}

		// Setup continues only when the database, the factory and the channel were all obtained.
		if (db != null && factory != null && traceChannel != null) {
			// a different database node needs its own data provider
			if (prevDbNode == null || !prevDbNode.equals(node)) {
				// Clearing dp makes createAndAttachDataProvider build a new provider under the new
				// node; for the same node it only swaps the dispatcher.
				dp = null;
			}
			// setup virtualswregisters
			initializeSystem();
			keyGroupManager = new KeyGroupManager(new AlteraStatsKeyGroupStrategy());
			db.setMaxSize(INITIAL_DATABASE_SIZE);
      // only force the interval when a different database node is selected
      if (prevDbNode == null || !prevDbNode.equals(node)) {
                // force every interval setting to the fixed capture interval
                for (IProvider p : ProviderCollection.getInstance().getProviders()) {
                    for (IDriverSetting s : p.getSettings()) {
                        if (s.getName().toLowerCase().contains("interval")) {
                            s.setValue(FORCED_INTERVAL_VALUE);
                        }
                    }
                }
      }
		}

	}

	@Override
	public void traceStateChanged(TraceControlBar.ITraceControlBarCallbacks.TraceState state) {
	}

	@Override
	public void startCapture() {
		try {
			// A start failure is only logged, and the providers are rebuilt anyway from whatever
			// monitors the channel reports.
			traceChannel.startAll(ITraceManagerChannel.CaptureMode.FIFO);
		} catch (Exception e) {
			SystemConsole.logSevere("Could not start capture", e);
		}

		// recreate providers based on monitors
		initializeSystem();

	}

	/**
	 * creates providers for the channel's monitors and attaches a data provider
	 * dispatching their virtual registers
	 */
	void initializeSystem() {
		List<IProvider> createdProviders;
		// createProviders adds the new providers back to the collection, so clearing first
		// prevents keeping stale ones.
		ProviderCollection.getInstance().clearProviders();
		try {
			List<ITraceMonitor> monitors = traceChannel.getMonitors();
			createdProviders = createProviders(monitors, db);
		} catch (Exception e) {
			// If the monitors cannot be listed, the provider list is empty, but a dispatcher and
			// data provider are still set up with no registers.
			createdProviders = Collections.emptyList();
			e.printStackTrace();
		}

		List<IVirtualSWRegister> vRegs = gatherVRegs(createdProviders);
		IVirtualSWRegisterDispatcher dispatch = new VirtualSWRegisterDispatcher(vRegs);

		dp = createAndAttachDataProvider(db, dbNode, dispatch);
	}

	/**
	 * Registers are collected in provider order, with each provider's registers kept together.
	 */
	private List<IVirtualSWRegister> gatherVRegs(List<IProvider> createdProviders) {
    List<IVirtualSWRegister> ret = new ArrayList<IVirtualSWRegister>();
    for (IProvider p : createdProviders) {
          ret.addAll(p.getVirtualRegs());
      }
    return ret;
	}

	@Override
	public void stopCapture() {
		try {
			traceChannel.stopAll();
		} catch (Exception e) {
			SystemConsole.logSevere("Could not stop capture", e);
		}
	}

	@Override
	public boolean isCapturing() {
		boolean ret = false;
		try {
			// Only RUNNING counts as capturing; a status error is logged and reported as false.
			ret = traceChannel.getStatusAll() == ITraceManagerChannel.Status.RUNNING;
		} catch (Exception e) {
			SystemConsole.logSevere("Could not get current capture status!", e);
		}
		return ret;
	}

	@Override
	public IKeyGroupManager getKeyGroupManager() {
		return keyGroupManager;
	}

	@Override
	public IDataProvider getDataProvider() {
		return dp;
	}

	@Override
	public long getLastGlobalTime() {
		// The last global time is the timestamp of the last event, read from the data provider.
		return getStopTime();
	}

	@Override
	public long getStartTime() {
		return dp.getFirstEventTimestamp();
	}

	@Override
	public long getStopTime() {
		return dp.getLastEventTimestamp();
	}
	
	/**
	 * Each monitor's info is looked up in the database by its id. One monitor may produce several
	 * providers, and one that fails is logged and skipped without stopping the others. All created
	 * providers are then published to ProviderCollection.
	 */
	private List<IProvider> createProviders(List<ITraceMonitor> monitors, ITraceDatabase db) {
		List<IProvider> createdProviders = new ArrayList<IProvider>();
		for (ITraceMonitor m : monitors) {
			int monitorId = m.getId();
			Map<ITraceDatabase.MonitorInfoKey, Object> mi = db.getMonitorInfo(monitorId);
			try {
				List<IProvider> prov = ProviderCreator.create(sys, mi, m);
				// one monitor may create several providers
				createdProviders.addAll(prov);

			} catch (Exception e) {
				SystemConsole.logWarning(String.format("Could not create provider for %s (%s)",
						m.toString(), e.getMessage()));
			}
		}
		ProviderCollection.getInstance().addProviders(createdProviders);;
		return createdProviders;
	}
	
	/**
	 * Finds the service type node for the class, follows each child link to its ISystemNode, and
	 * keeps the HYBRID_CONN aspect of every link that has one. It is meant to run as a console
	 * task, as getDatabaseNodePaths does.
	 */
	private Callable<List<ISystemNode>> getNodeClassSearcher(final Class<?> clazz) {

		return new Callable<List<ISystemNode>>() {
			@Override
			public List<ISystemNode> call() throws Exception {
				List<ISystemNode> ret = new ArrayList<ISystemNode>();
				ISystemNode serviceNode = ServiceManager.findServiceTypeNode(fs, clazz);
				final List<ISystemNode> serviceChildren = (serviceNode != null) ? serviceNode.getChildren() : Collections.<ISystemNode> emptyList();

				for (ISystemNode link : serviceChildren) {
					ISystemNode linked = link.getInterface(ISystemNode.class);
					if (linked != null) {
						ISystemNode hybridNode = SystemNodeGroup.getAspect(linked, SystemNodeGroup.Aspect.HYBRID_CONN);
						if (hybridNode != null) {
							ret.add(hybridNode);
						}
					}
				}
				return ret;
			}

		};

	}

	private void updateNodeMapping(List<ISystemNode> nodes) {
		// A null node list, from a failed search, leaves an empty mapping.
		databaseNodeMapping = new HashMap<String, ISystemNode>();
		if (nodes != null) {
			for (ISystemNode n : nodes) {
				databaseNodeMapping.put(n.getPath(), n);
			}
		}
	}

	/**
	 * Unlike the lookups in the provider factory, this one waits without a timeout; a failure or
	 * an interrupt yields null.
	 */
	private <T> T getClassFromNodeThreadSafe(final ISystemNode node, final Class<T> clazz) {
		Future<T> dbFuture = sys.addTask(TaskPriority.VIEW, new Callable<T>() {

			@Override
			public T call() throws Exception {
				return node.getInterface(clazz);
			}

		});

		T ret = null;
		try {
			ret = dbFuture.get();
		} catch (ExecutionException e) {
			ret = null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			ret = null;
		}

		return ret;

	}

	private DataProvider createAndAttachDataProvider(final ITraceDatabase database, final ISystemNode databaseNode,
			final IVirtualSWRegisterDispatcher dispatch) {
		// Only the first call per selected database node builds a DataProvider. Later calls just
		// swap its dispatcher, so the database and node passed in are ignored once one exists.
		if (dp != null) {
			dp.setDispatcher(dispatch);
			return dp;
		}

		// The new node holding the provider is attached in a MUTATOR task that is not waited on,
		// so the provider can be returned before the node appears in the tree.
		final ISystemNode dpNode = new SystemNode("data_provider");

		final DataProvider dataProv = new DataProvider(database, dispatch);

		sys.addTask(new SystemTask(TaskPriority.MUTATOR) {

			@Override
			public void run() {
				dpNode.putInterface(IDataProvider.class, dataProv);
				databaseNode.addChild(dpNode);
			}

		});

		return dataProv;
	}

	@Override
	public Set<String> getDatabaseNodePaths() {
		// Runs the search at VIEW priority and blocks until it finishes.
		Future<List<ISystemNode>> gather = sys.addTask(TaskPriority.VIEW, getNodeClassSearcher(ITraceDatabase.class));
		List<ISystemNode> nodes;
		try {
			nodes = gather.get();
		} catch (ExecutionException e) {
			SystemConsole.logSevere("BusAnalyzerLauncher failed finding nodes", e);
			nodes = null;
		} catch (InterruptedException e) {
			SystemConsole.logWarning("BusAnalyzerLauncher thread interrupted blocking for node searcher");
			Thread.currentThread().interrupt();
			nodes = null;
		}

		updateNodeMapping(nodes);
		Set<String> ret = databaseNodeMapping.keySet();

		// The returned set is the key view of the current map, so it holds the paths from this
		// search only.
		return (ret != null) ? ret : Collections.<String> emptySet();
	}

}
