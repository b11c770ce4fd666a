/*
 * Keeps the open streams of one session in a concurrent map keyed by id, and the ping latches in
 * another. open and ping are called by local code, while dataReceived and the received overloads
 * run on the deserializer's reader thread; both paths write frames through the shared serializer.
 * A frame for an unknown stream id is answered with an INVALID_STREAM reset and dropped.
 */
package com.torrazo.systemconsole.spdy;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the streams of one session and acts on incoming frames. The server numbers its streams
 * and pings with even ids, the client with odd ids.
 */
class ProtocolState
{
    private final boolean isServer;
    private final Deserializer deserializer;
    private final Serializer serializer;
    private final EndpointProvider endpointProvider;
    private final ConcurrentHashMap<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
    private final AtomicInteger nextStreamId;
    private final AtomicInteger nextPingId;
    private final ConcurrentHashMap<Integer, CountDownLatch> pings = new ConcurrentHashMap<Integer, CountDownLatch>();

    ProtocolState(boolean isServer, Deserializer deserializer, Serializer serializer, EndpointProvider endpointProvider)
    {
        this.isServer = isServer;
        this.deserializer = deserializer;
        this.serializer = serializer;
        this.endpointProvider = endpointProvider;
        // Ids step by 2, from 2 on the server and from 1 on the client, so the two sides' ids
        // don't collide.
        this.nextStreamId = new AtomicInteger(isServer ? 2 : 1);
        this.nextPingId = new AtomicInteger(isServer ? 2 : 1);
    }

    private boolean isLocalId(int id)
    {
        // True when the id has this side's parity; e.g. on a client, id 3 gives false == false, so
        // it is local.
        return ((id & 1) == 0) == isServer;
    }

    /** Opens a stream from this side; the local provider attaches its endpoint. */
    Stream open(HashMap<String, String> headers)
    {
        int id = nextStreamId.getAndAdd(2);
        Stream stream = new Stream(id, serializer);
        stream.setHeaders(headers);
        // A refused stream returns null before anything is stored or sent; its id is still used
        // up.
        if(!endpointProvider.openEndpoint(headers, stream))
            return null;
        // The stream is stored before SYN_STREAM goes out, so the peer's reply finds it.
        streams.put(id, stream);
        serializer.serialize(new SynStreamFrame(0, id, 0, 0, headers));
        return stream;
    }

    /** Sends a ping and waits up to 10 s for its echo. Returns the round trip in ms, or -1. */
    int ping()
    {
        int id = nextPingId.getAndAdd(2);
        CountDownLatch echoed = new CountDownLatch(1);
        // The latch is registered before the ping is sent so an early echo is not lost; the
        // finally removes it on every outcome, so an echo arriving later is ignored.
        pings.put(id, echoed);
        long start = System.nanoTime();
        serializer.serialize(new PingFrame(0, id));
        try
        {
            if(echoed.await(10, TimeUnit.SECONDS))
                return (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            pings.remove(id);
        }
        return -1;
    }

    private Stream stream(int id)
    {
        Stream s = streams.get(id);
        if(s == null)
            serializer.serialize(new RstStreamFrame(0, id, RstStreamFrame.ErrorType.INVALID_STREAM));
        return s;
    }

    void dataReceived(int streamId, int flags, ByteBuffer buf)
    {
        Stream s = stream(streamId);
        if(s == null)
            return;
        boolean fin = (flags & DataFrame.FLAG_FIN) != 0;
        // An empty frame with FIN only closes; an empty frame without FIN is still delivered, and
        // a non-empty FIN frame delivers its data before closing.
        if(buf.hasRemaining() || !fin)
        {
            s.packetReceived(buf);
            s.finishedWithBuffer(buf);
        }
        if(fin)
            s.remoteClosed();
    }

    void received(SynStreamFrame f)
    {
        Stream s = new Stream(f.streamId, serializer);
        s.setHeaders(f.headers);
        if(endpointProvider.openEndpoint(f.headers, s))
        {
            streams.put(f.streamId, s);
            // A stream the peer opened counts as replied at once and is answered with an
            // empty-header SYN_REPLY.
            s.remoteReplied();
            serializer.serialize(new SynReplyFrame(0, f.streamId, new HashMap<String, String>()));
        }
        else
        {
            serializer.serialize(new RstStreamFrame(0, f.streamId, RstStreamFrame.ErrorType.REFUSED_STREAM));
        }
    }

    void received(SynReplyFrame f)
    {
        Stream s = stream(f.streamId);
        if(s == null)
            return;
        s.remoteReplied();
        if(!f.headers.isEmpty())
            s.updateHeaders(f.headers);
    }

    void received(RstStreamFrame f)
    {
        // The stream is removed, so later frames with its id get an INVALID_STREAM reset.
        Stream s = streams.remove(f.streamId);
        if(s != null)
            s.remoteErrored(new RuntimeException("Stream " + f.streamId + " reset by peer: " + f.statusCode));
    }

    void received(PingFrame f)
    {
        // A ping with the peer's parity is echoed straight back; one with ours releases the
        // waiting ping() if it is still waiting.
        if(!isLocalId(f.id))
        {
            serializer.serialize(new PingFrame(0, f.id));
            return;
        }
        CountDownLatch echoed = pings.get(f.id);
        if(echoed != null)
            echoed.countDown();
    }

    void received(GoAwayFrame f)
    {
        // GOAWAY only stops the read loop; open streams stay in the map and get no notice.
        deserializer.stopProcessing();
    }

    void received(HeadersFrame f)
    {
        Stream s = stream(f.streamId);
        if(s != null)
            s.updateHeaders(f.headers);
    }

    void received(WindowUpdateFrame f)
    {
        Stream s = stream(f.streamId);
        if(s != null)
            s.remoteWindowUpdate(f.deltaWindowSize);
    }
}
