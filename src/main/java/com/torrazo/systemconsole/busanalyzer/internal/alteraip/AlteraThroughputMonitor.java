/*
 * Describes the throughput monitor's four 32-bit counters, read and write transfers and cycles at
 * offsets 0 to 12, and derives per-second transfer rates from the transfer keys. The name
 * constants are shared with AlteraThroughputMonitorFactory, so both search keys with the same
 * fragments.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class AlteraThroughputMonitor extends AbstractAlteraIP implements ISlavePeripheral {
	public static final String READ_TRANSFER_STRING = "xfers_read";
	public static final String WRITE_TRANSFER_STRING = "xfers_write";
	public static final String READ_CYCLES_STRING = "cycles_read";
	public static final String WRITE_CYCLES_STRING = "cycles_write";

	public AlteraThroughputMonitor(String name) {
		super(name);
	}

	@Override
	protected List<ISlaveRegister> generateRegisters() {
		List<ISlaveRegister> ret = new ArrayList<ISlaveRegister>();

		// TODO: check number of registers is correct
		ret.add(new AlteraSlaveRegister(READ_TRANSFER_STRING, 0));
		ret.add(new AlteraSlaveRegister(READ_CYCLES_STRING, 4));
		ret.add(new AlteraSlaveRegister(WRITE_TRANSFER_STRING, 8));
		ret.add(new AlteraSlaveRegister(WRITE_CYCLES_STRING, 12));

		return ret;
	}

	@Override
	public BigInteger getRegistersSize() {
		// 16 bytes cover four 4-byte registers, the last at offset 12.
		return BigInteger.valueOf(16);
	}

	@Override
	public List<IVirtualSWRegister> getVirtualRegisters(List<ITraceDecoder.ITraceDecodeKey> keys, Long sampleRate) {
		List<IVirtualSWRegister> vRegs = new ArrayList<IVirtualSWRegister>();

		ITraceDecoder.ITraceDecodeKey rdXfers = findKeyByName(keys, READ_TRANSFER_STRING);
		findKeyByName(keys, READ_CYCLES_STRING);
		ITraceDecoder.ITraceDecodeKey wrXfers = findKeyByName(keys, WRITE_TRANSFER_STRING);
		findKeyByName(keys, WRITE_CYCLES_STRING);

		vRegs.add(new OverTimeVR("Read transfers per second", rdXfers, 1000L, sampleRate));
		vRegs.add(new OverTimeVR("Write transfers per second", wrXfers, 1000L, sampleRate));

		return vRegs;
	}
}
