package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * A decoded machine instruction at an address.
 */
public abstract class Instruction {

	protected final BigInteger address;
	protected final long value;

	public Instruction(BigInteger address, long value) {
		this.address = address;
		this.value = value;
	}

	public BigInteger getAddress() {
		return address;
	}

	public long getValue() {
		return value;
	}

	/** The assembly text of the instruction. */
	public abstract String getInstructionString();

	/** The address the instruction branches or calls to, or null if it has none. */
	public BigInteger getTargetAddress() {
		return null;
	}

	@Override
	public String toString() {
		return getInstructionString();
	}
}
