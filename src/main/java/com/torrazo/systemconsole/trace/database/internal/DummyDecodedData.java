/*
 * Holds a fixed level and display string for one decoded trace event; toString returns the string
 * as given, and the decode level is always NORMAL.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceDecodedData;

import java.util.Map;

public class DummyDecodedData implements ITraceDecodedData {

	Level level = null;
	String str;

	public DummyDecodedData(Level level, String str) {
		this.level = level;
		this.str = str;
	}

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return str;
	}

	@Override
	public Map<Object, Object> getFields() {
		return null;
	}

	@Override
	public Enum getDecodeLevel() {
		return DecodeLevel.NORMAL;
	}

}
