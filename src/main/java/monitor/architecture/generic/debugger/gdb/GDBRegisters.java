package monitor.architecture.generic.debugger.gdb;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;

/**
 * Registers read all at once with the GDB 'g' packet.
 */
public abstract class GDBRegisters extends Registers {

	public GDBRegisters(GDBDebugger debugger, int count) {
		super(debugger, count);
	}

	@Override
	public void refreshAllValues() throws DebuggerException {
		updateAllValues(((GDBDebugger)debugger).readAllRegisterValues(getCount()));
	}
}
