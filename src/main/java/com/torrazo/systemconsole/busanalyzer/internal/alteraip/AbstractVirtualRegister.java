/*
 * Base for software-computed registers. Each one owns a single representative decode key built
 * from its name, maximum and units. Subclasses decide which keys they need and how previous and
 * current samples turn into a result. The owning Provider is attached after construction. A
 * register can be hidden, and the no-slave provider path then leaves its key out of the published
 * list.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.List;

public abstract class AbstractVirtualRegister implements IVirtualSWRegister {
	private boolean isHidden;
	/**
	 * Stays null until setProvider is called, which the factories do only after the Provider
	 * exists.
	 */
	IProvider p;
	ITraceDecoder.ITraceDecodeKey key;
	
	/**
	 * Defaults to a maximum of Long.MAX_VALUE and empty units. Every shorter constructor ends in
	 * the four-argument one.
	 */
	public AbstractVirtualRegister(String name) {
		this(name, Long.MAX_VALUE);
	}

	public AbstractVirtualRegister(String name, String units) {
		this(name, Long.MAX_VALUE, units);
	}

	public AbstractVirtualRegister(String name, Number maxVal) {
		this(name, maxVal, "");
	}

	public AbstractVirtualRegister(String name, Number maxVal, String units) {
		key = new SimpleDecodeKey(name, maxVal, units);
		isHidden = false;
	}

	@Override
	public ITraceDecoder.ITraceDecodeKey getRepresentativeKey() {
		return key;
	}

	@Override
	public abstract List<ITraceDecoder.ITraceDecodeKey> getRequiredKeys();

	@Override
	public abstract void setPrevKey(ITraceDecoder.ITraceDecodeKey key, Long timestamp);

	@Override
	public abstract void setCurKey(ITraceDecoder.ITraceDecodeKey key, Long timestamp);

	@Override
	public abstract Number getResult(long timestamp);

	@Override
	public boolean isHidden() {
		return isHidden;
	}
	
	@Override
	public void hide() {
		isHidden = true;
	}

	@Override
	public void setProvider(IProvider p) {
		this.p = p;
	}

	@Override
	public IProvider getProvider() {
		return p;
	}

	/**
	 * Decode key whose type is always SAMPLE and whose name, maximum and units are those given to
	 * the virtual register.
	 */
	private class SimpleDecodeKey implements ITraceDecoder.ITraceDecodeKey {
		private final String name;
		private final Number maxVal;
		private final String unit;

		public SimpleDecodeKey(String name, Number maxVal, String units) {
			this.name = name;
			this.maxVal = maxVal;
			unit = units;
		}

		@Override
		public String getUnits() {
			return unit;
		}
		
		@Override
		public ITraceDecoder.FieldType getType() {
			return ITraceDecoder.FieldType.SAMPLE;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Number getMaxValue() {
			return maxVal;
		}

	}

}
