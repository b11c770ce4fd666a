/*
 * Runs the system console on an executor thread named "SystemConsoleEventThread" and owns its
 * virtual filesystem, which is built and populated by node providers during construction. start
 * queues a PluginDiscovery task ahead of the executor's own start; that task loads plugin
 * providers from each class loader in sorted name order and attaches them under the plugins
 * location. stop closes every open channel service found under connections before stopping the
 * executor. Plugin class loaders are computed once and cached in a static field shared by
 * discovery and the filesystem's node-provider lookup.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IBoardConnection;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.utilities.AltFile;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The System Console. Plugins are discovered when {@link SystemConsole#start}
 * is called.
 */
public class SystemConsole extends SystemExecutor implements ISystemConsole {

	private final ISystemFilesystem vfs;
	/**
	 * Created lazily by addStartupProblem, so it stays null when startup had no problems.
	 */
	private List<Throwable> initProblems;
	
	public static final String SYSTEM_CONSOLE_USER_DIRECTORY = "system_console";
	
	/**
	 * Builds a new uninitialized System Console
	 */
	public SystemConsole() {
		super("SystemConsoleEventThread");
		SystemFilesystem fs = new SystemFilesystem(this);
		// Assigned before node providers run, so a provider reaching this console through the root
		// node already sees a non-null filesystem.
		this.vfs = fs;
		fs.addSystemNodeProviders();
	}
	
	public ISystemFilesystem getVirtualFilesystem() {
		return vfs;
	}
	
	/**
	 * Children of the connections node that do not offer IBoardConnection are skipped; the result
	 * is a read-only snapshot, not a live view.
	 */
	public java.util.Collection<IBoardConnection> getBoardConnections() {
		List<IBoardConnection> connections = new LinkedList<IBoardConnection>();
		ISystemNode connectionsNode = vfs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
		for (ISystemNode cn : connectionsNode.getChildren()) {
			IBoardConnection connection = cn.getInterface(IBoardConnection.class);
			if (connection != null)
				connections.add(connection);
		}
		return Collections.unmodifiableList(connections);
	}

	/**
	 * Registers the startup tasks.
	 */
	protected void addStartupTasks() {
		addTask(new PluginDiscovery());
	}
	
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.internal.core.SystemExecutor#start()
	 */
	@Override
	public void start(boolean block) throws Exception {
		// Each call to start queues another discovery task; loadPlugins skips names already
		// present, so repeated discovery adds no duplicate plugin nodes.
		addStartupTasks();
		super.start(block);
	}
	
	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.internal.core.SystemExecutor#stop()
	 */
	@Override
	public void stop() {
        // Find all the live Channel Services in the vfs, and close them.
        ChannelServiceFinder csf = new ChannelServiceFinder();
        csf.findChannelServices(vfs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections));
        
        for (IChannelService service : csf.channelServices) {
            try {
            	// Only open services are closed, and a failure on one is logged so the rest are
            	// still closed.
            	if (service.isOpen()) {
            		service.close();
            	}
            } catch(Throwable t) {
                Logger l = Logger.getLogger("com.torrazo.debug.core");
                l.log(Level.WARNING, "Problem closing channel service: "+service, t);
            }
        }
		// Runs after the channels are closed, so the executor is still running while services shut
		// down.
		super.stop();
	}
	
	static class ChannelServiceFinder {
	    /**
	     * A LinkedHashSet keeps one entry per service instance even when several nodes expose it,
	     * and closes them in discovery order.
	     */
	    final Set<IChannelService> channelServices = new LinkedHashSet<IChannelService>();
	    
	    public void findChannelServices(ISystemNode node) {
	        for(Class<?> k : node.getAvailableInterfaces()) {
	            if( IChannelService.class.isAssignableFrom( k ) ) {
	                IChannelService iface = 
	                        node.getInterface( (Class<? extends IChannelService>) k, IInterfaceContext.Route.THIS );
	                channelServices.add(iface);
	            }
	        }
	        for(ISystemNode c : node.getChildren()) {
	            findChannelServices(c);
	        }
	    }
	}
	
	protected void addStartupProblem(Throwable t) {
		if (initProblems == null) {
			initProblems = new LinkedList<Throwable>();
		}
		initProblems.add(t);
	}
	
	/**
	 * Discovers plugins in both known locations: within the Java
	 * package and in the user's home directory.
	 */
	protected class PluginDiscovery extends SystemTask {
		
		protected PluginDiscovery() {
			super(TaskPriority.STARTUP);
		}
		
		
		public void run() {
	        Logger l = Logger.getLogger("com.torrazo.debug.core");
	        l.log(Level.FINER, "Initiating plugin discovery");

	        // Find and add any plugins we can find.
	        for (ClassLoader loader : getPluginClassLoaders()) {
		        try {
		            // A failure for one loader is logged and the next loader is still tried.
		            Iterable<SystemPluginProvider> providers = SystemPluginProvider.knownProviders(loader);
		            loadPlugins(l, providers);
		        } catch (Throwable t) {
					logSevere("error found while loading " + loader, t);
		        }        	
			}

	        l.log(Level.FINER, "Finished plugin discovery");
	        l.info("Finished initialization");

		}

		/**
		 * Providers sharing a name collapse to the last one seen; for names "b", "a", "b" the map
		 * keeps a and the second b, loaded in order a then b.
		 */
		void loadPlugins(Logger l, Iterable<SystemPluginProvider> providers) {
			Properties props = getProperties();
			ISystemNode plugins = getConnectionPoint();  
	        // Load plugins in lexicographic order of their names.
	        HashMap<String, SystemPluginProvider> providersByName = new HashMap<String, SystemPluginProvider>();
	        for (SystemPluginProvider provider : providers) {
	        	providersByName.put(provider.getName(), provider);
	        }
	        ArrayList<String> providerNames = new ArrayList<String>(providersByName.keySet());
	        Collections.sort(providerNames);
	        
	        for (String pluginName : providerNames) {
				SystemPluginProvider plugin = providersByName.get(pluginName);
				try {
					List<ISystemNode> pluginsChildren = plugins.getChildren();
					// getChildByName also matches aliases, so a plugin whose name equals an
					// existing node's former name is skipped too.
					if (plugins.getChildByName(plugin.getName()) == null) {
						// Enable plugins
						if (props != null) {
							String prop =
									props.getProperty(plugin.getName());
							if (prop != null) {
								// Boolean.valueOf gives true only for "true" in any case; "yes" or
								// "1" disables the plugin.
								Boolean enabled = Boolean.valueOf(prop);
								plugin.setEnabled(enabled);
							}
						}
						// The enabled flag is set before insertion, so the plugins node's listener
						// sees the final state when the child is added.
						plugins.addChildren(pluginsChildren.size(),
						Collections.singletonList((ISystemNode)plugin));

						l.fine("Discovered plugin: " + plugin.getName());
						ServiceManager.addServiceInstanceLink(plugin,
								ISystemPlugin.class);
					}
				} catch (Throwable t) {
					// The failure is recorded and logged, and the remaining plugins are still
					// loaded.
					addStartupProblem(t);
					String message =
							"Exception thrown trying to load plugin provider "
									+ plugin.getName();
					if (t.getMessage() != null) {
						message += ": " + t.getMessage();
					}
					l.log(Level.SEVERE, message, t);
				}
			}
		}
		
		/**
		 * May return null when the root offers no Properties; loadPlugins then leaves each
		 * plugin's enabled flag unchanged.
		 */
		protected Properties getProperties() {
			ISystemFilesystem fs = getVirtualFilesystem();
			ISystemNode root = fs.getRoot();
			return root.getInterface(Properties.class);
		}

		protected ISystemNode getConnectionPoint() {
			ISystemFilesystem fs = getVirtualFilesystem();
			return fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins);
		}
	}

	/**
	 * Stays null when no jar is found, so the plugins directory is scanned again on each call
	 * until a jar appears.
	 */
	private static ClassLoader pluginLoader=null;
	
	static List<ClassLoader> getPluginClassLoaders() {
		if (pluginLoader==null) {
			List<URL> urls = new ArrayList<URL>();
	        List<String> plugins = AltFile.readDirectory(Utility.getHomeDir() + File.separator + SYSTEM_CONSOLE_USER_DIRECTORY + File.separator + "plugins" + File.separator);
	        for (String f : plugins) {
	        	// The check is case-insensitive, so "Tools.JAR" is accepted.
	        	if (f.toLowerCase().endsWith(".jar")) {
	        		logInfo("Found plugin " + AltFile.getName(f));
	        		File file = new File(f);
	        		
					try {
						urls.add(file.toURI().toURL());
					} catch (MalformedURLException e) {
					}
	        	}
	        }
	        if (urls.isEmpty()==false) {
				try {
					// The console's own loader is the parent, so plugin classes resolve the core
					// interfaces from it.
					pluginLoader = new URLClassLoader(urls.toArray(new URL[urls.size()])
							, SystemConsole.class.getClassLoader());
				} catch (Throwable t) {
					logSevere("error found while loading " + urls.toString(), t);
				}
	        }
		}
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        // The null entry always comes first, so callers look up providers with it before the jar
        // loader.
        loaders.add(null);
        if (pluginLoader != null) {
        	loaders.add(pluginLoader);
        }
        return loaders;
	}

	/**
	 * The logging helpers share the same logger name used elsewhere in the console core.
	 */
	public static void logSevere(String string, Throwable t) {
		Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, string, t);
	}

	public static void logInfo(String string) {
		Logger.getLogger("com.torrazo.debug.core").log(Level.INFO, string);
	}

	public static void logFine(String string) {
		logFine(string, null);
	}
	
	public static void logFine(String string, Throwable t) {
		Logger.getLogger("com.torrazo.debug.core").log(Level.FINE, string, t);
	}

	public static void logWarning(String string) {
		Logger.getLogger("com.torrazo.debug.core").log(Level.WARNING, string);
	}

	public static String getUserDirectory() {
	    // The same base directory under which getPluginClassLoaders looks for the plugins folder.
	    return Utility.getHomeDir() + File.separator + SYSTEM_CONSOLE_USER_DIRECTORY;
	}

}
