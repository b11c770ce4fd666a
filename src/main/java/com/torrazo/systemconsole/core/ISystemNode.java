package com.torrazo.systemconsole.core;

import java.util.List;

/**
 * A filesystem node that is also an IInterfaceContext, so services and data can be attached to it
 * with putInterface and found by Class.
 */
public interface ISystemNode
   extends IInterfaceContext
{
   /**
    * Gets the name of this node. Names are generally derived from some other
    * source used to create the node, but are not necessarily intended to be
    * directly visible to users as they may be renamed for the most appropriate
    * command axes.
    *
    * @return the name of this node
    *
    * @see #setName(String)
    */
   public String getName();

   /**
    * Ends this node's life. The boolean result is defined by the implementation, so callers should
    * not assume it means success unless that implementation says so.
    */
   public boolean dispose();

   /**
    * Registers a task tied to this node's cleanup. Keep the same instance to remove it later, or
    * look it up by type with getCleanupTask.
    */
   void addCleanupTask(Runnable task);

   /**
    * @param clazz Implementation needed for cleanup
    *
    * @return the cleanup task of the given type, or null
    */
   public <T> T getCleanupTask(Class<T> clazz);

   /**
    * Pass the same task instance that was given to addCleanupTask; an unrelated Runnable of the
    * same kind is a different task.
    */
   void removeCleanupTask(Runnable task);

   /**
    * Set the name of this ISystemNode instance. If you have some externally
    * defined derived name for the node the filesystem should use (dev.0, for
    * instance), the default generated name may be renamed.
    * <p>
    * If there already exists a node with the indicated name, nothing is done.
    */
   public void setName(String name);

   /**
    * returns intended path to this node
    */
   public String getPath();

   /**
    * User-friendly aliases for names this node is known by.
    *
    * @return readonly list of known names for the node.
    */
   public List<String> getAliases();

   /**
    * Returns the current parent of this SystemNode, or null if none.
    *
    * @return this SystemNode's parent, or null if it has no parent
    */
   public ISystemNode getParent();

   /**
    * Set the parent of this system node, without opening or closing it.
    *
    * @param node
    */
   public void setParent(ISystemNode node);

   /**
    * Get added children. Final unless someone finds a need for it, since
    * implementation is undefined with respect to modifications.
    * <p>
    * There is no hierarchy through proxy nodes.
    * <p>
    * There is hierarchy through otherwise-unopened nodes. When a client
    * requests the chilren of some node, they will be opened, so that the
    * requester will interact with an open node with likely-open children.
    * This requirement does not make sense, and is not guaranteed, for proxy
    * nodes.
    */
   public List<ISystemNode> getChildren();

   /**
    * Tells quickly if there are any children of this SystemNode.
    *
    * @return true if children exist, false otherwise
    *
    * @see #getChildren()
    */
   boolean hasChildren();

   /**
    * Find and return the child with the given name or null if it does not
    * exist. This function may block for longer than a call to
    * &lt;child_list&gt;.get(&lt;index&gt;), if, for instance, the child node
    * still needs initialization.
    *
    * @param name The name to match against.
    * @return the ISystemNode with the given name or null
    */
   public ISystemNode getChildByName(String name);

   /**
    * Require the indicated node to become a child of this node -- node.parent
    * field updated and the node added to this node's children field.
    * <p>
    * If the node must be registered in the filesystem, then conformance to
    * the filesystem's naming convention cannot be checked without side
    * effects, so the filesystem is not updated.
    * <p>
    * If the node is namespaced, it will additionally be opened immediately.
    *
    * @param child the node to receive as a child
    */
   public void addChild(ISystemNode child);

   /**
    * Require the indicated nodes to become children of this node -- node.parent
    * field updated and each node added to this node's children field.
    * <p>
    * If the nodes must be registered in the filesystem, then conformance to
    * the filesystem's naming convention cannot be checked without side
    * effects, so the filesystem is not updated.
    * <p>
    * If all the nodes are namespaced, they will additionally be opened
    * immediately.
    *
    * @param index the position in which to add the new children to the
    * current children, or -1 to add the children to the end of the existing
    * list
    * @param children the set of ISystemNode objects to add as children
    */
   public void addChildren(int index, List<ISystemNode> children);

   /**
    * Require the indicated nodes to be removed from this node's child list.
    * The node's parent field is not changed, and the instance is not closed,
    * but it will now be inaccessible via getChildByName, getChildren, and
    * similar.
    *
    * @param children the set of ISystemNode objects to remove from this
    * children
    */
   public void removeChildren(List<ISystemNode> children);

   /**
    * Delivers the change object to listeners implementing INodeListener2 through nodeChanged.
    * Plain INodeListener instances have no method for it and get no call, and nothing fires this
    * automatically.
    */
   public void fireNodeChanged(Object change);

   /**
    * Register a listener for changes to this SystemNode instance. The listener
    * will expect notifications of changes in the immediate contents of this
    * node only. For notifications of changes deeper in the hierarchy, the
    * caller must register with the child being changed.
    *
    * @param listener the ISystemNode.INodeListener to notify of changes
    */
   void addNodeListener(INodeListener listener);

   /**
    * Deregister a listener to this ISystemNode instance which was registered
    * using {@link #addNodeListener(ISystemNode.INodeListener)}.
    *
    * @param listener the ISystemNode.INodeListener to deregister
    */
   void removeNodeListener(INodeListener listener);

   /**
    * Interface for notifications of changes to the immediate contents of a
    * SystemNode instance. Register with an ISystemNode instance using
    * {@link ISystemNode#addNodeListener(ISystemNode.INodeListener)}.
    */
   public interface INodeListener
   {
      /**
       * Notification that a set of nodes have been added to the set of
       * children of a node.
       * <p>
       * This notification is sent during disposal, regardless of whether the
       * new children are properly disposed.
       */
      public void childrenAdded(ISystemNode parent, List<ISystemNode> children);

      /**
       * Notification that a set of node have been removed from the set of
       * children of a node.
       * <p>
       * This notification is sent during removal, regardless of whether the
       * child properly closes, and the child may have already been disposed
       * when the notification is received.
       */
      public void childrenRemoved(ISystemNode parent, List<ISystemNode> children);
   }

   /**
    * Interface for notifications of changes to the immediate contents of a
    * SystemNode instance. Register with an ISystemNode instance using
    * {@link ISystemNode#addNodeListener(ISystemNode.INodeListener)}.
    */
   public interface INodeListener2
      extends INodeListener
   {
      /**
       * Node update notification.
       * <p>
       * This notification is sent only manually from {@link ISystemNode#fireNodeChanged(Object)}
       */
      public void nodeChanged(ISystemNode parent, Object state);
   }
}
