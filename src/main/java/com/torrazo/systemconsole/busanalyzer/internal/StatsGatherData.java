/*
 * Immutable holder for one decoded trace record: a level, a field map, a decode level and display
 * text. The shorter constructors chain down to the full one, filling in NORMAL as the decode level
 * and "None" as the text, and toString returns that text. The field map is kept by reference and
 * may be null, which is what the decoder passes for rejected events.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.trace.database.ITraceDecodedData;

import java.util.Map;

class StatsGatherData implements ITraceDecodedData {

	private final ITraceDecodedData.Level level;
	private final Map<Object, Object> fields;
	private final Enum<?> decodeLevel;
	private final String text;
	
	public StatsGatherData(ITraceDecodedData.Level level, Map<Object, Object> fields, Enum<?> decodeLevel, String text) {
		this.level = level;
		this.fields = fields;
		this.decodeLevel = decodeLevel;
		this.text = text;
	}
	
	public StatsGatherData(ITraceDecodedData.Level level, Map<Object, Object> fields, Enum<?> decodeLevel) {
		this(level, fields, decodeLevel, "None");
	}
	
	public StatsGatherData(ITraceDecodedData.Level level, Map<Object, Object> fields) {
		this(level, fields, ITraceDecodedData.DecodeLevel.NORMAL);
	}

	public StatsGatherData(ITraceDecodedData.Level level, Map<Object, Object> fields, String text) {
		this(level, fields, ITraceDecodedData.DecodeLevel.NORMAL, text);
	}
	
	@Override
	public String toString() {
		return text;
	}

	@Override
	public ITraceDecodedData.Level getLevel() {
		return level;
	}

	@Override
	public Map<Object, Object> getFields() {
		return fields;
	}

	@Override
	public Enum<?> getDecodeLevel() {
		return decodeLevel;
	}

}
