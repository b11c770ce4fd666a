package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

import java.awt.Image;

/**
 * Specialized trace display node that holds a Java AWT image.
 */
public final class TraceDisplayNodeImage extends AbstractTraceDisplayNode
{
    /**
     * Full parameterized constructor for the trace display node.
     * @param key the key of the trace display node
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param image the image of the trace display node
     */
    public <T extends Enum<T>> TraceDisplayNodeImage(final T key,
                                                     final String name,
                                                     final String desc,
                                                     final Image image)
    {
        // The image becomes the node's value.
        super(key, name, desc, image);
    }
    
    /**
     * Constructor for the trace display node.
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param image the image of the trace display node
     */
    public TraceDisplayNodeImage(final String name,
                                 final String desc,
                                 final Image image)
    {
        // The key is null with this constructor.
        super(name, desc, image);
    }
    
    
    
    
    /**
     * {@inheritDoc}
     */
    public TraceDisplayNodeType getType()
    {
        // The value is a java.awt.Image.
        return TraceDisplayNodeType.IMAGE;
    }
}
