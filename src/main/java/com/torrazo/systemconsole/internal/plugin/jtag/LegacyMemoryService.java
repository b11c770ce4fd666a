/*
 * Gives a node memory peek, poke, read and write through a master channel from its
 * IMasterChannelFactory. openService claims one region and keeps the channel in chan, which every
 * read and write uses until closeService closes it. Reads report success as a byte count and leave
 * the caller's buffer position and limit as they were. Writes throw unchecked exceptions on
 * failure. Both validate their arguments first. LegacyAddressSpace routes region reads and writes
 * through the same methods in little-endian order.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.services.MemoryService;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class LegacyMemoryService extends MemoryService implements
    IMemoryService
{
    /**
     * Looked up once from the node and cached by getMasterChannelFactory; null until that first
     * runs.
     */
    private IMasterChannelFactory mcf;
    /**
     * Set by openService and cleared by closeService; every transfer goes through it.
     */
    private IMasterChannel chan;
    
    public LegacyMemoryService(ISystemNode node) {
        super(node);
        // Overrides the IMemoryService entry on the node with null.
        node.putInterface(IMemoryService.class, null);
    }

    @Override
    protected void openService() throws Exception {
        // 0x100000000 is 2^32, the whole 32-bit space. An ISlaveChannelFactory on the node
        // replaces it with its own size.
        BigInteger span = BigInteger.valueOf(0x100000000L);
        ISlaveChannelFactory scf =
            node.getInterface(ISlaveChannelFactory.class);
        
        if (scf != null) {
            span = scf.getSize();
        }
        
        // One NORMAL claim of span bytes from getStart(). For example, a start of 0 with no slave
        // factory claims 0x0 through 0xFFFFFFFF.
        List<IMasterChannelFactory.MasterClaim> claims = Collections.singletonList(
            new IMasterChannelFactory.MasterClaim(getStart(), span,
                IMasterChannelFactory.MasterClaim.Mode.NORMAL)
        );
        
        chan = getMasterChannelFactory().create(claims);
    }
    
    @Override
    protected void closeService() {
        if (chan != null) {
            chan.close();
            // Clearing chan makes a second closeService call do nothing.
            chan = null;
        }
    }
    
    @Override
    protected IRegion createRegion() {
        return new LegacyAddressSpace();
    }
    
    @Override
    public Class<? extends IChannelService> getFlavor() {
        return IMemoryService.class;
    }
    
    @Override
    public TransferSize maximumPeekSize() {
        try {
            // Picks the supported size with the fewest bytes. For example, from sizes of 1, 2 and
            // 4 bytes it returns the 1-byte size. An empty set leaves null.
            TransferSize min = null;
            Set<TransferSize>supportedSizes =
                getMasterChannelFactory().getSupportedTransferSizes();
            
            for( TransferSize ts : supportedSizes ) {
                if (min == null || min.getSizeInBytes() > ts.getSizeInBytes()) {
                    min = ts;
                }
            }
            
            return min;
        } catch (Exception e) {
            // Any failure, including a node with no master channel factory, falls back to
            // TRANSFER_32.
            return TransferSize.TRANSFER_32;
        }
    }
    
    @Override
    public TransferSize maximumPokeSize() {
        // Pokes are limited to the same size as peeks.
        return maximumPeekSize();
    }

    private IMasterChannelFactory getMasterChannelFactory() throws Exception {
        if (mcf == null) {
            mcf = node.getInterface(IMasterChannelFactory.class);
            if (mcf == null) {
                // A checked Exception: openService passes it on, and maximumPeekSize turns it into
                // TRANSFER_32.
                throw new Exception("No IMasterChannelFactory found");
            }
        }
        
        return mcf;
    }
    
    @Override
    public void peek(IAddress address, ByteBuffer data, TransferSize size) {
        // readMemory returns either n or 0, so any failure after the argument checks becomes this
        // RuntimeException.
        if (readMemory(address, data, size.getSizeInBytes(), size) != size.getSizeInBytes()) {
            throw new RuntimeException("Memory read failed");
        }
    }

    @Override
    public int readMemory(IAddress address, ByteBuffer data, int n) {
        // With no transfer size, the alignment and supported-size checks are skipped and the
        // channel is asked for n bytes.
        return readMemory(address, data, n, null);
    }
    
    /**
     * Returns n on success and 0 on any failure; the exception is swallowed. The finally block
     * restores position and limit, so the caller's buffer position is unchanged even after put.
     */
    private int readMemory(IAddress address, ByteBuffer data, int n,
        TransferSize transferSize)
    {
        // Called outside the try, so its IllegalArgumentException reaches the caller instead of
        // becoming 0.
        checkArguments(address, data, n, transferSize);
        
        int origPosition = data.position();
        int origLimit = data.limit();
        int result = 0;
        
        try {
            Future<ByteBuffer> future;
            
            if (transferSize == null) {
                future = chan.readMemory(address, n);
            } else {
                future = chan.readMemory(address, transferSize);
            }
            
            ByteBuffer d = future.get();
            
            // Copies the reply at data's position. A reply longer than the room left throws inside
            // the try, so the result stays 0.
            data.put(d);
            
            result = n;
        } catch (Exception e) {
            return result;
        } finally {
            data.limit(origLimit);
            data.position(origPosition);
        }
        
        return result;
    }
    
    @Override
    protected void doPoke(IAddress address, ByteBuffer data,
        TransferSize size)
    {
        // A poke writes exactly one transfer of the given size.
        writeMemory(address, data, size.getSizeInBytes(), size);
    }
    
    @Override
    protected void doWrite(IAddress address, ByteBuffer data, int n) {
        writeMemory(address, data, n, null);
    }
    
    private void writeMemory(IAddress address, ByteBuffer data, int n,
        TransferSize transferSize)
    {
        checkArguments(address, data, n, transferSize);
        
        int origLimit = data.limit();
        int origPosition = data.position();

        try {        
            // Limits the view to n bytes, e.g. position 8 with n 4 writes bytes 8..11 only. The
            // original limit and position are restored afterwards, and failures are rethrown
            // as unchecked exceptions.
            data.limit(data.position() + n);
            
            Future<Void> future;
            
            if (transferSize == null) {
                future = chan.writeMemory(address, data);
            } else {
                future = chan.writeMemory(address, data, transferSize);
            }
            
            // Blocks until the write completes, so the caller's buffer is restored only after the
            // channel has used it.
            future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            data.limit(origLimit);
            data.position(origPosition);
        }
    }
    
    /**
     * Requires at least n bytes between position and limit. With a transfer size, the address and
     * n must be multiples of it: for 4 bytes the mask is 3, so address 0x1002 or n 6 is rejected.
     */
    private void checkArguments(IAddress address,
        ByteBuffer data, int n, TransferSize size)
        throws IllegalArgumentException
    {
        if (data.limit() - data.position() < n) {
            throw new IllegalArgumentException("Insufficient room in data buffer");
        }
        
        if (size != null) {
            // The mask test relies on the size in bytes being a power of two.
            int alignMask = size.getSizeInBytes() - 1;
            
            // Only the lower value of the address is tested; the small mask touches only its
            // lowest bits.
            if ((address.getLowerValue() & alignMask) != 0) {
                throw new IllegalArgumentException("Bad address alignment");
            }
            
            if ((n & alignMask) != 0) {
                throw new IllegalArgumentException(
                    "Size must be a multiple of the transfer size");
            }
            
            // Reads mcf directly, so it relies on getMasterChannelFactory having set it first, as
            // openService does.
            if (!mcf.getSupportedTransferSizes().contains(size)) {
                throw new IllegalArgumentException(
                    "Unsupported transfer size");
            }
        }
    }

    class LegacyAddressSpace extends AddressSpace32 {
        public LegacyAddressSpace() {
            // Spans 0 to Integer.MAX_VALUE and is read and written little-endian.
            super(null, 0L, Integer.MAX_VALUE);
        }

        @Override
        public ByteOrder getByteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        @Override
        public void read(IAddress addr, ByteBuffer data) throws Exception {
            // Asks for every remaining byte. readMemory restores the position, so data's position
            // is unchanged after a read that succeeds.
            int n = data.remaining();
            if (LegacyMemoryService.this.readMemory(addr, data, n) != n) {
                throw new Exception("Memory read failed");
            }
        }

        @Override
        public void write(IAddress addr, ByteBuffer data) throws Exception {
            // Writes every remaining byte of data at addr.
            LegacyMemoryService.this.writeMemory(addr, data, data.remaining());
        }
    }
}
