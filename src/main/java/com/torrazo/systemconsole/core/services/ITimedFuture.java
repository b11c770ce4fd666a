package com.torrazo.systemconsole.core.services;

/**
 * A future that also tells when its result was produced.
 */
public interface ITimedFuture<T>
{
	/** Time stamp of the result in microseconds, from the hardware's clock. */
	long getTimestamp();
}
