/*
 * Root of a display tree, with an empty name and description, no value and text type. Its
 * setParent always throws, so passing a root to another node's addChild fails.
 */
package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

public class TraceDisplayNodeRoot extends AbstractTraceDisplayNode
{
    public TraceDisplayNodeRoot()
    {
        super("", "", null);
    }
    
    
    
    /**
     * {@inheritDoc}
     * @throws UnsupportedOperationException always
     */
    public void setParent(ITraceDisplayNode parent)
    {
        throw new UnsupportedOperationException("Cannot set the parent of a root node");
    }
    
    /**
     * {@inheritDoc}
     */
    public TraceDisplayNodeType getType()
    {
        return TraceDisplayNodeType.TEXT;
    }
}
