/*
 * Reserves a block of parent channels for a nested multiplexor. create checks that each claimed
 * channel lies from 0 to channelCount - 1 and rewrites it to (channel << shift) + channelOffset.
 * It then asks the parent factory for a channel with those claims. The result is wrapped in an
 * OffsetPacketChannel with the same mapping, so later calls line up with the claims.
 */
package com.torrazo.systemconsole.packetmux;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 
 * (Transparent to user) Reserves a range of packet device
 * channels for another packet multiplexor device.
 */
public class OffsetPacketChannelFactory implements IPacketChannelFactory {

	////////
	// Data
	
	private final IPacketChannelFactory parent;
	
	private final int channelOffset;
	
	private final int channelCount;
	
	private final int shift;
	
	////////////////
	// Constructors

	public OffsetPacketChannelFactory(IPacketChannelFactory parent, int channelOffset, int channelCount) {
		// A shift of 0 maps channels one to one, so local n becomes channelOffset + n.
		this(parent, channelOffset, channelCount, 0);
	}
	
	public OffsetPacketChannelFactory(IPacketChannelFactory parent, int channelOffset, int channelCount, int shift) {
		this.parent = parent;
		this.channelOffset = channelOffset;
		// Caps the count so that shifting the largest local channel left cannot overflow before
		// the offset is added; shift 4 limits it to Integer.MAX_VALUE >> 4 = 134217727.
		this.channelCount = Math.min(channelCount, Integer.MAX_VALUE >> shift);
		this.shift = shift;
	}

	////////////
	// Requests

	@Override
	public Class<IPacketChannel> getFlavour() {
		return IPacketChannel.class;
	}

	@Override
	public IPacketChannel create(List<PacketClaim> claims) throws Exception {
		// Check for no claims
		if (claims == null)
			claims = Collections.emptyList();
		// Modify claims
		PacketClaim[] modifiedClaims = new PacketClaim[claims.size()];
		for (int i=0; i<claims.size(); i++) {
			PacketClaim claim = claims.get(i);
			int channel = claim.getChannel();
			// Rejects negative channels and any at or past the capped count, naming the valid
			// range in the exception.
			if (channel < 0 || channel >= this.channelCount)
				throw new ChannelException("Channel number must be between 0 and " + (this.channelCount - 1));
			// Subclaims pass on unchanged; only the channel number moves.
			modifiedClaims[i] = new PacketClaim((channel << this.shift) + this.channelOffset, claim.getSubclaims());
		}
		// Make channel
		IPacketChannel base = this.parent.create(Arrays.asList(modifiedClaims));
		// The wrapper gets the same offset and shift, so calls made on it address the channels
		// just claimed.
		return new OffsetPacketChannel(base, this.channelOffset, this.shift);
	}
}
