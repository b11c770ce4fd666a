/*
 * Keeps a console's virtual filesystem and runs its work on an executor thread named
 * "SystemConsoleEventThread". Starting queues a plugin discovery task before the executor starts.
 * That task builds a list of class loaders, with a plugin loader cached in a static field over the
 * jars in the user's plugins directory. For each loader it adds the found providers, sorted by
 * name, under the filesystem's plugins connection point. Stopping first closes every open channel
 * service on each board connection, then stops the executor.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IBoardConnection;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemConsole extends SystemExecutor implements ISystemConsole
{

	private final ISystemFilesystem vfs;
	private List<Throwable> initProblems;

	public static final String SYSTEM_CONSOLE_USER_DIRECTORY= "system_console";

	public SystemConsole()
	{
		super("SystemConsoleEventThread");
		// Called from the constructor, so an override runs before the subclass's own field
		// initializers have run.
		this.vfs= createFilesystem();

	}

	protected ISystemFilesystem createFilesystem()
	{
		return new SystemFilesystem(this);
	}

	@Override
	public ISystemFilesystem getVirtualFilesystem()
	{
		return this.vfs;
	}

	/**
	 * Runs on every start call, so each start queues one more discovery task.
	 */
	protected void addStartupTasks()
	{
		addTask(new PluginDiscovery());
	}

	@Override
	public Collection<IBoardConnection> getBoardConnections()
	{
		// Children that do not offer IBoardConnection are skipped, and the result is a read-only
		// view of a fresh list built on each call.
		List<IBoardConnection> connections= new LinkedList<IBoardConnection>();
		ISystemFilesystem fs= getVirtualFilesystem();
		final ISystemNode connectionsNode= fs
				.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
		for (ISystemNode cn : connectionsNode.getChildren())
		{
			IBoardConnection connection= cn.getInterface(IBoardConnection.class);
			if (connection != null)
			{
				connections.add(connection);
			}
		}
		return Collections.unmodifiableList(connections);
	}

	@Override
	public void start(boolean block) throws Exception
	{
		// Tasks are queued before the executor starts, so discovery is waiting when the event
		// thread begins.
		addStartupTasks();
		super.start(block);
	}

	@Override
	public void stop()
	{
		for (IBoardConnection connection : getBoardConnections())
		{
			for (IChannelService service : connection.getChannels(IChannelService.class))
			{
				// Each close is guarded on its own, so one failing service is logged and the rest
				// are still closed before the executor stops.
				try
				{
					if (service.isOpen()) service.close();
				}
				catch (Throwable t)
				{
					Logger logger= Logger.getLogger("com.torrazo.debug.core");
					logger.log(Level.WARNING, "Problem closing channel service: " + service, t);
				}
			}
		}
		super.stop();
	}

	protected void addStartupProblem(Throwable t)
	{
		// The list is created on the first problem, so it stays null when startup has none.
		if (this.initProblems == null)
		{
			this.initProblems= new LinkedList<Throwable>();
		}
		this.initProblems.add(t);
	}

	/**
	 * Set only when at least one jar URL was collected and the loader was built; otherwise it
	 * stays null and the directory is rescanned on each call.
	 */
	private static ClassLoader pluginLoader= null;

	static List<ClassLoader> getPluginClassLoaders()
	{

		if (SystemConsole.pluginLoader == null)
		{
			List<URL> urls= new ArrayList<URL>();

			for (String f : AltFile.readDirectory(Utility.getHomeDir() + File.separator + SYSTEM_CONSOLE_USER_DIRECTORY
					+ File.separator + "plugins" + File.separator))
			{
				// The extension check ignores case, so "A.JAR" counts as a plugin.
				if (f.toLowerCase().endsWith(".jar"))
				{
					logInfo("Found plugin " + AltFile.getName(f));
					File file= new File(f);
					try
					{
						urls.add(file.toURI().toURL());
					}
					catch (MalformedURLException e)
					{
					}
				}
			}
			if (!urls.isEmpty())
			{
				try
				{
					SystemConsole.pluginLoader= new URLClassLoader(urls.toArray(new URL[urls.size()]),
							SystemConsole.class.getClassLoader());
				}
				catch (Throwable t)
				{
					SystemConsole.logSevere("error found while loading " + urls.toString(), t);
				}
			}
		}
		final List<ClassLoader> loaders= new ArrayList<ClassLoader>();
		// The null entry always comes first, so providers found through it are added before any
		// from the plugin loader.
		loaders.add(/* class loader */null);
		if (SystemConsole.pluginLoader != null)
		{
			loaders.add(SystemConsole.pluginLoader);
		}
		return loaders;
	}

	protected class PluginDiscovery extends SystemTask
	{
		protected PluginDiscovery()
		{
			super(TaskPriority.STARTUP);
		}

		@Override
		public void run()
		{
			Logger logger= Logger.getLogger("com.torrazo.debug.core");
			logger.log(Level.FINER, "Initiating plugin discovery");
			for (ClassLoader loader : getPluginClassLoaders())
			{
				try
				{
					// A failure for one loader is logged, and the loop goes on to the next loader.
					Iterable<SystemPluginProvider> knownProviders= SystemPluginProvider.knownProviders(loader);
					loadPlugins(logger, knownProviders);
				}
				catch (Throwable t)
				{
					logSevere("error found while loading " + loader, t);
				}
			}
			logger.log(Level.FINER, "Finished plugin discovery");
			logger.info("Finished initialization");
		}

		void loadPlugins(Logger logger, Iterable<SystemPluginProvider> providers)
		{
			final Properties props= getProperties();
			final ISystemNode plugins= getConnectionPoint();

			// collect list of providers from discovery
			HashMap<String, SystemPluginProvider> providersByName= new HashMap<String, SystemPluginProvider>();
			for (SystemPluginProvider provider : providers)
			{
				// Providers with the same name collapse to the last one seen.
				providersByName.put(provider.getName(), provider);
			}
			// collect names, and sort them
			ArrayList<String> providerNames= new ArrayList<String>(providersByName.keySet());
			// Sorting makes nodes get added in name order, e.g. "alpha" before "beta", whatever
			// order discovery returned.
			Collections.sort(providerNames);

			// create plugin nodes with the providers
			for (String pluginName : providerNames)
			{
				SystemPluginProvider plugin= providersByName.get(pluginName);
				try
				{
					List<ISystemNode> pluginsChildren= plugins.getChildren();
					// A name that already has a node is skipped, so on a later run, or for a
					// second loader, the first provider added under that name is kept.
					if (plugins.getChildByName(plugin.getName()) == null)
					{

						// apply the plugin's enabled setting if the root properties list it
						if (props != null)
						{
							String prop= props.getProperty(plugin.getName());
							if (prop != null)
							{
								// Boolean.valueOf gives true only for "true" in any case; any
								// other value, such as "yes", disables the plugin.
								Boolean enabled= Boolean.valueOf(prop);
								plugin.setEnabled(enabled);
							}
						}

						// Inserting at the child count taken before the check appends the plugin
						// after the existing children.
						plugins.addChildren(pluginsChildren.size(), Collections.singletonList(plugin));

						logger.fine("Discovered plugin: " + plugin.getName());

						// create a link to allow registering the plugin as a service
						ServiceManager.addServiceInstanceLink(plugin, ISystemPlugin.class);
					}
				}
				catch (Throwable t)
				{
					// The problem is recorded and logged, and the loop goes on with the next
					// provider.
					addStartupProblem(t);
					String message= "Exception thrown trying to load plugin provider " + plugin.getName();
					if (t.getMessage() != null)
					{
						message+= ": " + t.getMessage();
					}
					logger.log(Level.SEVERE, message, t);
				}

			}
		}

		protected Properties getProperties()
		{
			final ISystemFilesystem fs= SystemConsole.this.getVirtualFilesystem();
			final ISystemNode root= fs.getRoot();
			// May return null when the root has no Properties, which loadPlugins checks for.
			return root.getInterface(Properties.class);
		}

		protected ISystemNode getConnectionPoint()
		{
			final ISystemFilesystem fs= SystemConsole.this.getVirtualFilesystem();
			final ISystemNode plugins= fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins);
			return plugins;
		}
	}

	public static void logSevere(String string, Throwable t)
	{
		Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, string, t);
	}

	public static void logInfo(String string)
	{
		Logger.getLogger("com.torrazo.debug.core").log(Level.INFO, string);
	}

	public static void logFine(String string)
	{
		// Logs with no throwable attached.
		logFine(string, null);
	}

	public static void logFine(String string, Throwable t)
	{
		Logger.getLogger("com.torrazo.debug.core").log(Level.FINE, string, t);
	}

	public static void logWarning(String string)
	{
		Logger.getLogger("com.torrazo.debug.core").log(Level.WARNING, string);
	}

	public static String getUserDirectory()
	{
		return Utility.getHomeDir() + File.separator + SystemConsole.SYSTEM_CONSOLE_USER_DIRECTORY;
	}
}
