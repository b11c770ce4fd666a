package com.torrazo.systemconsole.internal.plugin.jtagavalon;

import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class JtagAvalonAgentDownloader extends JtagAvalonAgent {

    // Instruction register values
    private static final int WRITE_MODE = 0x1; // 1

    private static final int READ_MODE = 0x2; // 2

    private static final int ADDRESS_MODE = 0x3; // 3

    private static final int PRESET_ADDRESS_MODE = 0x4; // 4

    // The amount to add to the user instruction register addresses to get the real ir_in values
    private int hw_shift;

    private boolean download = true;

    JtagAvalonAgentDownloader(IJtagChannelFactory jcf) {
        super(jcf);
    }

    @Override
    protected void open(boolean getAgentInfo) throws Exception {
        // Claims READ_MODE once, then WRITE_MODE and ADDRESS_MODE at each of 16 offsets i << 4
        // (0x00 to 0xF0), then PRESET_ADDRESS_MODE: 1 + 32 + 1 = 34. All offsets are claimed
        // because the hardware shift is known only after calculateOffset runs.
        List<IJtagChannelFactory.JtagClaim> claims = new ArrayList<IJtagChannelFactory.JtagClaim>(34);

        claims.add(new IJtagChannelFactory.JtagClaim(READ_MODE, false));
        for (int i = 0; i < 16; i++) {
            claims.add(new IJtagChannelFactory.JtagClaim(WRITE_MODE + (i << 4), false));
            claims.add(new IJtagChannelFactory.JtagClaim(ADDRESS_MODE + (i << 4), false));
        }
        claims.add(new IJtagChannelFactory.JtagClaim(PRESET_ADDRESS_MODE, false));
        jtagChannel = jcf.create(claims);
        jtagChannel.setScanFlags(IJtagChannel.UnusedBits.ZERO, true);

        // When only agent info is wanted, hw_shift is not calibrated and keeps its previous value,
        // initially 0. Unlock runs in finally.
        if (!getAgentInfo) {
            try {
                jtagChannel.lock(5000);
                hw_shift = calculateOffset();
            } finally {
                jtagChannel.unlock();
            }
        }
    }

    @Override
    String getNamePrefix() {
        return "download_";
    }

    @Override
    String getNameSuffix() {
        return null;
    }

    /**
     * This method calculates the hareware implmentiation address shift for the code download master.
     * 
     * @return The shift applied to the instruction register values
     * @throws Exception
     */
    private int calculateOffset() throws Exception {

        // The captured value
        byte[] loopCaptureData = null;

        // Byte array for the value 0x12345678
        byte[] bytes = new byte[5];
        // A leading zero byte followed by 0x12 0x34 0x56 0x78.
        bytes[0] = 0;
        bytes[1] = 0x12;
        bytes[2] = 0x34;
        bytes[3] = 0x56;
        bytes[4] = 0x78;

        jtagChannel.accessOverlay(ADDRESS_MODE, false);

        // The first read is caputering the loop which bypases the regesters and writes directly
        // out on the next read.
        loopCaptureData = accessDR(bytes);

        // This second read has the same value being read as the first but this time the write will
        // be output
        loopCaptureData = accessDR(bytes);

        // this value encodes the value used to shift to the correct ir address
        int before = decodeShiftValue(loopCaptureData);

        // So we have a hardware shift built from the the following
        hw_shift = before << 4;

        // Before we exit lets shift a value out to the next ir address to check the mapping is correct
        jtagChannel.accessOverlay(hw_shift + ADDRESS_MODE, false);
        loopCaptureData = accessDR(bytes);
        decodeShiftValue(loopCaptureData);

        return hw_shift;
    }

    /**
     * This takes a 2s compliment value of 0x12345678 and decodes the shift that has been applied.
     * 
     * @param loopCaptureData
     *            The 2s complment value to be decoded
     * @return The calculated shift
     */
    private int decodeShiftValue(byte[] loopCaptureData) {
        // Create an int from the lower 32 bits
        int two = loopCaptureData[1] & 0xff;
        int three = loopCaptureData[2] & 0xff;
        int four = loopCaptureData[3] & 0xff;
        int five = loopCaptureData[4] & 0xff;

        // Bytes 1 to 4 are assembled least significant first. The unshifted pattern therefore
        // reads as 0x78563412.
        int total = (five << 24) & 0xff000000;
        total += (four << 16) & 0x00ff0000;
        total += (three << 8) & 0x0000ff00;
        total += two & 0x000000ff;

        // This assumes that the noise added to the data is constant!
        // The base value truncated to 32bits
        int base = 0x78563412;

        int guess;

        // Shift the base value left until it matches
        // so that it is shifted by i
        for (int i = 0; i < 16; i++) {
            // Returns the smallest i in 0..15 for which base << i equals the capture. For example,
            // 0xF0AC6824 is base << 1 and gives 1, so hw_shift becomes 0x10. A match at 0 and no
            // match both return 0.
            guess = base << i;
            if (total == guess) {
                return i;
            }
        }
        return 0;
    }

    @Override
    void setAddress(int address) throws Exception {
        // Always return to the address reg
        jtagChannel.accessOverlay(hw_shift + ADDRESS_MODE, false);

        // The address goes out big-endian in 32 bits, so 0x1000 is sent as 00 00 10 00.
        ByteBuffer write = ByteBuffer.allocateDirect(4);
        write.order(ByteOrder.BIG_ENDIAN);
        write.putInt(address);
        write.flip();

        jtagChannel.accessDr(32, write, null);
    }

    /**
     * This exists here in order to populate a value for the read from the first access to the loop
     * back
     * 
     * @param array
     *            The value to be read and written.
     * @return retuns the value that the loop back has sent out on its second read.
     * @throws Exception
     */
    private byte[] accessDR(byte[] array) throws Exception {

        // Allocate the byte buffer in order to put the array in
        int bytes = array.length;
        // Eight leading zero bytes flush the bypass path. For the 5-byte pattern the scan is 8 *
        // 13 = 104 bits, and the read buffer holds only the first 5 bytes.
        int extra = 8;
        ByteBuffer write = ByteBuffer.allocateDirect(bytes + extra);
        ByteBuffer read = ByteBuffer.allocateDirect(bytes);

        // Pop in some extra data to shift thoughr the bypass registers
        for (int i = 0; i < extra; i++) {
            write.put((byte) 0);
        }

        // Write the value to the byte buffer
        write.put(array);

        // Reset the buffer position
        write.flip();

        // Access the user insts
        jtagChannel.accessDr(8 * (bytes + extra), 0, write, 0, read);
        // Resrt the position for reads
        read.flip();
        // Create the return array
        byte[] returnVal = new byte[bytes];
        read.get(returnVal, 0, bytes);
        return returnVal;
    }

    // This exists in order to ensure that the correct ir value is being used for downloads
    int getOffsetForTest() {
        return hw_shift;
    }

    /**
     * read a block of data.
     * 
     * @param numBytes
     *            number of bytes to read
     * @param bounce
     *            where to read the data to
     * @return Future for the read scan
     * @throws Exception
     */
    @Override
    Future<ByteBuffer> readScan(int numBytes, ByteBuffer bounce) throws Exception {
        // READ_MODE so this is a read
        jtagChannel.accessOverlay(READ_MODE, false);
        // The scan is two bytes longer than the data, and read data is taken from bit 16 on. For
        // example, 4 bytes give a 48-bit scan. READ_MODE is selected without hw_shift, unlike the
        // write and address instructions.
        Future<ByteBuffer> future = jtagChannel.accessDrAsync(8 * (numBytes + 2), 0, null, 16, bounce, 1);
        return future;
    }
    
    /**
     *  copyWriteData is called with IMasterChannelFactory's write buffer.
     *  In this agent's case it is identical to buffer given to Jtag accessDr
     * 
     * @param write Write buffer
     * @param data Write data
     * @param numBytes Number of bytes in data
     * 
     */
    @Override
    void copyWriteData(ByteBuffer write, ByteBuffer data, int numBytes) {
        // Data is placed at the start with no control byte. flip sets the limit to the data
        // length, so the spare byte from prepareWriteBuffer is not sent.
        write.put(data);
        write.flip();
    }

    /**
     * Write a block of data.
     * 
     * @param numBytes
     *            This is the length of actual data, and not the full buffer.
     * @param write
     *            the Data to be written
     * @return Future for the scan
     * @throws Exception
     */
    @Override
    Future<ByteBuffer> writeScan(int numBytes, ByteBuffer write) throws Exception {
        if (download) {
            // WRITE_MODE so this is a write
            jtagChannel.accessOverlay(hw_shift + WRITE_MODE, false);
            // The scan length is exactly the data length in bits.
            Future<ByteBuffer> future = jtagChannel.accessDrAsync(8 * numBytes, 0, write, 0, null, 1);
            return future;
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
