/*
 * Splits the debug_frame buffer into common information entries and frame description entries and
 * maps program counters to frame descriptions. The constructor classifies each entry by its id
 * field, stores common entries by offset and frame descriptions in a list that is then sorted.
 * getFrameForAddress binary searches that list, and each frame description finds its common entry
 * through getCIE using CIE_pointer.
 */
package com.torrazo.systemconsole.internal.dwarf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Linear mapping between a PC and unwind information (or frame rules)
 */
public class CallFrameInfo {

    public class FrameDescriptionEntry implements Comparable<FrameDescriptionEntry> {
        public int offset;
        public int length;
        public int CIE_pointer;
        public long initial_location;
        public long address_range;
        public ByteBuffer instructions;

        /**
         * A search key holding only a start address; its address_range is 0.
         */
        FrameDescriptionEntry(final long addr) {
            initial_location = addr;
        }

        /**
         * Reads the length, CIE pointer, and 32-bit start and range, which are masked to unsigned
         * values; everything left in the slice up to its limit is the instruction stream.
         */
        FrameDescriptionEntry(final ByteBuffer buff, final int offset) {
            final FormReader reader = new FormReader(buff);
            this.offset = offset;
            // XXX don't ignore endianess.
            length = buff.getInt();
            CIE_pointer = buff.getInt();
            initial_location = buff.getInt() & MASK32;
            address_range = buff.getInt() & MASK32;
            final int len = buff.limit() - buff.position();
            instructions = reader.createSlice(len);
        }

        public boolean containsAddress(final long addr) {
            if((addr >= initial_location) && (addr < initial_location + address_range))
                return true;
            return false;
        }

        /**
         * Returns 0 when rhs starts inside this range, and otherwise orders by descending start
         * address, so fdeList is sorted from the highest start to the lowest.
         */
        public int compareTo(final FrameDescriptionEntry rhs) {
            if((rhs.initial_location >= initial_location) && (rhs.initial_location < initial_location + address_range))
                return 0;
            return Long.compare(rhs.initial_location, initial_location);
        }

        public CommonInformationEntry getCommonInformationEntry() {
            return getCIE(CIE_pointer);
        }
    }

    /**
     * An id field equal to this value marks a common information entry; any other value is the CIE
     * pointer of a frame description.
     */
    private int CIE_ID = -1;

    private Map<Integer, CommonInformationEntry> cieMap = new HashMap<Integer, CommonInformationEntry>();
    private final List<FrameDescriptionEntry> fdeList = new ArrayList<FrameDescriptionEntry>();

    static final long MASK32 = 0x0ffffffffL;

    public CallFrameInfo(final ByteBuffer debug_frame) {
        while(debug_frame.hasRemaining()) {
            debug_frame.mark();

            // XXX don't ignore endianess.
            final int len = debug_frame.getInt() + 4;
            final int id = debug_frame.getInt();
            debug_frame.reset();
            final FormReader reader = new FormReader(debug_frame);

            final ByteBuffer buff = reader.createSlice(len);
            if(id == CIE_ID) {
                final CommonInformationEntry cie = new CommonInformationEntry(buff);
                // Stored under the buffer position read here, which getCIE must match when an
                // entry looks up its CIE_pointer.
                cieMap.put(debug_frame.position(), cie);
            } else
                fdeList.add(new FrameDescriptionEntry(buff, debug_frame.position()));
            debug_frame.position(debug_frame.position() + len);
        }
        Collections.sort(fdeList);
    }

    public FrameDescriptionEntry getFrameForAddress(final long addr) {
        final FrameDescriptionEntry key = new FrameDescriptionEntry(addr);
        int index = Collections.binarySearch(fdeList, key);
        // A miss gives the insertion point, which in descending order is the entry with the
        // largest start below addr; containsAddress then rejects it if addr is past its end.
        index = (index < 0) ? Math.abs(index + 1) : index;
        if(index < fdeList.size()) {
            final FrameDescriptionEntry fde = fdeList.get(index);
            if(fde.containsAddress(addr))
                return fde;
        }
        return null;
    }

    public CommonInformationEntry getCIE(final int offset) {
        return cieMap.get(offset);
    }

    public static class CommonInformationEntry {
        public int offset;
        public int length;
        public int version;
        public String augmentation;
        public int code_alignment_factor;
        public int data_alignment_factor;
        public int return_address_register;
        public ByteBuffer initial_instructions;

        public CommonInformationEntry(final ByteBuffer buff) {
            final FormReader reader = new FormReader(buff);
            offset = buff.position();
            // XXX don't ignore endianess.
            length = buff.getInt();
            // CIE id
            buff.getInt();
            version = buff.get() & 0xff;
            // The augmentation string ends with a NUL byte, and each byte is widened to a char as
            // it is read.
            final StringBuffer sbuff = new StringBuffer();
            char c = (char)buff.get();
            while(c != 0) {
                sbuff.append(c);
                c = (char)buff.get();
            }
            augmentation = sbuff.toString();
            // The code alignment factor is an unsigned LEB128 value, the data alignment factor is
            // a signed one, and the return address register is a single byte.
            code_alignment_factor = (int)reader.getLEB128u();
            data_alignment_factor = (int)reader.getLEB128s();
            return_address_register = buff.get() & 0xff;
            final int len = buff.limit() - buff.position();
            initial_instructions = reader.createSlice(len);
        }

    }
}
