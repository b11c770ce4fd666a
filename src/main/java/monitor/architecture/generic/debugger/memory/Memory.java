package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;

/**
 * Reads memory for display in blocks of at most readBlockSize bytes, remembers what was shown and,
 * in DO_DIFF mode, which values changed since the previous read.
 */
public class Memory {

	/** Placeholder for values of addresses mapped to non-memory devices; compared by identity. */
	public static final BigInteger UNMAPPED_VALUE = new BigInteger("0");

	public enum DiffMode {
		NO_DIFF,
		DO_DIFF
	}

	private final Debugger debugger;
	private final int readBlockSize;
	private final int maxReadSize;
	private boolean enableReadingNonMemoryDevices;
	private DiffMode diffMode = DiffMode.NO_DIFF;
	private Map<BigInteger, BigInteger> lastValues = new HashMap<BigInteger, BigInteger>();
	private Map<BigInteger, Boolean> changed = new HashMap<BigInteger, Boolean>();

	public Memory(Debugger debugger, int readBlockSize, int maxReadSize) {
		this.debugger = debugger;
		this.readBlockSize = readBlockSize;
		this.maxReadSize = maxReadSize;
	}

	public boolean getEnableReadingNonMemoryDevices() {
		return enableReadingNonMemoryDevices;
	}

	public void setEnableReadingNonMemoryDevices(boolean enable) {
		enableReadingNonMemoryDevices = enable;
	}

	/**
	 * Sets how the next read treats earlier values; DO_DIFF marks values that differ from the
	 * ones read before. The mode holds for one read unless sticky is true.
	 */
	public void setOperationMode(boolean sticky, DiffMode diffMode) {
		this.diffMode = diffMode;
		this.sticky = sticky;
	}

	private boolean sticky;

	public BigInteger[] readValues(BigInteger startAddress, int numValues, int valueByteSize) throws DebuggerException {
		BigInteger[] values = new BigInteger[numValues];
		int perBlock = Math.max(1, readBlockSize / valueByteSize);
		for (int i = 0; i < numValues; i += perBlock) {
			int n = Math.min(perBlock, numValues - i);
			BigInteger[] block = debugger.readMemoryValues(
					startAddress.add(BigInteger.valueOf((long)i * valueByteSize)), n, valueByteSize);
			System.arraycopy(block, 0, values, i, n);
		}
		Map<BigInteger, BigInteger> newValues = new HashMap<BigInteger, BigInteger>();
		for (int i = 0; i < numValues; i++) {
			BigInteger address = startAddress.add(BigInteger.valueOf((long)i * valueByteSize));
			BigInteger old = lastValues.get(address);
			changed.put(address, diffMode == DiffMode.DO_DIFF && old != null && values[i] != UNMAPPED_VALUE
					&& !old.equals(values[i]));
			newValues.put(address, values[i]);
		}
		lastValues = newValues;
		if (!sticky)
			diffMode = DiffMode.NO_DIFF;
		return values;
	}

	/** True if the value at the address differed from the previous read. */
	public boolean isChanged(BigInteger address) {
		return Boolean.TRUE.equals(changed.get(address));
	}

	public void writeValue(BigInteger address, BigInteger value, int valueByteSize) throws DebuggerException {
		debugger.writeMemoryValues(address, new BigInteger[] { value }, valueByteSize);
		lastValues.put(address, value);
	}
}
