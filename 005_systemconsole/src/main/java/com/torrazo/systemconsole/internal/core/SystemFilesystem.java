/*
 * Builds a tree of system nodes rooted at "/" and answers lookups on it. The constructor registers
 * the console, its executor role, a logger and this filesystem as interfaces on the root, then
 * creates one child node per WellKnownLocation value; contributions also gets commands, services
 * and scripting children. addSystemNodeProviders runs after construction: it puts a PluginHandler
 * on the plugins node and lets each discovered provider class add nodes. Lookups go by name or
 * alias, slash path, or supported interface, and a childless node can redirect through an
 * ISystemNode interface that acts as a link.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemFilesystem implements ISystemFilesystem {

	private final ISystemNode root;
	private final Map<WellKnownLocation, ISystemNode> wellKnown;
	
	public SystemFilesystem(ISystemConsole sc) 
	{
		RootSystemNode r = new RootSystemNode("/");
		this.root = r;
		
		root.putInterface(ISystemConsole.class, sc);
		root.putInterface(ISystemExecutor.class, sc);
		
		// IObservableExecutor is registered only when the console also implements it.
		if (sc instanceof IObservableExecutor) {
		    root.putInterface(IObservableExecutor.class, (IObservableExecutor)sc);
		}
		
		Logger l = Logger.getLogger("com.torrazo.debug.core");
		root.putInterface(Logger.class, l);
		root.putInterface(ISystemFilesystem.class, this);
		
		wellKnown = new EnumMap<WellKnownLocation, ISystemNode>(WellKnownLocation.class);
		
		// Each node is named after its enum constant, and RootSystemNode checks that same name
		// before allowing children to be added or removed.
		for (WellKnownLocation loc : WellKnownLocation.values()) 
		{
			SystemNode node = new SystemNode(loc.name());
			
			wellKnown.put(loc, node);
			
			if (loc == WellKnownLocation.contributions) {
				ISystemNode commands = new SystemNode("commands");
				ISystemNode services = new SystemNode("services");
		        ISystemNode scripting = new SystemNode("scripting");
				
				node.addChild(commands);
				node.addChild(services);
				node.addChild(scripting);
			}
		}
		
		// addInitialChildren skips the well-known name check that the public addChildren applies,
		// so this is the way the well-known nodes get attached.
		r.addInitialChildren(0, new ArrayList<ISystemNode>(wellKnown.values()));
	}

	/**
	 * Add class loaded services
	 */
    public void addSystemNodeProviders() 
    {
        Logger l = root.getInterface(Logger.class, IInterfaceContext.Route.THIS);
		// Records provider classes already handled, so a class found through more than one plugin
		// class loader gets addInitialNodes only once; the first loader in getPluginClassLoaders
		// order wins.
		Set<Class<? extends ISystemNodeProvider>> loaded = new HashSet<Class<? extends ISystemNodeProvider>>();
        
        // Register to listen for when the plugins list changes, so we can enable/disable the plugins as they are added/removed
        
        getConnectionPoint(WellKnownLocation.plugins).addNodeListener(new PluginHandler());
        
        // Only load the node providers from the loaders we are configured to use
        
        for (ClassLoader loader : SystemConsole.getPluginClassLoaders()) {
        	for (ISystemNodeProvider nodeProvider : Service.lookup(ISystemNodeProvider.class, loader)) {
        		if (loaded.contains(nodeProvider.getClass())) {
        			continue;
        		}
        		
        		loaded.add(nodeProvider.getClass());
        		
        		// A failing provider is logged and the loop moves on, so one bad provider does not
        		// stop the rest from adding their nodes.
        		try {
        		    nodeProvider.addInitialNodes(root);
        		}
        		catch (Throwable e) {
        		    l.log(Level.SEVERE, "Node provider " + nodeProvider.getClass().getCanonicalName() + " threw an exception", e);
        		}
        	}
        }
    }
    
	public ISystemNode getConnectionPoint(WellKnownLocation loc) 
	{
		return wellKnown.get(loc);
	}
	
	public ISystemNode getRoot() 
	{
		return root;
	}
	
	/**
	 * Depth-first, pre-order: each child is matched on its name and then its aliases before its
	 * own subtree is searched, so a match in an earlier branch wins over a later sibling. A null
	 * parent means the root, no match returns null, and links are not followed.
	 */
	public ISystemNode findDescendantByName(ISystemNode parent, String name) 
	{
		parent = parent == null ? getRoot() : parent;
		
		for (ISystemNode n : parent.getChildren())
		{
			if (name.equals(n.getName())) {
				return n;
			}
			else if (n.getAliases().contains(name)) {
                return n;
            }
			
			ISystemNode search = findDescendantByName(n, name);
			if (search != null) {
				return search;
			}
		}
		
		return null;
	}
	
	public ISystemNode findPath(String path) 
	{
		return findPath(path, true);
	}
	
	/**
	 * Only absolute paths resolve; "/" returns the root and "/plugins/x" takes the root's child
	 * "plugins", then that node's child "x". A missing segment makes the whole lookup return null.
	 */
	public ISystemNode findPath(String path, boolean followLinks) 
	{
		if (path == null || !path.startsWith("/")) {
			return null;
		}
		
		if (path.equals("/")) {
			return getRoot();
		}
		
		// split drops trailing empty strings, so "/a/" resolves like "/a", while "/a//b" produces
		// an empty segment that is looked up under the name "".
		String[] nodes = path.substring(1).split("/");

		ISystemNode node = getRoot();

		for (int i = 0; i < nodes.length; i++) {
			ISystemNode child = null;

			// A node with children is always searched by name; only a childless node can act as a
			// link, and only when followLinks is true.
			if (node.hasChildren()) {
				child = node.getChildByName(nodes[i]);
			} 
			else if (followLinks) {
				ISystemNode link = node.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
				if (link != null) {
					child = link.getChildByName(nodes[i]);
				}
			}

			// On a miss node becomes null, and that null is what the method returns.
			if ((node = child) == null) {
				break;
			}
		}
		
		return node;
	}
	
	/**
	 * A null parent means the root; results come back in NodeFinder order, with descendants and
	 * link targets ahead of the node itself.
	 */
	public Collection<ISystemNode> findDescendantsByType(ISystemNode parent, Class type) 
	{
		if (parent == null) {
		    parent = getRoot();
		}
		
		NodeFinder finder = new NodeFinder();
		finder.find(parent, type);	
		return finder.getNodes();
	}
	
	/**
	 * The root cannot be renamed or reparented, and its public child add and remove calls are
	 * checked against well-known names.
	 */
	static class RootSystemNode extends SystemNode 
	{
		RootSystemNode(String name) {
			super(name);
		}
		
		public void setName(String name) 
		{
			throw new UnsupportedOperationException();
		}
		
		public void setParent(ISystemNode parent) 
		{
			throw new UnsupportedOperationException();
		}
		
		void addInitialChildren(int index, List<ISystemNode> c) 
		{
			super.addChildren(index, c);
		}
		
		public void addChildren(int index, List<ISystemNode> c) 
		{
			failIfChangingWellKnownLocation(c);
			super.addChildren(index, c);
		}
		
		public void removeChildren(List<ISystemNode> c)
		{
			failIfChangingWellKnownLocation(c);
			super.removeChildren(c);
		}
		
		// Safety check to make sure we don't overwrite or remove any well-known locations
		
		private void failIfChangingWellKnownLocation(List<ISystemNode> c) 
		{
			// The whole list is checked before super is called, so a rejected list reaches no part
			// of the base add or remove.
			for (ISystemNode n : c) {
				if (Utilities.valueOf(WellKnownLocation.class, n.getName()) != null) {
					throw new IllegalArgumentException();
				}	
			}
		}
	}
	
	// Find all nodes that support the requested interface(s)
	
	static class NodeFinder 
	{
		/**
		 * nodes holds the matches in discovery order; stack holds the current recursion path.
		 */
		private final List<ISystemNode> nodes = new ArrayList<ISystemNode>();
		private final List<ISystemNode> stack = new ArrayList<ISystemNode>();
	
		void find(ISystemNode n, Class<?> type)
		{
			// Skipping nodes on the current path stops cycles formed through links, and skipping
			// matched nodes keeps duplicates out of the result; a non-matching node reached along
			// two paths is walked twice.
			if (stack.contains(n) || nodes.contains(n)) {
				return;
			}
			
			stack.add(n);
			
			List<ISystemNode> children = n.getChildren();
			
			if (!children.isEmpty()) {
				for (ISystemNode c : children) {
					find(c, type);
				}	
			}
			else {
				ISystemNode link = n.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
				if (link != null) {
					find(link, type);
				}
			}
			
			// The test comes after the subtree walk, so matching descendants are listed before
			// their ancestors.
			if (n.getAvailableInterfaces().contains(type)) {
				nodes.add(n);
			}
			
			// n is the last element here because every recursive call pushes and pops exactly
			// once.
			stack.remove(stack.size() - 1);
		}
		
		Collection<ISystemNode> getNodes() 
		{
			return nodes;
		}
	}
	
	class PluginHandler implements ISystemPlugin.IPluginListener, ISystemNode.INodeListener 
	{
		public void pluginDisabled(final ISystemPlugin plugin) {
			ISystemNode plugins = getConnectionPoint(WellKnownLocation.connections);
			ISystemExecutor exec = plugins.getInterface(ISystemExecutor.class);
			Logger l = plugins.getInterface(Logger.class);
			
			l.info("Disabling plugin: " + plugin.getName());
			final Logger fl = l;
			
			// The uninstall runs as a STARTUP-priority task, and any exception it throws is logged
			// rather than rethrown.
			ISystemTask r = new SystemTask(TaskPriority.STARTUP) {
				public void run() {
						try {
							plugin.uninstall(root.getInterface(ISystemConsole.class));
						} 
						catch (Exception e) {
							fl.log(Level.SEVERE, e.getLocalizedMessage(), e);
						}
				}
			};
			

			// On the event thread the task runs inline; from any other thread it is queued and
			// this method returns without waiting.
			if (exec.isEventThread()) {
				r.run();
			}
			else {
				exec.addTask(r);
			}
		}

		public void pluginEnabled(final ISystemPlugin plugin) {
			ISystemNode plugins = getConnectionPoint(WellKnownLocation.connections);
			ISystemExecutor exec = plugins.getInterface(ISystemExecutor.class);
			Logger l = plugins.getInterface(Logger.class);
			
			l.fine("Enabling plugin: " + plugin.getName());
			final Logger fl = l;
			
			// Same pattern as pluginDisabled, but it calls install and logs at fine level.
			ISystemTask r = new SystemTask(TaskPriority.STARTUP) {
				public void run() {
						try {
							plugin.install(root.getInterface(ISystemConsole.class));
						} 
						catch (Exception e) {
							fl.log(Level.SEVERE, e.getLocalizedMessage(), e);
						}
				}
			};
			

			if (exec.isEventThread()) {
				r.run();
			}
			else {
				exec.addTask(r);
			}
		}

		/**
		 * Each added node exposing ISystemPlugin gets this handler as its listener, and a plugin
		 * that is already enabled is installed straight away.
		 */
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			for (ISystemNode n : added) {
				ISystemPlugin plugin = n.getInterface(ISystemPlugin.class);
				if (plugin != null) {
					plugin.addPluginListener(this);
					if (plugin.getEnabled()) {
						pluginEnabled(plugin);
					}
				}
			}
		}

		/**
		 * The listener is removed first, then a plugin that is still enabled is uninstalled.
		 */
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			for (ISystemNode n : removed) {
				ISystemPlugin plugin = n.getInterface(ISystemPlugin.class);
				if (plugin != null) {
					plugin.removePluginListener(this);
					if (plugin.getEnabled()) {
						pluginDisabled(plugin);
					}
				}
			}
		}	
	}
}
