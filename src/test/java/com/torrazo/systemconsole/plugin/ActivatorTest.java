/*
 * Starts an OSGi framework from the first FrameworkFactory that ServiceLoader finds, with its
 * cache under target/osgi-cache cleared on first init. It runs the plug-in Activator against that
 * framework, starts the console it exposes, and prints the node tree and the plugins. It then
 * compares the names of the plugin nodes with the names of the known providers. Everything is
 * stopped before the assertions, so a failed check does not leave the framework running.
 */
package com.torrazo.systemconsole.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;

/**
 * The host's part of the Eclipse plug-in start, in an OSGi framework of its own.
 */
public class ActivatorTest
{
   @Test
   public void hostStartsTheConsoleAndListsItsNodesAndPlugins() throws Exception
   {
      Map<String, String> config = new HashMap<String, String>();
      config.put(Constants.FRAMEWORK_STORAGE, "target/osgi-cache");
      config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
      // iterator().next() throws NoSuchElementException when no framework implementation is on the
      // class path.
      Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
      framework.start();
      BundleContext context = framework.getBundleContext();
      Activator activator = new Activator();
      activator.start(context);

      ISystemConsole sysc = Activator.getSystemConsole();
      sysc.start(true);
      // Waits for the start tasks, so the plugins folder is filled before its children are read.
      sysc.waitForCurrentTasksToComplete();
      ISystemFilesystem fs = sysc.getVirtualFilesystem();
      ISystemNode plugins = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins);
      Activator.showNodes(fs.getRoot(), "");
      Activator.showPlugins(plugins);

      List<String> shown = new ArrayList<String>();
      for (ISystemNode plugin : plugins.getChildren())
         shown.add(plugin.getName());
      // A TreeSet sorts the provider names and drops duplicates. The plugin nodes must therefore
      // be listed in sorted order, with each name once.
      TreeSet<String> found = new TreeSet<String>();
      for (SystemPluginProvider provider : SystemPluginProvider.knownProviders())
         found.add(provider.getName());

      // Shuts down before asserting, and waits up to 10 seconds for the framework to stop.
      activator.stop(context);
      framework.stop();
      framework.waitForStop(10000);
      assertFalse(shown.isEmpty());
      assertEquals(new ArrayList<String>(found), shown);
   }
}
