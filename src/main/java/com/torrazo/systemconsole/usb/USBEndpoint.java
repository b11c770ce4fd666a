package com.torrazo.systemconsole.usb;

/**
 * One endpoint of a USB interface, as its endpoint descriptor gives it: the address (bit 7 set for
 * device-to-host) and the transfer type.
 */
public class USBEndpoint {

    public enum Type {
        CONTROL, ISOCHRONOUS, BULK, INTERRUPT
    }

    private final int number;
    private final Type type;

    public USBEndpoint(int number, Type type) {
        this.number = number;
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    public Type getType() {
        return type;
    }

    public boolean isOutput() {
        return (number & 0x80) == 0;
    }

    @Override
    public String toString() {
        return String.format("%s 0x%02X", type, number);
    }
}
