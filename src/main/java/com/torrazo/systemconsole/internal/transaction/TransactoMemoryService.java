package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.services.MemoryService;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Allow random access to the memory of the target via Transacto. 
 */
public class TransactoMemoryService extends MemoryService implements IMemoryService, ITransaction {

    /** A stream of bytes connecting through the
     * system console connection layer to the remote instantation of
     * TransactionOverPackets on the target.  */
    private IByteStreamService bytes = null;
    
    /** Peer object to make Transacto transactions from here to the 
     * remote instantiation of TransactionOverPackets on the target. */
    private ITransaction transactoPeer = null; 
    

    /** Create an Transacto memory service, register it in the node. 
     * @param node the node from which to access the network, and to 
     * export a memory service.
     */
    public TransactoMemoryService(ISystemNode node) {
        // The region is created by the superclass through createRegion().
        super(node);
        // Implement the memory service and underlying transaction io, by 
        // making invocations to the remote peer
        node.putInterface(IMemoryService.class, this);
        // This service is registered under both interfaces. Callers of either reach the same
        // remote peer.
        node.putInterface(ITransaction.class, this);
    }

    @Override
    protected IRegion createRegion() {
        return new TransactoAddressSpace();
    }
    
    @Override
    public int readMemory( TransactionType type, long address, ByteBuffer data ) throws Exception{
        // transactoPeer is null until openService() has run. Reads and writes before that fail.
        return transactoPeer.readMemory(type, address, data);
    }

    @Override
    public int writeMemory( TransactionType type, long address, ByteBuffer data ) throws Exception{
        return transactoPeer.writeMemory(type, address, data);
    }

    @Override
    public void noTransaction() throws Exception{
        transactoPeer.noTransaction();
    }
    
    @Override
    protected void closeService() {
        // Only the byte stream is closed. transactoPeer keeps its reference to the closed streams.
        bytes.close();
    }

    @Override
    protected void openService() throws Exception {
        // access the bytes stream
        bytes =  node.getInterface(IByteStreamService.class);
        // Without a byte stream there is nothing to build the peer on, so opening fails.
        if(bytes==null){
            throw new Exception("No IByteStreamService found");
        }
        
        // The stream must be open before its input and output are taken.
        bytes.open();
        // analyse the bytes stream for whole memory transactions
        InputStream in = bytes.getInput();
        OutputStream out = bytes.getOutput();
        transactoPeer = new TransactionOverPackets(in, out, 0);
    }


    @Override
    public TransferSize maximumPeekSize() {
        return TransferSize.TRANSFER_32;
    }

    @Override
    public TransferSize maximumPokeSize() {
        return TransferSize.TRANSFER_32;
    }
    
    @Override
    public void peek(IAddress address, ByteBuffer data, TransferSize size) throws Exception {
        // Restricts data to exactly one transfer. For example, position 8 with TRANSFER_32 gives
        // limit 12. Afterwards the position and limit are restored, so the caller finds the bytes
        // at the position it passed in.
        final int oldLimit = data.limit();
        final int newLimit = data.position() + size.getSizeInBytes();
        data.mark();
        data.limit(newLimit);
        transactoPeer.readMemory(TransactionType.NonBurstingRead, 
                        address.getLowerValue(), data);
        // Returns the position to the mark, whatever the peer did with it.
        data.reset();
        data.limit(oldLimit);
    }

    @Override
    protected void doPoke(IAddress address, ByteBuffer data, TransferSize size) throws Exception {
        final int oldLimit = data.limit();
        // Same window as peek: the peer writes exactly size bytes, and the buffer's position and
        // limit are restored afterwards.
        final int newLimit = data.position() + size.getSizeInBytes();
        data.mark();
        data.limit(newLimit);

        transactoPeer.writeMemory(TransactionType.NonBurstingWrite, 
                        address.getLowerValue(), data);
        data.reset();
        data.limit(oldLimit);
    }
        
    @Override
    public Class<? extends IChannelService> getFlavor() {
        return IMemoryService.class;
    }

    /**
     * The region of address space generated by this service.  
     */
    class TransactoAddressSpace extends AddressSpace32 {

        public TransactoAddressSpace(){
           // Spans addresses 0 to Integer.MAX_VALUE, with no parent.
           super(null, 0L, Integer.MAX_VALUE);
        }
        
        @Override
        public ByteOrder getByteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }
        
        @Override
        public void read(IAddress address, ByteBuffer data) throws Exception {
            // Block accesses use the bursting transactions. Single peeks and pokes use the
            // non-bursting ones.
            transactoPeer.readMemory(TransactionType.BurstingReadSequentialAddress, 
                            address.getLowerValue(), data);
        }
        @Override
        public void write(IAddress address, ByteBuffer data) throws Exception {
            transactoPeer.writeMemory(TransactionType.BurstingWriteSequentialAddress, 
                            address.getLowerValue(), data);
        }
    }

}
