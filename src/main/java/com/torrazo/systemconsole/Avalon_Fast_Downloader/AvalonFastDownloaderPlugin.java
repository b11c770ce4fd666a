package com.torrazo.systemconsole.Avalon_Fast_Downloader;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.util.Collection;

public class AvalonFastDownloaderPlugin extends SystemPluginProvider
{

ISystemConsole sysc;
private boolean installed;

/**
 * Called when the plugin is installed.  Can reference the SystemConsole but should not
 * connect to the filesystem nor enumerate the critical SLD Hubs yet.
 * 
 * This is the good place to create any event listeners you might need on the filesystem, or the device.
 */
@Override
public void install(ISystemConsole sys) throws Exception{
  // Set before discovery is queued, so it stays true even if execute throws.
  installed=true;
  sysc = sys;
  sysc.execute(new DeviceDiscovery());   // device discovery is handed to the console rather than run during installation
}

@Override
public boolean isInstalled(){
  return installed;
}

/** Called when the plugin is uninstalled. */
@Override public void uninstall(ISystemConsole sys) throws Exception{
  // Only the flag is cleared; sysc and any discovery already queued are left as they are.
  installed=false;
}

class DeviceDiscovery implements Runnable
{
  @Override
  public void run() {
    // Runs on whichever thread the console uses for execute, and looks for JTAG devices below the
    // connections location.
    ISystemFilesystem fs = sysc.getVirtualFilesystem();
    ISystemNode connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
    Collection<ISystemNode> devices = fs.findDescendantsByType(connections, IJtagDevice.class);
    for(ISystemNode devNode : devices) {
      Runnable task = new AvalonFastDownloaderSLDNodeDiscovery(devNode);
      // Each device is handled in turn on this thread; an exception from one stops the devices
      // after it.
      task.run();
    }
  }
}

}
