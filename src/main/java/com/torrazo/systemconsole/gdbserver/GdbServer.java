/*
 * Publishes a processor to GDB clients over TCP. The constructor registers the server and its
 * processor as interfaces of the given node. open binds a listening socket and starts a daemon
 * thread whose serve loop accepts one connection at a time; for each it links a fresh
 * ProcessorCmdHandler and GdbRemoteSerialProtocol and runs the session on that same thread, so the
 * next client is accepted only after the session returns. close shuts the socket and the current
 * session. The server and client fields are guarded by the instance lock, and channel listeners
 * hear of each open and close.
 */
package com.torrazo.systemconsole.gdbserver;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IProcessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A GDB server for a processor: while open, it listens on a TCP port and serves one GDB client at
 * a time over the remote serial protocol. The listening address is the system property
 * "gdbserver.address" (default 127.0.0.1).
 */
@ISystemPlugin.Service(name = GdbServer.SERVICE_NAME)
public class GdbServer implements IChannelService
{
    public static final String SERVICE_NAME = "gdbserver";

    private final ISystemNode node;
    private final IProcessor processor;
    private final int port;
    /**
     * Copy-on-write, so listeners can be added or removed while open or close iterate over them.
     */
    private final List<IChannelListener> listeners = new CopyOnWriteArrayList<IChannelListener>();
    private ServerSocket server;
    /**
     * The current session, kept so close can end it; the serving thread sets it under the lock.
     */
    private GdbRemoteSerialProtocol client;

    public GdbServer(ISystemNode node, IProcessor processor, int port)
    {
        this.node = node;
        this.processor = processor;
        this.port = port;
        node.putInterface(GdbServer.class, this);
        node.putInterface(IProcessor.class, processor);
    }

    public int getPort()
    {
        return port;
    }

    public IProcessor getProcessor()
    {
        return processor;
    }

    public synchronized void open() throws Exception
    {
        // Calling open on a server that is already open does nothing, and listeners are not told
        // again.
        if (server != null)
            return;
        InetAddress addr = InetAddress.getByName(System.getProperty("gdbserver.address", "127.0.0.1"));
        // A backlog of one means at most one further connection waits while a session runs.
        server = new ServerSocket(port, 1, addr);
        // The thread keeps its own reference because close sets the field to null while the loop
        // still has to test this socket.
        final ServerSocket ss = server;
        Thread t = new Thread("GDB server on port " + port)
        {
            @Override
            public void run()
            {
                serve(ss);
            }
        };
        t.setDaemon(true);
        t.start();
        for (IChannelListener l : listeners)
            l.channelOpened(this);
    }

    void serve(ServerSocket ss)
    {
        while (!ss.isClosed())
        {
            try
            {
                Socket s = ss.accept();
                ProcessorCmdHandler handler = new ProcessorCmdHandler(processor);
                GdbRemoteSerialProtocol protocol = new GdbRemoteSerialProtocol(s, handler);
                // The handler needs the protocol it answers for, so the two are linked both ways
                // before the session starts.
                handler.setProtocol(protocol);
                synchronized (this)
                {
                    client = protocol;
                }
                // This call blocks the serving thread for the whole session.
                protocol.run();
            }
            catch (IOException e)
            {
                // Closing the socket makes accept fail. That failure is expected, so only errors
                // raised while the socket is still open are logged.
                if (!ss.isClosed())
                    Logger.getLogger("com.torrazo.debug.core").log(Level.WARNING, "GDB server error", e);
            }
            catch (RuntimeException e)
            {
                // A failed session is logged and the loop goes on accepting.
                Logger.getLogger("com.torrazo.debug.core").log(Level.WARNING, "GDB session failed", e);
            }
        }
    }

    public synchronized void close()
    {
        if (server == null)
            return;
        try
        {
            // Closing the socket unblocks the serving thread's accept, and the thread then leaves
            // its loop because the socket is closed.
            server.close();
        }
        catch (IOException e)
        {
            // already closed
        }
        server = null;
        if (client != null)
            client.close();
        client = null;
        for (IChannelListener l : listeners)
            l.channelClosed(this);
    }

    public synchronized boolean isOpen()
    {
        return server != null;
    }

    public ISystemNode getNode()
    {
        return node;
    }

    public Class<? extends IChannelService> getFlavor()
    {
        return GdbServer.class;
    }

    public void addChannelListener(IChannelListener l)
    {
        listeners.add(l);
    }

    public void removeChannelListener(IChannelListener l)
    {
        listeners.remove(l);
    }
}
