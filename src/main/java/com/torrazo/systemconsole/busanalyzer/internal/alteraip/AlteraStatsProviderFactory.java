/*
 * Provider factory for the generic performance monitor. It supplies an AlteraPerformanceMonitor
 * for the no-slave path and builds the same three rate registers itself for the register-map path.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.busanalyzer.IProviderFactory;
import com.torrazo.systemconsole.busanalyzer.internal.Strings;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a provider for the generic Altera monitor 
 */
public class AlteraStatsProviderFactory extends AbstractAlteraProviderFactory implements IProviderFactory {
	private List<String> conciseKeys;
	private int count = 0;

	public AlteraStatsProviderFactory() {
		// Anonymous ArrayList subclass whose initializer adds the same three key-name fragments
		// that getVirtualRegs searches for.
		conciseKeys = new ArrayList<String>() {
			{
				add("__commands_read");
				add("__xfers_write");
				add("__waits_read");
			}
		};
	}

	@Override
	AbstractAlteraIP getAlteraIP() {
		// Creates a new IP on each call, named by Strings.FALSE_PERIPH_NAME.
		return new AlteraPerformanceMonitor(Strings.FALSE_PERIPH_NAME.toString());
	}

	@Override
	protected List<ITraceDecoder.ITraceDecodeKey> getKeysForPeripheral(ISlavePeripheral slave,
			ITraceDatabase.MonitorDecodeKeys<?> keys) {
		// Must return a mutable list because the base factory appends the virtual registers' keys
		// to it.
		return new ArrayList<ITraceDecoder.ITraceDecodeKey>();
	}

	@Override
	List<IVirtualSWRegister> getVirtualRegs(List<ITraceDecoder.ITraceDecodeKey> keys) {
		List<IVirtualSWRegister> vRegs = new ArrayList<IVirtualSWRegister>();

		ITraceDecoder.ITraceDecodeKey rdXfers = findKeyByName(keys, "__commands_read");
		ITraceDecoder.ITraceDecodeKey wrXfers = findKeyByName(keys, "__xfers_write");
		ITraceDecoder.ITraceDecodeKey rdWaits = findKeyByName(keys, "__waits_read");

		vRegs.add(new TransferRateVR("Read Transfer Rate", rdXfers));
		vRegs.add(new TransferRateVR("Write Transfer Rate", wrXfers));
		vRegs.add(new TransferRateVR("Read waits per sec", rdWaits));

		return vRegs;
	}
}
