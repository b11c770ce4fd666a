/*
 * Plugin that waits for the trace database service node to gain a child, then adds a "Trace View
 * Menu" node carrying a TraceViewMenu tool under the desktop connection point.
 * TraceManagerListener calls traceManagerAdded once per installed listener. The null check on
 * desktopNode means the menu node is added at most once while a desktop exists. uninstall detaches
 * the listener and removes the menu node if one was added.
 */
package com.torrazo.systemconsole.trace.gui.basic;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.ui.app.IDesktopEditorTool;

import java.util.Collections;

public class TraceViewMenuPluginProvider extends SystemPluginProvider implements TraceManagerListener.ITraceManagerCallbacks {

	private ISystemConsole sys;
	private boolean installed;
	private TraceManagerListener traceManagerListener;
	private ISystemNode desktopNode;
	private ISystemNode traceMenuNode;

	@Override
	public void install(ISystemConsole console) throws Exception {
		sys = console;
		// desktopNode is reset here so that a later install can add the menu node again.
		desktopNode = null;
		traceManagerListener = TraceManagerListener.install(sys, this);
		installed = true;
	}

	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public void traceManagerAdded() {
		if (desktopNode == null) {
			final ISystemFilesystem fs = sys.getVirtualFilesystem();
			// If there is no desktop connection point, desktopNode stays null, and a later call
			// would try again.
			desktopNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);

			if (desktopNode != null) {
				traceMenuNode = new SystemNode("Trace View Menu");
				// The TraceViewMenu is exposed through the IDesktopEditorTool interface on the
				// node.
				traceMenuNode.putInterface(IDesktopEditorTool.class, new TraceViewMenu(sys));
				desktopNode.addChild(traceMenuNode);
			}
		}
	}

	@Override
	public void uninstall(ISystemConsole console) throws Exception {
		installed = false;
		// install must have run first, since traceManagerListener is only set there.
		traceManagerListener.uninstall();

		// The menu node is removed only when a desktop was found, because only then was
		// traceMenuNode created and added.
		if(desktopNode != null){
			desktopNode.removeChildren(Collections.singletonList(traceMenuNode ));
		}
	}
}
