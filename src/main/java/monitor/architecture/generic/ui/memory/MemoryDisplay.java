package monitor.architecture.generic.ui.memory;

import java.math.BigInteger;

/**
 * A view that shows the target's memory.
 */
public interface MemoryDisplay {
	/** Shows memory starting at the address. */
	public void displayAddress(BigInteger address);

	/** Reads the shown memory again. */
	public void updateMemoryDisplay();
}
