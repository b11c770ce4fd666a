package com.torrazo.systemconsole.internal.plugin.jtagavalon;

import com.torrazo.systemconsole.core.services.IJtagChannelFactory;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * JtagAvalonAgentModRam provides access to ROM/RAM blocks.
 */
public class JtagAvalonAgentModRam extends JtagAvalonAgent {
    final static int NODE_ID = 3;

    private final static int JTAG_MODRAM_INFO        = 0x01; // (R)   Info register
    private final static int JTAG_MODRAM_OFFLOAD     = 0x02; // (RW)  Offloading (reads)
    private final static int JTAG_MODRAM_UPDATE      = 0x04; // (RW)  Updating (writes)
    private final static int JTAG_MODRAM_LOAD_ADDR   = 0x08; // (W)   Address Load at each transaction
    private final static int JTAG_MODRAM_END_SESSION = 0x10; // (W)   End session notification

    private boolean constant;
    private int dataWidth;
    private int stride;
    private int depth;
    private int addrWidth;
    private int log2Stride;
    private String name;
        
    /**
     * Constructor.
     * No interaction with HW, do not use low level JTAG methods.
     * The only purpose of the constructor is to remember instance variables.
     * 
     * @param jcf The JTAG channel factory
     */
    JtagAvalonAgentModRam( IJtagChannelFactory jcf) {
        super( jcf);        
    }


    /**
     * Does this RAM correspond to a slave service?
     * @return true if it's a slave.
     */
    @Override
    protected boolean isSlave() {
        return true;
    }


    /**
     * The size of the memory in bytes. 
     * @return The size in bytes.
     */
    @Override
    protected BigInteger getSize() {
        // Bytes are words shifted by log2Stride. For example, depth 1024 with 4-byte words gives
        // 4096.
        return BigInteger.valueOf( depth).shiftLeft( log2Stride);
    }

    
    /**
     * Initialize agent by reading the JTAG_MODRAM_INFO register.
     */
    @Override
    protected void open( boolean forInfo) throws Exception {
        // Room for the info claim plus the four exclusive claims made when not opening for info
        // only.
        List<IJtagChannelFactory.JtagClaim> claims = new ArrayList<IJtagChannelFactory.JtagClaim>( 5);
        // The info channel is claimed in both modes, since the info register is read below either
        // way.
        claims.add( new IJtagChannelFactory.JtagClaim( JTAG_MODRAM_INFO, true));
        if (!forInfo) { // claim the exclusive channels
            claims.add( new IJtagChannelFactory.JtagClaim( JTAG_MODRAM_OFFLOAD,     false));
            claims.add( new IJtagChannelFactory.JtagClaim( JTAG_MODRAM_UPDATE,      false));
            claims.add( new IJtagChannelFactory.JtagClaim( JTAG_MODRAM_LOAD_ADDR,   false));
            claims.add( new IJtagChannelFactory.JtagClaim( JTAG_MODRAM_END_SESSION, false));
        }
        jtagChannel = jcf.create( claims);
        // The lock is held only for the info scan and is released before parsing.
        jtagChannel.lock( 5000);
        ByteBuffer data = ByteBuffer.allocateDirect( 20);
        try {
            jtagChannel.accessOverlay( JTAG_MODRAM_INFO, false);
            // Twenty 4-bit scans, one nibble per byte: 1 flag, 3 width, 8 depth and 8 name nibbles
            // make 20.
            Future<ByteBuffer> scan = jtagChannel.accessDrAsync( 4, 0, null, 0, data, 20);
            scan.get();
        } finally {
            jtagChannel.unlock();
        }
        data.flip();
        byte flags = data.get();
        // Flag bit 0 marks constant memory, and bit 2 says a name follows the depth.
        constant = (flags & 1) != 0;
        boolean hasName = (flags & (1 << 2)) != 0;
        dataWidth = getNibbles( data, 3);
        // Rounds the width up to a power of two. For example, 24 bits gives 16 * 2 = 32, and 32
        // stays 32.
        int roundedWidth = Integer.highestOneBit(dataWidth - 1) * 2;
        // Bytes per word. For example, 32 bits gives 4 and 8 bits gives 1.
        stride = (roundedWidth + 7) / 8;
        // Ceiling of log2(stride). For example, stride 4 gives 2 and stride 1 gives 0.
        log2Stride = 32 - Integer.numberOfLeadingZeros(stride - 1);
        depth = getNibbles( data, 8);
        // Address bits needed for depth words. For example, depth 1000 gives 10.
        addrWidth = 32 - Integer.numberOfLeadingZeros(depth - 1);
        // When bit 2 is clear, name stays null, and so does getNameSuffix.
        if (hasName) {
            int nameVal = getNibbles( data, 8);
            StringBuilder sb = new StringBuilder( 8);
            // Up to four characters, the first in the top byte; a zero byte ends the name early.
            for (int i = 24; i >= 0; i -= 8) {
                char c = (char)((nameVal >> i) & 0xFF);
                if (c == 0) {
                    break;
                }
                sb.append( c);
            }
            name = sb.toString();
        }
    }

    
    /**
     * Reads n nibbles from the buffer, one from the low 4 bits of each byte,
     * least significant nibble first.
     * 
     * @param data The byte buffer.
     * @param n The number of nibbles.
     * @return The assembled value.
     */
    private static int getNibbles( ByteBuffer data, int n) {
        int result = 0;
        for (int i = 0; i < n; ++i) {
            // Only the low nibble of each byte counts, and each call consumes n bytes; 8 nibbles
            // fill all 32 bits.
            result |= (data.get() & 0xF) << (i * 4);
        }
        return result;
    }


    @Override
    String getNamePrefix() {
      return "isme_";
    }


    @Override
    String getNameSuffix() {
      return name;
    }


    @Override
    void setAddress( int addr) throws Exception {
        if (constant) {
            return; // constant memory: no address to load
        }
        jtagChannel.accessOverlay( JTAG_MODRAM_LOAD_ADDR, false);
        ByteBuffer data = ByteBuffer.allocateDirect( 4);
        data.order( java.nio.ByteOrder.LITTLE_ENDIAN);
        // The hardware takes word addresses, so byte address 0x100 with 4-byte words loads 0x40.
        // Little-endian puts the low address byte first.
        data.putInt( addr >> log2Stride);
        data.flip();
        jtagChannel.accessDrAsync( addrWidth, data, null);
    }


    @Override
    Future<ByteBuffer> readScan( int amount, ByteBuffer read) throws Exception {
        jtagChannel.accessOverlay( JTAG_MODRAM_OFFLOAD, false);
        // Byte count rounded up to whole words. For example, 10 bytes with 4-byte words gives 3.
        int words = (amount + stride - 1) >> log2Stride;
        // One scan of dataWidth bits per word. For example, 3 words of 24 bits is 72 bits.
        Future<ByteBuffer> result = jtagChannel.accessDrAsync( dataWidth * words, null, read);
        return result;
    }


    @Override
    void copyWriteData( ByteBuffer result, ByteBuffer data, int amount) {
      result.put( data);
      // Flip so result is read from its start.
      result.flip();
    }


    @Override
    Future<ByteBuffer> writeScan( int amount, ByteBuffer write) throws Exception {
        jtagChannel.accessOverlay( JTAG_MODRAM_UPDATE, false);
        int words = (amount + stride - 1) >> log2Stride;
        // Unlike readScan, the data goes out as words repeated scans of dataWidth bits each.
        Future<ByteBuffer> result = jtagChannel.accessDrAsync( dataWidth, 0, write, 0, null, words);
        return result;
    }
}
