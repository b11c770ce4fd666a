/*
 * Builds offset packet channels over a parent factory. Each claimed channel must lie in
 * 0..channelCount-1; it is shifted by channelOffset and handed to the parent. The parent's channel
 * is then wrapped with the same offset, so later calls line up with the claims.
 */
package com.torrazo.systemconsole.packetmux;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OffsetPacketChannelFactory implements IPacketChannelFactory {
    private final IPacketChannelFactory parent;
    private final int channelOffset;
    /**
     * Width of the window; a claim at or beyond this number is rejected.
     */
    private final int channelCount;

    public OffsetPacketChannelFactory(IPacketChannelFactory parent, int channelOffset,
            int channelCount) {
        this.parent = parent;
        this.channelOffset = channelOffset;
        this.channelCount = channelCount;
    }

    public Class<IPacketChannel> getFlavour() {
        return IPacketChannel.class;
    }

    public IPacketChannel create(List<PacketClaim> claims) throws Exception {
        if(claims == null) {
            // A null claim list is treated as no claims, so the parent still receives an empty
            // list.
            claims = Collections.emptyList();
        }
        PacketClaim[] modifiedClaims = new PacketClaim[claims.size()];
        for(int i = 0; i < claims.size(); ++i) {
            PacketClaim claim = claims.get(i);
            int channel = claim.getChannel();
            // With channelCount 4, channels 0 to 3 pass, and 4 or -1 throws with a message naming
            // 3 as the upper bound.
            if(channel < 0 || channel >= channelCount) {
                throw new ChannelException("Channel number must be between 0 and "+(channelCount-1));
            }
            // Only the channel number is shifted; subclaims are passed through as they are.
            modifiedClaims[i] = new PacketClaim(channel+channelOffset, claim.getSubclaims());
        }
        IPacketChannel base = parent.create(Arrays.asList(modifiedClaims));
        // The wrapper gets the same offset used for the claims, so its runtime calls reach the
        // channels the parent granted.
        return new OffsetPacketChannel(base, channelOffset);
    }
}
