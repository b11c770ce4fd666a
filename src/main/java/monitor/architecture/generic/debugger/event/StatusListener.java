package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Receives changes of the debugger's status text.
 */
public interface StatusListener {
	public void onStatusChanged(Debugger debugger, String status);
}
