package com.torrazo.systemconsole.scripting.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannel;

/**
 * A channel that scripts opened or claimed, with its node and owner. It starts open once; each
 * open adds a use and each close drops one, and the channel is closed when no use is left.
 */
class TCLChannelWrapper {
	private final String serviceType;
	private final IChannel channel;
	private final ISystemNode node;
	private final String clientId;
	private final String libraryName;
	private int referenceCount = 1;

	TCLChannelWrapper(String serviceType, IChannel channel, ISystemNode node, String clientId, String libraryName) {
		this.serviceType = serviceType;
		this.channel = channel;
		this.node = node;
		this.clientId = clientId;
		this.libraryName = libraryName;
	}

	synchronized void open() {
		referenceCount++;
	}

	synchronized void close() {
		if (referenceCount > 0 && --referenceCount == 0) {
			channel.close();
		}
	}

	synchronized int getReferenceCount() {
		return referenceCount;
	}

	IChannel getChannel() {
		return channel;
	}

	ISystemNode getNode() {
		return node;
	}

	String getServiceType() {
		return serviceType;
	}

	String getClientId() {
		return clientId;
	}

	String getLibraryName() {
		return libraryName;
	}
}
