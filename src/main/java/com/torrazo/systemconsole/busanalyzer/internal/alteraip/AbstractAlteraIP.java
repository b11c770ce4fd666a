/*
 * Describes a bus-monitoring IP block as a slave peripheral that has a fixed register map and
 * computed virtual registers. The constructor fills the register list once from generateRegisters.
 * The name lookups then search that list. Subclasses build their virtual registers from decode
 * keys and use findKeyByName to pick the keys they read.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * A special type of ISlavePeripheral that generically describes Altera IP that
 * provide statistics based bus monitoring so the statistics can be calculated
 * in virtual registers
 */
public abstract class AbstractAlteraIP implements ISlavePeripheral {
	private String _name;
	private List<ISlaveRegister> registers;

	/**
	 * generateRegisters runs inside this constructor, before any subclass field initializers, so
	 * implementations must build their list without reading subclass instance state.
	 */
	public AbstractAlteraIP(String name) {
		_name = name;
		registers = new ArrayList<ISlaveRegister>(generateRegisters());
	}

	protected abstract List<ISlaveRegister> generateRegisters();

	public abstract List<IVirtualSWRegister> getVirtualRegisters(List<ITraceDecoder.ITraceDecodeKey> keys,
			Long sampleRate);

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public List<String> getRegisterNames() {
		List<String> ret = new ArrayList<String>();

		for (ISlaveRegister reg : registers) {
			ret.add(reg.getName());
		}

		return ret;
	}

	@Override
	public ISlaveRegister getRegister(String name) {
		ISlaveRegister ret = null;
		for (ISlaveRegister reg : registers) {
			if (reg.getName().equals(name)) {
				ret = reg;
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Returns the first key whose name contains the fragment anywhere, or null when none does. The
	 * order of the list decides which of several matches wins.
	 */
	protected ITraceDecoder.ITraceDecodeKey findKeyByName(List<ITraceDecoder.ITraceDecodeKey> keys, String nameContains) {
		for (ITraceDecoder.ITraceDecodeKey key : keys) {
			if (key.getName().contains(nameContains)) {
				return key;
			}
		}

		return null;
	}

}
