/*
 * Adapts DummyDecoder's static name and required-register list to the decoder factory interface,
 * and builds a DummyDecoder from a register map on request.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceDecoderFactory;

import java.util.List;
import java.util.Map;

public class DummyDecoderFactory implements ITraceDecoderFactory {
	@Override
	public String getName() {
		return DummyDecoder.getName();
	}

	@Override
	public List<Integer> getRequiredRegisters() {
		return DummyDecoder.getRequiredRegisters();
	}

	@Override
	public ITraceDecoder create(Map<Integer, Integer> regs,
			Map<ITraceDatabase.MonitorInfoKey, Object> infos) {
		// Each call returns a new decoder built from the register map passed in.
		return new DummyDecoder(regs);
	}

}
