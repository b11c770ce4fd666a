/*
 * Opens JTAG channels to one node of an AJIDevice, passing the stored node position and encoded
 * ID, with the caller's claims and timeout, to the device's openNode.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;

import java.util.List;

class AJIJtagChannelFactory implements IJtagChannelFactory {
	
	private final AJIDevice device;
	private final int nodePos;
	private final int encodedNodeId;
	/**
	 * Each thread keeps its own timeout, starting at 10000, so setCreateTimeout only affects
	 * create calls on that thread.
	 */
	private ThreadLocal<Integer> timeout= new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 10000;
		}
	};
	
	AJIJtagChannelFactory(AJIDevice device, int nodePos, int encodedNodeId) {
		this.device= device;
		this.nodePos= nodePos;
		this.encodedNodeId= encodedNodeId;
	}

	@Override
    public IJtagChannel create(List<JtagClaim> claims) throws Exception {
		return device.openNode(nodePos, encodedNodeId, claims, timeout.get());
	}

	@Override
    public void setCreateTimeout(int timeoutMs) {
		// Smaller values are raised to 1000: 200 becomes 1000.
		this.timeout.set(Math.max(1000, timeoutMs));
	}

	@Override
    public Class<IJtagChannel> getFlavour() {
		return IJtagChannel.class;
	}
	
}
