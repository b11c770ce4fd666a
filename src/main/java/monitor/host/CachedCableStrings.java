package monitor.host;

/**
 * The JTAG cable names found by jtagconfig, enumerated on first request and kept until the cache
 * is cleared.
 */
public class CachedCableStrings {

	private String[] cableStrings;

	public synchronized String[] getCableStrings() {
		if (cableStrings == null)
			cableStrings = new CableEnumerator().toArray();
		return cableStrings;
	}

	public synchronized void clearCache() {
		cableStrings = null;
	}
}
