package com.torrazo.systemconsole.internal.transaction;

import java.nio.ByteBuffer;

/**
 * Memory transactions of a packets-to-master bridge.
 */
public interface ITransaction
{
	/** Reads data.remaining() bytes at address into data; returns the number read. */
	int readMemory(TransactionType type, long address, ByteBuffer data) throws Exception;

	/** Writes the remaining bytes of data at address; returns the number written. */
	int writeMemory(TransactionType type, long address, ByteBuffer data) throws Exception;

	void noTransaction() throws Exception;
}
