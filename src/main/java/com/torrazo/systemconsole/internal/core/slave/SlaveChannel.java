/*
 * Forwards memory reads, writes and verification to a master channel, adding a fixed offset to
 * each slave address. Closing this channel closes the master channel. The sized read and write
 * accept only TRANSFER_32.
 */
package com.torrazo.systemconsole.internal.core.slave;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.ISlaveChannel;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/**
 * Slave channel.
 * 
 */

class SlaveChannel extends BaseChannel implements ISlaveChannel {

	private final IMasterChannel base;
	private final BigInteger offset;
	private final IMasterChannelFactory factory;

	SlaveChannel(IMasterChannelFactory factory, IMasterChannel base, BigInteger offset) {
		// The same master channel is given to BaseChannel and also kept here for forwarding.
		super(base);
		this.factory = factory;
		this.base = base;
		this.offset = offset;
	}

	@Override
	public IMasterChannelFactory getFactory() {
		return factory;
	}

	@Override
	public Future<Boolean> verifyMemory(IAddress slaveAddr, ByteBuffer expect) throws ChannelException {
		return base.verifyMemory(offsetAddress(slaveAddr), expect);
	}

	@Override
	protected void doClose(Exception error) {
		// Closing the slave ends the master channel that the factory opened for it. That master
		// channel is not shared with other slaves.
		base.close();
	}

	@Override
	public Future<ByteBuffer> readMemory(IAddress slaveAddr, int n)
			throws ChannelException {
		return base.readMemory(offsetAddress(slaveAddr), n);
	}

	@Override
	public Future<ByteBuffer> readMemory(IAddress slaveAddr,
			IMemoryService.TransferSize transferSize) throws ChannelException {
		// Any other size fails with IllegalArgumentException before the master channel is touched.
		if (transferSize != IMemoryService.TransferSize.TRANSFER_32) {
			throw new IllegalArgumentException();
		}
		return base.readMemory(offsetAddress(slaveAddr), transferSize);
	}

	@Override
	public Future<Void> writeMemory(IAddress slaveAddr, ByteBuffer data)
			throws ChannelException {
		return base.writeMemory(offsetAddress(slaveAddr), data);
	}

	@Override
	public Future<Void> writeMemory(IAddress slaveAddr, ByteBuffer data,
			IMemoryService.TransferSize transferSize) throws ChannelException {
		if (transferSize != IMemoryService.TransferSize.TRANSFER_32) {
			throw new IllegalArgumentException();
		}
		return base.writeMemory(offsetAddress(slaveAddr), data, transferSize);
	}

	private IAddress offsetAddress(IAddress address) {
		// Adds the offset to the address's lower long value. With offset 0x8000, slave address 0x4
		// maps to 0x8004. No range check is done here.
		return new Address32(address.getLowerValue() + offset.longValue());
	}

}
