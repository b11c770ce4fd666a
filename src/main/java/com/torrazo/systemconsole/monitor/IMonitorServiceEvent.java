/*
 * One monitor tick: its source service, timing figures and the read results grouped by system
 * node.
 */
package com.torrazo.systemconsole.monitor;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.List;
import java.util.Map;

public interface IMonitorServiceEvent {

	IMonitorService getSourceIMonitorService();

	long getDeltaT();

	long getReadDuration();

	Map<ISystemNode, List<IReadResult>> getAllReceivedData();

}
