/*
 * Serves one client connection on the thread that calls run. run reads single bytes and reacts to
 * them. readPacket unescapes the packet data and checks its checksum, then dispatch passes the
 * packet to the handler by its first letter and the reply is framed by writePacket. Other threads
 * may also call writePacket, and writeLock together with the monitor on out keeps their packets
 * and the reader's acks from interleaving. On every exit, the handler is shut down and the socket
 * is closed.
 */
package com.torrazo.systemconsole.gdbserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The packet layer of the GDB remote serial protocol on one client connection: $packet#checksum
 * framing, acknowledgements (until QStartNoAckMode), %notifications and the interrupt byte. Each
 * packet is handed to the command handler and its reply sent back.
 */
public class GdbRemoteSerialProtocol implements Runnable
{
    private static final Logger log = Logger.getLogger("com.torrazo.debug.core");

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final IRspCmdHandler handler;
    private final ReentrantLock writeLock = new ReentrantLock();
    /**
     * Set only by QStartNoAckMode and never cleared; once set, checksums are not verified and no
     * '+' or '-' is sent.
     */
    private volatile boolean noAck;
    /**
     * The framed bytes of the last reply, resent when the client answers '-'.
     */
    private byte[] lastPacket;

    public GdbRemoteSerialProtocol(Socket socket, IRspCmdHandler handler) throws IOException
    {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.handler = handler;
    }

    /**
     * Serves the connection until the client leaves or the connection is closed.
     */
    public void run()
    {
        try
        {
            // Other bytes outside a packet, such as '+' acks, are ignored, and a read result of -1
            // ends the loop.
            for (int c = in.read(); c >= 0; c = in.read())
            {
                if (c == '-' && lastPacket != null)
                    send(lastPacket);
                else if (c == 0x03)
                    handler.vExtension("Cont;t");
                else if (c == '$')
                    readPacket();
            }
        }
        catch (IOException e)
        {
            // Closing the socket from 'D', 'k' or a failed write makes the blocked read throw, and
            // this check keeps that exit out of the log.
            if (!socket.isClosed())
                log.log(Level.INFO, "GDB connection lost", e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            handler.shutdown();
            close();
        }
    }

    private void readPacket() throws IOException, InterruptedException
    {
        StringBuilder data = new StringBuilder();
        int sum = 0;
        // The checksum adds every raw byte between '$' and '#', including both bytes of an escape:
        // "}]" adds 0x7d + 0x5d and appends ']' ^ 0x20 = '}'.
        for (int c = in.read(); c != '#'; c = in.read())
        {
            if (c < 0)
                throw new IOException("connection closed inside a packet");
            sum += c;
            if (c == '}')
            {
                c = in.read();
                sum += c;
                c ^= 0x20;
            }
            data.append((char) c);
        }
        // The two characters after '#' are compared, ignoring case, with two lowercase hex digits
        // of the sum mod 256; for example, a sum of 0x1a3 gives "a3".
        String check = "" + (char) in.read() + (char) in.read();
        if (!noAck)
        {
            boolean good = check.equalsIgnoreCase(String.format("%02x", sum & 0xff));
            // With a bad checksum the client gets '-' and the packet is dropped without being
            // dispatched.
            send(new byte[] { (byte) (good ? '+' : '-') });
            if (!good)
                return;
        }
        // A null reply means dispatch has already written a reply or has closed the connection.
        String reply = dispatch(data.toString());
        if (reply != null)
            writePacket(reply);
    }

    private String dispatch(String packet) throws InterruptedException
    {
        // An empty packet gets an empty reply, framed as "$#00".
        if (packet.isEmpty())
            return "";
        String args = packet.substring(1);
        switch (packet.charAt(0))
        {
        case '?': return handler.indicateWhyTargetHalted(args);
        case 'g': return handler.readGeneralRegisters(args);
        case 'G': return handler.writeGeneralRegisters(args);
        case 'p': return handler.readRegister(args);
        case 'P': return handler.writeRegister(args);
        case 'm': return handler.readMemory(args);
        case 'M': return handler.writeMemory(args);
        case 'c': return handler.continu(args);
        case 's': return handler.step(args);
        case 'H': return handler.setThread(args);
        case 'Z': return handler.insertBreakpoint(args);
        case 'z': return handler.removeBreakpoint(args);
        case 'v': return handler.vExtension(args);
        // Answered OK for any argument without calling the handler.
        case 'T': return ProcessorCmdHandler.OK;
        case 'q':
        case 'Q':
            // Only the exact packet switches modes. OK is sent while acks are still on, and the
            // flag is set afterwards, so the next packet is the first without an ack.
            if (packet.equals("QStartNoAckMode"))
            {
                writePacket(ProcessorCmdHandler.OK);
                noAck = true;
                return null;
            }
            // The handler receives the text after the letter, so 'q' and 'Q' packets arrive in the
            // same form.
            return handler.query(args);
        case 'D':
            // The reply goes out before the socket closes, and run then ends when its read fails.
            writePacket(handler.detach(args));
            close();
            return null;
        case 'k':
            close();
            return null;
        default:
            return handler.unsupportedCommand(packet);
        }
    }

    /**
     * Sends a reply packet, or a notification when the data starts with '%' (e.g. "%Stop:T05").
     * Callers on other threads are serialised.
     */
    public void writePacket(String data) throws InterruptedException
    {
        boolean notification = data.startsWith("%");
        String body = notification ? data.substring(1) : data;
        StringBuilder pkt = new StringBuilder(notification ? "%" : "$");
        int sum = 0;
        for (char c : body.toCharArray())
        {
            // Each of these four characters is sent as '}' followed by the character XOR 0x20; for
            // example, '$' (0x24) becomes "}" and 0x04, and both bytes count in the sum.
            if (c == '#' || c == '$' || c == '}' || c == '*')
            {
                pkt.append('}');
                sum += '}';
                c ^= 0x20;
            }
            pkt.append(c);
            sum += c;
        }
        pkt.append('#').append(String.format("%02x", sum & 0xff));
        // ISO-8859-1 turns each char from 0 to 255 into exactly one byte.
        byte[] bytes = pkt.toString().getBytes(StandardCharsets.ISO_8859_1);
        // An interrupt while waiting for the lock throws InterruptedException, and nothing is
        // sent.
        writeLock.lockInterruptibly();
        try
        {
            // Notifications are not stored, so a '-' always resends the last reply packet.
            if (!notification)
                lastPacket = bytes;
            send(bytes);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    private void send(byte[] bytes)
    {
        try
        {
            // The monitor also covers the ack bytes that readPacket sends without taking
            // writeLock.
            synchronized (out)
            {
                out.write(bytes);
                out.flush();
            }
        }
        catch (IOException e)
        {
            log.log(Level.INFO, "unable to write to GDB", e);
            // Closing the socket here also ends the read loop in run.
            close();
        }
    }

    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
