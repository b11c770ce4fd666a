/*
 * A plugin provider, created disabled, that adds Nios II support to the debugger plugin. install
 * finds the debugger plugin under the plugins connection point and enables it every time. Only on
 * the first call does it insert a "Nios2" configuration at the front of the debugger's
 * configurations. That configuration carries the default debugger setup, the Nios2 stack maker and
 * the Nios2 assembler. uninstall does nothing, so installed stays true once set.
 */
package com.torrazo.systemconsole.internal.debugger.nios2;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.debugger.maker.IStackMaker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.debugger.Debugger;

import java.util.Collections;

public class Nios2Support extends SystemPluginProvider {

	private boolean installed = false;
	
	public Nios2Support() {
		try {
			// A failure to disable is only printed, and the object is still built.
			setEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void install(ISystemConsole sys) throws Exception {
    	ISystemFilesystem fs = sys.getVirtualFilesystem();
    	ISystemNode dbgNode = fs.findDescendantByName(fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins),Debugger.class.getName());
    	ISystemPlugin plugin =  dbgNode.getInterface(ISystemPlugin.class);
    	// Enabling happens before the installed check, so a repeat install enables the debugger
    	// again without adding a second configuration.
    	plugin.setEnabled(true);
    	// uninstall keeps the Nios2 configuration, so it is added on the first install only
    	if (installed)
    		return;
    	ISystemNode configs = dbgNode.getChildByName("configurations");
    	// now put a nios configuration in there
    	ISystemNode nios2Config = new SystemNode("Nios2");
		Debugger.addDefaultConfiguration(nios2Config);
		nios2Config.putInterface(IStackMaker.class, new Nios2Stack.Maker());
		new Nios2Assembly(nios2Config);
		// Index 0 puts the Nios2 configuration first among the configurations.
		configs.addChildren(0,Collections.singletonList(nios2Config));
		installed = true;
	}

	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public void uninstall(ISystemConsole sys) throws Exception {
		// don't allow it to be uninstalled
	}

}
