package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Receives the start and end of the debugger's actions (single step, continue, reset).
 */
public interface DebugEventListener {
	public default void onDebugActionStart(Debugger debugger) {
	}

	public default void onDebugActionEnd(Debugger debugger) {
	}

	public default void onSingleStepStart(Debugger debugger) {
	}

	public default void onSingleStepEnd(Debugger debugger) {
	}

	public default void onContinueStart(Debugger debugger) {
	}

	public default void onContinueEnd(Debugger debugger, boolean forcedHalt) {
	}

	public default void onSystemReset(Debugger debugger) {
	}
}
