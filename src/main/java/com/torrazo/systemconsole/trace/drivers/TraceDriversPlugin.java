/*
 * Plugin that installs TraceDriversListener on the service-type node for debug markers in the
 * console's virtual filesystem. Once it is attached, each marker node added under that service
 * node is dispatched to a driver by the listener. Uninstall only clears the installed flag.
 */
package com.torrazo.systemconsole.trace.drivers;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

/**
 * Plugin for adding trace specific driver factories.
 * 
 * This plugin attaches a {@link TraceDriversListener} to the {@link IDebugMarker} service node.
 *
 */
public class TraceDriversPlugin extends SystemPluginProvider
{

	private ISystemConsole sys;

	private boolean installed;

	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public void install(ISystemConsole console) throws Exception {
		this.sys = console;
		TraceDriversListener tcl = new TraceDriversListener();
		
		ISystemFilesystem			fs			= sys.getVirtualFilesystem();
		// The node listener is attached to the service-type node for IDebugMarker, so children
		// added there reach TraceDriversListener.childrenAdded.
		ISystemNode markerNode = ServiceManager.findServiceTypeNode(fs, IDebugMarker.class);
		AbstractNodeListener.attach(markerNode, tcl);
		// The flag is set last, so if the lookup or the attach throws, isInstalled still reports
		// false.
		installed = true;
	}

	@Override
	public void uninstall(ISystemConsole console) throws Exception {
		installed = false;
	}

}
