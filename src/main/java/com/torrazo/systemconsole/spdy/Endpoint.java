package com.torrazo.systemconsole.spdy;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Receives what arrives on one stream.
 */
public interface Endpoint
{
    void packetReceived(ByteBuffer buf);

    void headersUpdated(HashMap<String, String> headers);

    void errorReceived(RuntimeException e);

    void remoteClosed();

    /**
     * Endpoint that ignores errors and the remote close; subclasses handle data and headers.
     */
    abstract class Basic implements Endpoint
    {
        @Override
        public void errorReceived(RuntimeException e)
        {
        }

        @Override
        public void remoteClosed()
        {
        }
    }
}
