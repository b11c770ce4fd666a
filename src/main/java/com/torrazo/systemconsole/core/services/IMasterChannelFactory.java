/*
 * Declares the factory for memory-master channels, together with a claim type and a parser for
 * claims. A claim reserves an address range in one of three access modes. The range is given as a
 * start address plus a byte span and covers the half-open range from start up to start plus span.
 * isCompatible decides whether two claims may be held at once: only overlapping ranges can clash,
 * and only when one side is exclusive. The parser reads three whitespace-separated words, with
 * numbers in hex, octal or decimal, and claimToString writes claims back in that same word order.
 * EndianFlavour pairs each byte-order choice with its java.nio ByteOrder.
 */
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.serializers.MasterChannelSerializer;
import com.torrazo.systemconsole.internal.core.services.MasterChannelDecorator;

import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@ISystemPlugin.Service(
        name = "master", isScriptable = true, isLegacy = false,
        secondaryInterfaces = {IMasterChannel.class, MasterChannelDecorator.class, IMasterChannelFactory.MasterClaim.class, IMasterChannelFactory.MasterClaimParser.class, MasterChannelSerializer.class}
)
public interface IMasterChannelFactory extends
    IChannelFactory<IMasterChannel, IMasterChannelFactory.MasterClaim>
{
    IMasterChannel create(List<MasterClaim> masterClaims) throws Exception;

    public static enum EndianFlavour
    {
        /**
         * Each constant carries the matching ByteOrder, returned by order(), so a caller can pass
         * it straight to ByteBuffer.order.
         */
        LITTLE_ENDIAN(ByteOrder.LITTLE_ENDIAN), BIG_ENDIAN(ByteOrder.BIG_ENDIAN);

        private final ByteOrder order;

        EndianFlavour(ByteOrder order) {
            this.order = order;
        }

        public ByteOrder order() {
            return order;
        }
    }

    EndianFlavour getEndianFlavour();

    IAddress createAddress(long value);

    Set<IMemoryService.TransferSize> getSupportedTransferSizes();

    // Holds a claimed range as a start address, a span in bytes and an access mode, all set once
    // in the constructor.
    public static class MasterClaim implements IClaim
    {
        public static enum Mode
        {
            /**
             * The short names given here are what toString returns and claimToString writes, and
             * the parser accepts each of them, so a mode written out parses back to the same
             * constant.
             */
            NORMAL("RW"), READ_ONLY("RO"), EXCLUSIVE("EXC");

            private String name;

            Mode(String name) {
                this.name = name;
            }

            public String toString() {
                return name;
            }
        }

        private final IAddress start;
        private final BigInteger span;
        private final Mode mode;

        public MasterClaim(IAddress start, BigInteger span, Mode mode) {
            this.start = start;
            this.span = span;
            this.mode = mode;
        }

        /** A claim made on behalf of another claim, such as a processor's; only the range counts. */
        public MasterClaim(IAddress start, BigInteger span, Mode mode, IClaim forClaim) {
            this(start, span, mode);
        }

        public IAddress getStartAddress() {
            return start;
        }

        public BigInteger getSpan() {
            return span;
        }

        public Mode getMode() {
            return mode;
        }

        /**
         * Claims whose ranges do not overlap are always compatible, whatever their modes;
         * overlapping claims clash only if either one is EXCLUSIVE, and a claim of any other class
         * is never compatible.
         */
        public boolean isCompatible(IClaim other) {
            if (!(other instanceof MasterClaim)) {
                return false;
            }
            MasterClaim masterOther = (MasterClaim) other;

            // Limits are exclusive end points, computed as BigInteger so that start plus span
            // cannot overflow.
            BigInteger otherLimit = masterOther.start.getValue().add(masterOther.span);
            BigInteger limit = start.getValue().add(span);

            // Example: start 0x100 with span 0x100 has limit 0x200, and start 0x200 with span 1
            // has limit 0x201; 0x100 < 0x201 holds but 0x200 < 0x200 fails, so they do not overlap
            // and are compatible even if both are exclusive.
            boolean hasOverlap = (start.getValue()
                .compareTo(otherLimit) < 0) && (masterOther.start.getValue()
                .compareTo(limit) < 0);

            if (!hasOverlap) {
                return true;
            }

            if (getMode() == Mode.EXCLUSIVE || masterOther.getMode() == Mode.EXCLUSIVE) {
                return false;
            }

            if (getMode() == Mode.READ_ONLY || masterOther.getMode() == Mode.READ_ONLY) {
                return true;
            }

            return true;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Only the lower value of the start address is shown, and as decimal, unlike the hex
            // form claimToString writes.
            sb.append("A:" + start.getLowerValue() + ", span:" + span + ", mode:" + mode.toString());
            return sb.toString();
        }
    }

    public static class MasterClaimParser implements IClaimParser<MasterClaim>
    {
        public MasterClaim parseClaim(String claim) throws Exception {
            // Example: "0x100 256 rw" gives start 0x100, span 256 and mode NORMAL; the pattern
            // must match the whole string with exactly one whitespace character between words, so
            // a doubled or leading space, or a minus sign, falls through to the format error
            // carrying the help text.
            if (claim.matches("\\w+\\s\\w+\\s\\w+")) { // match three string
                // separated by white
                // space
                String[] text = claim.split("\\s");
                long addr = stringToLong(text[0]);
                long span = stringToLong(text[1]);
                MasterClaim.Mode mode = null;

                // Mode words are compared without regard to case, and an unknown word throws
                // rather than falling back to a default mode.
                if (text[2].equalsIgnoreCase("exclusive") || text[2].equalsIgnoreCase("exc")) {
                    mode = MasterClaim.Mode.EXCLUSIVE;
                }
                else if (text[2].equalsIgnoreCase("readonly") || text[2].equalsIgnoreCase("ro")) {
                    mode = MasterClaim.Mode.READ_ONLY;
                }
                else if (text[2].equalsIgnoreCase("normal") || text[2].equalsIgnoreCase("readwrite")
                    || text[2].equalsIgnoreCase("rw")) {
                    mode = MasterClaim.Mode.NORMAL;
                }
                else {
                    throw new IllegalArgumentException("\"" + text[2] + "\" is not recognized as a valid access mode");
                }

                // The parsed start address is always wrapped as an Address32.
                IAddress address = new Address32(addr);
                return new MasterClaim(address, BigInteger.valueOf(span), mode);
            }

            throw new IllegalArgumentException("String does not match the format: " + getParseHelp());
        }

        public String claimToString(MasterClaim claim) {
            // Writes the address as hex with a 0x prefix and the span as decimal, both taken as
            // longs, matching the word order parseClaim expects.
            long address = claim.getStartAddress().getLowerValue();
            long span = claim.getSpan().longValue();
            MasterClaim.Mode mode = claim.getMode();
            return String.format("0x%x %d %s", address, span, mode.toString());
        }

        // Basically, you call this function with "0xf" or "0170" and you get 15 or 120, as you would expect.
        // And if you pass in, say, "021" you get 17, not 21.
        static long stringToLong(String stringValue) throws Exception {
            // Upper-casing first lets both "0x" and "0X" select hex, and a lone "0" takes the
            // octal branch and still yields 0; "0x" with no digits, or a value beyond the long
            // range, raises NumberFormatException, which is rethrown as IllegalArgumentException
            // quoting the upper-cased text with any 0X already removed.
            stringValue = stringValue.toUpperCase(Locale.ENGLISH);
            try {
                if (stringValue.startsWith("0X")) {
                    stringValue = stringValue.substring(2);
                    return Long.parseLong(stringValue, 16);
                }
                if (stringValue.startsWith("0")) {
                    return Long.parseLong(stringValue, 8);
                }
                else {
                    return Long.parseLong(stringValue, 10);
                }
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("The value " + stringValue + " does not contain a number");
            }
        }

        public String getParseHelp() {
            return "For master service type, each claim content consists of three arguments: <base-address> <size-in-bytes> <access-mode>\n" +
                "The <base-address> and <size-in-bytes> accepts value in decimal and hexadecimal. Valid <access-mode> values are RO, RW and EXC; or " +
                "READONLY, READWRITE and EXCLUSIVE. The strings are case-insensitive.\n\n--------------\nExample Usage:\n--------------\n\n" +
                "#\n# Get the first master service\n#\nset service_path [ lindex [get_service_paths master] 0 ]\n\n#\n# Claim address 0x0-0xff for " +
                "read-only access\n#\nset service_path_1 [ claim_service master $service_path claimGroup {{0x0 256 READONLY}} ]\n\n#\n# Access " +
                "the claimed memory\n#\nmaster_read_memory $service_path_1 0x0 10\n\n#\n# Claim address 0x100-0x1ff for normal read-write access " +
                "and address 0x200 for exclusive access\n#\nset service_path_2 [ claim_service master $service_path claimGroup {{0x100 0x100 READWRITE} " +
                "{0x200 1 EXCLUSIVE}} ]\n\n#\n# Access the claimed memory\n#\nmaster_write_memory $service_path_2 0x100 [ list 0xaa 0xbb 0xcc ]\n" +
                "master_read_memory $service_path_2 0x100 3\nmaster_write_memory $service_path_2 0x200 0x55\n" +
                "master_read_memory $service_path_2 0x200 1";
        }

        public List<MasterClaim> getDefaultClaims() {
            return null;
        }
    }
}
