package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.internal.core.SystemNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Base class for Plugin modules which exist for a single session, rather than any arbitrary number of sessions.
 */
public abstract class SystemPluginProvider
   extends SystemNode
   implements ISystemPlugin
{
   /**
    * Simple ISystemNode providing an ISystemPlugin interface to self.
    */
   public SystemPluginProvider()
   {
      super(null);
      // Publishes itself as the ISystemPlugin, and its simple class name under String.class, on
      // its own node.
      putInterface(ISystemPlugin.class, this);
      putInterface(String.class, getClass().getSimpleName());
   }

   @Override
   public boolean getEnabled()
   {
      return enabled;
   }

   @Override
   public void setEnabled(boolean e)
   {
      // Every call notifies all listeners, even when the value is unchanged.
      enabled = e;
      // Notify listeners
      if (enabled)
      {
         for (final ISystemPlugin.IPluginListener l : listeners)
         {
            l.pluginEnabled(this);
         }
      }
      else
      {
         for (final ISystemPlugin.IPluginListener l : listeners)
         {
            l.pluginDisabled(this);
         }
      }
   }

   @Override
   public String getName()
   {
      // The fully qualified name, unlike the simple name stored under String.class in the
      // constructor.
      return getClass().getName();
   }

   @Override
   public void addPluginListener(ISystemPlugin.IPluginListener l)
   {
      listeners.add(l);
   }

   @Override
   public void removePluginListener(ISystemPlugin.IPluginListener l)
   {
      listeners.remove(l);
   }

   /**
    * Look up the known plugin providers.
    */
   public static Iterable<SystemPluginProvider> knownProviders()
   {
      // A null class loader is passed through as is; Service.lookup decides which loader that
      // means.
      return com.torrazo.service.Service.lookup(SystemPluginProvider.class, (ClassLoader)null);
   }

   /**
    * Look up the known plugin providers using the given class loader.
    */
   public static Iterable<SystemPluginProvider> knownProviders(ClassLoader loader)
   {
      return com.torrazo.service.Service.lookup(SystemPluginProvider.class, loader);
   }

   /**
    * Plugins start enabled, as ISystemPlugin.getEnabled requires.
    */
   private boolean enabled = true;

   private List<ISystemPlugin.IPluginListener> listeners = new LinkedList<ISystemPlugin.IPluginListener>();
}
