/*
 * Relays QuickServer client events and commands to the per-client SystemConsoleClientData. The
 * server's store objects supply the console at index 0 and the ExitDelegate at index 1; connects
 * and disconnects are reported to the ExitDelegate before the client data handles them.
 */
package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.ISystemConsole;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.quickserver.net.server.ClientBinaryHandler;
import org.quickserver.net.server.ClientCommandHandler;
import org.quickserver.net.server.ClientEventHandler;
import org.quickserver.net.server.ClientHandler;

public class SystemConsoleClientCommandHandler implements ClientCommandHandler, ClientBinaryHandler, ClientEventHandler
{
    @Override
    public void handleBinary(ClientHandler handler, byte[] cmd) throws SocketTimeoutException, IOException
    {
        // The server must be configured with SystemConsoleClientData as its client data class, or
        // this cast fails.
        SystemConsoleClientData clientData = (SystemConsoleClientData)handler.getClientData();
        clientData.handleBinary(this, handler, cmd);
    }

    @Override
    public void gotConnected(ClientHandler handler) throws SocketTimeoutException, IOException
    {
        // Store object order must match these indices; a mismatch causes a ClassCastException.
        SystemConsoleServer.ExitDelegate exitDelegate = (SystemConsoleServer.ExitDelegate) handler.getServer().getStoreObjects()[1];
        exitDelegate.connectionOpened();
        ISystemConsole sysc = (ISystemConsole)handler.getServer().getStoreObjects()[0];
        SystemConsoleClientData clientData = (SystemConsoleClientData)handler.getClientData();
        clientData.gotConnected(handler, sysc, exitDelegate);
    }

    @Override
    public void closingConnection(ClientHandler handler) throws IOException
    {
        // Closing is handled like a lost connection, so the same count and cleanup apply.
        lostConnection(handler);
    }

    @Override
    public void lostConnection(ClientHandler handler) throws IOException
    {
        SystemConsoleServer.ExitDelegate exitDelegate = (SystemConsoleServer.ExitDelegate) handler.getServer().getStoreObjects()[1];
        exitDelegate.connectionClosed();
        SystemConsoleClientData clientData = (SystemConsoleClientData)handler.getClientData();
        clientData.lostConnection();
    }

    @Override
    public void handleCommand(ClientHandler handler, String command) throws SocketTimeoutException, IOException
    {
        SystemConsoleClientData clientData = (SystemConsoleClientData)handler.getClientData();
        // Text commands go to the client data, which runs them.
        clientData.executeCommand(command);
    }
}
