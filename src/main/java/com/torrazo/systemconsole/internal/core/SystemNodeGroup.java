package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A group of related nodes on different aspects.
 * 
 */
public class SystemNodeGroup {
  /**
   * A group holds at most one node per aspect.
   */
  public static enum Aspect {
    CONNECTION, HYBRID_CONN, DESIGN, HPATH
  };

  /**
   * Creates an empty group; it is reachable only through getGroup with create set.
   */
  private SystemNodeGroup() {
  }

  /**
   * EnumMap iterates in declaration order, so getNodes() lists CONNECTION, HYBRID_CONN, DESIGN,
   * HPATH.
   */
  private final Map<Aspect, ISystemNode> nodes = new EnumMap<Aspect, ISystemNode>(Aspect.class);

  /**
   * Creates a new group with one member immediately.
   *
   * @param aspect
   * @param node
   */
  public SystemNodeGroup(Aspect aspect, ISystemNode node) {
    addNode(aspect, node);
  }

  /**
   * Gets the group for the given node, optionally creating one
   *
   * @param node
   * @param create
   * @return
   */
  public static SystemNodeGroup getGroup(ISystemNode node, boolean create) {
    if (node.getAvailableInterfaces().contains(SystemNodeGroup.class)) {
      return node.getInterface(SystemNodeGroup.class);
    }

    if (create)
      return new SystemNodeGroup();

    return null;
  }

  /**
   * Ensures that this node is part of a group.
   *
   * @param aspect
   * @param node
   *          A node in the current tree
   * @return This group
   */
  public static SystemNodeGroup findOrCreateGroup(Aspect aspect, ISystemNode node) {
    SystemNodeGroup sng = getGroup(node, true);
    if (sng.getNode(aspect) == node) {
      return sng;
    }

    sng.addNode(aspect, node);

    return sng;
  }

  /**
   * Adds a node in a particular aspect, and will angrily complain if a node of that aspect already
   * exists.
   *
   * @param aspect
   * @param node
   */
  public void addNode(Aspect aspect, ISystemNode node) {
    if (aspect == null)
      throw new NullPointerException();

    final SystemNodeGroup nodeGroup = node.getInterface(SystemNodeGroup.class, IInterfaceContext.Route.THIS);
    // A node may leave another group only if it is that group's only member; otherwise this
    // throws.
    if (nodeGroup != null && nodeGroup != this) {
      if (nodeGroup.nodes.size() > 1) {
        throw new IllegalStateException("Node is already part of a group");
      }
      nodeGroup.removeNode(node);
    }

    final ISystemNode exist = nodes.get(aspect);
    // Adding the same node again under the same aspect is allowed.
    if (exist != null && exist != node) {
      throw new IllegalStateException("This group already contains a node providing " + aspect.toString());
    }

    nodes.put(aspect, node);
    node.putInterface(SystemNodeGroup.class, this);

    // A cleanup task is added only when the node joins from outside this group, so adding the node
    // under a second aspect here adds no second task.
    if (nodeGroup != this) {
      final GroupCleanup cleanup = new GroupCleanup(aspect);
      node.addCleanupTask(cleanup);
    }
  }

  private class GroupCleanup implements Runnable {
    private final Aspect aspect;

    GroupCleanup(Aspect aspect) {
      this.aspect = aspect;
    }

    @Override
    public void run() {
      // Removes every aspect entry of this node; the node's group interface is left as is.
      final ISystemNode node = nodes.get(aspect);
      for (final Iterator<ISystemNode> it = nodes.values().iterator(); it.hasNext();) {
        if (it.next() == node)
          it.remove();
      }
    }
  }

  /**
   * Gets the aspect if the group exists.
   *
   * @param node
   * @param aspects
   * @return
   */
  public static ISystemNode getAspect(ISystemNode node, Aspect... aspects) {
    final SystemNodeGroup sng = getGroup(node, false);
    // Returns the node itself when it has no group or none of the aspects is present.
    if (sng == null)
      return node;
    final ISystemNode aspectNode = sng.getNode(aspects);
    return aspectNode != null ? aspectNode : node;
  }

  /**
   * Get the node for a particular aspect here
   *
   * @param aspect
   * @return
   */
  public ISystemNode getNode(final Aspect aspect) {
    return nodes.get(aspect);
  }

  /**
   * Get the node of the first of the given aspects that is present
   *
   * @param aspects
   * @return
   */
  public ISystemNode getNode(final Aspect... aspects) {
    // Returns the first aspect present in argument order.
    for (Aspect aspect : aspects) {
      final ISystemNode node = nodes.get(aspect);
      if (node != null)
        return node;
    }

    return null;
  }

  /**
   * Get a full collection of available nodes.
   *
   * @return A copy of the internal collection.
   */
  public Collection<ISystemNode> getNodes() {
    return new ArrayList<ISystemNode>(nodes.values());
  }

  /**
   * Remove a node from the group, if it is a member
   *
   * @param node
   * @return The aspect that was removed
   */
  public Aspect removeNode(ISystemNode node) {
    for (final Map.Entry<Aspect, ISystemNode> entry : nodes.entrySet()) {
      if (entry.getValue() == node) {
        // Returns right after removing, so the loop stops before it can iterate the changed map.
        // Only the first matching aspect is removed.
        removeNode(entry.getKey());
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * Removes a node of a particular aspect(quick)
   *
   * @param aspect
   */
  public void removeNode(Aspect aspect) {
    final ISystemNode node = nodes.remove(aspect);
    if (node == null) {
      return;
    }
    // Removing the cleanup task keeps a later dispose() from clearing whichever node next holds
    // this aspect.
    final GroupCleanup cleanup = node.getCleanupTask(GroupCleanup.class);
    node.removeCleanupTask(cleanup);
    node.putInterface(SystemNodeGroup.class, null);
  }

}
