package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the encoding of a base type as given in the debugging information.
 */
public enum BaseTypeEncoding {

    DW_ATE_address(0x01),
    DW_ATE_boolean(0x02),
    DW_ATE_complex_float(0x03),
    DW_ATE_float(0x04),
    DW_ATE_signed(0x05),
    DW_ATE_signed_char(0x06),
    DW_ATE_unsigned(0x07),
    DW_ATE_unsigned_char(0x08),
    DW_ATE_imaginary_float(0x09),
    DW_ATE_packed_decimal(0x0a),
    DW_ATE_numeric_string(0x0b),
    DW_ATE_edited(0x0c),
    DW_ATE_signed_fixed(0x0d),
    DW_ATE_unsigned_fixed(0x0e),
    DW_ATE_decimal_float(0x0f);

    private final int fileValue;

    private BaseTypeEncoding(int value) {
        this.fileValue = value;
    }

    public int getFileValue() {
        return this.fileValue;
    }

    /**
     * @return the encoding with this file value, or <code>null</code> if there is none
     */
    public static BaseTypeEncoding fromFileValue(int id) {
        for (final BaseTypeEncoding e : values()) {
            if (id == e.fileValue) {
                return e;
            }
        }
        return null;
    }
}
