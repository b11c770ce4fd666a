/*
 * Caches one value per register, all starting at zero, with a changed flag per register that
 * records whether the last update altered it. Values enter the cache through setValue, which
 * writes to the target first, or through refreshAllValues and updateAllValues after the target
 * stops. Listeners are called through EventListenerList's reflective invoke. The flags stay as
 * they are until clearChangedFlags runs or the next bulk update overwrites them.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Arrays;

import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.ui.EventListenerList;

/**
 * The target's registers, cached after each read. Values that differ from the previous read are
 * flagged as changed, and listeners hear of every change.
 */
public abstract class Registers {

	protected final Debugger debugger;
	private final BigInteger[] values;
	private final boolean[] changed;
	private final EventListenerList<RegisterListener> listeners = new EventListenerList<RegisterListener>();

	public Registers(Debugger debugger, int count) {
		this.debugger = debugger;
		values = new BigInteger[count];
		changed = new boolean[count];
		// Filling with zero means getValue returns zero, not null, before the first read from the
		// target.
		Arrays.fill(values, BigInteger.ZERO);
	}

	public abstract String getName(int regId);

	public abstract int getProgramCounter();

	public abstract boolean isEditable(int regId);

	public Debugger getDebugger() {
		return debugger;
	}

	public int getCount() {
		return values.length;
	}

	public BigInteger getValue(int regId) {
		return values[regId];
	}

	public boolean isChanged(int regId) {
		return changed[regId];
	}

	public void clearChangedFlags() {
		Arrays.fill(changed, false);
	}

	/** Writes the value to the target, then to the cache. */
	public void setValue(int regId, BigInteger value) throws DebuggerException {
		// The target write comes first, so if it throws, neither the cache nor the flag changes.
		debugger.writeRegisterValue(regId, value);
		BigInteger old = values[regId];
		values[regId] = value;
		changed[regId] = !value.equals(old);
		// Listeners are called here even when the new value equals the old one, unlike in
		// updateAllValues.
		fireChanged(regId, old, value);
	}

	/** Reads every register from the target. */
	public void refreshAllValues() throws DebuggerException {
		BigInteger[] newValues = new BigInteger[values.length];
		for (int i = 0; i < newValues.length; i++)
			newValues[i] = debugger.readRegisterValue(i);
		updateAllValues(newValues);
	}

	/** Takes values already read from the target. */
	public void updateAllValues(BigInteger[] newValues) {
		for (int i = 0; i < values.length; i++) {
			BigInteger old = values[i];
			values[i] = newValues[i];
			// A register whose value equals the cached one has its flag cleared, so only registers
			// this update altered stay flagged; e.g. a PC going from 0x100 to 0x104 is flagged,
			// while an unchanged stack pointer is not.
			changed[i] = !newValues[i].equals(old);
			if (changed[i])
				fireChanged(i, old, newValues[i]);
		}
	}

	public void addRegisterListener(RegisterListener listener) {
		listeners.addListener(listener);
	}

	public void removeRegisterListener(RegisterListener listener) {
		listeners.removeListener(listener);
	}

	private void fireChanged(int regId, BigInteger oldValue, BigInteger newValue) {
		try {
			// The method is looked up by name on each call; a NoSuchMethodException means this
			// signature no longer matches RegisterListener, and it is rethrown unchecked.
			listeners.invoke(RegisterListener.class.getMethod("onRegisterValueChanged", Registers.class, int.class,
					BigInteger.class, BigInteger.class), this, regId, oldValue, newValue);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
}
