/*
 * Registers calls this for each register whose cached value is set, passing the value before and
 * after.
 */
package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Registers;

/**
 * Receives changes of register values.
 */
public interface RegisterListener {
	public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue);
}
