/*
 * Registers a memory-map factory with the system console when the plugin is installed. The factory
 * class is located by name in this provider's own package, instantiated reflectively, and
 * published under the memory-map factory interface. Uninstall clears that entry.
 */
package com.torrazo.systemconsole.internal.plugin.memory;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.plugin.memory.IMemoryMapFactory;

public class MemoryPluginProvider extends SystemPluginProvider 
{
  /**
   * The provider starts disabled, so the framework is expected to enable it before it is used.
   */
  public MemoryPluginProvider() {
    setEnabled(false);
  }

  @Override
  public void install(ISystemConsole sys) throws Exception {
    String classname = getClass().getName();
    int dotIndex = classname.lastIndexOf('.');
    // The result keeps the package prefix including the trailing dot, for example
    // "com.torrazo.systemconsole.internal.plugin.memory.SopcDocumentMemoryMapFactory".
    classname = classname.substring(0, dotIndex+1) + "SopcDocumentMemoryMapFactory";
    Class<?> factoryClass = Class.forName(classname);

    Object factory = factoryClass.newInstance();
    // The factory is registered only if it implements the interface, but installed is still set to
    // true either way.
    if (factory instanceof IMemoryMapFactory){
      IMemoryMapFactory mmf = (IMemoryMapFactory) factory;
      putInterface(IMemoryMapFactory.class, mmf);
    }

    installed = true;
  }

  @Override
  public boolean isInstalled() {
    return installed;
  }
  
  @Override
  public void uninstall(ISystemConsole sys) throws Exception 
  {
    // Putting null clears the registered factory.
    putInterface(IMemoryMapFactory.class, null);
    installed = false;
  }

  private boolean installed = false;
}
