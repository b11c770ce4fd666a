/*
 * Immutable pair of a base and a span, both longs, set once at construction.
 */
package com.torrazo.systemconsole.transceivers.internal;

class SubSlaveInfo {

	private final long base;
	private final long span;

	SubSlaveInfo(long base, long span) {
		this.base = base;
		this.span = span;
	}

	public long getBase() {
		return base;
	}

	public long getSpan() {
		return span;
	}

}
