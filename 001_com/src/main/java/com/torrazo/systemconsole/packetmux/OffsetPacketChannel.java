/*
 * Presents a window of a parent packet channel's channel numbers starting at zero. Every
 * channel-indexed call adds a fixed offset before delegating to the parent, so local channel 0
 * reaches parent channel channelOffset. Closing this wrapper closes the parent, and locking is
 * forwarded unchanged. The package-private constructor is used by OffsetPacketChannelFactory,
 * which has already range-checked the claimed channels.
 */
package com.torrazo.systemconsole.packetmux;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/** A class to transparently offset accesses to packet mux channels */
public class OffsetPacketChannel extends BaseChannel implements IPacketChannel {
    private final IPacketChannel parent;
    /**
     * Added to every caller-supplied channel number; with offset 4, local channel 2 reaches parent
     * channel 6. This class does no range check of its own.
     */
    private final int channelOffset;

    OffsetPacketChannel(IPacketChannel parent, int channelOffset) {
        super(parent);
        this.parent = parent;
        this.channelOffset = channelOffset;
    }

    @Override
    protected void doClose(Exception closeException) {
        // Closing the wrapper also closes the parent, so the wrapper owns its parent channel; the
        // close exception is not passed on.
        parent.close();
    }

    @Override
    public void acceptAsync(int channel, int expectSize, int pollIntervalMs, int queueDepth) throws ChannelException {
        parent.acceptAsync(channel + channelOffset, expectSize, pollIntervalMs, queueDepth);
    }

    @Override
    public void acceptAsync(int channel, int expectSize, int pollIntervalMs, IPacketAsyncHandler asyncHandler)
            throws ChannelException {
        parent.acceptAsync(channel + channelOffset, expectSize, pollIntervalMs, asyncHandler);
    }

    @Override
    public Future<ByteBuffer> receivePacket(int channel, int expectSize)
            throws ChannelException {
        return parent.receivePacket(channel + channelOffset, expectSize);
    }

    @Override
    public void sendPacket(Future<ByteBuffer> cancel, ByteBuffer send, int channel,
            boolean hardwareWontBlock) throws ChannelException {
        parent.sendPacket(cancel, send, channel + channelOffset, hardwareWontBlock);
    }

    @Override
    public void lock(boolean lock) throws ChannelException {
        // Locking takes no channel number, so it acts on the whole parent channel, not just this
        // window.
        parent.lock(lock);
    }
}
