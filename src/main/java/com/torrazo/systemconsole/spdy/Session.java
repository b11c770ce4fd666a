/*
 * Builds one protocol endpoint over an input/output stream pair. A Serializer writes to the
 * output, a Deserializer reads the input into a shared BufferStore, and a ProtocolState joins the
 * two with the endpoint provider. open and ping delegate to that ProtocolState, and stop asks the
 * deserializer to stop.
 */
package com.torrazo.systemconsole.spdy;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class Session
{

    private Serializer serializer;
    private Deserializer deserializer;
    private ProtocolState protocol;
    private BufferStore bufferStore;

    private static class ReadThread implements Runnable
    {
        Deserializer deserializer;

        ReadThread(Deserializer deserializer)
        {
            this.deserializer = deserializer;
        }

        public void run()
        {
            deserializer.processIncoming();
        }
    }

    public void processIncoming()
    {
        // Calls run() directly, so reading happens on the calling thread until the deserializer
        // returns.
        new ReadThread(deserializer).run();
    }

    public Session(EndpointProvider endpointProvider, InputStream in, OutputStream out, boolean isServer)
    {
        this(endpointProvider, in, out, isServer, true);
    }

    /**
     * With runReadThread false no reader starts, and the caller must call processIncoming to read.
     */
    public Session(EndpointProvider endpointProvider, InputStream in, OutputStream out, boolean isServer, boolean runReadThread)
    {
        serializer = new Serializer(out);
        bufferStore = new BufferStore();
        deserializer = new Deserializer(in, bufferStore);

        String role = (isServer) ? "Server" : "Client";

        protocol = new ProtocolState(isServer, deserializer, serializer, endpointProvider);
        // Set after construction because the protocol state itself is built with the deserializer.
        deserializer.setProtocolState(protocol);

        if(runReadThread)
            new Thread(new ReadThread(deserializer), role + " Deserializer Thread").start();
    }

    public void stop()
    {
        deserializer.stopProcessing();
    }

    public Stream open(HashMap<String, String> headers)
    {
        return protocol.open(headers);
    }

    public int ping()
    {
        return protocol.ping();
    }
}
