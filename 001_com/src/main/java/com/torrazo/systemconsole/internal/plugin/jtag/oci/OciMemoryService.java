/*
 * Provides a memory service for a Nios II node whose reads and writes go straight to the node's
 * shared OCI debug client rather than through the JTAG executor. Opening the service fetches or
 * creates the OciClient registered on the node and opens it; closing closes that client and drops
 * the reference, so the region, peek and poke need the service to be open. Bulk transfers go
 * through the address-space region in chunks, while single peeks and pokes are checked for buffer
 * room and alignment first. Every call on the debug client is made while holding the global JNI
 * lock.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.services.MemoryService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class OciMemoryService extends MemoryService implements IMemoryService {

	private OciClient oci;
	private final NodeInfo nodeInfo;
	
	OciMemoryService(NodeInfo node) {
		super(node);
		this.nodeInfo=node;
		// Registers itself on the node, so lookups of IMemoryService on that node find this
		// service.
		node.putInterface(IMemoryService.class, this);
	}

	@Override
	protected IRegion createRegion() {
		return new Nios2AddressSpace();
	}
	
	@Override
	protected void closeService() {
		this.oci.close();
		this.oci=null;
	}
	
	/**
	 * Largest byte count handed to the client in one call; longer region transfers are split into
	 * pieces of this size.
	 */
	static final int MAX_TRANSACTION_SIZE = 4096;
	
	@Override
	protected void openService() throws Exception {
		this.oci = OciClient.safelyFetchOrCreateOnNode(this.nodeInfo);
		this.oci.open();
	}
		
	class Nios2AddressSpace extends AddressSpace32 {

		Nios2AddressSpace() {
			// The region covers addresses 0 through 0x7FFFFFFF.
			super(null, 0x00000000l, 0x7FFFFFFF);
		}
		
		@Override
		public ByteOrder getByteOrder(){
			synchronized(JNILock.getInstance()){
				// The client is queried on every call rather than the answer being cached.
				return OciMemoryService.this.oci.getClient().getBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN; 
			}
		}
		
		@Override
		public void read(IAddress address, ByteBuffer data) throws Exception {
			synchronized(JNILock.getInstance()){
				long addr = address.getLowerValue();
				int nleft = data.remaining();
				while(nleft>0){
					// A 10000-byte buffer gives three calls of 4096, 4096 and 1808 bytes at base,
					// base+4096 and base+8192; an empty buffer makes no call at all.
					int n = Math.min(nleft,MAX_TRANSACTION_SIZE);
					
					OciMemoryService.this.oci.getClient().readMemory(addr,data,n);
					
					// Advance pointers as appropriate
					nleft-=n;
					addr+=n;
					// The position is moved forward by n after each chunk, so on return it sits at
					// the buffer's limit.
					data.position(data.position()+n);
				}
			}
		}
		
		@Override
		public void write(IAddress address, ByteBuffer data) throws Exception {

			synchronized(JNILock.getInstance()){
			
				long addr = address.getLowerValue();
				int nleft = data.remaining();
				while(nleft>0){
					int n = Math.min(nleft,MAX_TRANSACTION_SIZE);
					
					OciMemoryService.this.oci.getClient().writeMemory(addr,data,n);
					
					// Advance pointers as appropriate
					nleft-=n;
					addr+=n;
					data.position(data.position()+n);
				}
			}
		}
	}

	public TransferSize maximumPeekSize() {
		// Peeks and pokes wider than 32 bits are not offered.
		return TransferSize.TRANSFER_32;
	}
	
	public TransferSize maximumPokeSize() {
		return TransferSize.TRANSFER_32;
	}

	@Override
	public void peek(IAddress address,ByteBuffer data,TransferSize size) throws Exception {

		synchronized(JNILock.getInstance()){

			long addr = this.checkMemoryArguments(address,data,size);
			
			switch(size){
			case TRANSFER_8:
				this.oci.getClient().readMemory(addr,data,-1);
				break;
			case TRANSFER_16:
				this.oci.getClient().readMemory(addr,data,-2);
				break;
			case TRANSFER_32:
				this.oci.getClient().readMemory(addr,data,4);
				break;
			default: break;
			}
		}
	}
	
	protected long checkMemoryArguments(IAddress address,ByteBuffer data,TransferSize size) throws IllegalArgumentException {
		long addr = address.getLowerValue();
		// Needs at least the transfer width left in the buffer, for example 2 bytes for
		// TRANSFER_16.
		if((data.limit()-data.position())<size.getSizeInBytes()){
			throw new IllegalArgumentException("Insufficient room in data buffer");
		}
		switch(size){
		case TRANSFER_8: break;
		case TRANSFER_16: if((addr&0x0001)!=0) throw new IllegalArgumentException("Bad address alignment"); break;
		// For example, 0x1002 passes the 16-bit check but fails here, since 0x1002 & 3 is 2.
		case TRANSFER_32: if((addr&0x0003)!=0) throw new IllegalArgumentException("Bad address alignment"); break;
		// Any other width is rejected, so the switches in peek and doPoke only ever see the three
		// sizes handled there.
		default: throw new IllegalArgumentException("Unsupported transfer");
		}
		return addr;
	}
	
	@Override
	protected void doPoke(IAddress address,ByteBuffer data,TransferSize size) throws Exception {
		
		synchronized(JNILock.getInstance()){
		
			long addr = this.checkMemoryArguments(address,data,size);
			
			switch(size){
			case TRANSFER_8:
				this.oci.getClient().writeMemory(addr,data,-1);
				break;
			case TRANSFER_16:
				this.oci.getClient().writeMemory(addr,data,-2);
				break;
			case TRANSFER_32:
				this.oci.getClient().writeMemory(addr,data,4);
				break;
			default: break;
			}
			
		}
	}
}
