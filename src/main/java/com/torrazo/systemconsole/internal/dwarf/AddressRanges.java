/*
 * Builds a sorted list of address ranges from the debug_aranges buffer, with each range tagged
 * with the debug_info offset of its compilation unit. The constructor walks every range set, reads
 * its header and then its address and length tuples, and sorts the result once.
 * getCompilationUnitOffset then binary searches that list and returns -1 when no range covers the
 * address.
 */
package com.torrazo.systemconsole.internal.dwarf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A way of sparsly determining the compilation unit
 * in which an address is located.
 * <p/>
 * If there is no compilation unit information,
 * the method is defined to return -1, indicating
 * that the address range is unknown.
 */
public class AddressRanges {

    static class AddressInfo implements Comparable<AddressInfo> {
        private final long address;
        private final int length;
        private final int cuOffset;

        /**
         * A search key only; the length of -1 means it never contains an address.
         */
        AddressInfo(final long address) {
            this(address, -1, -1);
        }

        AddressInfo(final long address, final int length, final int cuOffset) {
            this.address = address;
            this.length = length;
            this.cuOffset = cuOffset;
        }

        public int compareTo(final AddressInfo rhs) {
            return Long.compare(address, rhs.address);
        }

        public boolean containsAddress(final long addr) {
            return (addr >= address) && (addr < address + length);
        }

        public int getCompilationUnitOffset() {
            return cuOffset;
        }
    }

    private List<AddressInfo> addrMap = new ArrayList<AddressInfo>();

    public AddressRanges(final ByteBuffer debug_aranges) {
        final Header h = new Header();
        while(debug_aranges.hasRemaining()) {
            debug_aranges.mark();
            readHeader(debug_aranges, h);
            // Tuples end at a zero address and zero length pair.
            while(addRange(debug_aranges, h))
                ;
            // Returns to the start of the set and skips unit_length + 4 bytes, because the length
            // field itself is not counted; for example, unit_length 0x2c moves 0x30 bytes ahead.
            debug_aranges.reset();
            debug_aranges.position(debug_aranges.position() + h.unit_length + 4);
        }
        Collections.sort(addrMap);
    }

    public int getCompilationUnitOffset(final long addr) {
        int i = Collections.binarySearch(addrMap, new AddressInfo(addr));
        // A miss gives -(insertion point) - 1, so abs - 2 is the range with the largest start
        // below addr; for starts 0x100 and 0x200 and addr 0x150, i = -2 becomes 0.
        if(i < 0)
            i = Math.abs(i) - 2;
        if(i < addrMap.size() && i >= 0) {
            final AddressInfo info = addrMap.get(i);
            return info.containsAddress(addr) ? info.getCompilationUnitOffset() : -1;
        }
        return -1;
    }

    /**
     * The header takes 16 bytes with the padding, so the tuples that follow are aligned to 8
     * bytes.
     */
    void readHeader(final ByteBuffer buff, final Header h) {
        // XXX don't ignore endianess.
        h.unit_length = buff.getInt();
        h.version = buff.getShort() & 0xffff;
        h.debug_info_offset = buff.getInt();
        h.address_size = buff.get() & 0xff;
        h.segment_size = buff.get() & 0xff;
        // padding
        buff.getInt();
    }

    boolean addRange(final ByteBuffer buff, final Header h) {
        // Each tuple is a 32-bit address, read unsigned, followed by a 32-bit length.
        final long address = buff.getInt() & 0xffffffffL;
        final int length = buff.getInt();
        if(address == 0 && length == 0)
            return false;
        addrMap.add(new AddressInfo(address, length, h.debug_info_offset));
        return true;
    }

    static class Header {
        int unit_length;
        int version;
        int debug_info_offset;
        int address_size;
        int segment_size;
    }

}
