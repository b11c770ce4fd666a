package com.torrazo.systemconsole.sldhubchannel;

import java.nio.ByteBuffer;

/**
 * Utilities for unpacking the results of hardware queries for the SLDHub's
 * Hub_Info and Node_Info registers
 *
 */
final class HubNodeInfoUtils {

    private HubNodeInfoUtils() {
        // Do not instantiate
    }

    static int hubInfoValue(int version, int numNodes, int mfgId, int numIrBits) {
        // Bit layout: version in [31:27], numNodes in [26:19], mfgId in [18:8], numIrBits in
        // [7:0]. Shifting by 27 keeps only the low 5 bits of version.
        return version << 27 | (numNodes & 0xFF) << 19 | (mfgId & 0x7FF) << 8 | numIrBits & 0xFF;
    }

    static int nodeInfoValue(int version, int id, int mfgId, int instance) {
        // Uses the same layout as hubInfoValue, so id() and instance() can reuse field3 and
        // field1.
        return version << 27 | (id & 0xFF) << 19 | (mfgId & 0x7FF) << 8 | instance & 0xFF;
    }

    /**
     * Field in bits [7:0].
     */
    private static int field1(final int value) {
        return value & 0xFF;
    }

    /**
     * Field in bits [26:19].
     */
    private static int field3(final int value) {
        return (value >>> 19) & 0xFF;
    }

    static int numIrBits(final int hubInfoValue) {
        return field1(hubInfoValue);
    }

    static int mfgId(final int hubInfoValue) {
        return (hubInfoValue >>> 8) & 0x7FF;
    }

    /**
     * Returns the number of SLD nodes in the JTAG chain
     */
    static int numNodes(final int hubInfo) {
        return field3(hubInfo);
    }

    static int version(final int hubInfo) {
        return (hubInfo >>> 27) & 0x1F;
    }

    /**
     * Returns the number of bits needed to select one of the SLD nodes
     * (or the hub itself).
     */
    static int numSelBits(final int hubInfo) {
        int nodeCount = numNodes(hubInfo);
        // The +1 counts the hub as a target. For example, 3 nodes need ceil(log2 4) = 2 bits, 4
        // nodes need 3 bits, and 0 nodes need 0 bits.
        return (int) Math.ceil(Math.log(nodeCount + 1) / Math.log(2));
    }

    static int instance(final int nodeInfo) {
        return field1(nodeInfo);
    }

    static int id(final int nodeInfo) {
        return field3(nodeInfo);
    }

    static int packHubNibbles(ByteBuffer nibbles) {
        int newInfo = 0;
        int nibblesPerQuery = 8;

        for (int nibble = 0; nibble < nibblesPerQuery; nibble++) {
            byte data = nibbles.get();
            // Each nibble enters at [31:28] and moves down, so the first of the eight bytes ends
            // in [3:0]. Fewer than eight remaining bytes throws BufferUnderflowException.
            newInfo >>>= 4;
            newInfo |= ((0x0F & data) << 28);
        }
        return newInfo;
    }
}
