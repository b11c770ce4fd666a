/*
 * Binds the USB channel's transfer and close hooks to native methods. It keeps the two handle
 * values it is given in fields and has only a private constructor.
 */
package com.torrazo.systemconsole.usb;

import java.nio.ByteBuffer;

public class WinUsbChannel extends USBChannel {

  private long handle;
  private long wuHandle;

  private WinUsbChannel(IUSBChannelFactory cable, int ifaceNum, String devName, long handle, long wuHandle) {
    super(cable, ifaceNum);
    this.handle = handle;
    this.wuHandle = wuHandle;
  }

  @Override
  protected native void close0();

  @Override
  protected native int controlTransfer0(int type, int request, int value, int index, ByteBuffer data) throws USBException;

  @Override
  protected native int submit0(com.torrazo.systemconsole.usb.USBChannel.UsbFuture<?> future, int epNum, ByteBuffer data, boolean write)
      throws USBException;

  @Override
  protected native int check0(com.torrazo.systemconsole.usb.USBChannel.UsbFuture<?> future, int millis) throws USBException;

  @Override
  protected native void abort0(com.torrazo.systemconsole.usb.USBChannel.UsbFuture<?> future, int epNum) throws USBException;

}
