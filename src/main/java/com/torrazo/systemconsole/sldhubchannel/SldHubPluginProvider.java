package com.torrazo.systemconsole.sldhubchannel;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.util.ArrayList;

public class SldHubPluginProvider extends SystemPluginProvider implements ISystemNodeProvider {

     private boolean installed = false;
     private SldHubServiceManager serviceManager;


	@Override
	public void install(ISystemConsole sys) throws Exception {
          // Repeat calls do nothing, so only one service manager is created per install.
          if(!installed){
               installed = true;
               // install the service manager
               serviceManager = new SldHubServiceManager( sys ) ;

               serviceManager.install();
               
          }
     }

    /**
     * Returns whether this plugin is installed.
     * @return true if installed, false if not.
     */
    @Override
    public boolean isInstalled(){
         return this.installed;
    }

    /**
     * Removes this plugin from the System Console.
     * @param sys The System Console that this plugin is being uninstalled from.
     */
    @Override
    public void uninstall(ISystemConsole sys) throws Exception {
         // The flag is cleared only after uninstall returns, so a failing uninstall leaves the
         // plugin marked installed.
         if(this.installed) {
              serviceManager.uninstall();
              installed = false;
         }
    }

    /** Installs the startup services onto the filesystem of the given root.
     * @param filesystemRoot The root of the filesystem that is being started up.
     */
    @Override
    public void addInitialNodes(ISystemNode filesystemRoot){
         // The list is empty, so the startup install call receives an empty class array and adds
         // no services.
         ArrayList<Class<?>> s = new ArrayList<Class<?>>();
	      ServiceManager.installServicesAtStartup(filesystemRoot.getInterface(ISystemFilesystem.class),
		      s.toArray(new Class[0]));
    }
     
}
