/*
 * Creates JTAG channels for one hub node by claiming overlays on the node's debug channel. Each
 * requested claim number is ORed with this node's index shifted above the hub's IR bits. The
 * rewritten claims go to the IDebugChannelFactory as a single packet claim. The resulting
 * SldHubChannel is tracked by weak reference so isClaimed can search all live channels, and every
 * channel from this factory shares one JtagLock.
 */
package com.torrazo.systemconsole.sldhubchannel;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Packet Channel Factory that holds multiple packet channels (internal
 * sub-overlays).
 */
public class SldHubChannelFactory implements IJtagChannelFactory {

	private int nodeIndex;
	/**
	 * Weak references let unclosed channels be collected; cleared entries stay in the list and are
	 * skipped by isClaimed.
	 */
	private List<WeakReference<SldHubChannel>> channels = new ArrayList<WeakReference<SldHubChannel>>();
	private WeakReference<IDebugChannel> debugChannelLastCreated = null;
	final JtagLock lock = new JtagLock();
	private ISystemNode node;
	private final ISldHubInfo sldHubInfo;
	private static final JtagClaim basicClaim = new JtagClaim(0, true);

	public SldHubChannelFactory(ISystemNode node, int nodeIndex, ISldHubInfo theHub) {
		this.node = node;
		this.nodeIndex = nodeIndex;
		this.sldHubInfo = theHub;
	}

	@Override
	public IJtagChannel create(List<JtagClaim> claims) throws Exception {
		if (claims == null || claims.isEmpty()) {
			throw new IllegalArgumentException("Must provide claims to use JTAG");
		}

		return createInternal(claims);
	}

	/**
	 * Falls back to a basic shared claim when no claims are given.
	 */
	IJtagChannel createForTest(List<JtagClaim> claims) throws Exception {
		if (claims == null || claims.isEmpty()) {
			claims = Collections.singletonList(basicClaim);
		}
		
		return createInternal(claims);
	}

	private IJtagChannel createInternal(List<JtagClaim> claims) throws Exception {
		IDebugChannelFactory debugChannelFactory = node.getInterface(IDebugChannelFactory.class);
		if (debugChannelFactory == null) {
			throw new IllegalStateException("Cannot resolve for an IDebugChannelFactory from node " + node.getPath());
		}

		for (JtagClaim claim : claims) {
			// When a hub is present every claim must be an OVERLAY; with no hub, any claim type
			// passes and no offset is applied.
			if (sldHubInfo != null && ! (claim.getType().equals(JtagClaim.ClaimType.OVERLAY))) {
				throw new IllegalArgumentException("Only JtagClaim type OVERLAY is supported (got: "
										+ claim.getType() + ")");
			}
		}

		final JtagClaim[] modifiedClaims = new JtagClaim[claims.size()];
		final Set<Integer> allocatedOverlays = new HashSet<Integer>();
		int thisChannelOffset = 0;
		if (sldHubInfo != null) {
			// claim numbers are offset by the node index placed above the hub's IR bits
			thisChannelOffset = (nodeIndex << sldHubInfo.numIrBits());
		}
		for (int i = 0; i < claims.size(); i++) {
			JtagClaim claim = claims.get(i);
			// Example: nodeIndex 2 with 3 IR bits gives offset 16, so claim 5 becomes 21. Because
			// this is an OR rather than an addition, claim numbers must fit below the offset to
			// stay distinct.
			int modifiedClaimNumber = claim.getNumber() | thisChannelOffset;
			modifiedClaims[i] = new JtagClaim(claim.getType(), modifiedClaimNumber, claim.isShared());
			// The rewritten numbers are kept so the new channel answers isClaimed queries in the
			// same numbering.
			allocatedOverlays.add(modifiedClaimNumber);
		}

		IDebugChannel debugChannel = debugChannelFactory.create(Collections.singletonList(new IPacketChannelFactory.PacketClaim(0, Arrays.asList(modifiedClaims))));
		debugChannelLastCreated = new WeakReference<IDebugChannel>(debugChannel);	// see getDebugChannelLastCreatedForTest
		final int shiftBits = sldHubInfo == null ? 0 : sldHubInfo.numShiftBits();
		final int irBits = sldHubInfo == null ? 0 : sldHubInfo.numIrBits();
		SldHubChannel channel = new SldHubChannel(this, debugChannel, nodeIndex, shiftBits, irBits, allocatedOverlays);
		channels .add(channel.getRef());
		return channel;
	}

	void closeChannel(SldHubChannel sldHubChannel) {
		// WeakReference does not override equals, so removal only matches if getRef returns the
		// same reference object that was added.
		channels .remove(sldHubChannel.getRef());
	}

	boolean isClaimed(int modifiedInstruction) {
		for (WeakReference<SldHubChannel> ref : channels ) {
			SldHubChannel channel = ref.get();
			if (channel == null) continue;	// reference already cleared
			if (channel.isAllocatedOverlay(modifiedInstruction)) return true;
		}
		return false;
	}

	@Override
	public void setCreateTimeout(int timeoutMs) {
		// Ignored
	}

	@Override
	public Class<IJtagChannel> getFlavour() {
		return IJtagChannel.class;
	}

	IDebugChannel getDebugChannelLastCreatedForTest() {
		// Only a weak reference is held, so this returns null once the debug channel has been
		// collected.
		return debugChannelLastCreated.get();
	}
	
	class JtagLock {
		private boolean locked = false;
	
		public synchronized void lock(int timeout) throws InterruptedException, TimeoutException {
			if (locked) {
				// Waits once; a timeout of 0 becomes 1 ms because wait(0) would block until
				// notified. If the lock is still held after waking, the caller gets
				// TimeoutException rather than waiting again.
				wait(timeout == 0 ? 1 : timeout);
				if (locked) {
					throw new TimeoutException();
				} else {
					locked = true;
				}
			}
			else {
				locked = true;
			}
		}
	
		public synchronized void unlock() {
			if (locked) {
				locked = false;
				// Wakes a single waiter, which then takes the lock by setting locked again.
				this.notify();
			}
		}
	
		public boolean isLocked() {
			return locked;
		}
	}


	
}
