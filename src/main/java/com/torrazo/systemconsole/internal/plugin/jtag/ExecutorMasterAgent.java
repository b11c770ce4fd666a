package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.MultiFuture;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The memory access of a master reached over JTAG. {@link ExecutorMasterChannelFactory} splits
 * the accesses of its channels and {@link JtagExecutor} submits them in order, with this agent
 * locked.
 */
public abstract class ExecutorMasterAgent extends JtagAgent
{
	/** Size in bytes of the address range the agent reaches. */
	protected BigInteger getSize()
	{
		return BigInteger.ONE.shiftLeft(32);
	}

	protected abstract IMasterChannelFactory.EndianFlavour getEndianFlavour();

	protected abstract Set<IMemoryService.TransferSize> getTransferSizes();

	/** The most bytes one read or write submits. */
	protected abstract int getSplitSize();

	/** The most bytes one verify submits. */
	protected int getVerifySplitSize()
	{
		return getSplitSize();
	}

	/** Opens the agent's access; with cacheForFields only to read what the agent is. */
	protected abstract void open(boolean cacheForFields) throws Exception;

	protected abstract void close();

	protected void openAgent(boolean cacheForFields) throws Exception
	{
		open(cacheForFields);
	}

	/** Returns a buffer, from the executor, holding the n bytes of data to write. */
	protected abstract ByteBuffer prepareWriteBuffer(JtagExecutor exec, ByteBuffer data, int n);

	protected abstract Future<ByteBuffer> submitWrite(int address, int n, ByteBuffer data) throws Exception;

	/** The future gives the buffer with the n bytes read before its position. */
	protected abstract Future<ByteBuffer> submitRead(int address, int n, ByteBuffer bounce) throws Exception;

	/** Reads the n bytes back; the future gives one byte, 1 if they equal data's next n bytes. */
	protected Future<ByteBuffer> submitVerify(int address, int n, ByteBuffer data) throws Exception
	{
		final ByteBuffer expect = data.duplicate();
		expect.limit(expect.position() + n);
		Future<ByteBuffer> read = submitRead(address, n, ByteBuffer.allocateDirect(n));
		return new MultiFuture<ByteBuffer, ByteBuffer>(Collections.singletonList(read))
		{
			@Override
			protected ByteBuffer mergeResults(List<ByteBuffer> results)
			{
				ByteBuffer got = results.get(0);
				got.flip();
				return ByteBuffer.wrap(new byte[] { (byte) (got.equals(expect) ? 1 : 0) });
			}
		};
	}

	@Override
	protected void failed(Exception e)
	{
		Logger.getLogger("com.torrazo.debug.core").log(Level.FINE, "JTAG master access failed", e);
	}
}
