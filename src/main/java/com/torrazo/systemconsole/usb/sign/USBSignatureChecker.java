package com.torrazo.systemconsole.usb.sign;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * Checks the cable EEPROM: its last four bytes hold the CRC-32 (little-endian) of the bytes before
 * them; all 0xFF there means the EEPROM was never signed.
 */
public final class USBSignatureChecker {

    public enum SignState {
        GOOD, BOGUS, UNSIGNED
    }

    private USBSignatureChecker() {
    }

    /** @param verbose prints the stored and computed values */
    public static SignState checkSignature(ByteBuffer rom, boolean verbose) {
        ByteBuffer b = rom.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int end = b.limit() - 4;
        if (end <= b.position()) {
            return SignState.UNSIGNED;
        }
        int stored = b.getInt(end);
        CRC32 crc = new CRC32();
        for (int i = b.position(); i < end; i++) {
            crc.update(b.get(i));
        }
        if (verbose) {
            System.out.println(String.format("EEPROM signature %08X, computed %08X", stored, (int) crc.getValue()));
        }
        if (stored == -1) {
            return SignState.UNSIGNED;
        }
        return stored == (int) crc.getValue() ? SignState.GOOD : SignState.BOGUS;
    }
}
