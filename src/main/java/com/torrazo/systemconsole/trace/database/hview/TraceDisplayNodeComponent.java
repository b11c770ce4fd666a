package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Specialized trace display node that holds a Java AWT component.
 */
public final class TraceDisplayNodeComponent extends AbstractTraceDisplayNode
{
    // the nodes affected by this trace display node
    private final ArrayList<ITraceDisplayNode> affectedNodes = new ArrayList<ITraceDisplayNode>();
    
    /**
     * Full parameterized constructor for this trace display node type.
     * @param key the key of the trace display node
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param component the component of the trace display node
     * @param affectedNodes the nodes affected by this trace display node
     */
    public <T extends Enum<T>> TraceDisplayNodeComponent(final T key,
                                                         final String name,
                                                         final String desc,
                                                         final Component component,
                                                         final List<ITraceDisplayNode> affectedNodes)
    {
        // The component is stored as the node's value.
        super(key, name, desc, component);
        // The affected nodes are copied, so later changes to the caller's list are not seen. A
        // null list throws.
        this.affectedNodes.addAll(affectedNodes);
    }
    
    /**
     * Constructor for this trace display node type.
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param component the component of the trace display node
     * @param affectedNodes the nodes affected by this trace display node
     */
    public TraceDisplayNodeComponent(final String name,
                                     final String desc,
                                     final Component component,
                                     final List<ITraceDisplayNode> affectedNodes)
    {
        // The key is null with this constructor.
        super(name, desc, component);
        // The affected nodes are copied here as well. A null list throws.
        this.affectedNodes.addAll(affectedNodes);
    }
    
    
    
    
    /**
     * {@inheritDoc}
     */
    public TraceDisplayNodeType getType()
    {
        // The value is a java.awt.Component.
        return TraceDisplayNodeType.COMPONENT;
    }
    
    
    /**
     * @return an unmodifiable view of the nodes affected by this trace display node
     */
    public List<ITraceDisplayNode> getAffectedNodes()
    {
        // The list can only be changed through construction.
        return Collections.unmodifiableList(affectedNodes);
    }
}
