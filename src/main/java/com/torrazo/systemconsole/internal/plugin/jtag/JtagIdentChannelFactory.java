package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ident.IIdentChannel;
import com.torrazo.systemconsole.core.ident.IIdentChannelFactory;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.internal.core.MultiFuture;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Ident channels on a JTAG device, with each scan run by the shared JtagExecutor.
 */
class JtagIdentChannelFactory implements IIdentChannelFactory
{
    private final IJtagIdentProvider device;

    /**
     * Source of JTAG ident channels.
     */
    interface IJtagIdentProvider
    {
        /**
         * Get a configured JTAG Ident channel from device.
         * 
         * @return Channel is exclusive.
         * @throws ChannelException If cannot configure.
         * @throws InterruptedException If thread is interrupted while waiting.
         */
        IJtagChannel openIdentChannel() throws ChannelException, InterruptedException;

        /**
         * Set JTAG Ident factory device index.
         * 
         * @param ident Index of JTAG device.
         */
        void setDeviceIdent(int ident);

        /**
         * Get hash to match hardware to software.
         * 
         * @return Design hash.
         */
        BigInteger getDesignHash();
    }

    /**
     * One ident scan: writes a value or reads one byte.
     * <p>
     * The first scan on a channel also sends a reset scan.
     */
    static class JtagIdentAccess extends JtagExecutor.PendingAccess<Integer>
    {
        private final int     input;
        private final boolean doRead;
        private final boolean first;

        /**
         * The channel is the agent, so this channel's scans run in queue order and with its cable
         * lock held.
         */
        public JtagIdentAccess(JtagExecutor exec, JtagIdentChannel id, int input, boolean doRead, boolean first)
        {
            super(exec, id);
            this.input = input;
            this.doRead = doRead;
            this.first = first;
        }

        @Override
        protected Future<ByteBuffer> submit() throws Exception
        {
            // Runs on the driver thread. isNeedLock is not overridden, so the agent's lock is
            // held.
            IJtagChannel chan = getAgent().getChannel();
            if (first)
            {
                // The reset scan goes on the same channel ahead of this access's scan. Its 8-byte
                // result is not kept.
                chan.accessOverlay(0, false);
                ByteBuffer buffer = ByteBuffer.allocateDirect(8);
                chan.accessDrAsync(4, 0, null, 0, buffer, 8);
            }
            ByteBuffer write = null;
            if (!doRead)
            {
                // Only the low 8 bits of input are sent. writeIdent has already masked it to 4
                // bits.
                write = ByteBuffer.allocateDirect(1);
                write.put((byte) input);
                write.flip();
            }
            ByteBuffer read = (doRead) ? ByteBuffer.allocateDirect(1) : null;
            // Overlay 5 reads the ident, overlay 6 writes it.
            chan.accessOverlay((doRead) ? 5 : 6, false);
            // A 4-bit DR scan. For reads, the returned future yields the 1-byte read buffer.
            return chan.accessDrAsync(4, 0, write, 0, read, 1);
        }

        @Override
        protected Integer getResult(ByteBuffer buffer)
        {
            // The byte is sign-extended, so values 0x80 to 0xFF come back negative. Writes yield
            // null.
            return (doRead) ? (int) buffer.get(0) : null;
        }
    };

    JtagIdentChannelFactory(IJtagIdentProvider jtagDevice)
    {
        this.device = jtagDevice;
    }

    public BigInteger getDesignHash()
    {
        return device.getDesignHash();
    }

    public int getLatency()
    {
        return 10000;
    }

    public IIdentChannel create() throws ChannelException
    {
        try
        {
            IJtagChannel c = device.openIdentChannel();
            return new JtagIdentChannel(c);
        }
        catch (InterruptedException e)
        {
            // On interrupt the flag is restored and null is returned instead of a channel, so
            // callers must handle null.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void setDeviceNumber(int number)
    {
        device.setDeviceIdent(number);
    }

    @Override
    public String toString()
    {
        return device.toString();
    }

    /**
     * IIdentChannel JTAG implementation.
     * <p>
     * Implemented within the JTAG executor thread service.
     */
    static class JtagIdentChannel extends JtagAgent implements IIdentChannel
    {
        private final IJtagChannel chan;
        /**
         * True only until the first scan is queued, so exactly one access carries the reset scan.
         */
        private boolean            first = true;

        JtagIdentChannel(IJtagChannel c)
        {
            this.chan = c;
        }

        public void close()
        {
            chan.close();
        }

        public boolean isOpen()
        {
            return chan.isOpen();
        }

        public Future<Integer> readMixedIdent()
        {
            // The -1 input is ignored because a read sends no data.
            return scanIdent(true, -1);
        }

        public Future<Void> writeIdent(int input)
        {
            // Only the low 4 bits are written; for example 0x1F writes 0xF.
            Future<Integer> future = scanIdent(false, input & 0xf);
            // The scan result of a write is discarded.
            return new MultiFuture<Void, Integer>(Collections.singletonList(future))
            {
                @Override
                protected Void mergeResults(List<Integer> results) throws Exception
                {
                    return null;
                }
            };
        }

        Future<Integer> scanIdent(boolean read, int input)
        {
            JtagExecutor exec = JtagExecutor.getExecutor();
            JtagIdentAccess future = new JtagIdentAccess(exec, this, input, read, first);
            // Cleared at queue time. Later scans skip the reset, and per-agent ordering still runs
            // the reset first.
            first = false;
            exec.queuePendingAccess(future);
            return future;
        }

        @Override
        protected IJtagChannel getChannel()
        {
            return chan;
        }

        @Override
        protected void failed(Exception e)
        {
            // Called by the executor on any submission or completion failure. The channel is
            // closed.
            chan.close();
        }
    }
}
