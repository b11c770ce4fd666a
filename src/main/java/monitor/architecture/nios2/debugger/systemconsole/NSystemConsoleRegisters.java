/*
 * Holds 39 Nios II registers for the System Console debugger, named from REGISTER_NAMES, with the
 * program counter at index 32.
 */
package monitor.architecture.nios2.debugger.systemconsole;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.nios2.debugger.NRegisterIDConstants;

public class NSystemConsoleRegisters extends Registers implements NRegisterIDConstants {

	public NSystemConsoleRegisters(Debugger debugger) {
		super(debugger, 39);
	}

	@Override
	public String getName(int regId) {
		return REGISTER_NAMES[regId];
	}

	@Override
	public int getProgramCounter() {
		return 32;
	}

	@Override
	public boolean isEditable(int regId) {
		// Only ids 0, 25, 30 and 35 are read-only; every other id reports as editable.
		switch (regId) {
		case 0:
		case 25:
		case 30:
		case 35:
			return false;
		}
		return true;
	}
}
