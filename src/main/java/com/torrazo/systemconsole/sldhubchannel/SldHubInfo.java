/*
 * Reads the hub controller's configuration once through a borrowed SldHubChannel and keeps the
 * decoded results. The constructor holds the channel lock while it queries the version, returns to
 * run-test-idle, reads the hub info word and then one info word per node. It closes the channel
 * whatever happens. Hub fields come from TheHub and per-node fields from TheNode, both decoded by
 * HubNodeInfoUtils, and numShiftBits and numIrBits expose the hub values through ISldHubInfo.
 */
package com.torrazo.systemconsole.sldhubchannel;

import java.nio.ByteBuffer;

/**
 * Queries the SLD hub controller for its version, hub info and node info.
 */
public class SldHubInfo implements ISldHubInfo{
	final TheHub hubInfo;
	final TheNode[] nodeInfo;
	private final SldHubChannel channel;
	final int sldHubControllerVersion;

	public SldHubInfo(SldHubChannel channel) throws Exception {
		this.channel = channel;
		Exception queryException = null;
		int version = 0;
		TheHub hub = null;
		TheNode[] nodes = null;
		Exception lockOrUnlockException = null;
		try {
			// Lock waits up to 1000 ms; the unlock below sits inside this try, so a failing unlock
			// is caught here too.
			this.channel.lock(1000);

			try {
				version = doVersionQuery();
				this.channel.runTestIdle(0);
				hub = getHubInfo();
				// The node count read from the hub info sizes the node query, so the hub query
				// must come first.
				nodes = getNodeInfo(hub.numNodes);
			} catch (Exception e) {
				queryException = e;
			} finally {
				this.channel.unlock();
			}
		} catch (Exception e) {
			lockOrUnlockException = e;
		} finally {
			// Assigned here so each final field is set exactly once, whether the queries succeeded
			// or not.
			sldHubControllerVersion = version;
			hubInfo = hub;
			nodeInfo = nodes;
			
			Exception closeException = null;
			try {
				this.channel.close();
			} catch (Exception e) {
				closeException = e;
			} finally {
				// Only one exception escapes, in priority order: a lock or unlock failure, then a
				// query failure, then a close failure. Since any failure throws, a constructed
				// instance always has hubInfo and nodeInfo set.
				if (lockOrUnlockException != null)
					throw lockOrUnlockException;
				if (queryException != null)
					throw queryException;
				if (closeException != null)
					throw closeException;
			}
		}
	}

	private TheNode[] getNodeInfo(int numNodes) throws Exception {
		Request[] queryNodesCmd = Request.sldHubConfigInfoNibbleQuery(numNodes);
		// Eight bytes are reserved per node; each packHubNibbles call must advance the buffer so
		// successive calls decode successive nodes.
		Response[] resp = channel.queueRequest(queryNodesCmd, ByteBuffer.allocate(8*numNodes));
		ByteBuffer nodeInfoNibbles = resp[0].get();
		// Response.get leaves the position after the written bytes; flip moves the limit there and
		// the position to 0 so decoding starts at the first byte.
		nodeInfoNibbles.flip();
		int[] nodeInfoValues = new int[numNodes];
		for (int node=0; node<numNodes; node++)
			nodeInfoValues[node] = HubNodeInfoUtils.packHubNibbles(nodeInfoNibbles);

		TheNode[] theNodeInfo = new TheNode[numNodes];

		for(int i=0; i < theNodeInfo.length; i++) {
			theNodeInfo[i] = new TheNode(nodeInfoValues[i]);
		}
		return theNodeInfo;
	}

	private TheHub getHubInfo() throws Exception {
		Request[] queryHubInfoCmd = Request.getQueryHubInfoCmd();

		Response[] resp = channel.queueRequest(queryHubInfoCmd, ByteBuffer.allocate(8));
		ByteBuffer hubInfoNibbles = resp[0].get();
		hubInfoNibbles.flip();
		int hubInfoValue = HubNodeInfoUtils.packHubNibbles(hubInfoNibbles);
		return new TheHub(hubInfoValue);
	}

	private int doVersionQuery() throws Exception {
		// RESET is queued ahead of RETRIEVE_INFO, and the one-byte result is read from the first
		// response.
		Request[] getVersionCmd = { Request.createConfiguration(Request.Config.RESET),
					    Request.createConfiguration(Request.Config.RETRIEVE_INFO) };
		Response[] ver = channel.queueRequest(getVersionCmd, ByteBuffer.allocate(1));
		ByteBuffer hubInfoNibbles = ver[0].get();
		hubInfoNibbles.flip();
		// version is in the low nibble
		return hubInfoNibbles.get() & 0x0F;
	}
	@Override
	public int numShiftBits() {
		return hubInfo.numShiftBits;
	}
	@Override
	public int numIrBits() {
		return hubInfo.numIrBits;
	}

	
	class TheHub {
		private int hubInfoValue;
		private int version;
		private int numNodes;
		private int mfgId;
		final int numIrBits;
		final int numSelBits;
		final int numShiftBits;	// select + overlay
		TheHub(int hubInfoValue) {
			this.hubInfoValue = hubInfoValue;
			numIrBits  = HubNodeInfoUtils.numIrBits(hubInfoValue);
			mfgId      = HubNodeInfoUtils.mfgId    (hubInfoValue);
			numNodes   = HubNodeInfoUtils.numNodes (hubInfoValue);
			version    = HubNodeInfoUtils.version  (hubInfoValue);
			numSelBits = HubNodeInfoUtils.numSelBits(hubInfoValue);
			// For example, 3 select bits and 5 IR bits give 8 shift bits.
			numShiftBits = numSelBits + numIrBits;
		}
		@Override
		public String toString() {
			return String.format(" sld hubInfo: 0x%X; version: 0x%X; numNodes: 0x%X; mfgId: 0x%X; numIrBits: 0x%X; numSelBits: 0x%X",
							hubInfoValue, version, numNodes, mfgId, numIrBits, numSelBits
			);
		}
	}

	static class TheNode {
		final int nodeInfo;
		final int id;
		final int mfgId;
		final int instance;
		final int version;
		
		TheNode(int nodeInfo) {
			this.nodeInfo = nodeInfo;
			instance   = HubNodeInfoUtils.instance(nodeInfo);
			mfgId      = HubNodeInfoUtils.mfgId(nodeInfo);
			id         = HubNodeInfoUtils.id(nodeInfo);
			version    = HubNodeInfoUtils.version(nodeInfo);
		}

		/** Builds a node from its fields, packing them into a node info value. */
		TheNode(int instance, int mfgId, int id, int version) {
			this.instance = instance;
			this.mfgId    = mfgId;
			this.id       = id;
			this.version  = version;
			this.nodeInfo = HubNodeInfoUtils.nodeInfoValue(version, id, mfgId, instance);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + nodeInfo;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			TheNode other = (TheNode)obj;
			if (nodeInfo != other.nodeInfo) return false;
			return true;
		}
		@Override
		public String toString() {
			return String.format("sld nodeInfo: 0x%X; version: 0x%X; id: 0x%X; mfgId: 0x%X; instance: 0x%X",
							nodeInfo, version, id, mfgId, instance
			);
		}
	}

}
