/*
 * Makes the first timestamp after construction or reset zero and later ones offsets from it: 500,
 * then 750, give 0, then 250.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

public class TimestampNormalization {

	private long beginTimestamp;
	private boolean needsTimestamp = true;

	public long getTsNormalized(long ts) {
		if (needsTimestamp) {
			this.beginTimestamp = ts;
			this.needsTimestamp = false;
		}
		return ts - beginTimestamp;
	}
	
	public void reset() {
		needsTimestamp = true;
	}
}
