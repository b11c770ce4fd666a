package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

/**
 * Specialized trace display node that holds a Java String.
 */
public final class TraceDisplayNodeText extends AbstractTraceDisplayNode
{
    /**
     * Full parameterized constructor for the trace display node.
     * @param key the key of the trace display node
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param text the text of the trace display node
     */
    public <T extends Enum<T>> TraceDisplayNodeText(final T key,
                                                    final String name,
                                                    final String desc,
                                                    final String text)
    {
        // The text becomes the node's value.
        super(key, name, desc, text);
    }
    
    /**
     * Constructor for the trace display node.
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param text the text of the trace display node
     */
    public TraceDisplayNodeText(final String name,
                                final String desc,
                                final String text)
    {
        // The key is null with this constructor.
        super(name, desc, text);
    }
    
    
    
    
    /**
     * {@inheritDoc}
     */
    public TraceDisplayNodeType getType()
    {
        // The value is a String and may be null.
        return TraceDisplayNodeType.TEXT;
    }
}
