/*
 * Turns memory reads and writes into short Transacto Lite command packets sent over one debug
 * channel. Each access is first checked against the channel's claims by splitTransaction, which
 * also cuts it into pieces that stay within one 0x400-byte window. fillHeader builds the
 * big-endian header for each piece, and debugChannel.executeCommand returns one future per piece.
 * PendingRead and PendingWrite then wait on those futures together, check the size of every
 * response and give the caller a single result.
 */
package com.torrazo.systemconsole.internal.translite;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.MultiFuture;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Master channel accessing memory through a Transacto Lite debug channel.
 */
public class TransLiteMasterChannel extends BaseChannel implements IMasterChannel {

    /**
     * Largest number of bytes a single read command may request; splitTransaction applies it only
     * to reads.
     */
    public static final int READ_LIMIT = 0x400;

    /**
     * Byte window that no command may cross: splitTransaction ends a piece whenever the address
     * reaches the next multiple of this value.
     */
    public static final int ADDRESS_BOUNDARY = 0x400;

    private final TransLiteMasterChannelFactory factory;

    private final IDebugChannel debugChannel;
    /**
     * Channel number on the debugging service, passed with every command.
     */
    private final int channelOffset;

    /**
     * Claims that every access is checked against in splitTransaction, to a 4-byte granularity.
     */
    private final IMasterChannelFactory.MasterClaim[] claims;

    public TransLiteMasterChannel(TransLiteMasterChannelFactory factory, IMasterChannelFactory.MasterClaim[] claims,
            IDebugChannel debugChannel, int channelOffset) {
        super(debugChannel);
        this.factory = factory;
        this.debugChannel = debugChannel;
        this.channelOffset = channelOffset;
        this.claims = claims;
    }

    @Override
    public IMasterChannelFactory getFactory() {
        return factory;
    }

    @Override
    protected void doClose(Exception exception) {
        // Closing this channel also closes the debug channel it owns.
        debugChannel.close();
    }

    @Override
    public Future<ByteBuffer> readMemory(IAddress address, IMemoryService.TransferSize size) throws ChannelException {
        long addr = address.getLowerValue();
        int n = size.getSizeInBytes();
        // The returned sizes are not used; the call only checks the claims and that the transfer
        // is 32-bit. A valid 4-byte access never crosses a 0x400 boundary, so one command is
        // enough.
        splitTransaction(address, n, size, false);
        ByteBuffer readRequest = fillHeader(true, size.getSizeInBytes(), addr);
        readRequest.flip();
        Future<ByteBuffer> future =
                debugChannel.executeCommand(readRequest, channelOffset, false, n);
        return new PendingRead(Collections.singletonList(future), n, Collections.singletonList(n));
    }

    @Override
    public synchronized Future<ByteBuffer> readMemory(IAddress address, int n) throws ChannelException {
        long addr = address.getLowerValue();
        List<Integer> sizes = splitTransaction(address, n, null, false);
        if (sizes.isEmpty()) {
            // A zero-length read sends nothing and completes at once with an empty buffer.
            return new SimpleFuture<ByteBuffer>(ByteBuffer.allocate(0));
        } else {
            List<Future<ByteBuffer>> futures =
                    new ArrayList<Future<ByteBuffer>>(sizes.size());
            for (int size : sizes) {
                ByteBuffer readRequest = fillHeader(true, size, addr);
                readRequest.flip();
                Future<ByteBuffer> future =
                        debugChannel.executeCommand(readRequest, channelOffset, false, size);
                futures.add(future);
                // Moves to the next piece. For example, a read of 32 bytes at 0x3F0 sends 16 bytes
                // at 0x3F0 and then 16 bytes at 0x400.
                addr += size;
            }
            return new PendingRead(futures, n, sizes);
        }
    }

    @Override
    public Future<Void> writeMemory(IAddress address, ByteBuffer data, IMemoryService.TransferSize size)
            throws ChannelException {
        long addr = address.getLowerValue();
        int n = size.getSizeInBytes();
        splitTransaction(address, n, size, true);
        // The payload must be exactly the size of the transfer, so for TRANSFER_32 this means 4
        // bytes remaining.
        if (data.remaining() != size.getSizeInBytes()) {
            throw new ChannelException("Buffer does not contain enough data to be written");
        }
        ByteBuffer writeRequest = fillHeader(false, n, addr);
        writeRequest.put(data);
        writeRequest.flip();
        Future<ByteBuffer> future =
                debugChannel.executeCommand(writeRequest, channelOffset, true, 1);
        return new PendingWrite(Collections.singletonList(future));
    }

    @Override
    public synchronized Future<Void> writeMemory(IAddress address, ByteBuffer data) throws ChannelException {
        long addr = address.getLowerValue();
        int n = data.remaining();
        List<Integer> sizes = splitTransaction(address, n, null, true);
        if (sizes.isEmpty()) {
            // A zero-length write sends nothing and completes at once.
            return new SimpleFuture<Void>(null);
        } else {
            List<Future<ByteBuffer>> futures =
                    new ArrayList<Future<ByteBuffer>>(sizes.size());
            for (int size : sizes) {
                ByteBuffer writeRequest = fillHeader(false, n, addr);
                // Limits the data buffer to the current piece, so put copies only that piece's
                // bytes after the header.
                data.limit(data.position() + size);
                writeRequest.put(data);
                writeRequest.flip();
                Future<ByteBuffer> future =
                        debugChannel.executeCommand(writeRequest, channelOffset, true, 1);
                futures.add(future);
                addr += size;
            }
            return new PendingWrite(futures);
        }
    }

    @Override
    public Future<Boolean> verifyMemory(IAddress address, ByteBuffer expect) throws ChannelException {
        // Reads as many bytes as the expected buffer holds; the helper then compares the two when
        // the read completes.
        final Future<ByteBuffer> future = readMemory(address, expect.remaining());
        return MasterChannelHelper.makeVerifyFuture(future, expect);
    }

    /**
     * A read header is 3 bytes: a 16-bit word address (the byte address shifted right by 2) and
     * then a byte holding the word count. A write header is the same address with bit 15 set,
     * followed by room for size bytes of payload that the caller fills. For example, a read of 4
     * bytes at 0x10 gives 0x0004 then 0x01, and a write at 0x10 gives 0x8004.
     */
    static ByteBuffer fillHeader(boolean read, int size, long val) {
        ByteBuffer buffer = ByteBuffer.allocate(read ? 3 : 2 + size);
        int header = (int) val >> 2;
        if (!read) {
            header |= 0x8000;
        }
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) header);
        if (read) {
            buffer.put((byte) (size >> 2));
        }
        return buffer;
    }

    /**
     * Computes the transfer sizes for a transaction, splitting it where it crosses
     * the address boundary.
     */
    List<Integer> splitTransaction(IAddress address, int n, IMemoryService.TransferSize size, boolean write) throws ChannelException {
        MasterChannelHelper.checkValidAccess(address, n, write, claims, 4);
        if (size != null && size != IMemoryService.TransferSize.TRANSFER_32) {
            throw new IllegalArgumentException("Only 32-bit transfers are supported");
        }

        long addr = address.getLowerValue();
        List<Integer> sizes = new ArrayList<Integer>();
        // When n is zero or less, the loop does not run and the list is empty, which callers treat
        // as nothing to send.
        while (n > 0) {
            int transSize = n;
            // Bytes left before the next 0x400 boundary; the mask keeps the result within
            // 0..0x3FF. For example, addr 0x3F0 gives 0x10, while an address already on a boundary
            // gives 0, which the next line turns into a full window.
            int toBoundary = (int) (ADDRESS_BOUNDARY - addr) & (ADDRESS_BOUNDARY - 1);
            if (toBoundary == 0) {
                toBoundary = ADDRESS_BOUNDARY;
            }
            transSize = Math.min(transSize, toBoundary);
            if (!write) {
                transSize = Math.min(transSize, READ_LIMIT);
            }
            n -= transSize;
            addr += transSize;
            sizes.add(transSize);
        }
        return sizes;
    }

    class PendingRead extends MultiFuture<ByteBuffer, ByteBuffer> {

        /**
         * Length of the combined result buffer; it equals the sum of expectedSizes.
         */
        private final int totalSize;

        private final List<Integer> expectedSizes;

        PendingRead(List<Future<ByteBuffer>> futures, int totalSize, List<Integer> sizes) {
            super(futures);
            this.totalSize = totalSize;
            this.expectedSizes = sizes;
        }

        @Override
        protected ByteBuffer mergeResults(List<ByteBuffer> results) throws Exception {
            int i = 0;
            for (ByteBuffer result : results) {
                int size = result.remaining();
                int expectedSize = expectedSizes.get(i++);
                if (size != expectedSize) {
                    String message =
                            String.format("Read response is malformed, expected %d bytes but got %d",
                                    expectedSize, size);
                    throw new Exception(message);
                }
            }
            ByteBuffer completeResult = ByteBuffer.allocate(totalSize);
            for (ByteBuffer result : results) {
                completeResult.put(result);
            }
            completeResult.flip();
            completeResult.order(factory.getEndianFlavour().order());
            return completeResult;
        }
    }

    class PendingWrite extends MultiFuture<Void, ByteBuffer> {

        PendingWrite(List<Future<ByteBuffer>> futures) {
            super(futures);
        }

        @Override
        protected Void mergeResults(List<ByteBuffer> results) throws Exception {
            for (ByteBuffer result : results) {
                if (result.remaining() != 1) {
                    String message =
                            String.format(
                                    "Write response is malformed, expected 1 byte but got %d bytes",
                                    result.remaining());
                    throw new Exception(message);
                }
            }
            return null;
        }
    }

}
