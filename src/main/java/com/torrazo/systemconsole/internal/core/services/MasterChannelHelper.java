package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;

import com.torrazo.systemconsole.internal.core.MultiFuture;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Helper functions for implementations of a master channel.
 * Most of the operations are oriented to _checking_ behaviour.
 */
public class MasterChannelHelper {

	private MasterChannelHelper() {
		// Implementation-free default constructor to prevent instantiation
	}

	/**
	 * Check that all the claims are within the given valid address range.
	 * Throws a {@link ChannelException} if any of the claims breach the
	 * address range.
	 *
	 * @param claims Claims to check
	 * @param addressLimit Maximum allowed address
	 */
	public static void checkClaims(IMasterChannelFactory.MasterClaim[] claims, BigInteger addressLimit)
			throws ChannelException {
		// An empty array passes.
		for (IMasterChannelFactory.MasterClaim claim : claims) {
			BigInteger claimStart = claim.getStartAddress().getValue();
			if (claimStart.compareTo(BigInteger.ZERO) < 0) {
				throw new ChannelException("Claim base addresses must not be negative");
			}

			// The span end is exclusive. With limit 0x10000, a claim at 0xFF00 spanning 0x100 ends
			// exactly at the limit and passes.
			if (claimStart.add(claim.getSpan()).compareTo(addressLimit) > 0) {
				throw new ChannelException(String.format(
						"Address limit for this master is 0x%s", addressLimit.toString(16)));
			}
		}
	}

	/**
	 * Checks that an access with the given properties would be valid with a list
	 * of master claims. The size parameter must not be negative.
	 * Furthermore, having an address and size be aligned to _align_ is a
	 * requirement for the check to pass.
	 * 
	 * @see java.lang.IllegalArgumentException
	 */
	public static void checkValidAccess(
			IAddress address, int n, boolean write, IMasterChannelFactory.MasterClaim[] claims, int align)
					throws ChannelException {
		// Validate the range check arguments
		if (n < 0) {
			throw new IllegalArgumentException("Size cannot be a negative number");
		}

		BigInteger start = address.getValue();
		if (align > 1) {
			BigInteger mask = BigInteger.valueOf(align - 1);
			// The mask test relies on align being a power of two. With align 4, an address of
			// 0x1002 or a size of 6 is rejected.
			if (!start.and(mask).equals(BigInteger.ZERO) || (n & (align-1)) != 0) {
				throw new IllegalArgumentException(String.format(
						"Address and size must be aligned on a %d byte boundary", align));
			}
		}

		// Check each claimed region to see if the supplied region matches
		BigInteger limit = start.add(BigInteger.valueOf(n));
		boolean ok = false;
		for (IMasterChannelFactory.MasterClaim claim : claims) {
			BigInteger claimStart = claim.getStartAddress().getValue();
			BigInteger claimLimit = claimStart.add(claim.getSpan());
			// The access must fit inside a single claim, so one spanning two adjacent claims
			// fails. A zero-size access may sit at a claim's end. Writes need a claim that is not
			// READ_ONLY, while reads accept any mode.
			if (start.compareTo(claimStart) >= 0 && limit.compareTo(claimLimit) <= 0
					&& (n <= 0 || (start.compareTo(claimLimit) < 0 && limit.compareTo(claimStart) > 0))
					&& (!write || claim.getMode() != IMasterChannelFactory.MasterClaim.Mode.READ_ONLY)) {
				ok = true;
				break;
			}
		}

		// An empty claims array always ends here.
		if (!ok) {
			throw new ChannelException("Memory must be claimed before being used");
		}
	}

	/**
	 * A future telling whether the bytes read equal the remaining bytes of expect.
	 */
	public static Future<Boolean> makeVerifyFuture(Future<ByteBuffer> read, final ByteBuffer expect) {
		return new MultiFuture<Boolean, ByteBuffer>(Collections.singletonList(read)) {
			@Override
			protected Boolean mergeResults(List<ByteBuffer> results) {
				return results.get(0).equals(expect);
			}
		};
	}
}
