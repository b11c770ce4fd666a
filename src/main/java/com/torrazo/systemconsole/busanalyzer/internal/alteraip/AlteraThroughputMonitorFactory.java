/*
 * Creates one Provider per slave in a throughput monitor's slave map. All of them share one set of
 * driver settings and one setting group built from the monitor's name. A null slave goes through
 * the base factory's IP path, which uses AlteraThroughputMonitor's per-second registers, while a
 * real slave gets the read-efficiency register from getVirtualRegs.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IProviderFactory;
import com.torrazo.systemconsole.busanalyzer.internal.AbstractSharedSettingGroup;
import com.torrazo.systemconsole.busanalyzer.internal.Provider;
import com.torrazo.systemconsole.busanalyzer.internal.Strings;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlteraThroughputMonitorFactory extends AbstractAlteraProviderFactory implements IProviderFactory {
	@Override
	public List<IProvider> create(ISystemConsole sysConsole, Map<ITraceDatabase.MonitorInfoKey, Object> creationInfo,
			ITraceMonitor monitor) {
		List<IProvider> ret = new ArrayList<IProvider>();

		Object slaveMapObject = creationInfo.get(ITraceDatabase.MonitorInfoKey.SLAVE_MAP);
		Object decodeKeyObject = creationInfo.get(ITraceDatabase.MonitorInfoKey.DECODE_KEYS);
		String name = (String) (creationInfo.get(ITraceDatabase.MonitorInfoKey.NAME));

		// Without a slave map, a map holding one null slave at key 0 makes the loop below run
		// once, so getProvider takes the null-slave path.
		if (slaveMapObject == null) {
			/*
			 * Make a slave map with a single null slave so that we can iterate
			 * over it anyway
			 */
			Map<BigInteger, ISlavePeripheral> nullSlave = new HashMap<BigInteger, ISlavePeripheral>();
			nullSlave.put(BigInteger.valueOf(0), null);
			slaveMapObject = new ITraceDatabase.MonitorSlaveMap(nullSlave);
		}

		// Checked here only after the slave map is filled in. getProvider checks the decode keys
		// again for each slave.
		if (!(decodeKeyObject instanceof ITraceDatabase.MonitorDecodeKeys<?>)) {
			throw new UnsupportedOperationException("Could not create provider for performance monitor");
		}
		ITraceDatabase.MonitorSlaveMap slaveMap = (ITraceDatabase.MonitorSlaveMap) slaveMapObject;
		// The settings and the group are built once, outside the loop, so every provider created
		// here shares them.
		List<IDriverSetting> driverSettings = getDriverSettings(sysConsole, monitor, name);
		List<AbstractSharedSettingGroup> settingGroup = createSettingGroup(driverSettings);

		for (Map.Entry<BigInteger, ISlavePeripheral> slave : slaveMap.getSlaves().entrySet()) {
			Provider p = getProvider(sysConsole, slave.getValue(), creationInfo, monitor, settingGroup);
			ret.add(p);
		}

		return ret;
	}

	@Override
	AbstractAlteraIP getAlteraIP() {
		return new AlteraThroughputMonitor(Strings.FALSE_PERIPH_NAME.toString());
	}

	@Override
	protected List<ITraceDecoder.ITraceDecodeKey> getKeysForPeripheral(ISlavePeripheral slave,
			ITraceDatabase.MonitorDecodeKeys<?> keys) {
		// Empty but mutable, since the base factory appends the virtual registers' keys to it.
		return new ArrayList<ITraceDecoder.ITraceDecodeKey>();
	}

	@Override
	List<IVirtualSWRegister> getVirtualRegs(List<ITraceDecoder.ITraceDecodeKey> keys) {
		// Efficiency is built from the first keys whose names contain "xfers_read" and
		// "cycles_read". Either may be null if no name matches.
		List<IVirtualSWRegister> vRegs = new ArrayList<IVirtualSWRegister>();
		ITraceDecoder.ITraceDecodeKey rdXfers = findKeyByName(keys, AlteraThroughputMonitor.READ_TRANSFER_STRING);
		ITraceDecoder.ITraceDecodeKey rdCycles = findKeyByName(keys, AlteraThroughputMonitor.READ_CYCLES_STRING);

		vRegs.add(new EfficiencyVR("Read Efficiency", rdXfers, rdCycles));

		return vRegs;
	}
}
