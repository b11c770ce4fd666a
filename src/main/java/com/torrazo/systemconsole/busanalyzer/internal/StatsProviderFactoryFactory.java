/*
 * Chooses which provider factory builds providers for a monitor and passes create through to it
 * unchanged. First it checks whether the monitor's DESIGN node has a child named "pm0.s0" or
 * containing "pm_pmon.data". This check runs as a VIEW-priority system-console task and is waited
 * on for up to 1 second. On a match, the BusAnalyzerPluginProvider.USE_OLD_IP flag picks between
 * the full stats factory and the throughput monitor factory; otherwise StatsProviderFactory is
 * used.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IProviderFactory;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.AlteraStatsProviderFactory;
import com.torrazo.systemconsole.busanalyzer.internal.alteraip.AlteraThroughputMonitorFactory;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorInfoKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StatsProviderFactoryFactory implements IProviderFactory {

	/**
	 * printStatus writes to standard output only while this constant is true.
	 */
	private static final boolean PRINT_STATUS = false;

	private enum EProviderIPType {
		ALTERA_FULL_IP,
		ALTERA_THROUGHPUT_IP,
		OTHER,
	}

	
	@Override
	public List<IProvider> create(ISystemConsole sysConsole, Map<MonitorInfoKey, Object> creationInfo, ITraceMonitor monitor) {
		IProviderFactory factory;
		switch(getProviderType(sysConsole, monitor, creationInfo)) {
		case ALTERA_FULL_IP:
			printStatus("\t* Creating FULL STATS PROVIDER");
			factory = new AlteraStatsProviderFactory();
			break;
		case ALTERA_THROUGHPUT_IP:
			printStatus("\t* Creating MINI STATS PROVIDER");
			factory = new AlteraThroughputMonitorFactory();
			break;
		default:
			printStatus("\t* Creating STANDARD PROVIDER");
			factory = new StatsProviderFactory();
			break;
		}
		
		// The chosen factory gets the same arguments, so its own checks on creationInfo apply.
		return factory.create(sysConsole, creationInfo, monitor);
	}

	private EProviderIPType getProviderType(ISystemConsole sys, ITraceMonitor monitor, Map<MonitorInfoKey, Object> creationInfo) {
		if(isAlteraIP(sys, monitor)) {
			printStatus("* Detected ALTERA IP for monitor: " + (String)creationInfo.get(MonitorInfoKey.NAME));
			return getAlteraIPType(sys, monitor, creationInfo);
		}
		printStatus("* Detected UNKNOWN IP for monitor: " + (String)creationInfo.get(MonitorInfoKey.NAME));
		return EProviderIPType.OTHER;
	}

	/**
	 * The result depends only on the static USE_OLD_IP flag.
	 */
	private EProviderIPType getAlteraIPType(ISystemConsole sys, ITraceMonitor monitor, Map<MonitorInfoKey, Object> creationInfo) {
		if(BusAnalyzerPluginProvider.USE_OLD_IP) {
			return EProviderIPType.ALTERA_FULL_IP;
		}
		return EProviderIPType.ALTERA_THROUGHPUT_IP;
	}

	/**
	 * Returns false when the monitor node has no SystemNodeGroup or DESIGN node, or when no child
	 * matches.
	 */
	private boolean isAlteraIP(ISystemConsole sys, final ITraceMonitor monitor) {
		//Pull all children of cadi node
		Future<Boolean> isAlteraFuture = sys.addTask(TaskPriority.VIEW, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				boolean ret = false;
				ISystemNode monitorNode = monitor.getNode();
				SystemNodeGroup sng = monitorNode.getInterface(SystemNodeGroup.class);
				if(sng!=null) {
					ISystemNode designNode =  sng.getNode(SystemNodeGroup.Aspect.DESIGN);
					if(designNode!= null) {
						//Pull children of this node, search for pm0.s0 or pm_pmon.data
						for(ISystemNode dChild:designNode.getChildren()) {
							// "pm0.s0" must match exactly, but "pm_pmon.data" may appear anywhere
							// in the name; the first hit ends the scan.
							if(dChild.getName().equals("pm0.s0") || dChild.getName().contains("pm_pmon.data")) {
								ret = true;
								break;
							}
						}
					}
				}
				return ret;
			};
		});
		// Stays false if the task times out or fails, which sends the monitor to the standard
		// factory.
		boolean ret = false;
		try {
			ret = isAlteraFuture.get(1, TimeUnit.SECONDS);
		} catch(TimeoutException e) {
			SystemConsole.logWarning("StatsProvFactory timed out pulling IP name.");
		} catch (ExecutionException e) {
			SystemConsole.logWarning("StatsProvFactory failed to pull IP name.");
		} catch (InterruptedException e) {
			SystemConsole.logWarning("StatsProvFactory thread interrupted blocking while pulling IP name.");
			// Future.get clears the interrupt flag when it throws, so it is set again here.
			Thread.currentThread().interrupt(); //TODO make sure this is what we want.
		}
		return ret;
	}
	
	private void printStatus(Object o) {
		if(PRINT_STATUS) {
			System.out.println(o);
		}
	}
}
