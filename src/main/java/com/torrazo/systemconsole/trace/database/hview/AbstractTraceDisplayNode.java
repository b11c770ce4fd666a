package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract base class for trace display nodes. This class must be sub-classed
 * in order to support the actual trace display node result types.
 * 
 * @see com.torrazo.systemconsole.trace.database.ITraceDisplayNode
 */
public abstract class AbstractTraceDisplayNode
    implements IMutableTraceDisplayNode
{
    /** the error message that is used as the parameter of the IllegalStateException */
    private static final String illegalStateMessage =
        "The object is locked, cannot change the state by calling a setter";

    /** the locking mechanism boolean flag */
    private volatile boolean lock = false;
    /** the object that is used for syncrhonization */
    private Object mutexLockObject = new Object();

    /** the parent interface of the trace display node, testing for null pointers means checking for root status */
    private volatile ITraceDisplayNode parent = null;

    /** the key of the trace display node, may be null if not used */
    private final Enum key;
    /** the name of the trace display node */
    private final String name;
    /** the description of the trace display node, may be null if not used */
    private final String desc;
    /** the value of the trace display node, may be null if not used */
    private final Object value;
    
    /** the list of child trace display nodes */
    private final ArrayList<ITraceDisplayNode> children = new ArrayList<ITraceDisplayNode>();
    
    /**
     * Full parametized constructor for the trace display nodes.
     * @param key the key of the trace display node
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param value the value of the trace display node
     */
    public <T extends Enum<T>> AbstractTraceDisplayNode(final T key,
                                                        final String name,
                                                        final String desc,
                                                        final Object value)
    {
        // Key, description and value may each be null.
        this.key = key;
        this.name = name;
        this.desc = desc;
        this.value = value;
    }
    
    /**
     * Constructor for the trace display nodes.
     * @param name the name of the trace display node
     * @param desc the description of the trace display node
     * @param value the value of the trace display node
     */
    public AbstractTraceDisplayNode(final String name,
                                    final String desc,
                                    final Object value)
    {
        this(null, name, desc, value);
    }
    
    
    
    
    /**
     * {@inheritDoc}
     */
    public <T extends Enum<T>> Enum<T> getKey()
    {
        // The cast through Enum<T> is unchecked. The caller picks T.
        final Enum<T> k = key;
        return k;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getDescription()
    {
        return desc;
    }
    
    /**
     * {@inheritDoc}
     */
    public TraceDisplayNodeType getType()
    {
        // Every concrete node must override this method.
        throw new UnsupportedOperationException("The abstract class does not have a type, this method must be overriden in a sub-class.");
    }
    
    /**
     * {@inheritDoc}
     */
    public List<ITraceDisplayNode> getChildren()
    {
        // prevent changes to the list by making it unmodifiable
        return Collections.unmodifiableList(children);
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getValue()
    {
        return value;
    }
    
    /**
     * {@inheritDoc}
     */
    public ITraceDisplayNode getParent()
    {
        // Once locked, the parent can no longer change, so no synchronization is needed.
        if(lock)
            return parent;
        synchronized(mutexLockObject)
        {
            return parent;
        }
    }



    /**
     * {@inheritDoc}
     * @throws IllegalStateException if the object is already locked
     */
    public void setParent(ITraceDisplayNode parent)
    {
        // The fast check outside the lock is repeated inside it. lock() may run between the two
        // checks.
        if(lock)
            throw new IllegalStateException(illegalStateMessage);
        synchronized(mutexLockObject)
        {
            if(lock)
                throw new IllegalStateException(illegalStateMessage);
            this.parent = parent;
        }
    }



    /**
     * {@inheritDoc}
     * @throws IllegalStateException if the object is already locked
     */
    public void addChild(IMutableTraceDisplayNode child)
    {
        if(lock)
            throw new IllegalStateException(illegalStateMessage);
        synchronized(mutexLockObject)
        {
            if(lock)
                throw new IllegalStateException(illegalStateMessage);
            // The child is locked as soon as it is attached. Its own children must therefore be
            // added before it is added here.
            children.add(child);
            // This fails for a TraceDisplayNodeRoot, so a root can never be a child.
            child.setParent(this);
            child.lock();
        }
    }



    /**
     * {@inheritDoc}
     * @throws IllegalStateException if the object is already locked
     */
    public void insertChild(IMutableTraceDisplayNode child, int index)
    {
        if(lock)
            throw new IllegalStateException(illegalStateMessage);
        synchronized(mutexLockObject)
        {
            if(lock)
                throw new IllegalStateException(illegalStateMessage);
            // The index follows List.add rules. An index outside 0..size throws before the child
            // is changed.
            children.add(index, child);
            child.setParent(this);
            child.lock();
        }
    }



    /**
     * {@inheritDoc}
     */
    public void lock()
    {
        // Locking is one-way. No method clears the flag.
        synchronized(mutexLockObject)
        {
            lock = true;
        }
    }



    /**
     * {@inheritDoc}
     */
    public boolean isLocked()
    {
        return lock;
    }



}
