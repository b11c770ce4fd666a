/*
 * Describes the performance monitor's sixteen 32-bit counters at 4-byte offsets 0 through 60 and
 * derives three rate registers from its decode keys. Registers built with the two-argument
 * constructor get field names with a "__" prefix, the form that getVirtualRegisters searches for.
 * The six binner registers instead use a field named "count".
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class AlteraPerformanceMonitor extends AbstractAlteraIP implements ISlavePeripheral {
	public AlteraPerformanceMonitor(String name) {
		super(name);
	}

	/**
	 * Each call builds a fresh list, which the base constructor copies once.
	 */
	protected List<ISlaveRegister> generateRegisters() {
		List<ISlaveRegister> ret = new ArrayList<ISlaveRegister>();

		// TODO: check number of registers is correct
		ret.add(new AlteraSlaveRegister("cycles_count", 0));
		ret.add(new AlteraSlaveRegister("commands_read", 4));
		ret.add(new AlteraSlaveRegister("xfers_read", 8));
		ret.add(new AlteraSlaveRegister("commands_write", 12));
		ret.add(new AlteraSlaveRegister("xfers_write", 16));
		ret.add(new AlteraSlaveRegister("read_1st", 20));
		ret.add(new AlteraSlaveRegister("read_last", 24));
		ret.add(new AlteraSlaveRegister("waits_write", 28));
		ret.add(new AlteraSlaveRegister("waits_read", 32));
		ret.add(new AlteraSlaveRegister("cycles_idle", 36));
		ret.add(new AlteraSlaveRegister("binner0", "count", 40));
		ret.add(new AlteraSlaveRegister("binner1", "count", 44));
		ret.add(new AlteraSlaveRegister("binner2", "count", 48));
		ret.add(new AlteraSlaveRegister("binner3", "count", 52));
		ret.add(new AlteraSlaveRegister("binner4", "count", 56));
		ret.add(new AlteraSlaveRegister("binner5", "count", 60));

		return ret;
	}

	/**
	 * 64 bytes span sixteen registers of 4 bytes each, the last starting at offset 60.
	 */
	public BigInteger getRegistersSize() {
		return BigInteger.valueOf(64);
	}

	/**
	 * sampleRate is not used here. Each lookup is a substring match on key names using the
	 * "__"-prefixed form that the register constructor gives field names. A key that is not found
	 * reaches TransferRateVR as null.
	 */
	public List<IVirtualSWRegister> getVirtualRegisters(List<ITraceDecoder.ITraceDecodeKey> keys, Long sampleRate) {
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
