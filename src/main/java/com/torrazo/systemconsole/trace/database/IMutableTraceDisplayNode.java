package com.torrazo.systemconsole.trace.database;

/**
 * A trace display node that allows 2-phase decoding, that is, the hierarchy and
 * the result values can be produced in separate passes.
 * 
 * 
 */
public interface IMutableTraceDisplayNode extends ITraceDisplayNode
{
    /**
     * Set the parent. This must be called before the node is added to the node it is a parent of,
     * and before children are added.
     * 
     * @param parent
     */
    void setParent(ITraceDisplayNode parent);

    /**
     * Add a child
     * 
     * @param child
     */
    void addChild(IMutableTraceDisplayNode child);

    /**
     * Insert a child
     * 
     * @param insertAt
     * @param child
     */
    void insertChild(IMutableTraceDisplayNode child, int insertAt);

    /**
     * Lock the node. Once this happens, the value of the node cannot be changed.
     */
    void lock();

    /**
     * Is this node locked? Once this happens, the value of the node cannot be changed.
     */
    boolean isLocked();
}
