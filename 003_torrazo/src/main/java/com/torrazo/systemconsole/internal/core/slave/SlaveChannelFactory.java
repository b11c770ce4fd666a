/*
 * Builds slave channels that view a window of a master channel's address space. Each master is
 * registered with a base and a span, and create turns slave-relative claims into master claims by
 * adding the base after checking each claim fits inside the span. create always uses the first
 * master in the list. The reported transfer sizes are those every master supports, and the
 * reported size is the smallest span. Addresses are built as Address32.
 */
package com.torrazo.systemconsole.internal.core.slave;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.ISlaveChannel;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.internal.core.Address32;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Factory of slave channels.
 * 
 */

public class SlaveChannelFactory implements ISlaveChannelFactory {

	private static final Set<IMemoryService.TransferSize> SIZES =
			EnumSet.of(IMemoryService.TransferSize.TRANSFER_32);

	/**
	 * Holds the registered masters in order. The constructor adds one, but removeMaster can empty
	 * the list, and create then fails in masters.get(0) with IndexOutOfBoundsException.
	 */
	private final List<MasterInfo> masters = new ArrayList<MasterInfo>();

	public SlaveChannelFactory(IMasterChannelFactory master, BigInteger base,
			BigInteger span) {
		masters.add(new MasterInfo(master, base, span));
	}

	public void addMaster(IMasterChannelFactory master, BigInteger base,
			BigInteger span) {
		masters.add(new MasterInfo(master, base, span));
	}

	/**
	 * Matches by identity rather than equals and removes only the first match. The break is needed
	 * because removing inside a for-each and then continuing would throw
	 * ConcurrentModificationException.
	 */
	public void removeMaster(IMasterChannelFactory master) {
		for (MasterInfo mi : masters) {
			if (mi.master == master) {
				masters.remove(mi);
				break;
			}
		}
	}

	@Override
	public Class<ISlaveChannel> getFlavour() {
		return ISlaveChannel.class;
	}

	@Override
	public ISlaveChannel create(List<IMasterChannelFactory.MasterClaim> slaveClaims)
			throws Exception {

		// FIXME: need to select a master factory correctly.
		MasterInfo mi = masters.get(0);
		return mi.create(slaveClaims);
	}

	@Override
	public IAddress createAddress(long addr) {
		return new Address32(addr);
	}

	@Override
	public IMasterChannelFactory.EndianFlavour getEndianFlavour() {
		return IMasterChannelFactory.EndianFlavour.LITTLE_ENDIAN;
	}

	@Override
	public Set<IMemoryService.TransferSize> getSupportedTransferSizes() {
		if (masters.isEmpty()) {
			return Collections.emptySet();
		}
		// Computes the intersection by collecting every size that some master lacks and then
		// taking the complement. If one master supports only TRANSFER_32 and another supports
		// TRANSFER_32 and more, notSizes ends up as everything except TRANSFER_32, so the result
		// is {TRANSFER_32}.
		EnumSet<IMemoryService.TransferSize> notSizes =
				EnumSet.noneOf(IMemoryService.TransferSize.class);
		for (MasterInfo mi : masters) {
			EnumSet<IMemoryService.TransferSize> ss =
					EnumSet.copyOf(mi.master.getSupportedTransferSizes());
			notSizes.addAll(EnumSet.complementOf(ss));
		}
		Set<IMemoryService.TransferSize> sizes = EnumSet.complementOf(notSizes);
		return sizes;
	}

	@Override
	public BigInteger getSize() {
		if (masters.isEmpty()) {
			return BigInteger.ZERO;
		}
		// Null means no span has been seen yet, so the first master's span is always taken. With
		// spans 0x1000 and 0x400, the result is 0x400.
		BigInteger size = null;
		for (MasterInfo mi : masters) {
			BigInteger masterSize = mi.span;
			// select the smallest size as that really is the size we have for
			// the time being.
			if (size != null && masterSize.compareTo(size) >= 0) {
				continue;
			}
			size = masterSize;
		}
		return size;
	}

	/**
	 * Pairs a master factory with the base and span of the slave window on that master.
	 */
	static class MasterInfo {

		final IMasterChannelFactory master;
		final BigInteger base;
		final BigInteger span;

		MasterInfo(IMasterChannelFactory master, BigInteger base, BigInteger span) {
			this.master = master;
			this.base = base;
			this.span = span;
		}

		public ISlaveChannel create(List<IMasterChannelFactory.MasterClaim> slaveClaims)
				throws Exception {
			List<IMasterChannelFactory.MasterClaim> masterClaims = offsetClaims(slaveClaims);
			IMasterChannel masterChan = master.create(masterClaims);
			// Passes base as the channel's offset, so later per-access addresses get the same
			// translation the claims got.
			return new SlaveChannel(master, masterChan, base);
		}

		private List<IMasterChannelFactory.MasterClaim> offsetClaims(
				List<IMasterChannelFactory.MasterClaim> slaveClaims)
				throws ChannelException {
			// With no claims, it claims the whole window, from slave address 0 for span bytes.
			if (slaveClaims == null || slaveClaims.isEmpty()) {
				slaveClaims = Collections.singletonList(new IMasterChannelFactory.MasterClaim(
						new Address32(0L), span,
						IMasterChannelFactory.MasterClaim.Mode.NORMAL));
			}
			List<IMasterChannelFactory.MasterClaim> masterClaims =
					new ArrayList<IMasterChannelFactory.MasterClaim>(slaveClaims.size());
			for (IMasterChannelFactory.MasterClaim slaveClaim : slaveClaims) {
				BigInteger claimBase = slaveClaim.getStartAddress().getValue();
				BigInteger claimSpan = slaveClaim.getSpan();
				// Rejects claims that start below 0 or end past span. With span 0x100, a claim at
				// 0xF0 of length 0x20 ends at 0x110, so it throws.
				if (claimBase.compareTo(BigInteger.ZERO) < 0
						|| claimBase.add(claimSpan).compareTo(span) > 0) {
					throw new ChannelException(
							"Tried to claim beyond end of slave");
				}
				// Moves the claim to master addresses: with base 0x8000, slave address 0x10
				// becomes 0x8010. The span and mode are kept.
				Address32 masterAddr =
						new Address32(claimBase.add(base).longValue());
				masterClaims.add(new IMasterChannelFactory.MasterClaim(masterAddr, claimSpan,
						slaveClaim.getMode()));
			}
			return masterClaims;
		}

	}

}
