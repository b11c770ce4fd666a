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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Filesystem implementation for the system console.  Constructs the initial filesystem from ISystemNodeProvider 
 * services and registers for IPluginListeners on any plugins in the /plugins folder.  When plugins are 
 * enabled or disabled they are installed or uninstalled.
 *
 */
public class SystemFilesystem implements ISystemFilesystem {
    private final ISystemNode root = new SystemNode("/");

    /**
     * Interfaces are put on the root before any provider runs, so providers can find the console,
     * executor and logger through the filesystem.
     */
    public SystemFilesystem(ISystemConsole console) {
        // put system-level interfaces on the root
        // required to make the (important) interfaces available via lookups into the filesystem
        root.putInterface(ISystemConsole.class, console);
        root.putInterface(ISystemExecutor.class, console);
        if (console instanceof IObservableExecutor)
            root.putInterface(IObservableExecutor.class, (IObservableExecutor) console);
        Logger logger = Logger.getLogger("com.torrazo.debug.core");
        root.putInterface(Logger.class, logger);
        root.putInterface(ISystemFilesystem.class, this);
                
        // construct an empty node for each location
        List<ISystemNode> locs = new LinkedList<ISystemNode>();
        // Well-known folders are created in enum order and all added to the root in one call; only
        // contributions gets the fixed commands, services and scripting children.
        for (WellKnownLocation loc : ISystemFilesystem.WellKnownLocation.values()) {
            SystemNode node = new SystemNode(loc.name());
            locs.add(node);
            // now fill the contributions hierarchy with empty nodes for well-known contributions locations
            if( loc == ISystemFilesystem.WellKnownLocation.contributions) {
                ISystemNode commands = new SystemNode("commands");
                ISystemNode services = new SystemNode("services");
                ISystemNode scripting = new SystemNode("scripting");
                node.addChild(commands);
                node.addChild(services);
                node.addChild(scripting);
            }
        }
        
        // add the well known folders to the root
        root.addChildren(0, locs);

        // add a listener to the plugins folder so we can hook up the enable/disable of the plugin as it arrives
        ISystemNode plugins = this.getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins);
        // Added before the initial providers run, so plugins placed during startup are installed
        // through this handler too.
        plugins.addNodeListener(new PluginHandler());

        // now load the nodes from the ISystemNodeProvider services
        // this builds the initial filesystem structure
        Set<Class<? extends ISystemNodeProvider>> loaded = new HashSet<Class<? extends ISystemNodeProvider>>();
        // The same provider class can be found through several plugin class loaders; the first
        // loader to return it wins and later copies are skipped.
        for (ClassLoader loader : SystemConsole.getPluginClassLoaders()) {
            for (ISystemNodeProvider nodeProvider : Service.lookup(ISystemNodeProvider.class, loader)) {
                // don't load node providers whose class was already loaded from another class loader
                if (loaded.contains(nodeProvider.getClass())) continue;
                loaded.add(nodeProvider.getClass());
                // Throwable is caught so one failing provider does not stop the others or the
                // constructor.
                try {
                    nodeProvider.addInitialNodes(root);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Node provider " + nodeProvider.getClass().getCanonicalName()
                                    + " threw an exception", e);
                }
            }
        } 
    }

    /**
     * Only direct children of the root are searched; returns null when no folder has that name.
     */
    public ISystemNode getConnectionPoint(WellKnownLocation loc) {
        for (ISystemNode n : root.getChildren()) {
            if (loc.name().equals(n.getName())) return n;
        }
        return null;
    }
    
    public ISystemNode getRoot() {
        return root;
    }

    /**
     * Depth-first and pre-order: a node's own name or aliases are checked before its children, and
     * the first match in child order is returned; a null parent means the root.
     */
    public ISystemNode findDescendantByName(ISystemNode parent, String name) {
        parent = parent == null ? getRoot() : parent;
        for (ISystemNode n : parent.getChildren()) {
            if (name.equals(n.getName()))
                return n;
            if( n.getAliases().contains(name))
                return n;
            ISystemNode search = findDescendantByName(n, name);
            if (search != null)
                return search;
        }
        return null;
    }

    public ISystemNode findPath(String path) {
        return findPath(path, true);
    }
    
    /**
     * "/plugins/foo" splits to ["plugins", "foo"]; a trailing slash adds nothing because split
     * drops trailing empty strings. A link is followed only from a node with no children, and its
     * children are searched, not the link node itself.
     */
    public ISystemNode findPath(String path, boolean followLinks) {
        if (path == null || !path.startsWith("/"))
            return null;
        if (path.equals("/"))
            return getRoot();
        String nodes[] = path.substring(1).split("/");
        ISystemNode node = getRoot();
        for(int i = 0; i < nodes.length; ++i) {            
            ISystemNode child = null;
            if( node.hasChildren()) {
                // hierarchical node (use the children as they are)
                child = node.getChildByName(nodes[i]);
            } else if( followLinks ){
                // no children -> is the node a link to some other node in the filesystem?
                ISystemNode link = node.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
                if(link != null) {
                    child = link.getChildByName(nodes[i]);
                }
            }
            node = child;
            // Any missing segment ends the walk with null rather than an exception.
            if(node == null) {
                break;
            }
        }
        return node;
    }

    public Collection<ISystemNode> findDescendantsByType(ISystemNode parent, Class type) {
        if(parent == null) {
            parent = getRoot();
        }
        NodeFinder finder = new NodeFinder();
        finder.find( parent, type);
        return finder.getNodes();
    }

    /**
     * Single use: results collect across calls. The stack holds the nodes on the current path, so
     * a link back to an ancestor cannot loop.
     */
    static class NodeFinder {
        private final List<ISystemNode> nodes = new ArrayList<ISystemNode>();
        private final List<ISystemNode> stack = new ArrayList<ISystemNode>();

        void find(ISystemNode n, Class<?> type) {
            // skip nodes that are already being visited or already found (to prevent infinite loops)
            if( stack.contains(n) || nodes.contains(n)) return;
            stack.add(n);
            // follow children, or the linked node when there are no children
            List<ISystemNode> children = n.getChildren();
            if(!children.isEmpty()) {
                for (ISystemNode c : children) {
                    find(c, type);
                }
            } else {
                // no children -> is the node a link to some other node in the filesystem?
                ISystemNode link = n.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
                if(link != null) {
                    find(link, type);
                }
            }
            // Checked after the descendants, so matches are listed in post-order, and only exact
            // membership of the type counts.
            if( n.getAvailableInterfaces().contains(type)) {
                nodes.add(n);
            }
            stack.remove(stack.size()-1); // pop the last element
        }

        Collection<ISystemNode> getNodes() {
            return nodes;
        }
    }
    
    /**
     * Install and uninstall run as STARTUP tasks; on the event thread they run at once, elsewhere
     * they are queued and the call returns without waiting.
     */
    class PluginHandler implements ISystemPlugin.IPluginListener, ISystemNode.INodeListener {

        public void pluginDisabled(final ISystemPlugin plugin) {
            ISystemNode plugins = SystemFilesystem.this
                            .getConnectionPoint(WellKnownLocation.connections);
            ISystemExecutor exec = plugins.getInterface(ISystemExecutor.class);
            final Logger logger = plugins.getInterface(Logger.class);
            logger.info("Disabling plugin: " + plugin.getName());
            ISystemTask task = new SystemTask(TaskPriority.STARTUP) {
                public void run() {
                    try {
                        plugin.uninstall(root.getInterface(ISystemConsole.class));
                    } catch (Exception e) {
                        // the plugin broke...
                        logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
                    }
                }
            };
            SystemExecutor.addTaskIfNecessary(exec, task);
        }

        public void pluginEnabled(final ISystemPlugin plugin) {
            ISystemNode plugins = SystemFilesystem.this
                            .getConnectionPoint(WellKnownLocation.connections);
            ISystemExecutor exec = plugins.getInterface(ISystemExecutor.class);
            final Logger logger = plugins.getInterface(Logger.class);
            logger.fine("Enabling plugin: " + plugin.getName());
            ISystemTask task = new SystemTask(TaskPriority.STARTUP) {
                public void run() {
                    try {
                        plugin.install(root.getInterface(ISystemConsole.class));
                    } catch (Exception e) {
                        // the plugin broke...
                        logger.log(Level.SEVERE,
                                        e.getLocalizedMessage(), e);
                    }
                }
            };
            SystemExecutor.addTaskIfNecessary(exec, task);
        }

        public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
            for(ISystemNode n : added) {
                ISystemPlugin plugin = n.getInterface(ISystemPlugin.class);
                if(plugin != null) {
                    // The listener is registered before the enabled check, so an already enabled
                    // plugin is installed now and later toggles are still reported.
                    plugin.addPluginListener(this);
                    if( plugin.getEnabled()) {
                        pluginEnabled(plugin);
                    }
                }
            }
        }

        public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
            for(ISystemNode n : removed) {
                ISystemPlugin plugin = n.getInterface(ISystemPlugin.class);
                if(plugin != null) {
                    // A plugin removed while enabled is uninstalled; a disabled one only loses the
                    // listener.
                    plugin.removePluginListener(this);
                    if( plugin.getEnabled()) {
                        pluginDisabled(plugin);
                    }
                }
            }
        }
    }
}
