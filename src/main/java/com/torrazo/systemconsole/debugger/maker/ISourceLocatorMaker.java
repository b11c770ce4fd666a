/*
 * Creates a source locator belonging to a given parent system node.
 */
package com.torrazo.systemconsole.debugger.maker;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.ISourceLocator;

public interface ISourceLocatorMaker {
	
	public ISourceLocator createSourceLocator(ISystemNode parent);

}
