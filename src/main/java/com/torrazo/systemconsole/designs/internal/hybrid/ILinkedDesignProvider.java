package com.torrazo.systemconsole.designs.internal.hybrid;

import com.torrazo.systemconsole.designs.core.IDesignInstance;

/**
 * What a device's hybrid tree is built from: the design instance linked to the device, and the
 * record of fabric nodes shared by several masters of the device.
 */
public interface ILinkedDesignProvider {
	/**
	 * @return the linked instance, or null when no design is linked
	 */
	IDesignInstance getLinkedInstance();

	DuplicateSystemNode.DuplicateHolder getDuplicateHolder();
}
