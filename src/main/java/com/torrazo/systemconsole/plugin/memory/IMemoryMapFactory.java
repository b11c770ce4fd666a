package com.torrazo.systemconsole.plugin.memory;

import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.ISystemNode;

import java.io.File;

/**
 * Builds the memory map of a system description file as nodes: masters, and below each master
 * the slaves it reaches with their addresses.
 */
public interface IMemoryMapFactory {
	/**
	 * Add the map of design under parent, on the parent's executor.
	 *
	 * @param receiver gets the map's root node; if null, this call waits and returns it
	 * @return the root node when receiver is null, else null
	 */
	ISystemNode addMap(File design, ISystemNode parent, IInfoRequest<ISystemNode> receiver) throws Exception;
}
