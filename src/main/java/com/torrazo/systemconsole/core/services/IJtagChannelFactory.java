package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.serializers.JtagChannelSerializer;
import com.torrazo.systemconsole.internal.utilities.JtagChannelDecorator;

import java.util.List;
import java.util.Locale;

/**
 * Opens raw JTAG channels on a device or on a node behind its SLD hub. A claim reserves an IR
 * instruction or an overlay (node instruction), shared or exclusive.
 */
@ISystemPlugin.Service(name = "sld", isLegacy = false, isScriptable = true,
        secondaryInterfaces = {IJtagChannel.class, JtagChannelDecorator.class, IJtagChannelFactory.JtagClaim.class, IJtagChannelFactory.JtagClaimParser.class, JtagChannelSerializer.class})
public interface IJtagChannelFactory extends IChannelFactory<IJtagChannel, IJtagChannelFactory.JtagClaim>
{
    IJtagChannel create(List<JtagClaim> claims) throws Exception;

    /** Sets how long create waits for the chain, for the calling thread. */
    void setCreateTimeout(int timeoutMs);

    Class<IJtagChannel> getFlavour();

    public static class JtagClaim implements IClaim
    {
        public enum ClaimType { IR, OVERLAY }

        private final ClaimType type;
        private final int number;
        private final boolean shared;

        /** An overlay claim. */
        public JtagClaim(int number, boolean shared)
        {
            this(ClaimType.OVERLAY, number, shared);
        }

        public JtagClaim(ClaimType type, int number, boolean shared)
        {
            this.type = type;
            this.number = number;
            this.shared = shared;
        }

        public ClaimType getType()
        {
            return type;
        }

        public int getNumber()
        {
            return number;
        }

        public boolean isShared()
        {
            return shared;
        }

        /** Claims on the same instruction go together only if both are shared. */
        public boolean isCompatible(IClaim other)
        {
            if (!(other instanceof JtagClaim))
                return false;
            JtagClaim o = (JtagClaim) other;
            return o.type != type || o.number != number || (shared && o.shared);
        }

        @Override
        public String toString()
        {
            return type.name().toLowerCase(Locale.ENGLISH) + " " + number + (shared ? " shared" : "");
        }
    }

    /** Parses "ir N" or "overlay N", optionally followed by "shared". */
    public static class JtagClaimParser implements IClaimParser<JtagClaim>
    {
        public JtagClaim parseClaim(String claim) throws Exception
        {
            String[] words = claim.trim().split("\\s+");
            if ((words.length == 2 || (words.length == 3 && words[2].equalsIgnoreCase("shared")))
                    && words[1].matches("0[xX][0-9a-fA-F]+|[0-9]+"))
            {
                JtagClaim.ClaimType type = JtagClaim.ClaimType.valueOf(words[0].toUpperCase(Locale.ENGLISH));
                return new JtagClaim(type, Integer.decode(words[1]), words.length == 3);
            }
            throw new IllegalArgumentException("String does not match the format: " + getParseHelp());
        }

        public String claimToString(JtagClaim claim)
        {
            return claim.toString();
        }

        public String getParseHelp()
        {
            return "(ir|overlay) <number> [shared]";
        }

        public List<JtagClaim> getDefaultClaims()
        {
            return null;
        }
    }
}
