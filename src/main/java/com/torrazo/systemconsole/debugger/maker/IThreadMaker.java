package com.torrazo.systemconsole.debugger.maker;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IThread;

/**
 * Creates one thread object for the given system node.
 */
public interface IThreadMaker {
	/**
	 * Creates a {@link IThread} for the given node.
	 * @param node
	 * @return {@link IThread}
	 */
	IThread createThread(ISystemNode node);
}
