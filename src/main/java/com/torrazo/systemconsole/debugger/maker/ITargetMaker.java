package com.torrazo.systemconsole.debugger.maker;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.ITarget;

/**
 * Creates the debug target that belongs to the given system node.
 */
public interface ITargetMaker {
	/**
	 * Creates a debug target.
	 * 
	 * @return Returns a {@link ITarget}.
	 */
	ITarget createTarget(ISystemNode node);

}
