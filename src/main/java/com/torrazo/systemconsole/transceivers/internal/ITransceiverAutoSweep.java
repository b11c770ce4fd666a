/*
 * Common control for automatic sweeps: start, stop and reset, plus state queries and a total sweep
 * count. It inherits the transmitter and receiver device family providers.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverReceiverDeviceFamilyProvider;
import com.torrazo.systemconsole.transceivers.ITransceiverTransmitterDeviceFamilyProvider;

public interface ITransceiverAutoSweep extends ITransceiverTransmitterDeviceFamilyProvider, ITransceiverReceiverDeviceFamilyProvider {
	
	void startSweep() throws Exception;
	void stopSweep() throws Exception;
	void resetSweep() throws Exception;
	
	boolean isSweeping();
	boolean hasData();
	
	/**
	 * Declared to throw, unlike isSweeping and hasData.
	 */
	int getTotalSweepCount() throws Exception;
}
