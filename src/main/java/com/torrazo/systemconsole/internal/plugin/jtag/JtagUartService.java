/*
 * Exposes a JTAG UART on an SLD node as a byte-stream channel factory. openDriver reads the cable,
 * device ID and instance ID and opens a native UART, and closeDriver closes it. The inner input
 * and output streams read and write through that handle. The single uart field is shared by all of
 * these and by the freeze listener registered in the constructor, which closes the UART when the
 * device freezes. Reads and writes poll in 200 ms steps instead of blocking in native code. The
 * lock is held only around each native call, not while sleeping, so a close can run between polls.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJICable;
import com.torrazo.systemconsole.internal.utilities.BaseByteStreamChannelFactory;
import com.torrazo.systemconsole.jtag.IJtagDevice;
import com.torrazo.systemconsole.jtag.INodeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every UART call goes through the JNILock singleton, including open, close, read, write and
 * available.
 */
public class JtagUartService extends BaseByteStreamChannelFactory implements
    IByteStreamChannelFactory
{
    /**
     * The SLD node, not the UART node; openDriver looks up the cable on it.
     */
    private final ISystemNode node;
    private final INodeInfo nodeInfo;
    private UART uart;

    JtagUartService(ISystemNode sldNode, ISystemNode uartNode) {
        this.node = sldNode;
        // Read once here; openDriver takes the device and instance IDs from it on every open.
        this.nodeInfo = sldNode.getInterface(INodeInfo.class);
        IJtagDevice device = sldNode.getInterface(IJtagDevice.class);
        // Without an IJtagDevice, no freeze listener is registered, so freezing does not close the
        // UART.
        if (device != null) {
            device.addFreezeListener(new JtagUartFreezeListener(this));
        }
    }

    @Override
    protected void closeDriver() {
        synchronized(JNILock.getInstance()) {
            if (uart != null) {
                // uart is nulled under the lock, so later stream calls see it closed and throw.
                uart.close();
                uart = null;
            }
        }
    }
    
    @Override
    protected void openDriver() throws Exception {
        JtagCable cable = node.getInterface(JtagCable.class);
        int devID = nodeInfo.getDeviceID();
        int instance = nodeInfo.getInstanceID();
        String name = cable.getCableName();
        // Only AJI cables carry a server name; every other cable passes null to UART.open.
        String server = (cable instanceof AJICable) ? ((AJICable) cable).getServerName() : null;

        synchronized(JNILock.getInstance()) {
            // uart is assigned under the same lock the stream calls take, so they see the new
            // handle once this block ends.
            uart = UART.open(server, name, devID, instance);
        }
    }

    @Override
    public InputStream getInput() {
        return in;
    }

    @Override
    public OutputStream getOutput() {
        return out;
    }
    
    class UartInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            // Blocks until at least one byte arrives and returns it as 0..255. It never returns
            // -1; a read error throws IOException.
            byte[] one = new byte[1];
            readFromUart(one, 0, 1);
            return one[0] & 0xFF;
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return readFromUart(b, off, len);
        }
        
        @Override
        public int available() throws IOException {
            synchronized(JNILock.getInstance()) {
                // Returns 0 when closed instead of throwing.
                return uart != null ? uart.available() : 0;
            }
        }

        protected int readFromUart(byte[] b, int offs, int len)
            throws IOException
        {
            // This check runs outside the lock. doRead checks again under the lock and returns -1
            // if the UART closed in between, which ends as "Unable to read".
            if (uart == null) {
                throw new IOException("Uart isn't open");
            }

            // Argument checks follow the InputStream contract. A len of 0 returns 0 without
            // touching the UART.
            if (b == null) {
                throw new NullPointerException();
            } else if ((offs < 0) || (len < 0) ||
                       (len > b.length - offs))
            {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            
            int n = doRead(b, offs, len);
            
            // Polls every 200 ms while doRead returns 0. A result of -1 is a hard failure.
            while (n <= 0) {
                if (n == -1) {
                    throw new IOException("Unable to read");
                }
                
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // The interrupt is reported as an IOException.
                    throw new IOException(
                        "Interrupted while blocked waiting for input");
                }
                
                n = doRead(b, offs, len);
            }
            
            return n;
        }
        
        int doRead(byte[] buff, int offs, int len) {
            synchronized(JNILock.getInstance()) {
                // -1 for a closed UART lets readFromUart tell closing apart from no data yet,
                // which is 0.
                return uart != null ? uart.read(buff, offs, len) : -1;
            }
        }
    }
    
    class UartOutputStream extends OutputStream {
        @Override
        public void write(byte[] b, int offs, int len) throws IOException
        {
            // As in reading, a close after this check makes doWrite return -1, which ends as
            // "Unable to write".
            if (uart == null) {
                throw new IOException("Uart isn't open");
            }

            int n = doWrite(b, offs, len);

            // Loops until all len bytes are accepted, sleeping while nothing was accepted.
            while (n < len) {
                if (n == -1) {
                    throw new IOException("Unable to write");
                }

                if (n <= 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new IOException(
                            "Interrupted while blocked waiting to output");
                    }
                }
                
                // A partial write advances the window. For example, len 10 with 4 accepted
                // continues at offs+4 with 6 left. A result of 0 leaves both unchanged and retries
                // after the sleep.
                offs += n;
                len -= n;
                
                n = doWrite(b, offs, len);
            }
        }
        
        @Override
        public void write(int b) throws IOException {
            byte[] one = new byte[1];
            // Only the low 8 bits of b are sent, as OutputStream.write(int) defines.
            one[0] = (byte)b;
            write(one, 0, 1);
        }
        
        int doWrite(byte[] buff, int offs, int len) {
            synchronized(JNILock.getInstance()) {
                // Returns -1 when closed, the same signal doRead uses.
                return uart != null ? uart.write(buff, offs, len) : -1;
            }
        }
    }
    
    //  Streams that synchronize every UART call on JNILock.
    private InputStream in = new UartInputStream();
    /**
     * Created once per service and reused across open and close cycles; each call reads the
     * current uart field.
     */
    private OutputStream out = new UartOutputStream();
}
