/*
 * Declares a channel to one USB interface that lists its endpoints, runs blocking control
 * transfers and starts pipe reads and writes that complete through futures.
 */
package com.torrazo.systemconsole.usb;

import com.torrazo.systemconsole.core.services.IChannel;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;

public interface IUSBChannel extends IChannel {

    List<USBEndpoint> getEndpoints();

    void controlTransfer(int bmRequestType, int bRequest, int wValue,
                         int wIndex, ByteBuffer data) throws Exception;

    Future<Void> writePipe(USBEndpoint pipe, ByteBuffer data);

    Future<ByteBuffer> readPipe(USBEndpoint pipe, ByteBuffer data);

}
