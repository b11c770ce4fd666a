/*
 * Turns each read, write and verify into a callable that the system executor runs against one
 * memory service. Every access goes through access, which rejects the call on a closed channel and
 * checks it against the claims given at construction before queuing it. The memory service is
 * therefore called on the executor's thread, not the caller's. Write data is copied at call time,
 * and closing hands the channel back to its factory.
 */
package com.torrazo.systemconsole.internal.core.legacymaster;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A master channel on a legacy memory service: each access is a task of the system executor that
 * calls the service.
 */
class LegacyMasterChannel extends BaseChannel implements IMasterChannel
{
	private final LegacyMasterChannelFactory factory;
	private final ISystemExecutor sys;
	private final IMemoryService memServ;
	private final IMasterChannelFactory.MasterClaim[] claims;
	/**
	 * Created once at construction, so getRef always returns the same weak reference to this
	 * channel.
	 */
	private final WeakReference<LegacyMasterChannel> ref = new WeakReference<LegacyMasterChannel>(this);

	LegacyMasterChannel(LegacyMasterChannelFactory factory, ISystemExecutor sys, IMemoryService memServ,
			IMasterChannelFactory.MasterClaim[] claims)
	{
		super(null);
		this.factory = factory;
		this.sys = sys;
		this.memServ = memServ;
		this.claims = claims;
	}

	WeakReference<LegacyMasterChannel> getRef()
	{
		return ref;
	}

	IMasterChannelFactory.MasterClaim[] getClaims()
	{
		return claims;
	}

	@Override
	protected void doClose(Exception reason)
	{
		// The factory receives the channel itself, so it can act on this exact instance.
		factory.closeChannel(this);
	}

	@Override
	public IMasterChannelFactory getFactory()
	{
		return factory;
	}

	/**
	 * n is the byte count and write the direction, both passed with the claims to
	 * MasterChannelHelper.checkValidAccess. The callable is queued at MISC priority only after the
	 * open check and that call return, and the executor's future is returned as is.
	 */
	private <T> Future<T> access(IAddress address, int n, boolean write, Callable<T> call) throws ChannelException
	{
		if (!isOpen())
			throw new ChannelClosedException();
		MasterChannelHelper.checkValidAccess(address, n, write, claims, 1);
		return sys.addTask(TaskPriority.MISC, call);
	}

	@Override
	public Future<ByteBuffer> readMemory(final IAddress address, final int n) throws ChannelException
	{
		return access(address, n, false, new Callable<ByteBuffer>()
		{
			public ByteBuffer call() throws Exception
			{
				// The buffer takes the service's byte order, so multi-byte gets by the caller
				// match the memory. Rewind puts position back to 0 with limit n whatever position
				// the service left, so for n = 8 all 8 bytes are readable.
				ByteBuffer data = ByteBuffer.allocate(n);
				data.order(memServ.getByteOrder());
				memServ.readMemory(address, data, n);
				data.rewind();
				return data;
			}
		});
	}

	@Override
	public Future<ByteBuffer> readMemory(final IAddress address, final IMemoryService.TransferSize size)
			throws ChannelException
	{
		return access(address, size.getSizeInBytes(), false, new Callable<ByteBuffer>()
		{
			public ByteBuffer call() throws Exception
			{
				ByteBuffer data = ByteBuffer.allocate(size.getSizeInBytes());
				data.order(memServ.getByteOrder());
				memServ.peek(address, data, size);
				data.rewind();
				return data;
			}
		});
	}

	@Override
	public Future<Void> writeMemory(final IAddress address, ByteBuffer data) throws ChannelException
	{
		// Copies the caller's remaining bytes now, so later changes to data do not reach the
		// queued write, and data's position ends at its limit. With 6 bytes remaining, the copy
		// reads 0 to 6 after flip, and 6 is the count checked by access.
		final ByteBuffer copy = ByteBuffer.allocate(data.remaining()).put(data);
		copy.flip();
		return access(address, copy.remaining(), true, new Callable<Void>()
		{
			public Void call() throws Exception
			{
				memServ.writeMemory(address, copy, copy.remaining());
				return null;
			}
		});
	}

	@Override
	public Future<Void> writeMemory(final IAddress address, ByteBuffer data, final IMemoryService.TransferSize size)
			throws ChannelException
	{
		// Only size.getSizeInBytes() bytes are taken, advancing data's position by that many. If
		// size is 4 bytes and 6 remain, 4 are copied and 2 stay in data.
		if (data.remaining() < size.getSizeInBytes())
			throw new ChannelException("Buffer does not contain enough data to be written");
		final ByteBuffer copy = ByteBuffer.allocate(size.getSizeInBytes());
		for (int i = 0; i < size.getSizeInBytes(); i++)
			copy.put(data.get());
		copy.flip();
		return access(address, size.getSizeInBytes(), true, new Callable<Void>()
		{
			public Void call() throws Exception
			{
				memServ.poke(address, copy, size);
				return null;
			}
		});
	}

	@Override
	public Future<Boolean> verifyMemory(IAddress address, ByteBuffer expect) throws ChannelException
	{
		// Reads expect.remaining() bytes and compares them through MasterChannelHelper; the
		// duplicate keeps that comparison from moving expect's position.
		return MasterChannelHelper.makeVerifyFuture(readMemory(address, expect.remaining()), expect.duplicate());
	}
}
