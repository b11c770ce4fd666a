package com.torrazo.systemconsole.program;

import com.torrazo.systemconsole.core.ISystemNode;

/**
 * Installs a source locator on a program node.
 */
public interface ISourceLocatorMaker {

	ISourceLocator createSourceLocator(ISystemNode node);
}
