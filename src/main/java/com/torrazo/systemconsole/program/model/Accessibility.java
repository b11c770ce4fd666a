package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the accessibility of a member as encoded in the
 * debugging information.
 */
public enum Accessibility {

    DW_ACCESS_public(0x01),

    DW_ACCESS_protected(0x02),

    DW_ACCESS_private(0x03);

    /**
     * Encoded value as read from the file. It must stay unique across constants because the lookup
     * returns the first match.
     */
    private final int fileValue;

    private Accessibility(int value) {
        this.fileValue = value;
    }

    public int getFileValue() {
        return this.fileValue;
    }

    /**
     * Get a member whose file value equals the provided id.
     *
     * @param id The id to look up
     * @return The {@link Accessibility} that matches or returns <code>null</code> if no member was found
     */
    public static Accessibility fromFileValue(int id) {
        for (final Accessibility a : values()) {
            if (id == a.fileValue) {
                return a;
            }
        }
        // Zero is not mapped, so it returns null.
        return null;
    }
}
