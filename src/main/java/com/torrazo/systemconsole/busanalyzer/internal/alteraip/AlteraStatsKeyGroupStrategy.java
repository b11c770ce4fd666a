/*
 * Groups decode keys by their full name, so every distinct key name forms its own group.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.busanalyzer.IKeyGroupStrategy;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

public class AlteraStatsKeyGroupStrategy implements IKeyGroupStrategy {
	@Override
	public String getGroupName(ITraceDecoder.ITraceDecodeKey key) {
		return key.getName();
	}

}
