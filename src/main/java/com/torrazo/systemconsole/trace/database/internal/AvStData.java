/*
 * Holds the outcome of decoding one trace event: a severity level, the summary text that toString
 * returns, a map of decoded values, and a decode level that the three-argument constructor sets to
 * DecodeLevel.NORMAL.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.trace.database.ITraceDecodedData;

import java.util.Map;

public class AvStData implements ITraceDecodedData
{
	final ITraceDecodedData.Level level;
	final String str;
	/**
	 * AvStDecoder leaves this null for events without raw data.
	 */
	final Map<Object, Object> fields;
	final Enum decodeLevel;

	/**
	 * Field map keys; each *_OVERFLOW key holds the Boolean overflow flag for the counter key of
	 * the same name.
	 */
	public enum FieldKey
	{
		CHAN, ERR, EMTY, DATA, IPG_V, IPG_R, NRNV, RNV, NRV, RV, IPG_V_OVERFLOW, IPG_R_OVERFLOW, NRNV_OVERFLOW, RNV_OVERFLOW, NRV_OVERFLOW, RV_OVERFLOW
	}

	public AvStData(Level l, String s, Map<Object, Object> f, Enum de)
	{
		level = l;
		str = s;
		fields = f;
		decodeLevel = de;
	}

	public AvStData(Level l, String s, Map<Object, Object> f)
	{
		this(l, s, f, DecodeLevel.NORMAL);
	}

	public Level getLevel()
	{
		return level;
	}

	public String toString()
	{
		return str;
	}

	public Map<Object, Object> getFields()
	{
		return fields;
	}

	public Enum getDecodeLevel()
	{
		return decodeLevel;
	}
}
