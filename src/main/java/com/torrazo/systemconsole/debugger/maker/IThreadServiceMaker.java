package com.torrazo.systemconsole.debugger.maker;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IThreadService;

/**
 * Creates the thread service that belongs to the given system node.
 */
public interface IThreadServiceMaker {
	/**
	 * Creates a {@link IThreadService} for the given node.
	 * @param node
	 * @return
	 */
	IThreadService createThreadService(ISystemNode node);
}
