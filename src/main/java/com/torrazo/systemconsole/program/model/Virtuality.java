package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the virtuality of a member as encoded in the
 * debugging information.
 */
public enum Virtuality {

    DW_VIRTUALITY_none(0x00),
    DW_VIRTUALITY_virtual(0x01),
    DW_VIRTUALITY_pure_virtual(0x02);

    private final int fileValue;

    private Virtuality(int fileValue) {
        this.fileValue = fileValue;
    }

    public int getFileValue() {
        return this.fileValue;
    }

    /**
     * Returns null for any value other than 0x00 to 0x02. Zero maps to DW_VIRTUALITY_none, not
     * null.
     */
    public static Virtuality fromFileValue(int v) {
        for (final Virtuality t : values()) {
            if (v == t.getFileValue()) {
                return t;
            }
        }
        return null;
    }
}
