package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

/**
 * Specialized trace display node that holds a Java number.
 */
public final class TraceDisplayNodeNumber extends AbstractTraceDisplayNode
{
    /**
     * Full parameterized constructor for the trace display node.
     * @param key the key of the trace display node
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param number the number of the trace display node
     */
    public <T extends Enum<T>> TraceDisplayNodeNumber(final T key,
                                                      final String name,
                                                      final String desc,
                                                      final Number number)
    {
        // The number becomes the node's value.
        super(key, name, desc, number);
    }
    
    /**
     * Constructor for the trace display node.
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param number the number of the trace display node
     */
    public TraceDisplayNodeNumber(final String name,
                                  final String desc,
                                  final Number number)
    {
        // The key is null with this constructor.
        super(name, desc, number);
    }
    
    
    
    
    /**
     * {@inheritDoc}
     */
    public TraceDisplayNodeType getType()
    {
        // The value is a java.lang.Number.
        return TraceDisplayNodeType.NUMBER;
    }
}
