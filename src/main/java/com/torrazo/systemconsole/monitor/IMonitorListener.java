package com.torrazo.systemconsole.monitor;

/**
 * Receives the data for each tick. Failures such as an unavailable target arrive through
 * monitorExceptionOccured.
 */
public interface IMonitorListener {

	/**
	 * This method is used when the monitor ticks and returns some data to the
	 * user.
	 *
	 * @param event
	 */
	void monitorDataUpdated(IMonitorServiceEvent event);

	/**
	 * This method is used to inform the user that there was a problem with the
	 * monitor channel. For example a read will fail if the target system is not
	 * available.
	 *
	 * @param e
	 */
	void monitorExceptionOccured(Exception e);
}
