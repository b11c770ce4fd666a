/*
 * Builds stats-gatherer trace decoders from register values and monitor info. The two-argument
 * create takes the slave map from the SLAVE_MAP entry when one is present and falls back to an
 * empty sorted map otherwise. It then hands off to the three-argument create, which also lets
 * callers supply the map directly.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorInfoKey;
import com.torrazo.systemconsole.trace.database.ITraceDatabase.MonitorSlaveMap;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceDecoderFactory;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StatsGatherDecoderFactory implements ITraceDecoderFactory {

	@Override
	public ITraceDecoder create(Map<Integer, Integer> regs, Map<MonitorInfoKey, Object> decoderInfo) {
		Map<BigInteger, ISlavePeripheral> slaveMap = new TreeMap<BigInteger, ISlavePeripheral>();
		// The instanceof test also rejects a null value, so a key that is present but maps to null
		// keeps the empty default.
		if(decoderInfo.containsKey(MonitorInfoKey.SLAVE_MAP) && decoderInfo.get(MonitorInfoKey.SLAVE_MAP) instanceof MonitorSlaveMap) {
			slaveMap = ((MonitorSlaveMap)decoderInfo.get(MonitorInfoKey.SLAVE_MAP)).getSlaves();
		}
		return create(regs, decoderInfo, slaveMap);
	}
	
	public ITraceDecoder create(Map<Integer, Integer> regs, Map<MonitorInfoKey, Object> decoderInfo, Map<BigInteger, ISlavePeripheral> slaveMap) {
		return new StatsGatherDecoder(regs, decoderInfo, slaveMap);
	}
	
	@Override
	public String getName() {
		return "altera_trace_stats_gatherer.capture";
	}

	@Override
	public List<Integer> getRequiredRegisters() {
		return Collections.emptyList();
	}
}
