package com.torrazo.systemconsole.core;

import java.util.Collection;

/**
 * The tree of ISystemNode objects seen by system.debug scripts. A path starting with the separator
 * is absolute; otherwise it is resolved from the current node.
 */
public interface ISystemFilesystem
{

   /**
    * Fixed connection points fetched with getConnectionPoint, which may return null when a
    * location does not exist.
    */
   public enum WellKnownLocation
   {
      /**
       * Constant names are kept as written, in lower case.
       */
      connections, boards, devices, designs, design_instances,
      /**
       * plugin modules (nodes are {@link ISystemPlugin} instances)
       */
      plugins,
      /**
       * services available for code to use via
       * {@link IInterfaceContext#getInterface(Class)}
       */
      services,
      desktop,
      /**
       * contributions from plugins, keys are {@link Class} extensions
       * points, values are {@link List} objects usually containing plain
       * data objects
       */
      contributions,
      /**
       * all channel nodes across all instances
       */
      channels,
   }

   /**
    * Return the node representing the root of the virtual filesystem exposed to system.debug scripts.
    */
   public ISystemNode getRoot();

   /**
    * Return a WellKnownLocation connection point, if it exists.
    *
    * @param location
    */
   public ISystemNode getConnectionPoint(WellKnownLocation location);

   /**
    * String parts of the path, separated by the path separator. If path preceded by the separator, then the path
    * is assumed to be absolute. Otherwise, it's relative to the current node.
    *
    * @param path
    * @return the node at path, or null if not found
    */
   public ISystemNode findPath(String path);

   /**
    * See {@link #findPath(String)}
    *
    * @param path
    * @param dontBlockUi When true, and the result isn't in the tree yet, results in a
    * return of null.
    * @return the node at path, or null if not found
    */
   public ISystemNode findPath(String path, boolean dontBlockUi);

   /**
    * Recursively traverse looking for a matching node with the given name Useful in place of raw find codes.
    *
    * @param parent Node to start searching from
    * @param name Name to search for.
    * @return The first matching node, or null.
    */
   public ISystemNode findDescendantByName(ISystemNode parent, String name);

   /**
    * Find all descendants (children, children of children, etc) of the parent node with the given interface.
    *
    * @param parent Where to start searching from.
    * @param type Requested Interface
    */
   public Collection<ISystemNode> findDescendantsByType(ISystemNode parent, Class type);
}
