/*
 * Memory service for a processor node that reads and writes target memory through the OCI client,
 * opening and closing the client together with the service. Every native client call is made while
 * holding the global JNI lock. Bulk reads and writes through the address space are split into
 * chunks of at most MAX_TRANSACTION_SIZE bytes. Peek and poke each do a single 8-, 16- or 32-bit
 * access after checking buffer room and alignment. Freezing the JTAG device calls the inherited
 * forceClose.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.services.MemoryService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class OciMemoryService extends MemoryService
    implements IMemoryService
{
    private final OciClient oci;
    /**
     * Largest number of bytes per client call. For example, a 10000-byte read becomes calls of
     * 4096, 4096 and 1808 bytes.
     */
    static final int MAX_TRANSACTION_SIZE= 4096;

    OciMemoryService(
            ISystemNode sldNode,
            ISystemNode procNode,
            OciClient oci)
    {
        super(procNode);
        IJtagDevice device= sldNode.getInterface(IJtagDevice.class);
        if( device != null )
        {
            IJtagDevice.FreezeListener freezeListener= new IJtagDevice.FreezeListener() {
                    public void setFrozen(boolean frozen)
                    {
                        if(frozen)
                            forceClose();
                    }
            };
            device.addFreezeListener(freezeListener);
        }
        this.oci= oci;
    }

    protected IRegion createRegion()
    {
        return new Nios2AddressSpace();
    }

    protected void closeService()
    {
    	oci.close();
    }

    protected void openService()
    	throws Exception
    {
    	oci.open();
    }

    class Nios2AddressSpace extends AddressSpace32
    {
        Nios2AddressSpace()
        {
            super(null,0,Integer.MAX_VALUE);
        }

        public ByteOrder getByteOrder()
        {
        	synchronized (JNILock.getInstance()) {
                // Endianness is asked of the client on every call rather than cached.
                return oci.getClient().getBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        	}
        }


        public void read(IAddress address, ByteBuffer buffer)
            throws Exception
        {
        	synchronized (JNILock.getInstance()) {
           		// Only the lower part of the address is used. After each chunk, both the target
           		// address and the buffer position move forward by n, so the next chunk follows the
           		// previous one; an empty buffer makes no calls at all.
           		long addr= address.getLowerValue();
           		int nleft= buffer.remaining();
           		while (nleft > 0)
           		{
                   	int n= Math.min(nleft, MAX_TRANSACTION_SIZE);
                   	oci.getClient().readMemory(addr, buffer, n);
                   	nleft -= n;
                   	addr += n;
                   	buffer.position(buffer.position() + n);
           		}
        	}
        }

        public void write(IAddress address, ByteBuffer buffer)
            throws Exception
        {
        	synchronized (JNILock.getInstance()) {
           		// Mirrors read: each chunk of up to 4096 bytes is written, then the address and
           		// the buffer position move forward together.
           		long addr= address.getLowerValue();
           		int nleft= buffer.remaining();
           		while (nleft > 0)
           		{
                   	int n= Math.min(nleft, MAX_TRANSACTION_SIZE);
                   	oci.getClient().writeMemory(addr, buffer, n);
                   	nleft -= n;
                   	addr += n;
                   	buffer.position(buffer.position() + n);
           		}
        	}
        }
    }


    /**
     * A single peek or poke is at most 32 bits wide.
     */
    public TransferSize maximumPeekSize()
    {
    	return TransferSize.TRANSFER_32;
    }

    public TransferSize maximumPokeSize()
    {
    	return TransferSize.TRANSFER_32;
    }

    public void peek(
    	IAddress address,
    	ByteBuffer data,
    	TransferSize size)
    	throws Exception
    {
		synchronized (JNILock.getInstance()) {
	        // Arguments are validated inside the lock. Any size other than the three handled ones
	        // has already thrown here, so the default branch is never reached.
	        long addr= checkMemoryArguments(address, data, size);
	        switch (size)
	        {
	        case TRANSFER_8:
	            oci.getClient().readMemory(addr, data, -1);
	            break;
	        case TRANSFER_16:
	            oci.getClient().readMemory(addr, data, -2);
	            break;
	        case TRANSFER_32:
	            oci.getClient().readMemory(addr, data, 4);
	            break;
	        default:
	        }
		}
    }


    protected long checkMemoryArguments(
    	IAddress address,
    	ByteBuffer data,
    	TransferSize size)
        throws IllegalArgumentException
    {
        long addr= address.getLowerValue();
        // Compares the room left in the buffer with the transfer width. For example, 2 bytes left
        // with TRANSFER_32 throws. Only room is checked, and the position is not advanced here.
        if (data.limit() - data.position() < size.getSizeInBytes())
        	throw new IllegalArgumentException("Insufficient room in data buffer");
        switch (size)
        {
        case TRANSFER_8:
        	break;
        case TRANSFER_16:
        	// A 16-bit access needs an even address, so 0x1001 is rejected.
        	if ((addr & 0x01) != 0)
        		throw new IllegalArgumentException("Bad address alignment");
        	break;
        case TRANSFER_32:
        	// A 32-bit access needs a multiple of four, so 0x1002 is rejected while 0x1004 passes.
        	if ((addr & 0x03) != 0)
        		throw new IllegalArgumentException("Bad address alignment");
        	break;
        default:
    		throw new IllegalArgumentException("Unsupported transfer");
        }
        return addr;
    }

    protected void doPoke(
    	IAddress address,
    	ByteBuffer data,
    	TransferSize size)
    	throws Exception
    {
		synchronized (JNILock.getInstance()) {
	        // Same checks and size dispatch as peek, but using writeMemory.
	        long addr= checkMemoryArguments(address, data, size);
	        switch (size)
	        {
	        case TRANSFER_8:
	            oci.getClient().writeMemory(addr, data, -1);
	            break;
	        case TRANSFER_16:
	            oci.getClient().writeMemory(addr, data, -2);
	            break;
	        case TRANSFER_32:
	            oci.getClient().writeMemory(addr, data, 4);
	            break;
	        default:
	        }
		}
    }
}
