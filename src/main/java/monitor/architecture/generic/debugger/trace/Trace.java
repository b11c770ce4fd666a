package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monitor.architecture.generic.debugger.Debugger;

/**
 * The history of the places the program stopped at (after each step, continue or reset).
 */
public abstract class Trace {

	protected final Debugger debugger;
	private final List<String> entries = new CopyOnWriteArrayList<String>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

	public Trace(Debugger debugger) {
		this.debugger = debugger;
	}

	/** The text recorded for a stop at the address. */
	protected abstract String describe(BigInteger pc);

	public void record(BigInteger pc) {
		entries.add(describe(pc));
		for (Runnable listener : listeners)
			listener.run();
	}

	public List<String> getEntries() {
		return entries;
	}

	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}
}
