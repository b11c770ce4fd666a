package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Source lines of the program, keyed by the address of the first instruction they produced.
 */
public abstract class SourceCode {

	protected final Debugger debugger;
	protected final Map<BigInteger, String[]> sourceCodeMap = new HashMap<BigInteger, String[]>();

	public SourceCode(Debugger debugger) {
		this.debugger = debugger;
	}

	/** Reads the source of the current program; returns false on error. */
	public abstract boolean importSourceCode();

	/** The source lines placed before the instruction at the address, or null. */
	public String[] getSourceLines(BigInteger address) {
		return sourceCodeMap.get(address);
	}
}
