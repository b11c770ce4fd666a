/*
 * Turns frame objects into bytes on one output stream: each frame becomes an 8-byte header
 * followed by its payload buffers, written and flushed together. Data frames fill the header with
 * the stream id and a flags/length word. Control frames go through sendControlFrame, which writes
 * a type header and the same flags/length word. The shared header buffer is locked for each whole
 * frame, so frames sent from different threads do not interleave. Every payload buffer must carry
 * a mark at its first byte, because length counting and writing both reset to it.
 */
package com.torrazo.systemconsole.spdy;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Serializer
{
    private OutputStream out;
    /**
     * Reused for every frame, and also the lock that keeps filling and writing one frame's header
     * atomic.
     */
    private final ByteBuffer header = ByteBuffer.allocate(8);

    public Serializer(OutputStream out)
    {
        this.out = out;
        this.header.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Heap buffer of exactly the payload size, marked at 0 so later reset() calls rewind to the
     * start and the whole buffer is counted and sent.
     */
    private ByteBuffer procureBuffer(int payloadSize)
    {
        ByteBuffer buf = ByteBuffer.allocate(payloadSize);
        buf.position(0);
        buf.mark();
        return buf;
    }

    /**
     * Packs the low 8 bits of flags into the top byte and the summed payload lengths into the low
     * 24 bits; e.g. flags 1 and 300 bytes give 0x0100012C. Resetting each payload rewinds it to
     * its mark, so bytes already written into it are counted.
     */
    private int makeFlagsWord(int flags, ByteBuffer... payloads)
    {
        int shiftedFlags = (flags << 24);
        int mask = 0xFF000000;
        int flagsWord = (mask & shiftedFlags);
        int length = 0;

        for(ByteBuffer payload : payloads)
        {
            payload.reset();
            length += payload.remaining();
        }

        // Lengths above 0xFFFFFF keep only their low 24 bits.
        flagsWord = (flagsWord & 0xFF000000) | (0x00FFFFFF & length);

        return flagsWord;
    }

    /**
     * Writes the 8 header bytes from the header's current position, then each payload from its
     * mark, then flushes; both callers hold the header lock for the whole call.
     */
    private void sendPacket(ByteBuffer... payloads)
    {
        try
        {
            out.write(header.array(), header.position(), header.remaining());

            if(payloads != null)
            {
                for(ByteBuffer payload : payloads)
                {
                    payload.reset();
                    out.write(payload.array(), payload.position(), payload.remaining());
                }
            }

            out.flush();
        }
        catch(IOException e)
        {
            // Write failures are printed and passed on to callers unchecked.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    void serialize(DataFrame f)
    {
        /* Prepare the packet header */
        synchronized(header)
        {
            header.position(0);
            // The top bit is cleared here, whereas control frames set it through the first header
            // char.
            header.putInt(0, (0x7FFFFFFF & f.streamId));
            // Absolute puts leave the position at 0, so sendPacket writes all 8 header bytes.
            header.putInt(4, makeFlagsWord(f.flags, f.payload));

            sendPacket(f.payload);
        }
    }

    private void sendControlFrame(int flags, ByteBuffer payload, int type)
    {
        synchronized(header)
        {
            header.position(0);
            header.mark();
            // Relative puts advance the position; the reset() below returns to the mark at 0 so
            // sendPacket writes all 8 bytes.
            header.putChar((char) 0x8003);
            header.putChar((char) type);

            // Rewinds the filled payload to its mark so its full size is counted and sent.
            payload.reset();
            header.putInt(makeFlagsWord(flags, payload));
            header.reset();

            sendPacket(payload);
        }
    }

    /**
     * Size of the encoding written by serializeHeaders: a 4-byte count, then a 4-byte length
     * before each key and value, plus one byte per char. {"a":"bc"} gives 4 + 8 + 1 + 2 = 15, and
     * an empty map gives 4.
     */
    static int calculateHeadersLengthInBytes(HashMap<String, String> headers)
    {
        int wordSize = 4;
        int headersLength = wordSize;

        headersLength += (headers.size() * 2 * wordSize);

        for(String k : headers.keySet())
        {
            headersLength += k.length();
        }

        for(String v : headers.values())
        {
            headersLength += v.length();
        }

        return headersLength;
    }

    static void serializeHeaders(HashMap<String, String> headers, ByteBuffer buf)
    {
        buf.putInt(headers.size());

        for(String key : headers.keySet())
        {
            buf.putInt(key.length());

            for(char c : key.toCharArray())
            {
                // Keeps only the low 8 bits of each char, so one byte per char matches the length
                // counted above.
                buf.put((byte) c);
            }

            String value = headers.get(key);

            buf.putInt(value.length());

            for(char c : value.toCharArray())
            {
                buf.put((byte) c);
            }
        }
    }

    void serialize(SynStreamFrame f)
    {
        int payloadSize = 10 + 2; /* 12 bytes, 4 per field */

        payloadSize += calculateHeadersLengthInBytes(f.headers);
        ByteBuffer payload = procureBuffer(payloadSize);

        payload.putInt(f.streamId & 0x7FFFFFFF);
        payload.putInt(f.associatedStreamId & 0x7FFFFFFF);
        // Priority lands in the top bits of the word; only its low 5 bits survive the shift.
        payload.putInt(f.priority << 27);
        payload.position(12);
        serializeHeaders(f.headers, payload);

        sendControlFrame(f.flags, payload, SynStreamFrame.TYPE);
    }

    void serialize(SynReplyFrame f)
    {
        int payloadSize = 4; /* One field */

        payloadSize += calculateHeadersLengthInBytes(f.headers);
        ByteBuffer payload = procureBuffer(payloadSize);

        payload.putInt(f.streamId & 0x7FFFFFFF);
        serializeHeaders(f.headers, payload);

        sendControlFrame(f.flags, payload, SynReplyFrame.TYPE);
    }


    void serialize(RstStreamFrame f)
    {
        int payloadSize = 8; /* Two fields */
        ByteBuffer payload = procureBuffer(payloadSize);

        payload.putInt(f.streamId & 0x7FFFFFFF);
        payload.putInt(f.statusCode.code);

        sendControlFrame(f.flags, payload, RstStreamFrame.TYPE);
    }

    void serialize(SettingsFrame f)
    {
        // The settings payload is only the header map, so an empty map still sends a 4-byte count
        // of zero.
        int payloadSize = calculateHeadersLengthInBytes(f.headers);
        ByteBuffer payload = procureBuffer(payloadSize);

        serializeHeaders(f.headers, payload);

        sendControlFrame(f.flags, payload, SettingsFrame.TYPE);
    }

    void serialize(PingFrame f)
    {
        int payloadSize = 4; /* One field */
        ByteBuffer payload = procureBuffer(payloadSize);

        payload.putInt(f.id);

        sendControlFrame(f.flags, payload, PingFrame.TYPE);
    }

    void serialize(GoAwayFrame f)
    {
        int payloadSize = 8;
        ByteBuffer payload = procureBuffer(payloadSize);

        payload.putInt(f.lastGoodStreamId & 0x7FFFFFFF);
        payload.putInt(f.statusCode);

        sendControlFrame(f.flags, payload, GoAwayFrame.TYPE);
    }

    void serialize(HeadersFrame f)
    {
        int payloadSize = 4;

        payloadSize += calculateHeadersLengthInBytes(f.headers);
        ByteBuffer payload = procureBuffer(payloadSize);

        payload.putInt(f.streamId & 0x7FFFFFFF);
        serializeHeaders(f.headers, payload);

        sendControlFrame(f.flags, payload, HeadersFrame.TYPE);
    }

    void serialize(WindowUpdateFrame f)
    {
        int payloadSize = 8;

        ByteBuffer payload = procureBuffer(payloadSize);

        payload.putInt(f.streamId & 0x7FFFFFFF);
        payload.putInt(f.deltaWindowSize & 0x7FFFFFFF);

        sendControlFrame(f.flags, payload, WindowUpdateFrame.TYPE);
    }
}
