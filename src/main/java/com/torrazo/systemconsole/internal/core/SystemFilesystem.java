package com.torrazo.systemconsole.internal.core;

import com.torrazo.service.Service;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IObservableExecutor;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.ISystemTask;
import com.torrazo.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the ISystemFilesystem interface. The root node holds one
 * child node for each well-known location and carries the core interfaces
 * (console, executor, logger and the filesystem itself).
 */
public class SystemFilesystem implements ISystemFilesystem {

	/**
	 * Top-level node of the filesystem implementation.
	 */
	final private ISystemNode root;
	
	/**
	 * Pre-created root-level nodes representing well-known locations.
	 */
	final private Map<WellKnownLocation,ISystemNode> wellKnown;
	
	/**
	 * Creates a new file system using the given {@link ISystemConsole}
	 * object as the root Java interface object.
	 * 
	 * @param sc an uninitialized or initialized {@link ISystemConsole}
	 *         object.
	 */
	public SystemFilesystem(ISystemConsole sc) {
		RootSystemNode r = new RootSystemNode("/");
		// One console object serves as both the ISystemConsole and the ISystemExecutor of the
		// root.
		r.putInterface(ISystemConsole.class, sc);
		r.putInterface(ISystemExecutor.class, sc);
		if (sc instanceof IObservableExecutor) {
			r.putInterface(IObservableExecutor.class, (IObservableExecutor) sc);
		}
		
		Logger l = Logger.getLogger("com.torrazo.debug.core");
		r.putInterface(Logger.class, l);

        r.putInterface(ISystemFilesystem.class, this);
        
		// EnumMap iterates in declaration order, so the root's children follow the order of
		// WellKnownLocation.
		wellKnown = new EnumMap<WellKnownLocation, ISystemNode>(WellKnownLocation.class);
		for(WellKnownLocation loc : WellKnownLocation.values() ) {
			// Named by the constant, which is how RootSystemNode recognises and protects these
			// nodes.
			SystemNode node = new SystemNode(loc.name());
			wellKnown.put(loc, node);
			if (loc == WellKnownLocation.contributions) {
			    // add inital contribution branches here ...
			    ISystemNode commands = new SystemNode("commands");
			    ISystemNode services = new SystemNode("services");
			    ISystemNode scripting = new SystemNode("scripting");
			    node.addChild(commands);
			    node.addChild(services);
			    node.addChild(scripting);
			}
		}
		
		// addInitialChildren skips the well-known-location check; addChildren would reject these
		// very nodes with IllegalArgumentException.
		r.addInitialChildren(0, new ArrayList<ISystemNode>(wellKnown.values()));
		
		this.root = r;
	
	}
	
	public void addSystemNodeProviders() {
		Logger l = root.getInterface(Logger.class, IInterfaceContext.Route.THIS);
		Set<Class<? extends ISystemNodeProvider>> loaded = new HashSet<Class<? extends ISystemNodeProvider>>();
        // Monitoring plugin changes; registered before the providers run, so plugin nodes a
        // provider adds are installed by PluginHandler too.
        getConnectionPoint(WellKnownLocation.plugins).addNodeListener(new PluginHandler());
		for (ClassLoader loader : SystemConsole.getPluginClassLoaders()) {
			for(ISystemNodeProvider nodeProvider : Service.lookup(ISystemNodeProvider.class, loader)) {
				// A provider class already run for an earlier loader is skipped, so a class
				// visible through both loaders adds its nodes once.
				if (loaded.contains(nodeProvider.getClass())) continue; else loaded.add(nodeProvider.getClass());
				try {
					// A throwing provider is logged and the rest still run.
					nodeProvider.addInitialNodes(root);
				} catch (Throwable e) {
					l.log(Level.SEVERE, "Node provider "+nodeProvider.getClass().getCanonicalName()+" threw an exception", e);
				}  
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.internal.core.ISystemFilesystem#getConnectionPoint(
	 *              com.torrazo.systemconsole.internal.core.ISystemFilesystem.WellKnownLocation)
	 */
	@Override
	public ISystemNode getConnectionPoint(WellKnownLocation loc) {
		return wellKnown.get(loc);
	}
	
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.internal.core.ISystemFilesystem#getRoot()
	 */
	@Override
	public ISystemNode getRoot() {
		return root;
	}
	
	/**
	 * A null parent means the root. The search is depth-first: a node's name and aliases are
	 * tested before its subtree, and a whole subtree before the next sibling. Only getChildren()
	 * is walked, and name must not be null.
	 */
	@Override
	 public ISystemNode findDescendantByName(ISystemNode parent, String name) {
	     parent = parent==null?getRoot():parent;
	        for(ISystemNode n : parent.getChildren() ) {
	            // check for equality
	            if( name.equals(n.getName()) ) return n;
	            // check any aliases
	            if( n.getAliases().contains(name) ) return n;
	            // check down the heirarchy
	            ISystemNode search = findDescendantByName(n, name);
	            if (search != null) return search;
	        }
	        return null;
	 }
	
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.internal.core.ISystemFilesystem#findPath(java.lang.String)
	 */
	@Override
	public ISystemNode findPath(String path) {
	    return findPath(path, true);
	}

	@Override
    public ISystemNode findPath(String path, boolean followLinks) {
	    // Only absolute paths resolve; null or relative paths give null. "/plugins/foo" splits
	    // into [plugins, foo]. split drops a trailing slash, while "//" inside a path yields an
	    // empty segment.
	    if (path != null && path.startsWith("/")) {
	        if (path.equals("/")) return getRoot();
	        
	        String[] nodes = path.substring(1).split("/");
	        ISystemNode node = getRoot();
	        
	        for(int i = 0; i < nodes.length; i++) {
	            ISystemNode child = null;
	            // A node with children is searched directly and is never treated as a link. A
	            // childless node is followed through its own ISystemNode interface, and only when
	            // followLinks is set.
	            if (node.hasChildren()) {
	                child = node.getChildByName(nodes[i]);
	            }
	            else if (followLinks) {
	                ISystemNode link = node.getInterface( ISystemNode.class, IInterfaceContext.Route.THIS );
                    if( link != null ){
                        child = link.getChildByName(nodes[i]);
                    }
	            }
	            node = child;
	            // The first missing segment ends the walk, and null is returned.
	            if (node == null) break;
	        }
	        
	        return node;
	    }
	    return null;
    }
	
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.internal.core.ISystemFilesystem#findDescendantsByType(
		 *     com.torrazo.systemconsole.internal.core.ISystemNode, java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Collection<ISystemNode> findDescendantsByType(ISystemNode parent, Class type) {
		if (parent==null) parent = getRoot();
		NodeFinder finder = new NodeFinder();
		finder.find(parent, type);
		return finder.getNodes();		
	}
	
	/**
	 * Top-level node in the system console filesystem. It cannot be renamed or
	 * re-parented, and its well-known location children cannot be added or removed.
	 */
	static class RootSystemNode extends SystemNode {

		RootSystemNode( String name ) {
			super(name);
		}
		
		/* (non-Javadoc)
		 * @see com.torrazo.systemconsole.internal.core.SystemNode#setName(java.lang.String)
		 */
		public void setName(String name) {
			throw new UnsupportedOperationException();
		}
		
		/* (non-Javadoc)
		 * @see com.torrazo.systemconsole.internal.core.SystemNode#setParent(
		 *          com.torrazo.systemconsole.internal.core.ISystemNode)
		 */
		public void setParent(ISystemNode parent) {
			throw new UnsupportedOperationException();
		}
		
		void addInitialChildren(int index, List<ISystemNode> c) {
			// if we add well-known locations, don't complain ...
			super.addChildren(index, c);
		}
		
		/* (non-Javadoc)
		 * Prevents changes to the set of well-known locations.
		 * 
		 * @see com.torrazo.systemconsole.internal.core.ISystemNode#addChildren(int, java.util.List)
		 */
		public void addChildren(int index, List<ISystemNode> c) {
			failIfChangingWellKnownLocation(c);
			super.addChildren(index, c);
		}
		
		/* (non-Javadoc)
		 * Prevents changes to the set of well-known locations.
		 * 
		 * @see com.torrazo.systemconsole.internal.core.ISystemNode#removeChildren(java.util.List)
		 */
		public void removeChildren( List<ISystemNode> c ) {
			failIfChangingWellKnownLocation(c);
			super.removeChildren(c);
		}

		/**
		 * Checks the whole list before anything changes, throwing IllegalArgumentException if any
		 * node's name matches a WellKnownLocation constant.
		 */
		private void failIfChangingWellKnownLocation(List<ISystemNode> c) {
			for(ISystemNode n : c) {
				if( Utilities.valueOf(WellKnownLocation.class, n.getName()) != null ) {
					throw new IllegalArgumentException();
				}
			}
		}
	}
	
	/**
	 * Helper class used to locate nodes by interface types. Also detects cycles
	 * in case a filesystem link was created between a node and one
	 * of it's own parents (this would cause a problem for a naive search).
	 */
	static class NodeFinder {

		private final List<ISystemNode> nodes = new ArrayList<ISystemNode>();
		private final List<ISystemNode> stack = new ArrayList<ISystemNode>();
		
		/**
		 * Find the given node in the descendants of the given parent.
		 * @param n current nodes searching down the heirarchy
		 * @param type the required type of the target node
		 */
		void find(ISystemNode n, @SuppressWarnings("rawtypes") Class type) {
			// Skipping nodes on the current path breaks cycles made by links back to an ancestor;
			// skipping found nodes keeps each result once.
			if (stack.contains(n) || nodes.contains(n)) {
				return;
			}
			
			stack.add(n);
			List<ISystemNode> children = n.getChildren();
			if (!children.isEmpty()) {
				for(ISystemNode c : children ) {
					find(c, type);
				}
			}
			else {
				// using IInterfaceContext.Route.THIS to avoid a round of recursion down
				// the tree or redirected filesystem tree.
				ISystemNode link = n.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
				if (link != null) {
					find(link, type);
				}
			}
			// Tested after the children, so results are in post-order, with descendants before
			// their ancestors. contains compares Class objects, so only nodes listing exactly this
			// type match, not subtypes.
			if(n.getAvailableInterfaces().contains(type)) {
				// adds to the end of the list
				nodes.add(n);
			} 
			// Pops this node once its subtree is done, so only the current path stays on the
			// stack.
			stack.remove(stack.size()-1);
		}

		Collection<ISystemNode> getNodes() {
			return nodes;
		}
		
	} 
	
	/*
     * Handles plugin enabling/disabling.
     */
    class PluginHandler implements ISystemPlugin.IPluginListener, ISystemNode.INodeListener {

        @Override
        public void pluginDisabled(final ISystemPlugin plugin) {
            ISystemNode plugins = getConnectionPoint(WellKnownLocation.connections);
            ISystemExecutor exec = plugins.getInterface(ISystemExecutor.class);
            final Logger l = plugins.getInterface(Logger.class);

            l.info( "Disabling plugin: " + plugin.getName() );
            Runnable r = new SystemTask(TaskPriority.STARTUP) {
                public void run() {
                    try {
                        plugin.uninstall( root.getInterface( ISystemConsole.class ) );
                    } catch (Exception e) {
                        l.log( Level.SEVERE, e.getLocalizedMessage(), e );
                    }
                }
            };
            // Uninstalling runs inline on the event thread and is queued otherwise, so it always
            // happens on that thread. Only Exceptions are logged; Errors escape the task.
            if( exec.isEventThread() ) {
                r.run();
            } else {
            	exec.addTask( (ISystemTask) r );
            }
        }
        
        @Override
        public void pluginEnabled(final ISystemPlugin plugin) {
            ISystemNode plugins = getConnectionPoint(WellKnownLocation.connections);
            ISystemExecutor exec = plugins.getInterface(ISystemExecutor.class);
            final Logger l = plugins.getInterface(Logger.class);
            
            l.fine( "Enabling plugin: " + plugin.getName() );
            Runnable r = new SystemTask(TaskPriority.STARTUP) {
                public void run() {
                    try {
                        plugin.install( root.getInterface( ISystemConsole.class ) );
                    } catch (Exception e) {
                        l.log( Level.SEVERE, e.getLocalizedMessage(), e );
                    }
                }
            };
            // As in pluginDisabled, install runs on the event thread, either inline or queued.
            if( exec.isEventThread() ) {
                r.run();
            } else {
            	exec.addTask((ISystemTask) r );
            }
        }

        @Override
        public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
            // Each added plugin gets this handler as its listener, so later enable and disable
            // changes reach it. The plugin is installed now only if it is already enabled.
            for(ISystemNode n : added) {
                ISystemPlugin plugin = n.getInterface(ISystemPlugin.class);
                if(plugin != null){
                    plugin.addPluginListener(this);
                    if(plugin.getEnabled()){
                        pluginEnabled(plugin);
                    }
                }
            }
        }

        @Override
        public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
            // The listener is detached first, then an enabled plugin is uninstalled.
            for(ISystemNode n : removed) {
                ISystemPlugin plugin = n.getInterface(ISystemPlugin.class);
                if(plugin != null){
                    plugin.removePluginListener(this);
                    if(plugin.getEnabled()){
                        pluginDisabled(plugin);
                    }
                }
            }
        }
        
    }
	
}
