/*
 * Runs a blocking read loop on the calling thread, decoding each frame's eight-byte header and
 * passing data frames to ProtocolState.dataReceived and decoded control frames to its received
 * methods. setProtocolState must be called before processIncoming. stopProcessing may be called
 * from another thread: it sets the volatile flag and interrupts the recorded reader thread.
 */
package com.torrazo.systemconsole.spdy;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Reads the frames Serializer writes and hands each one to the protocol state. Reading stops at
 * end of stream, on a read error or after stopProcessing().
 */
public class Deserializer
{
    private final DataInputStream in;
    private final BufferStore bufferStore;
    private ProtocolState protocol;
    private volatile boolean stopped;
    private volatile Thread reader;

    public Deserializer(InputStream in, BufferStore bufferStore)
    {
        this.in = new DataInputStream(in);
        this.bufferStore = bufferStore;
    }

    void setProtocolState(ProtocolState protocol)
    {
        this.protocol = protocol;
    }

    public void stopProcessing()
    {
        stopped = true;
        Thread t = reader;
        // Only another thread interrupts the reader; when called from inside a frame handler, the
        // flag alone ends the loop after that frame.
        if(t != null && t != Thread.currentThread())
            t.interrupt();
    }

    public void processIncoming()
    {
        reader = Thread.currentThread();
        try
        {
            while(!stopped)
            {
                int first = in.readInt();
                int flagsWord = in.readInt();
                // The second word packs the flags in its top byte and a 24-bit length below; e.g.
                // 0x01000010 gives flags 1 and length 16.
                int flags = (flagsWord >>> 24);
                int length = flagsWord & 0x00FFFFFF;

                // A clear top bit marks a data frame whose first word is the stream id; a set top
                // bit marks a control frame whose low 16 bits are its type.
                if((first & 0x80000000) == 0)
                {
                    // The pooled buffer's array is exactly length bytes and returns to the store
                    // once dataReceived returns, so handlers must not keep it.
                    ByteBuffer buf = bufferStore.procure(length);
                    in.readFully(buf.array(), 0, length);
                    protocol.dataReceived(first, flags, buf);
                    bufferStore.release(buf);
                }
                else
                {
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    controlReceived(first & 0xFFFF, flags, ByteBuffer.wrap(bytes));
                }
            }
        }
        catch(EOFException e)
        {
            // The other side closed the connection.
        }
        catch(IOException e)
        {
            // An IOException after stopProcessing is not printed.
            if(!stopped)
                e.printStackTrace();
        }
        finally
        {
            reader = null;
        }
    }

    private void controlReceived(int type, int flags, ByteBuffer p)
    {
        switch(type)
        {
            case SynStreamFrame.TYPE:
                // Both stream ids are masked to 31 bits; the third word keeps only its top five
                // bits.
                protocol.received(new SynStreamFrame(flags, p.getInt() & 0x7FFFFFFF, p.getInt() & 0x7FFFFFFF, p.getInt() >>> 27, readHeaders(p)));
                break;
            case SynReplyFrame.TYPE:
                protocol.received(new SynReplyFrame(flags, p.getInt() & 0x7FFFFFFF, readHeaders(p)));
                break;
            case RstStreamFrame.TYPE:
                protocol.received(new RstStreamFrame(flags, p.getInt() & 0x7FFFFFFF, RstStreamFrame.ErrorType.fromCode(p.getInt())));
                break;
            case PingFrame.TYPE:
                protocol.received(new PingFrame(flags, p.getInt()));
                break;
            case GoAwayFrame.TYPE:
                protocol.received(new GoAwayFrame(flags, p.getInt() & 0x7FFFFFFF, p.getInt()));
                break;
            case HeadersFrame.TYPE:
                protocol.received(new HeadersFrame(flags, p.getInt() & 0x7FFFFFFF, readHeaders(p)));
                break;
            case WindowUpdateFrame.TYPE:
                protocol.received(new WindowUpdateFrame(flags, p.getInt() & 0x7FFFFFFF, p.getInt() & 0x7FFFFFFF));
                break;
            default:
                // Settings carry nothing this side uses; unknown frames are skipped.
                break;
        }
    }

    /** Reverses Serializer.serializeHeaders: one byte per character. */
    static HashMap<String, String> readHeaders(ByteBuffer p)
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        int count = p.getInt();
        for(int i = 0; i < count; i++)
        {
            String key = readString(p);
            headers.put(key, readString(p));
        }
        return headers;
    }

    private static String readString(ByteBuffer p)
    {
        // Each string is an int length followed by that many bytes, and each byte is widened
        // unsigned to one char, so byte 0xE9 becomes char 233.
        char[] chars = new char[p.getInt()];
        for(int i = 0; i < chars.length; i++)
            chars[i] = (char) (p.get() & 0xFF);
        return new String(chars);
    }
}
