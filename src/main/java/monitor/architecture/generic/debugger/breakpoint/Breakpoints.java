/*
 * Holds the breakpoints and the change listeners in copy-on-write lists, so a loop over either one
 * sees a fixed snapshot while other calls add or remove. Adding asks the debugger to set the
 * breakpoint on the target and lists it only if the target accepts. Removing and toggling also go
 * through setBreakpointEnabledState, and all three notify the change listeners. applyAll sends the
 * enabled breakpoints again after a connection, and testBreakpoints compares each breakpoint with
 * the cached program counter after a stop.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;

/**
 * The user's breakpoints. Enabled ones are set on the target; after a stop they are tested
 * against the program counter.
 */
public class Breakpoints {

	public static class BreakpointTestResult {
		public final Breakpoint.TestResult testResult;
		public final Breakpoint breakpoint;

		public BreakpointTestResult(Breakpoint.TestResult testResult, Breakpoint breakpoint) {
			this.testResult = testResult;
			this.breakpoint = breakpoint;
		}
	}

	private final Debugger debugger;
	private final List<Breakpoint> list = new CopyOnWriteArrayList<Breakpoint>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

	public Breakpoints(Debugger debugger) {
		this.debugger = debugger;
	}

	public Debugger getDebugger() {
		return debugger;
	}

	public List<Breakpoint> getBreakpoints() {
		return list;
	}

	public void addBreakpoint(Breakpoint breakpoint) throws DebuggerException {
		// The target is asked first, so a rejected breakpoint never enters the list and listeners
		// are not told.
		if (!debugger.setBreakpointEnabledState(breakpoint, true))
			throw new DebuggerException("The target did not accept the breakpoint @ 0x" + breakpoint.getAddress().toString(16) + ".");
		list.add(breakpoint);
		fireChanged();
	}

	public void removeBreakpoint(Breakpoint breakpoint) throws DebuggerException {
		// The breakpoint leaves the list even if clearing it on the target fails or throws; only
		// an enabled one is cleared, since a disabled one is not set on the target.
		list.remove(breakpoint);
		if (breakpoint.isEnabled())
			debugger.setBreakpointEnabledState(breakpoint, false);
		fireChanged();
	}

	public void setEnabled(Breakpoint breakpoint, boolean enabled) throws DebuggerException {
		// The flag changes only when the state differs and the target accepted the change, but
		// listeners are told in every case.
		if (breakpoint.isEnabled() != enabled && debugger.setBreakpointEnabledState(breakpoint, enabled))
			breakpoint.setEnabled(enabled);
		fireChanged();
	}

	/** Sets the enabled breakpoints on a newly connected target. */
	public void applyAll() throws DebuggerException {
		for (Breakpoint breakpoint : list)
			if (breakpoint.isEnabled())
				debugger.setBreakpointEnabledState(breakpoint, true);
	}

	public boolean hasBreakpoint(int type, BigInteger address) {
		return getBreakpoint(type, address) != null;
	}

	public Breakpoint getBreakpoint(int type, BigInteger address) {
		for (Breakpoint breakpoint : list)
			if (breakpoint.getType() == type && breakpoint.getAddress().equals(address))
				return breakpoint;
		return null;
	}

	/** Tests every breakpoint against the current program counter; a halting hit wins. */
	public BreakpointTestResult testBreakpoints() {
		// The PC comes from the register cache, so the registers must already hold this stop's
		// values.
		BigInteger pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounter());
		BreakpointTestResult result = new BreakpointTestResult(Breakpoint.TestResult.NO_HIT, null);
		for (Breakpoint breakpoint : list) {
			Breakpoint.TestResult r = breakpoint.test(pc);
			// The first halting hit returns at once. Otherwise the last hit that continues is
			// kept, or NO_HIT with a null breakpoint if none matched.
			if (r == Breakpoint.TestResult.HIT_AND_HALT)
				return new BreakpointTestResult(r, breakpoint);
			if (r == Breakpoint.TestResult.HIT_AND_CONTINUE)
				result = new BreakpointTestResult(r, breakpoint);
		}
		return result;
	}

	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	private void fireChanged() {
		for (Runnable listener : listeners)
			listener.run();
	}
}
