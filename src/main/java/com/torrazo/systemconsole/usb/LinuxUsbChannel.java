/*
 * USBChannel subclass that keeps the device's int handle in a field and implements close, control
 * transfer and the submit, check and abort steps of UsbFuture transfers as native methods.
 */
package com.torrazo.systemconsole.usb;

import java.nio.ByteBuffer;

public class LinuxUsbChannel extends USBChannel {

    private int handle;

    /**
     * Private, so Java code outside this class cannot create an instance.
     */
    private LinuxUsbChannel(IUSBChannelFactory factory, int ifaceNum,
                            int handle) {
        super(factory, ifaceNum);
        this.handle = handle;
    }

    protected native void close0();

    protected native int controlTransfer0(int bmRequestType, int bRequest,
                                          int wValue, int wIndex, ByteBuffer data) throws USBException;

    protected native int submit0(UsbFuture<?> gen, int timeout,
                                 ByteBuffer data, boolean isRead) throws USBException;

    protected native int check0(UsbFuture<?> gen, int timeout) throws USBException;

    protected native void abort0(UsbFuture<?> gen, int timeout) throws USBException;
}
