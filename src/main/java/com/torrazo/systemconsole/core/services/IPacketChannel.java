package com.torrazo.systemconsole.core.services;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/**
 * Low-level packet transport used represent comm channel overlay services w/ packets.
 * i.e. has same overlay operations as jtag channel, but returns data in java structures +
 * not forced to move data offset-wise.
 */
public interface IPacketChannel extends IChannel {

    /**
     * Callback for the handler overload of acceptAsync. It is given the received buffer instead of
     * a Future.
     */
    public interface IPacketAsyncHandler {
        public void handleAsync(ByteBuffer rxBuffer, long timestamp);
    }
    
    void acceptAsync(int slv_req, int slv_rsp, int timeout, int num_acceptors) throws ChannelException;
    void acceptAsync(int slv_req, int slv_rsp, int num_acceptors, IPacketAsyncHandler handler) throws ChannelException;
    /**
     * The returned Future completes with the received packet's data.
     */
    Future<ByteBuffer> receivePacket(int slv_req, int slv_rsp) throws ChannelException;
    void sendPacket(Future<ByteBuffer> future_in, ByteBuffer out, int slv_req, boolean call_back) throws ChannelException;
    void lock(boolean lock) throws ChannelException;
}
