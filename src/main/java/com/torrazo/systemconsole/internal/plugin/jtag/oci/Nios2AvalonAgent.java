package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.plugin.jtag.ExecutorMasterAgent;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagExecutor;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Memory master that goes through the OCI debug client instead of a JTAG channel. Every client
 * call is made under JNILock.
 */
class Nios2AvalonAgent extends ExecutorMasterAgent
{
	private final OciClient oci;
	private IMasterChannelFactory.EndianFlavour endian;
	/**
	 * True only when lock paused the processor, so unlock restarts only what it paused.
	 */
	private boolean autoPause = false;

	Nios2AvalonAgent(OciClient oci)
	{
		this.oci = oci;
		endian = IMasterChannelFactory.EndianFlavour.LITTLE_ENDIAN;
	}
	
	void setEndian(IMasterChannelFactory.EndianFlavour order)
	{
		endian = order;
	}
	
	@Override
	protected IMasterChannelFactory.EndianFlavour getEndianFlavour()
	{
		return endian;
	}

	@Override
	protected Set<IMemoryService.TransferSize> getTransferSizes()
	{
		// NIOS Only supports master-side sized transfers on the instruction master, not the data master
		//TODO support specifying the master when creating the agent.
		// We don't support 64 bit or burst accesses 
		return EnumSet.of(IMemoryService.TransferSize.TRANSFER_8, IMemoryService.TransferSize.TRANSFER_16,IMemoryService.TransferSize.TRANSFER_32);
	}

	@Override
	protected int getSplitSize()
	{
		// Reads and writes are split into chunks of at most 4096 bytes. Verifies use 65536-byte
		// chunks.
		return 4096;
	}

	@Override
	protected int getVerifySplitSize()
	{
		return 65536;
	}
	
	@Override
	protected IJtagChannel getChannel()
	{
		// We have our own JNI implementation, that takes care of claiming
		return null;
	}

	@Override
	protected void open(boolean cacheForFields) throws Exception 
	{
		oci.open();
	}

	@Override
	protected void close()
	{
		oci.close();
	}

	@Override
	protected void lock(int flags) throws ChannelException, InterruptedException
	{
		synchronized (JNILock.getInstance())
		{
			Nios2Debug client = oci.getClient();
			// The client lock is taken before the pause. A failed pause is tolerated and leaves
			// autoPause false.
			client.lock();
			try
			{
				client.pauseProcessor(false, true);
				autoPause = true;
			}
			catch (Exception e)
			{
				autoPause = false;
				// Failed to pause processor - maybe it's already paused? If not, reads/writes may inconsistent 
				// TODO is there anything nicer we can do? Could we finish the transaction?  
			}
		}
	}

	@Override
	protected void unlock() throws ChannelException
	{
		synchronized (JNILock.getInstance())
		{
			Nios2Debug client = oci.getClient();
			if (autoPause)
			{
				// TODO is there anything we can do here? We want to restart the processor when unlocking if
				// it was paused.
				try
				{
					client.startProcessor(true);
				}
				catch (Nios2DebugException e)
				{
					// Failed to start processor again - maybe it wasn't paused? If it was, then reads and writes may
					// have been inconsistent. 
					// TODO Is there anything nicer we can do?
				}
			}
			// Unlocks even when the restart fails, so the client lock is always released.
			client.unlock();
		}
	}

	@Override
	protected ByteBuffer prepareWriteBuffer(JtagExecutor exec, ByteBuffer data, int n)
	{
		ByteBuffer write = exec.allocateBuffer(n);
		// data.remaining() must not exceed n, the size of the buffer allocated.
		write.put(data);
		write.flip();
		return write;
	}

	@Override
	protected Future<ByteBuffer> submitWrite(int address, int size, ByteBuffer data) throws Exception
	{
		synchronized (JNILock.getInstance())
		{
			oci.getClient().writeMemory(address, data, size);
		}
		// The write has finished by now, so the future is returned already done with a null value.
		return new SimpleFuture<ByteBuffer>(null);
	}

	@Override
	protected Future<ByteBuffer> submitVerify(int address, int n, ByteBuffer data) throws Exception
	{
		boolean verified;
		synchronized (JNILock.getInstance())
		{
			verified = oci.getClient().verifyMemory(address, data, n);
		}
		// The verify result is one byte: 1 when memory matched, 0 otherwise.
		ByteBuffer result = ByteBuffer.allocate(1);
		result.put((byte) (verified ? 1 : 0));
		result.flip();
		return new SimpleFuture<ByteBuffer>(result);
	}

	@Override
	protected Future<ByteBuffer> submitRead(int address, int size, ByteBuffer bounce) throws Exception
	{
		synchronized (JNILock.getInstance())
		{
			int n = oci.getClient().readMemory(address, bounce, size);
			// Moves position past the n bytes readMemory reports. The future returns bounce with
			// that position.
			bounce.position(bounce.position() + n);
		}
		return new SimpleFuture<ByteBuffer>(bounce);
	}

}
