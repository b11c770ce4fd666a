package com.torrazo.systemconsole.trace.database;

import java.awt.Component;
import java.awt.Image;
import java.util.List;

/**
 * One node in a hierarchy of display nodes.
 * 
 * 
 */
public interface ITraceDisplayNode
{
    /**
     * Kinds of display that we know how to ask UI components to create. 
     */
    enum TraceDisplayNodeType
    {
        /** A string (value should be a String) */
        TEXT(String.class),
        /** A number (value should be a Number) */
        NUMBER(Number.class),
        /** An image.  This needs a reference to an icon that will be passed
         * by internalizing it. */
        IMAGE(Image.class),
        /**
         * A freeform component provided by the decoder. Note: The use of this type is deprecated.
         */
        COMPONENT(Component.class);

        /**
         * The class a node value must be an instance of for this type. For example, NUMBER nodes
         * hold a Number.
         */
        private Class<?> resultClass;

        private TraceDisplayNodeType(Class<?> clazz)
        {
            resultClass = clazz;
        }

        /**
         * Get the value class
         * 
         * @return the class
         */
        public Class<?> getResultClass()
        {
            return resultClass;
        }
    }

    /**
     * Get the enum that represents this node in a hierarchy. Only one
     * of these enums may exist in any hierarchy.
     * @return the enum
     */
    <T extends Enum<T>> Enum<T> getKey();

    /**
     * Get the name of the node.
     * 
     * @return the name
     */
    String getName();

    /**
     * Get the description of the node.
     * 
     * @return the description
     */
    String getDescription();

    /**
     * Get the type of result.
     * 
     * @return the result type
     */
    TraceDisplayNodeType getType();

    /**
     * Get the children of this node.
     * 
     * @return the children
     */
    List<ITraceDisplayNode> getChildren();

    /**
     * Get the value of this node. This should be a non-null value, of the
     * correct type.
     * 
     * @return the value
     */
    Object getValue();
    
    /**
     * For mutable nodes, this is what setParent recorded. The contract requires that call before
     * the node is added to its parent.
     */
    ITraceDisplayNode getParent();
}
