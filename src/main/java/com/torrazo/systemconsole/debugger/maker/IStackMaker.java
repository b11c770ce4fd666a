package com.torrazo.systemconsole.debugger.maker;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IStack;

/**
 * Creates the stack that belongs to the given system node.
 */
public interface IStackMaker {
    /**
     * Creates a stack for the given node.
     * 
     * @param node
     * @return {@link IStack}
     */
    IStack createStack(ISystemNode node);
}
