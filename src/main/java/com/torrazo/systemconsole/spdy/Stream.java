/*
 * Holds one stream's state and both flow-control windows. Outgoing data waits in sendPacket until
 * the remote window covers it, and remoteWindowUpdate adds credit. Incoming data is charged
 * against the local window in packetReceived and credited back in finishedWithBuffer, which
 * batches WINDOW_UPDATE frames. Errors from the peer are stored and rethrown by the next
 * sendPacket, while local faults answer with RST_STREAM frames through the shared Serializer.
 */
package com.torrazo.systemconsole.spdy;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class Stream
{
    /**
     * A stream moves to OPEN on setEndpoint, to REPLIED on a reply, and to LOCAL_HALF_CLOSED (or
     * CLOSED if the remote side already closed) on close().
     */
    private enum State
    {
        CONSTRUCTED, OPEN,
        REPLIED, REMOTE_HALF_CLOSED,
        LOCAL_HALF_CLOSED, CLOSED
    }

    /**
     * 64 KiB = 65536 bytes: the start of both windows and the base of the update threshold.
     */
    static final int INITIAL_WINDOW = 64 * 1024;

    private Endpoint endpoint = null;
    private int streamId;
    private HashMap<String, String> headers;
    private AtomicReference<State> state;
    private Serializer serializer;

    private int remoteWindow = INITIAL_WINDOW;
    /**
     * Each window is changed only while its one-permit semaphore is held.
     */
    private Semaphore remoteWindowSemaphore = new Semaphore(1);

    private int localWindow = INITIAL_WINDOW;
    private Semaphore localWindowSemaphore = new Semaphore(1);

    /**
     * Bytes returned to the local window but not yet announced to the peer.
     */
    private int availableSpaceNotCommunicated = 0;

    /**
     * Set by remoteErrored and consumed once by the next sendPacket.
     */
    private RuntimeException exception;

    public Stream(int streamId, Serializer serializer)
    {
        this.streamId = streamId;
        this.state = new AtomicReference<State>(State.CONSTRUCTED);
        this.serializer = serializer;
        this.exception = null;
    }

    public void setEndpoint(Endpoint endpoint)
    {
        if(this.endpoint != null)
        {
            throw new IllegalStateException("endpoints can only be set once");
        }

        this.endpoint = endpoint;
        state.set(State.OPEN);
    }

    /**
     * Accepts data only in REPLIED or LOCAL_HALF_CLOSED; any other state sends a PROTOCOL_ERROR
     * reset and drops the buffer. A buffer larger than the remaining local window is not delivered
     * and draws a FLOW_CONTROL_ERROR reset, and the same reset follows if the semaphore wait is
     * interrupted, since okToReceive stays false.
     */
    void packetReceived(ByteBuffer buf)
    {
        if(ensureStateOrErr(State.REPLIED, State.LOCAL_HALF_CLOSED))
        {
            boolean okToReceive = false;

            try
            {
                localWindowSemaphore.acquire();
                if(buf.remaining() <= localWindow)
                {
                    localWindow -= buf.remaining();
                    okToReceive = true;
                }
                localWindowSemaphore.release();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }

            if(okToReceive)
            {
                try
                {
                    // The charged bytes return to the window only when this buffer comes back
                    // through finishedWithBuffer.
                    endpoint.packetReceived(buf);
                }
                catch(Throwable t) /* The user's code doesn't get to kill SPDy. */
                {
                    serializer.serialize(new RstStreamFrame(0, streamId, RstStreamFrame.ErrorType.PROTOCOL_ERROR));
                }
            }
            else
            {
                serializer.serialize(new RstStreamFrame(0, streamId, RstStreamFrame.ErrorType.FLOW_CONTROL_ERROR));
            }
        }
    }

    public void sendPacket(ByteBuffer... buf)
    {
        if(exception != null)
        {
            // Wraps the stored error and clears it, so it is thrown exactly once.
            RuntimeException t = new RuntimeException(exception);
            exception = null;
            throw t;
        }

        try
        {
            // Polls until the remote window is at least the total bytes. Only
            // remoteWindowUpdate grows it.
            while(remoteWindowSemaphore.tryAcquire(Integer.MAX_VALUE, TimeUnit.SECONDS))
            {
                int remaining = 0;

                // The total of all buffers is recounted on each pass, so the frame goes out only
                // when the whole batch fits.
                for(ByteBuffer b : buf)
                    remaining += b.remaining();

                if(remoteWindow >= remaining)
                {
                    remoteWindow -= remaining;
                    remoteWindowSemaphore.release();
                    break;
                }

                remoteWindowSemaphore.release();
            }

            // Flag 1 marks the final frame. close() sets LOCAL_HALF_CLOSED or CLOSED first, so its
            // empty frame carries the flag.
            State current = state.get();
            int flags = (current.equals(State.CLOSED) || current.equals(State.LOCAL_HALF_CLOSED)) ? 1 : 0;
            serializer.serialize(new DataFrame(streamId, flags, buf));
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewinds to the mark to count the buffer's full size and returns it to the local window. Once
     * more than 49152 bytes (0.75 of 65536) are unannounced, it sends them all in one update; e.g.
     * three returns of 20000 bytes send one update of 60000.
     */
    public void finishedWithBuffer(ByteBuffer buf)
    {
        buf.reset();
        int available = 0;

        try
        {
            localWindowSemaphore.acquire();
            localWindow += buf.remaining();
            availableSpaceNotCommunicated += buf.remaining();

            if(availableSpaceNotCommunicated > 0.75 * INITIAL_WINDOW)
            {
                available = availableSpaceNotCommunicated;
                availableSpaceNotCommunicated = 0;
            }

            localWindowSemaphore.release();

            // Sent after releasing the semaphore, so the write never holds the window lock.
            if(available > 0)
                serializer.serialize(new WindowUpdateFrame(0, streamId, available));
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public int getStreamId()
    {
        return streamId;
    }

    public void setHeaders(HashMap<String, String> headers)
    {
        this.headers = headers;
    }

    public HashMap<String, String> getHeaders()
    {
        return this.headers;
    }

    /**
     * Needs setHeaders and setEndpoint to have run first; merges new values over old ones and
     * passes only the new map to the endpoint.
     */
    public void updateHeaders(HashMap<String, String> headers)
    {
        this.headers.putAll(headers);
        endpoint.headersUpdated(headers);
    }

    synchronized void remoteReplied()
    {
        state.set(State.REPLIED);
    }

    synchronized void remoteErrored(RuntimeException runtimeException)
    {
        this.exception = runtimeException;
        endpoint.errorReceived(runtimeException);
    }

    void remoteWindowUpdate(int deltaWindowSize)
    {
        try
        {
            remoteWindowSemaphore.acquire();
            remoteWindow += deltaWindowSize;
            remoteWindowSemaphore.release();
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    void remoteClosed()
    {
        state.set(State.REMOTE_HALF_CLOSED);
        endpoint.remoteClosed();
    }

    void protocolError(int flags)
    {
        serializer.serialize(new RstStreamFrame(flags, streamId, RstStreamFrame.ErrorType.PROTOCOL_ERROR));
    }

    private boolean ensureStateOrErr(State... states)
    {
        boolean currentEqualsOneOfPossible = false;

        // compareAndSet(s, s) is an atomic equality test; the state is never changed here.
        for(State s : states)
            currentEqualsOneOfPossible = state.compareAndSet(s, s) || currentEqualsOneOfPossible;

        if(!currentEqualsOneOfPossible)
        {
            // On a mismatch the current call stack is printed to standard output before the reset
            // is sent.
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            for(StackTraceElement t : trace)
                System.out.println(t.getClassName() + "." + t.getMethodName() + ":" + t.getLineNumber());
            protocolError(0);
        }

        return currentEqualsOneOfPossible;
    }

    public void close()
    {
        // A remotely closed stream becomes CLOSED; any other state becomes LOCAL_HALF_CLOSED.
        if(!state.compareAndSet(State.REMOTE_HALF_CLOSED, State.CLOSED))
            state.set(State.LOCAL_HALF_CLOSED);
        ByteBuffer dummy = ByteBuffer.allocate(0);
        // The mark is needed because the Serializer rewinds each payload to it.
        dummy.mark();
        sendPacket(dummy);
    }

    public Endpoint getEndpoint()
    {
        return endpoint;
    }
}
