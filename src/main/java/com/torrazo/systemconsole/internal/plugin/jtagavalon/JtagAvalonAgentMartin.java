package com.torrazo.systemconsole.internal.plugin.jtagavalon;

import com.torrazo.systemconsole.core.services.IJtagChannelFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class JtagAvalonAgentMartin extends JtagAvalonAgent {
    private static final int JTAG_AV_ADDRESS_STATUS = 0;

    private static final int JTAG_AV_WRITE = 1;

    private static final int JTAG_AV_READ = 2;

    private static final int JTAG_AV_MODE = 3;

    private static final int JTAG_AV_SUBID1 = 4;

    private static final int JTAG_AV_SUBID2 = 5;

    private int addrWidth;

    private int dataWidth;

    private int modeWidth;

    private int subId1;

    private int subId2;

    private int offset;

    private ByteBuffer onesBuffer;

    JtagAvalonAgentMartin(IJtagChannelFactory jcf) {
        super(jcf);
    }

    @Override
    protected void open(boolean getAgentInfo) throws Exception {
        // Capacity 6 is the most claims made, when transfer chains are included.
        List<IJtagChannelFactory.JtagClaim> claims = new ArrayList<IJtagChannelFactory.JtagClaim>(6);

        claims.add(new IJtagChannelFactory.JtagClaim(JTAG_AV_ADDRESS_STATUS, true));
        if (!getAgentInfo) {
            // The write, read and mode chains are only needed for transfers
            claims.add(new IJtagChannelFactory.JtagClaim(JTAG_AV_WRITE, false));
            claims.add(new IJtagChannelFactory.JtagClaim(JTAG_AV_READ, false));
            claims.add(new IJtagChannelFactory.JtagClaim(JTAG_AV_MODE, false));
        }
        claims.add(new IJtagChannelFactory.JtagClaim(JTAG_AV_SUBID1, true));
        claims.add(new IJtagChannelFactory.JtagClaim(JTAG_AV_SUBID2, true));
        jtagChannel = jcf.create(claims);
        jtagChannel.lock(5000);
        try {
        // The status chain is 20 bits: bits 0-7 address width, 8-15 data width, 16-19 mode width.
        // For example, 0x22020 gives 32, 32 and 2.
        int status = readChain(JTAG_AV_ADDRESS_STATUS, 20);
        addrWidth = status & 0xFF;
        dataWidth = (status >> 8) & 0xFF;
        modeWidth = (status >> 16) & 0xF;

        if (!getAgentInfo) {
            // Set the mode chain to the data width in bytes
            jtagChannel.accessOverlay(JTAG_AV_MODE, false); // not cached
            ByteBuffer write = ByteBuffer.allocate(4); // max chain length
            write.order(ByteOrder.LITTLE_ENDIAN);
            // The mode value is the data width in bytes, so 32 bits gives 4. Only modeWidth bits
            // are shifted.
            write.putShort((short) (dataWidth / 8));
            write.flip();
            jtagChannel.accessDr(modeWidth, write, null);

            // offset is only computed for transfers and the sub IDs only for info queries. Each
            // keeps its previous value in the other mode.
            offset = calculateOffset();
        } else {
            subId1 = readChain(JTAG_AV_SUBID1, 32);
            subId2 = readChain(JTAG_AV_SUBID2, 32);
        }

        } finally {
            jtagChannel.unlock();
        }
    }

    @Override
    String getNamePrefix() {
        return "jtagmem_";
    }

    @Override
    String getNameSuffix() {
        return null;
    }

    @Override
    JtagAvalonFieldsService getFields() {
        return new JtagAvalonFieldsService(this);
    }

    /**
     * This method figures out the bit # where the read reg starts.
     * 
     * @return
     *         Bit # where offset ends, ie bit # where it is (base 0)
     * @throws Exception
     */
    private int calculateOffset() throws Exception {
        // Some magic has to be done to align the read register.
        // We know the data chain is all zeros, so use 1 in it to find where the slave's holding register starts.
        setAddress(0);

        jtagChannel.accessOverlay(JTAG_AV_READ, false);
        ByteBuffer write = ByteBuffer.allocate(4);
        write.put((byte) (1)); // ONE
        write.flip();

        ByteBuffer read = ByteBuffer.allocateDirect(32);
        jtagChannel.accessDr(read.capacity() * 8, write, read);
        read.flip();

        int patternOffset = 0;
        read.order(ByteOrder.LITTLE_ENDIAN);
        // Scans the captured bits 64 at a time, least significant first, for the first set bit.
        // For example, a first long of 0x100 gives bit 8 and an offset of dataWidth + 8. No set
        // bit, or a set bit at 0, returns 0.
        for (int i = 0; i + 8 <= read.limit(); i += 8) {
            long v = read.getLong();
            if (v != 0) {
                patternOffset = i * 8 + Long.numberOfTrailingZeros(v);
                break;
            }
        }

        if (patternOffset > 0) {
            return dataWidth + patternOffset;
        } else {
            return 0;
        }
    }

    int getAddrWidth() {
        return addrWidth;
    }

    int getDataWidth() {
        return dataWidth;
    }

    int getModeWidth() {
        return modeWidth;
    }

    int getSubId1() {
        return subId1;
    }

    int getSubId2() {
        return subId2;
    }

    int getOffsetForTest() {
        return offset;
    }

    /**
     * This gets the data chains for AddressDID, and SubID*. Can be used for other chains as
     * well.
     * 
     * @param num
     *            The data chain number
     * @param length
     *            How long we expect the data chain to be
     * @return The data as an integer, up to 32 bits
     */
    private int readChain(int num, int length) throws Exception {
        jtagChannel.accessOverlay(num, false);
        // Rounds the bit length up to whole bytes, so 20 bits need 3 bytes.
        ByteBuffer read = ByteBuffer.allocate((length + 7) / 8);
        jtagChannel.accessDr(length, null, read);
        read.flip();
        int value = 0;
        for (int i = 0; i < 32 && read.hasRemaining(); i += 8) {
            // Bytes arrive least significant first; data beyond 32 bits is ignored.
            value += (read.get() & 0xFF) << i;
        }
        return value;
    }

    /**
     * Updates agent address.
     * 
     * @param address
     * @throws Exception
     */
    @Override
    void setAddress(int address) throws Exception {
        jtagChannel.accessOverlay(JTAG_AV_ADDRESS_STATUS, false);
        ByteBuffer write = ByteBuffer.allocate(4); // max DRSize is 32
        write.order(ByteOrder.LITTLE_ENDIAN);
        write.putInt(address); // PUT -> move BIT0 -> DRLSB
        write.flip();
        // Only the low addrWidth bits of the address are shifted, least significant bit first.
        jtagChannel.accessDr(addrWidth, write, null);
    }
    
    /**
     * copyWriteData is called with IMasterChannelFactory's write buffer.
     * In this agent's case, we need 8 bit mode control (ONE) followed by the data
     * IMasterChannelFactory's write buffer has capacity, but not necessarily limit, for the mode bit
     * 
     * @param write Write buffer
     * @param data Write data
     * @param numBytes Number of bytes 
     * 
     */
    @Override
    void copyWriteData(ByteBuffer write, ByteBuffer data, int numBytes) {
        // The 0x80 mode byte precedes the data and uses the extra byte reserved by
        // prepareWriteBuffer. writeScan adds that byte to the scan length.
        write.put((byte)0x80);
        write.put(data);
        write.flip();
    }
     
    /**
     * write the data returned by prepareWriteBuffer
     *
     * @param numBytes
     *            This is the length of actual data, and not the full buffer.
     * @param write
     *            the Data to be written
     * @return future for write scan
     * @throws Exception
     */
    @Override
    Future<ByteBuffer> writeScan(int numBytes, ByteBuffer write) throws Exception {
        jtagChannel.accessOverlay(JTAG_AV_WRITE, false);
        numBytes++; // Add our mode bit
        Future<ByteBuffer> future = jtagChannel.accessDrAsync(numBytes * 8, 0, write, 0, null, 1);
        return future;
    }

    /**
     * Read a block of data.
     *
     * @param numBytes
     *            Number of bytes to read
     * @param read destination buffer
     * @return Future for the read scan
     * @throws Exception
     */
    @Override
    Future<ByteBuffer> readScan(int numBytes, ByteBuffer read) throws Exception {
        jtagChannel.accessOverlay(JTAG_AV_READ, false);
        // TDI is held at all ones, and read data is captured starting at bit offset. For example,
        // offset 40 and 4 bytes give a 72-bit scan.
        int length = offset + 8 * numBytes;
        ByteBuffer write = prepareOnesBuffer(numBytes);
        
        // Move data from TDI to TDO with the specified offset
        Future<ByteBuffer> future = jtagChannel.accessDrAsync(length, 0, write, offset, read, 1);
        return future;
    }
    
    private ByteBuffer prepareOnesBuffer(int bytes) {
        // The buffer is reused across reads and only regrown when too small. It is at least 1024
        // bytes, otherwise rounded up to a multiple of 8, so 1030 gives 1032. It is filled with
        // 0xFF bytes once, at allocation.
        if (onesBuffer == null || onesBuffer.capacity() < bytes) {
            // Allocate 1024 at the minimum. Otherwise round up to align with 8 bytes
            int size = Math.max(1024, (bytes + 7) & ~7);
            onesBuffer = ByteBuffer.allocateDirect(size);
            
            for (int i=0; i < onesBuffer.capacity(); i += 8) {
                onesBuffer.putLong(-1);
            }
        }
        
        // Position and limit are reset on every call so the scan sees exactly the requested number
        // of bytes.
        onesBuffer.position(0);
        onesBuffer.limit(bytes);
        
        return onesBuffer;
    }
}
