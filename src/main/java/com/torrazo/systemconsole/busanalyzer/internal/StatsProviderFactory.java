/*
 * Turns a trace monitor's creation info into one provider per slave peripheral in the monitor's
 * slave map. create first reads the monitor's "setting." assignments into driver settings and
 * wraps each one in a shared setting group. For each slave it then builds a provider with that
 * slave's decode keys, a new virtual setting for each group, and a display name. Every provider's
 * virtual settings are added to the same group objects in the same list order. The display name is
 * looked up on a system-console task with a timeout, and falls back to the peripheral's own name.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IProviderFactory;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMonitoredNodes;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.systemconsole.internal.utilities.HPath.HPathComponent;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorDecodeKeys;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorInfoKey;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorSlaveMap;
import com.torrazo.systemconsole.trace.database.ITraceDecoder.ITraceDecodeKey;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StatsProviderFactory extends AbstractProviderFactory implements IProviderFactory {

	@Override
	public List<IProvider> create(ISystemConsole sysConsole, Map<MonitorInfoKey, Object> creationInfo, ITraceMonitor monitor)	{
		List<IProvider> ret = new ArrayList<IProvider>();
		Object slaveMapObject = creationInfo.get(MonitorInfoKey.SLAVE_MAP);
		Object decodeKeyObject = creationInfo.get(MonitorInfoKey.DECODE_KEYS);
		String name = (String)creationInfo.get(MonitorInfoKey.NAME);
		// Missing or wrongly typed DECODE_KEYS is an error, while a missing slave map just yields
		// an empty list.
		if(!(decodeKeyObject instanceof MonitorDecodeKeys)) {
			throw new UnsupportedOperationException("Could not create provider stats gatherer");
		}
		if(!(slaveMapObject instanceof MonitorSlaveMap)) {
			return ret;
		}
		MonitorSlaveMap slaveMap = (MonitorSlaveMap)slaveMapObject;
		// Settings and groups are built once per monitor, before the loop, so all providers made
		// by this call share the same group objects.
		List<IDriverSetting> driverSettings = getDriverSettings(sysConsole, monitor, name);		
		List<AbstractSharedSettingGroup> settingGroup = createSettingGroup(driverSettings);
		// One provider per slave entry, in the slave map's iteration order; with no slaves the
		// result is empty.
		for(Entry<BigInteger, ISlavePeripheral> slave:slaveMap.getSlaves().entrySet()) {
			Provider p = getProvider(sysConsole, slave.getValue(), creationInfo, monitor, settingGroup);
			ret.add(p);
		}
		return ret;
	}
	
	/**
	 * Assembles one provider from the slave's decode keys, a new virtual setting attached to each
	 * group, and the full and truncated names; the monitor id ties it to its monitor. Each call
	 * adds a setting to every group, so calling it twice for one slave leaves two of its settings
	 * in each group.
	 */
	protected Provider getProvider(ISystemConsole sys, ISlavePeripheral slave, Map<MonitorInfoKey, Object> creationInfo, ITraceMonitor monitor, List<AbstractSharedSettingGroup> settingGroup) {
		Object decodeKeyObject = creationInfo.get(MonitorInfoKey.DECODE_KEYS);
		if(!(decodeKeyObject instanceof MonitorDecodeKeys<?>)) {
			throw new UnsupportedOperationException("Could not create provider stats gatherer");
		}
		MonitorDecodeKeys<?> keys = (MonitorDecodeKeys<?>)decodeKeyObject;
		List<ITraceDecodeKey> keysForPeripheral = getKeysForPeripheral(slave, keys);
		List<IDriverSetting> driverSettings = getProviderSettingsAndAttachToGroup(settingGroup);
		ProviderNameCombo monitoredName = getMonitoredName(sys, slave, creationInfo);
		return new Provider(monitoredName.getFullName(), monitoredName.getTruncatedName(), monitor.getId(), keysForPeripheral, driverSettings);
	}
	
	/**
	 * TODO: We're not handling this well. We're creating setting groups and then
	 * adding a virtual driver setting to that group. This makes the setting
	 * group dependent on all of the factories you use to create providers keep 
	 * the same driver setting in the same position. This code is a convenience 
	 * that connects the two. If you're creating multiple providers you'd have
	 * to pull off an ordered list of those values and then call them. Not
	 * sure this is the best way to go about this. However, it is the way 
	 * we're going about it today.
	 * TODO: Move to setting locator later
	 */
	@SuppressWarnings("boxing")
	protected List<IDriverSetting> getProviderSettingsAndAttachToGroup(List<AbstractSharedSettingGroup> settingGroup) {
		// Element i of the result belongs to element i of settingGroup, so the result follows the
		// group list's order.
		List<IDriverSetting> ret = new ArrayList<IDriverSetting>();
		for(AbstractSharedSettingGroup group:settingGroup) {
			Long curVal = group.getValue();
			// A group with no value still gets a setting, using Long.MAX_VALUE as its value, so
			// the returned list stays aligned with the groups.
			if(curVal == null) {
				SystemConsole.logWarning("Settings error. Setting " + group.getName() + " will appear incorrect in settings window");
				curVal = Long.MAX_VALUE;
			}
			//TODO what about readonly etc?
			IDriverSetting virtualSetting = new NopDriverSetting(group.getName(), curVal, group.getType());
			// Registering with the group before returning means the group already holds the
			// setting the provider will carry.
			group.add(virtualSetting);
			ret.add(virtualSetting);
		}
		return ret;
	}
	
	/**
	 * A setting group saves our provider settings. Each provider setting belongs to it's group
	 * so changing a provider setting will change the setting for the group of the same settings
	 * that come from other providers.
	 */
	protected List<AbstractSharedSettingGroup> createSettingGroup(List<IDriverSetting> driverSettings) {
		// One group per driver setting, in the same order as driverSettings.
		List<AbstractSharedSettingGroup> settingGroup = new ArrayList<AbstractSharedSettingGroup>();
		for(IDriverSetting setting:driverSettings) {
			AbstractSharedSettingGroup group;
			// The test is case-sensitive: "capture_enable" gets a protected-value group built with
			// 0L, while "Enable" or "window" get an always-change group.
			if(setting.getName().contains("enable")) {
				group = new SharedSettingProtectedValue(setting, 0L);
			} else {
				group = new SharedSettingGroupAlwaysChange(setting);
			}
			settingGroup.add(group);
		}
		return settingGroup;
	}
	
	@Override
	protected List<IDriverSetting> getDriverSettings(ISystemConsole sys, ITraceMonitor monitor, String monitorName) {
		// Only keys that start with this prefix become settings, and the prefix is stripped, so
		// "setting.window" gives a setting named "window" that is built from that entry's value.
		String SETTING_PREFIX = "setting.";
		List<IDriverSetting> settings = new ArrayList<IDriverSetting>();
		Map<String, String> assign = getAssignmentsForMonitor(sys, monitor);
		String managerNodePath = getManagerNodePathForMonitor(sys, monitor);
		// Without both a manager node path and the assignments, no settings are made and the list
		// is empty.
		if(managerNodePath != null && assign != null) {
			for(Entry<String, String> entry:assign.entrySet()) {
				String key = entry.getKey();
				if(key.startsWith(SETTING_PREFIX)) {
					// A setting whose construction throws is logged and dropped, so the list can
					// be shorter than the number of "setting." keys while the good entries are
					// kept.
					try {
						IDriverSetting ds = new DriverSetting(sys, key.substring(SETTING_PREFIX.length()), monitorName, entry.getValue(), managerNodePath);
						settings.add(ds);
					} catch(Exception e) {
						SystemConsole.logWarning(String.format("Problem with installing setting %s. Ignoring this setting...", key));
					}
				}
			}
		}
		return settings;
	}
	
	
	/**
	 * A key matches when its toString contains the slave name anywhere; for example, slave "s1"
	 * matches key text "s1_count" and also "s10_count".
	 */
	protected List<ITraceDecodeKey> getKeysForPeripheral(ISlavePeripheral slave, MonitorDecodeKeys<?> keys) {
		List<ITraceDecodeKey> keysForPeripheral = new ArrayList<ITraceDecodeKey>();
		Map<?, ITraceDecodeKey> keyMap = keys.getKeys();
		for(Entry<?, ITraceDecodeKey> ent:keyMap.entrySet()) {
			String enumString = ent.getKey().toString();
			if(enumString.contains(slave.getName())) {
				keysForPeripheral.add(ent.getValue());
			}
		}
		// Sorting by key name makes the key order independent of the key map's iteration order.
		Collections.sort(keysForPeripheral, new Comparator<ITraceDecodeKey>() {
			@Override
			public int compare(ITraceDecodeKey o1, ITraceDecodeKey o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return keysForPeripheral;	
	}
	
	/**
	 * Runs the lookup as a VIEW-priority system-console task and waits up to 2 seconds. On
	 * timeout, failure or interruption it keeps the peripheral name, with no truncated name.
	 */
	protected ProviderNameCombo getMonitoredName(ISystemConsole sysConsole, final ISlavePeripheral periph, Map<MonitorInfoKey, Object> creationInfo) {
		final String errorMsg = "Trouble finding monitored name, defaulting.";
		final ISystemFilesystem fs = sysConsole.getVirtualFilesystem();
		final String name = (String)creationInfo.get(MonitorInfoKey.NAME);
		Future<ProviderNameCombo> nodeNameFuture = sysConsole.addTask(TaskPriority.VIEW, getCallableForFindMonitoredName(fs, periph, name));
		ProviderNameCombo ret = new ProviderNameCombo(periph.getName());
		try {
			ret = nodeNameFuture.get(2, TimeUnit.SECONDS);
		} catch(TimeoutException e) {
			SystemConsole.logWarning("StatsProvFactory timed out pulling monitored node name.");
		} catch (ExecutionException e) {
			SystemConsole.logWarning("StatsProvFactory failed to pull monitored node name.");
		} catch (InterruptedException e) {
			SystemConsole.logWarning("StatsProvFactory thread interrupted blocking while pulling class.");
			// Future.get clears the interrupt flag when it throws, so it is set again here for
			// callers to see.
			Thread.currentThread().interrupt();
		}
		// A full name equal to the peripheral name, whether from a timeout or from the lookup
		// finding nothing, is logged as the fallback.
		if(ret.getFullName().equals(periph.getName())) {
			SystemConsole.logWarning("Trouble finding monitored name, defaulting.");
		}
		return ret;
	}
	
	/**
	 * The task finds the descendant node named after the monitor and picks this peripheral's
	 * child. It then goes to that child's DESIGN aspect node and turns its monitored hpaths into
	 * names. If any step finds nothing, the result keeps the peripheral name.
	 */
	private Callable<ProviderNameCombo> getCallableForFindMonitoredName(final ISystemFilesystem fs, final ISlavePeripheral periph, final String name) {
		Callable<ProviderNameCombo> ret = new Callable<ProviderNameCombo>() {
			@Override
			public ProviderNameCombo call() throws Exception {
				ProviderNameCombo futureName = new ProviderNameCombo(periph.getName());
				ISystemNode nodeQuestionMark = fs.findDescendantByName(fs.getRoot(), name);
				if (nodeQuestionMark != null) {
					ISystemNode perfMonNode = null;
					// FIXME: if the hpath numeric hpath indexes, this would be
					// wrong
					if (nodeQuestionMark.getChildren().size() == 1) {
						perfMonNode = nodeQuestionMark.getChildren().get(0);
					} else {
						for (ISystemNode child : nodeQuestionMark.getChildren()) {
							ISlavePeripheral match = child.getInterface(ISlavePeripheral.class);
							if (periph == match) {
								perfMonNode = child;
							}
						}
					}
					if (perfMonNode != null) {
						SystemNodeGroup sng = perfMonNode.getInterface(SystemNodeGroup.class);
						if (sng != null) {
							ISystemNode designNode = sng.getNode(SystemNodeGroup.Aspect.DESIGN);
							if(designNode!=null) {
								IMonitoredNodes nodesMonitored = designNode.getInterface(IMonitoredNodes.class);
								if (nodesMonitored != null) {
									futureName = createName(periph.getName(), nodesMonitored);
								}
							}
						}
					}
				}
				return futureName;
			}
			
			// Joins all kept parts with '|' for the full name and keeps only the first and last
			// for the short name. For example, a, b, c give "a|b|c" and "a|...|c", a, b give "a|b"
			// for both, and a alone gives "a". With no parts, the full name stays the default and
			// the short name stays null.
			private ProviderNameCombo createName(String defaultName, IMonitoredNodes nodesMonitored) {
				String fullName = defaultName;
				String futureStr = null;
				List<String> truncatedPaths = getTruncatedPathList(nodesMonitored);
				if (truncatedPaths.size() > 0) {
					fullName = "";
					futureStr = "";
					for (int i = 0; i < truncatedPaths.size(); ++i) {
						if(i >= 1) {
							fullName += '|';
						}
						fullName += truncatedPaths.get(i);
					}
					futureStr += truncatedPaths.get(0);
					if (truncatedPaths.size() >= 2) {
						futureStr += '|';
						if(truncatedPaths.size() > 2) {
							futureStr += "...|";
						}
						futureStr += truncatedPaths.get(truncatedPaths.size() - 1);
					}
				}
				return new ProviderNameCombo(fullName, futureStr);
			}

			// Flattens every level part of every monitored hpath into one list, in hpath then
			// level order, without marking where one hpath ends.
			private List<String> getTruncatedPathList(IMonitoredNodes nodesMonitored) {
				List<String> truncatedPaths = new ArrayList<String>();
				for (HPath h : nodesMonitored.getMonitoredHpaths()) {
					for (int i = 0; i < h.getLevels(); ++i) {
						if (shouldConsiderPathName(h.getLevelParts().get(i))) {
							truncatedPaths.add(h.getLevelParts().get(i).toString());
						}
					}
				}
				return truncatedPaths;
			}

			// Compares whole parts, ignoring case: "PM" or "Xlate" are dropped, but "pm0" is kept.
			private boolean shouldConsiderPathName(HPathComponent h) {
				return !(h.toString().toLowerCase().equals("pm") || h
						.toString().toLowerCase().equals("xlate"));
			}
		};
		return ret;
	}
	
	/**
	 * Pairs a full name with an optional short name; when the short name is null, getTruncatedName
	 * returns the full name.
	 */
	public class ProviderNameCombo {
		private String fullPath;
		private String truncatedName;
		
		public ProviderNameCombo(String fullName) {
			this(fullName, null);
		}
		
		public ProviderNameCombo(String fullName, String truncatedName) {
			this.fullPath = fullName;
			this.truncatedName = truncatedName;
		}
		
		public void setFullName(String name) {
			this.fullPath = name;
		}
		
		public void setTruncatedName(String name) {
			this.truncatedName = name;
		}
		
		public String getFullName() {
			return fullPath;
		}
		
		public String getTruncatedName() {
			return truncatedName == null ? fullPath : truncatedName;
		}
	}
}
