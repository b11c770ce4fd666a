package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.serializers.PacketChannelSerializer;
import com.torrazo.systemconsole.internal.utilities.PacketChannelDecorator;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ISystemPlugin.Service(name = "packet", isLegacy = false, isScriptable = true, secondaryInterfaces = {IPacketChannel.class, IPacketChannelFactory.PacketClaim.class, IPacketChannelFactory.PacketClaimParser.class, PacketChannelDecorator.class, PacketChannelSerializer.class})
public interface IPacketChannelFactory extends IChannelFactory<IPacketChannel, IPacketChannelFactory.PacketClaim>{
	/**
	 * Creates a packet channel with the given claims.
	 */
	public IPacketChannel create(List<PacketClaim> claims) throws Exception;

	public static class PacketClaimParser implements IClaimParser<PacketClaim> {
		public String getParseHelp() {
			return "num";
		}
		public PacketClaim parseClaim(String claim) throws Exception {
			return PacketClaim.valueOf(claim);
		}
		public String claimToString(PacketClaim claim) {
			return claim.toString();
		}
		public List<PacketClaim> getDefaultClaims() {
			// The default claim is channel 0 with no subclaims.
			return Collections.singletonList(new PacketClaim(0));
		}
	}

	public static class PacketClaim implements IClaim {
		private final int channel;
		private final List<? extends IClaim> subclaims;

		private static Pattern PATTERN = Pattern.compile("(\\d+)(\\:.*)?");

		/**
		 * Accepts digits optionally followed by ':' and any text, and keeps only the number. For
		 * example, "3:xyz" yields channel 3 with no subclaims. A string that does not match, or a
		 * number too big for an int, throws IllegalArgumentException.
		 */
		static PacketClaim valueOf(String claim) {
			Matcher matcher = PATTERN.matcher(claim.toUpperCase());
			if(!matcher.matches()) throw new IllegalArgumentException();
			try {
				String nn = matcher.group(1);
				int n = Integer.parseInt(nn);
				return new PacketClaim(n);
			}
			catch(Exception e) {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Constructs a claim for the given channel number.
		 */
		public PacketClaim(int channel) {
			this(channel, null);
		}

		/**
		 * Constructs a claim for the given channel and subclaims.  This is useful
		 * if multiple claims must be made to fully claim the channel.
		 * An empty subclaim list is treated as no subclaims.
		 */
		public PacketClaim(int channel, List<? extends IClaim> subclaims) {
			this.channel = channel;

			// An empty list becomes null, so isCompatible and toString treat it the same as
			// passing no subclaims.
			if(subclaims != null && subclaims.isEmpty()) subclaims = null;
			this.subclaims = subclaims;
		}

		/**
		 * Returns the channel number.
		 */
		public int getChannel() {
			return channel;
		}

		/**
		 * Returns a list of subclaims.  If no subclaims were specified during
		 * construction, this method returns null.
		 */
		public List<IClaim> getSubclaims() {
			// The returned list is unmodifiable, and it is null when there are no subclaims.
			return subclaims != null ? Collections.<IClaim>unmodifiableList(subclaims) : null;
		}

		/**
		 * Claims on different channels never conflict. On the same channel, both claims need
		 * subclaims, and every pair across the two lists must be compatible.
		 */
		public boolean isCompatible(IClaim other) {
			if(!(other instanceof PacketClaim)) return false;
			PacketClaim packetOther = (PacketClaim) other;

			//If the claims specify different channel numbers, then it is always OK
			if(channel != packetOther.channel) return true;

			//If one of the subclaim lists is null, we cannot see if the claims are compatible.
			if(subclaims == null || packetOther.subclaims == null) return false;

			//Iterate over all pairs of subclaims to see if any are incompatible.
			for(IClaim i : subclaims) {
				for(IClaim j : packetOther.subclaims) {
					if(!i.isCompatible(j)) return false;
				}
			}
			return true;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(channel);
			if(subclaims != null) {
				sb.append(":(");
				for(IClaim claim : subclaims) {
					sb.append(claim.toString()).append("),(");
				}
				sb.setLength(sb.length() - 3);
				sb.append(")");
			}
			return sb.toString();
		}
	}
}
