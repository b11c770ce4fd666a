package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the visibility of a declaration as encoded in
 * the debugging information.
 */
public enum Visibility {

    DW_VIS_local(0x01),

    DW_VIS_exported(0x02),

    DW_VIS_qualified(0x03);

    private final int fileValue;

    private Visibility(int fileValue) {
        this.fileValue = fileValue;
    }

    public int getFileValue() {
        return this.fileValue;
    }

    /**
     * Returns null when no constant matches, including zero, since numbering starts at 0x01.
     * Callers must check.
     */
    public static Visibility fromFileValue(int id) {
        for (final Visibility t : values()) {
            if (id == t.getFileValue()) {
                return t;
            }
        }
        return null;
    }

}
