package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's symbols, looked up by name or by address.
 */
public abstract class Symbols {

	protected final Debugger debugger;
	protected final Map<String, BigInteger> symToAddrMap = new HashMap<String, BigInteger>();
	protected final Map<BigInteger, String> addrToSymMap = new HashMap<BigInteger, String>();

	public Symbols(Debugger debugger) {
		this.debugger = debugger;
	}

	/** Reads the symbols of the current program; returns false on error. */
	public abstract boolean importSymbols();

	public BigInteger getAddress(String symbol) {
		return symToAddrMap.get(symbol);
	}

	public String getSymbol(BigInteger address) {
		return addrToSymMap.get(address);
	}

	public int getCount() {
		return symToAddrMap.size();
	}
}
