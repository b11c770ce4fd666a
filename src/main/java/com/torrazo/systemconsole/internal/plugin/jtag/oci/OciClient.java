/*
 * Owns the native Nios2Debug connection for one node and registers itself on that node so the
 * memory and processor code can share it. The connection is made only in openService and released
 * in closeService, so getClient returns null before opening and after closing. The native open,
 * setup and close run under the global JNI lock.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;
import com.torrazo.systemconsole.jtag.INodeInfo;

class OciClient extends ChannelService {

	private final INodeInfo nodeInfo;
	private Nios2Debug oci;

	static OciClient safelyFetchOrCreateOnNode(NodeInfo node){
		OciClient c = null;
		// Lookup and creation happen under one lock, so concurrent callers on the same node get
		// the same instance, because the constructor registers it on the node before the lock is
		// released.
		synchronized(JNILock.getInstance()){
			c = node.getInterface(OciClient.class);
			if(c==null){
				c = new OciClient(node, false);
			}
		}
		return c;
	}
	
	OciClient(ISystemNode node, boolean internalNios2) {
		super(node);
		this.nodeInfo=node.getInterface(INodeInfo.class);
		node.putInterface(OciClient.class, this);
	}
	
	@Override
	protected void closeService() {
		synchronized(JNILock.getInstance()){
			oci.close();
		}
		oci=null;
	}
	
	@Override
	protected void openService() throws Exception {
		JtagCable cable = this.node.getInterface(JtagCable.class);
		synchronized(JNILock.getInstance()){
			// Opens by cable name plus device and instance IDs, then runs setup and turns on
			// monitor debug, in that order.
			this.oci = Nios2Debug.open(cable.getCableName(), this.nodeInfo.getDeviceID(), this.nodeInfo.getInstanceID());
			this.oci.setup();
			this.oci.setMonitorDebug(true);
		}
	}

	@Override
	public Class<? extends IChannelService> getFlavor() {
		return OciClient.class;
	}
	
	public final Nios2Debug getClient(){
		return this.oci;
	}
	
}
