/*
 * Builds a Provider for a statistics monitor from the decode keys in the monitor's creation info.
 * getProvider picks one of two paths. With no slave, it asks getAlteraIP for an IP and lets that
 * IP build the virtual registers, using a sample rate read from the driver settings. With a slave,
 * it uses the subclass's getVirtualRegs instead. Both paths gather every decode key, add the
 * virtual registers' representative keys to the peripheral's key list, create the Provider, and
 * only then hand it back to each virtual register.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IProviderFactory;
import com.torrazo.systemconsole.busanalyzer.internal.AbstractSharedSettingGroup;
import com.torrazo.systemconsole.busanalyzer.internal.Provider;
import com.torrazo.systemconsole.busanalyzer.internal.StatsProviderFactory;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractAlteraProviderFactory extends StatsProviderFactory implements IProviderFactory {
	/**
	 * To be implemented by extending functions. Gets an AbstractAlteraIP object
	 * used for memory map and name reference only
	 * 
	 * @return an IP for name and memory map reference
	 */
	abstract AbstractAlteraIP getAlteraIP();

	/**
	 * Generates a list of IVirtualSWRegister objects from the given keys.
	 * 
	 * @param keys the keys to generate 
	 * @return the list of virtual registers created by this function
	 */
	abstract List<IVirtualSWRegister> getVirtualRegs(List<ITraceDecoder.ITraceDecodeKey> keys);

	Provider getAlteraProvider(ISystemConsole sys, Map<ITraceDatabase.MonitorInfoKey, Object> creationInfo,
			ITraceMonitor monitor, List<AbstractSharedSettingGroup> settingGroup) {
		AbstractAlteraIP slave = getAlteraIP();
		Object decodeKeyObject = creationInfo.get(ITraceDatabase.MonitorInfoKey.DECODE_KEYS);
		// Throws UnsupportedOperationException when the decode-keys entry is absent or of another
		// type, since instanceof is false for null.
		if (!(decodeKeyObject instanceof ITraceDatabase.MonitorDecodeKeys<?>)) {
			throw new UnsupportedOperationException("Could not create provider stats gatherer");
		}
		ITraceDatabase.MonitorDecodeKeys<?> keys = (ITraceDatabase.MonitorDecodeKeys<?>) decodeKeyObject;

		List<ITraceDecoder.ITraceDecodeKey> keysForPeripheral = getKeysForPeripheral(slave, keys);
		// Settings are fetched before the virtual registers because the sample rate passed to the
		// IP is read from them.
		List<IDriverSetting> driverSettings = getProviderSettingsAndAttachToGroup(settingGroup);
		List<IVirtualSWRegister> vRegs = slave.getVirtualRegisters(getAllKeys(slave, keys), getSampleRate(driverSettings));

		StatsProviderFactory.ProviderNameCombo monitoredName = getMonitoredName(sys, slave, creationInfo);

		for (IVirtualSWRegister reg : vRegs) {
			// Hidden virtual registers still receive the provider below, but their keys are left
			// out of the peripheral's key list.
			if (!reg.isHidden()) {
				keysForPeripheral.add(reg.getRepresentativeKey());
			}
		}
		
		Provider p = new Provider(monitoredName.getFullName(), monitoredName.getTruncatedName(), monitor.getId(),
				keysForPeripheral, driverSettings, vRegs);

		/* IMPORTANT */
		/*
		 * Provider must be created before we can attach the provider reference
		 * to the virtual registers
		 */
		for (IVirtualSWRegister reg : vRegs) {
			reg.setProvider(p);
		}

		return p;
	}

	/**
	 * Takes the value of the first setting whose lowercased name contains "interval"; for example,
	 * a setting named "Sample Interval" matches. Returns null when no setting matches, and that
	 * null is passed on to the IP unchanged.
	 */
	private Long getSampleRate(List<IDriverSetting> settings) {
		for (IDriverSetting setting : settings) {
			if (setting.getName().toLowerCase().contains("interval")) {
				return setting.getValue();
			}
		}
		return null;
	}

	@Override
	protected Provider getProvider(ISystemConsole sys, ISlavePeripheral slave,
			Map<ITraceDatabase.MonitorInfoKey, Object> creationInfo, ITraceMonitor monitor,
			List<AbstractSharedSettingGroup> settingGroup) {
		// A null slave means no register map came with the monitor. In that case the IP from
		// getAlteraIP is passed wherever a slave is needed, and it builds the virtual registers.
		if (slave == null) {
			return getAlteraProvider(sys, creationInfo, monitor, settingGroup);
		} else {
			return getHasRegmapProvider(sys, slave, creationInfo, monitor, settingGroup);
		}
	}

	Provider getHasRegmapProvider(ISystemConsole sys, ISlavePeripheral slave,
			Map<ITraceDatabase.MonitorInfoKey, Object> creationInfo, ITraceMonitor monitor,
			List<AbstractSharedSettingGroup> settingGroup) {
		Object decodeKeyObject = creationInfo.get(ITraceDatabase.MonitorInfoKey.DECODE_KEYS);
		if (!(decodeKeyObject instanceof ITraceDatabase.MonitorDecodeKeys<?>)) {
			throw new UnsupportedOperationException("Could not create provider stats gatherer");
		}
		ITraceDatabase.MonitorDecodeKeys<?> keys = (ITraceDatabase.MonitorDecodeKeys<?>) decodeKeyObject;

		List<ITraceDecoder.ITraceDecodeKey> keysForPeripheral = getKeysForPeripheral(slave, keys);
		// Unlike the no-slave path, the virtual registers come from getVirtualRegs, which receives
		// no sample rate, and the key of every one is added whether it is hidden or not.
		List<IVirtualSWRegister> vRegs = getVirtualRegs(getAllKeys(slave, keys));
		List<IDriverSetting> driverSettings = getProviderSettingsAndAttachToGroup(settingGroup);

		StatsProviderFactory.ProviderNameCombo monitoredName = getMonitoredName(sys, slave, creationInfo);

		for (IVirtualSWRegister reg : vRegs) {
			keysForPeripheral.add(reg.getRepresentativeKey());
		}
		
		Provider p = new Provider(monitoredName.getFullName(), monitoredName.getTruncatedName(), monitor.getId(),
				keysForPeripheral, driverSettings, vRegs);

		/* IMPORTANT */
		/*
		 * Provider must be created before we can attach the provider reference
		 * to the virtual registers
		 */
		for (IVirtualSWRegister reg : vRegs) {
			reg.setProvider(p);
		}

		return p;
	}

	/**
	 * Copies every decode key out of the map and ignores both the slave and the map's keys. The
	 * list order follows the map's iteration order, which decides the result of findKeyByName when
	 * several names match.
	 */
	List<ITraceDecoder.ITraceDecodeKey> getAllKeys(ISlavePeripheral slave,
			ITraceDatabase.MonitorDecodeKeys<?> keys) {
		List<ITraceDecoder.ITraceDecodeKey> keysForPeripheral = new ArrayList<ITraceDecoder.ITraceDecodeKey>();

		Map<?, ITraceDecoder.ITraceDecodeKey> keyMap = keys.getKeys();

		for (Map.Entry<?, ITraceDecoder.ITraceDecodeKey> ent : keyMap.entrySet()) {
			ITraceDecoder.ITraceDecodeKey dc = ent.getValue();
			keysForPeripheral.add(dc);
		}

		return keysForPeripheral;
	}

	/**
	 * Returns the first key whose name contains the fragment, or null when none does. Callers pass
	 * that null straight into their virtual register constructors.
	 */
	ITraceDecoder.ITraceDecodeKey findKeyByName(List<ITraceDecoder.ITraceDecodeKey> keys, String nameContains) {
		for (ITraceDecoder.ITraceDecodeKey key : keys) {
			if (key.getName().contains(nameContains)) {
				return key;
			}
		}

		return null;
	}
}
