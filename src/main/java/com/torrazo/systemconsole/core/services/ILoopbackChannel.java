package com.torrazo.systemconsole.core.services;

/**
 * Runs a loopback test of a connection: data is sent round and compared until stopped.
 */
public interface ILoopbackChannel extends IChannel
{
	/** Settings and results, read with get and changed with set. */
	public enum StatusKey { TIMER, SIZE, MODE, STATUS, BYTES, ERRORS, SECONDS }

	void start();

	void stop();

	void set(String key, String value);

	String get(String key);
}
