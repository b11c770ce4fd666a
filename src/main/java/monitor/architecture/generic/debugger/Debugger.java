/*
 * Abstract base for a target debugger. Subclasses supply the mirror objects through the create
 * factories and implement target access and execution control. initDebuggerObjects builds and
 * refreshes those objects in order, and restartExec relies on the registers, evaluator and initial
 * PC it sets. Subclasses wrap each step or continue in the matching onXxxStart and onXxxEnd calls,
 * so listeners get paired events, the trace records the PC afterwards, and the shared debugActions
 * counter, guarded by this object's monitor, says whether anything is running.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.project.Architecture;
import monitor.ui.EventListenerList;

/**
 * A debugger for a target of an architecture. It owns the objects that mirror the target
 * (registers, memory, breakpoints...) and tells its listeners when its actions start and end.
 */
public abstract class Debugger {

	protected final Architecture arch;
	protected Registers registers;
	protected Symbols symbols;
	protected SourceCode sourceCode;
	protected Memory memory;
	protected Disassembler disassembler;
	protected ExpressionEvaluator expressionEvaluator;
	protected Breakpoints breakpoints;
	protected Terminal terminal;
	protected Trace trace;
	/**
	 * Stays zero until an init pass runs with initInitialPC; restartExec writes this value back
	 * into the program counter.
	 */
	protected BigInteger initialPCValue = BigInteger.ZERO;

	private boolean inSession;
	private String status = "";
	/**
	 * Number of started but not yet ended debug actions; changed only inside synchronized blocks
	 * and never lowered below zero.
	 */
	private int debugActions;
	private final EventListenerList<StatusListener> statusListeners = new EventListenerList<StatusListener>();
	private final EventListenerList<DebugEventListener> debugEventListeners = new EventListenerList<DebugEventListener>();

	public Debugger(Architecture arch) {
		this.arch = arch;
	}

	public Architecture getArchitecture() {
		return arch;
	}

	public Registers getRegisters() {
		return registers;
	}

	public Symbols getSymbols() {
		return symbols;
	}

	public SourceCode getSourceCode() {
		return sourceCode;
	}

	public Memory getMemory() {
		return memory;
	}

	public Disassembler getDisassembler() {
		return disassembler;
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public Breakpoints getBreakpoints() {
		return breakpoints;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	public Trace getTrace() {
		return trace;
	}

	public BigInteger getInitialPCValue() {
		return initialPCValue;
	}

	/**
	 * Called by initDebuggerObjects: registers, evaluator, breakpoints, trace and terminal are
	 * built only while their field is null, while symbols, source code, memory and the
	 * disassembler are rebuilt on every pass that reaches them.
	 */
	public abstract Registers createRegisters();

	public abstract Symbols createSymbols();

	public abstract SourceCode createSourceCode();

	public abstract Memory createMemory();

	public abstract Disassembler createDisassembler();

	public abstract ExpressionEvaluator createExpressionEvaluator();

	public abstract Breakpoints createBreakpoints();

	public abstract Terminal createTerminal();

	public abstract Trace createTrace();

	protected boolean initDebuggerObjects() {
		// Runs every step, including breakpoint reapplication and terminal relaunch.
		return initDebuggerObjects(true, true, true, true, true, true, true, true, true, true);
	}

	/**
	 * Sets up the objects that mirror the target, in dependency order. Symbols and source code
	 * left out stay empty.
	 */
	protected boolean initDebuggerObjects(boolean initSymbols, boolean initSourceCode, boolean initMemory,
			boolean initRegisters, boolean initDisassembler, boolean initExpressionEvaluator, boolean initBreakpoints,
			boolean initTrace, boolean initTerminal, boolean initInitialPC) {
		// With the flag off, symbols are still created but not imported; only a null from the
		// factory fails here.
		if (initSymbols ? !initSymbols() : (symbols = createSymbols()) == null)
			return false;
		if (initSourceCode ? !initSourceCode() : (sourceCode = createSourceCode()) == null)
			return false;
		// Replaced by a fresh instance on every pass with this flag set.
		if (initMemory)
			memory = createMemory();
		// The evaluator and initial-PC steps below read registers, so they need registers created
		// by this or an earlier pass.
		if (initRegisters && !initRegisters())
			return false;
		if (initDisassembler)
			disassembler = createDisassembler();
		// An existing evaluator is kept and only fed the current register values and refreshed.
		if (initExpressionEvaluator) {
			if (expressionEvaluator == null)
				expressionEvaluator = createExpressionEvaluator();
			expressionEvaluator.updateRegisterValues(registers);
			expressionEvaluator.refreshValues();
		}
		if (initBreakpoints) {
			if (breakpoints == null)
				breakpoints = createBreakpoints();
			// Breakpoints are pushed to the target on every pass; a failure returns false before
			// trace, terminal and initial PC are set.
			try {
				breakpoints.applyAll();
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "ERROR: Could not set breakpoints. (" + e.getMessage() + ")");
				return false;
			}
		}
		if (initTrace && trace == null)
			trace = createTrace();
		// A running terminal is stopped before it is launched again; a failed launch is only
		// logged and does not fail init.
		if (initTerminal) {
			if (terminal == null)
				terminal = createTerminal();
			else
				terminal.stop();
			if (!terminal.launch())
				Logger.log(DebuggerOutput.INFO, "No terminal was started.");
		}
		// Captures the current PC as the entry point that restartExec later restores.
		if (initInitialPC)
			initialPCValue = registers.getValue(registers.getProgramCounter());
		return true;
	}

	/**
	 * On a failed import it returns false without logging, but the field already holds the new
	 * object.
	 */
	protected boolean initSymbols() {
		symbols = createSymbols();
		if (!symbols.importSymbols())
			return false;
		Logger.log(DebuggerOutput.INFO, "Loaded " + symbols.getCount() + " symbols.");
		return true;
	}

	protected boolean initSourceCode() {
		sourceCode = createSourceCode();
		return sourceCode.importSourceCode();
	}

	/**
	 * Flags are cleared only after the read succeeds; on failure the method returns before
	 * clearing them.
	 */
	protected boolean initRegisters() {
		if (registers == null)
			registers = createRegisters();
		try {
			registers.refreshAllValues();
		} catch (DebuggerException e) {
			Logger.log(DebuggerOutput.ERROR, "ERROR: Could not read the registers. (" + e.getMessage() + ")");
			return false;
		}
		registers.clearChangedFlags();
		return true;
	}

	/** Loads the program onto the target before the session starts. */
	public abstract boolean loadProgram();

	/**
	 * Only sets the flag; nothing is loaded or checked here.
	 */
	public boolean startSession() {
		inSession = true;
		return true;
	}

	/**
	 * The flag is cleared whether or not a terminal exists.
	 */
	public boolean endSession() {
		if (terminal != null)
			terminal.stop();
		inSession = false;
		return true;
	}

	public boolean isInSession() {
		return inSession;
	}

	public abstract boolean resetSystem();

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		// Listeners are notified on every call, even if the status text is unchanged.
		fire(StatusListener.class, statusListeners, "onStatusChanged", new Class<?>[] { Debugger.class, String.class },
				this, status);
	}

	public String getTitleString() {
		return status;
	}

	public abstract void singleStepExec() throws DebuggerException;

	public abstract void continueExec() throws DebuggerException;

	public abstract void runUntilExec(Expression haltCondition) throws DebuggerException;

	public abstract void stopExec() throws DebuggerException;

	/** Moves execution back to the program's entry point. */
	public void restartExec() throws DebuggerException {
		// Needs registers and the evaluator from a prior init pass; refreshing afterwards makes
		// evaluated values reflect the new PC.
		registers.setValue(registers.getProgramCounter(), initialPCValue);
		expressionEvaluator.refreshValues();
	}

	public abstract BigInteger readRegisterValue(int regId) throws DebuggerException;

	public abstract void writeRegisterValue(int regId, BigInteger regValue) throws DebuggerException;

	public abstract BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize)
			throws DebuggerException;

	public abstract void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize)
			throws DebuggerException;

	public abstract boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException;

	public abstract int[] getBreakpointTypes();

	public abstract String getBreakpointTypeName(int type);

	public synchronized boolean areDebugActionsInProgress() {
		return debugActions > 0;
	}

	/** Every action of this debugger (step, continue) can be stopped. */
	public boolean areDebugActionsStoppable() {
		return true;
	}

	/**
	 * The counter rises before onDebugActionStart fires, so a listener calling
	 * areDebugActionsInProgress sees true; listeners run outside the lock.
	 */
	protected void startDebugAction() {
		synchronized (this) {
			debugActions++;
		}
		fireDebugEvent("onDebugActionStart");
	}

	/**
	 * Example: with the count at 0, a call leaves it at 0 but still fires onDebugActionEnd.
	 */
	public void endDebugAction() {
		synchronized (this) {
			if (debugActions > 0)
				debugActions--;
		}
		fireDebugEvent("onDebugActionEnd");
	}

	protected void onSingleStepStart() {
		startDebugAction();
		fireDebugEvent("onSingleStepStart");
	}

	/**
	 * The trace is recorded and the step-end event fired before the action ends, so
	 * onSingleStepEnd listeners still see an action in progress.
	 */
	protected void onSingleStepEnd() {
		recordTrace();
		fireDebugEvent("onSingleStepEnd");
		endDebugAction();
	}

	protected void onContinueStart() {
		startDebugAction();
		fireDebugEvent("onContinueStart");
	}

	/**
	 * Uses the two-parameter signature, so the listener method must take a primitive boolean after
	 * the Debugger.
	 */
	protected void onContinueEnd(boolean forcedHalt) {
		recordTrace();
		fire(DebugEventListener.class, debugEventListeners, "onContinueEnd", new Class<?>[] { Debugger.class, boolean.class },
				this, forcedHalt);
		endDebugAction();
	}

	/**
	 * Unlike step and continue, a reset neither starts nor ends a debug action.
	 */
	protected void onSystemReset() {
		recordTrace();
		fireDebugEvent("onSystemReset");
	}

	public void addStatusListener(StatusListener listener) {
		statusListeners.addListener(listener);
	}

	public void removeStatusListener(StatusListener listener) {
		statusListeners.removeListener(listener);
	}

	public void addDebugEventListener(DebugEventListener listener) {
		debugEventListeners.addListener(listener);
	}

	public void removeDebugEventListener(DebugEventListener listener) {
		debugEventListeners.removeListener(listener);
	}

	/**
	 * Skipped until both objects exist, so an early event records nothing.
	 */
	private void recordTrace() {
		if (trace != null && registers != null)
			trace.record(registers.getValue(registers.getProgramCounter()));
	}

	private void fireDebugEvent(String method) {
		fire(DebugEventListener.class, debugEventListeners, method, new Class<?>[] { Debugger.class }, this);
	}

	/**
	 * The listener method is looked up by name and exact parameter types on each call; a name or
	 * signature that does not exist on the type surfaces only at fire time, as a RuntimeException
	 * wrapping NoSuchMethodException.
	 */
	private static <T> void fire(Class<T> type, EventListenerList<T> list, String method, Class<?>[] params, Object... args) {
		try {
			list.invoke(type.getMethod(method, params), args);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
}
