/*
 * Installs and removes the trace plugin's console commands, a node listener that creates manager
 * nodes for trace capture services, and a Tcl extension for trace decoding. install builds all of
 * these and records each installed command node in traceCommands so that uninstall removes exactly
 * that set. The installed flag makes a repeated install, or an uninstall before install, return at
 * once.
 */
package com.torrazo.systemconsole.trace.manager.internal;

import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;
import com.torrazo.systemconsole.scripting.slave.SlaveScriptEngine;
import com.torrazo.systemconsole.trace.database.ITraceDecoderFactory;
import com.torrazo.systemconsole.trace.database.decoder.TraceDecoderCommands;
import com.torrazo.systemconsole.trace.database.decoder.TraceDecoderTclExtension;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TraceManagerPluginProvider extends SystemPluginProvider {
	/**
	 * Command nodes returned by every introspectAndInstallCommands call in install; uninstall
	 * passes a copy to CommandManager.removeCommands and then clears the list.
	 */
	private final List<ISystemNode> traceCommands = new ArrayList<>();
	private boolean installed;
	private SlaveScriptEngine holder;
	private static final String SCRIPTING = "scripting";
	/**
	 * Extension node added under the scripting contributions node; it stays null when that node
	 * was absent at install, and removeTclExtension removes it only while it is still a child
	 * there.
	 */
	private ISystemNode myExtNode;
	private TraceNodeListener listener;
	
	@Override
	public void install(ISystemConsole sys) throws Exception {
		if (installed)
			return;

		ISystemFilesystem fs = sys.getVirtualFilesystem();
		// The channel factory's service descriptor is parsed once and used for both the service's
		// own commands and the static commands such as load.
		IService traceManagerService = AnnotationParser.parseService(ITraceManagerChannelFactory.class);
		
		// Instantiate and install commands on the node.
		traceCommands.addAll(CommandManager.introspectAndInstallCommands(fs, traceManagerService));
		
		TraceStaticCommands staticCommands = new TraceStaticCommands(sys);
		traceCommands.addAll(CommandManager.introspectAndInstallCommands(fs, staticCommands, traceManagerService));
		
		// Decoder commands are installed against the decoder factory's descriptor instead.
		IService traceDecoderService = AnnotationParser.parseService(ITraceDecoderFactory.class);
		TraceDecoderCommands decoderCommands = new TraceDecoderCommands(sys);
		traceCommands.addAll(CommandManager.introspectAndInstallCommands(fs, decoderCommands, traceDecoderService));

		holder = SlaveScriptEngine.create(sys, null, Collections.<String>emptyList());

	    listener = new TraceNodeListener(sys);
	    // From here on, capture services that appear get manager nodes through TraceNodeListener.
	    listener.attach();
	    
		installTclExtension(sys);
		
		// Set last, so an exception in any earlier step leaves installed false and a later install
		// call starts again from the beginning.
		installed = true;
	}

	private void installTclExtension(ISystemConsole sys) {
		ISystemFilesystem fs = sys.getVirtualFilesystem();
		ISystemNode contributionsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions);
		ISystemNode scriptingNode = contributionsNode.getChildByName(SCRIPTING);
		// The extension is added only if the contributions node already has a child named
		// scripting; otherwise no extension node is created.
		if (scriptingNode != null) {
			myExtNode = new SystemNode("Trace Decoder TCL Extension");
			ISystemConsoleTclExtension tclExtension = new TraceDecoderTclExtension(sys);
			myExtNode.putInterface(ISystemConsoleTclExtension.class, tclExtension);
			scriptingNode.addChild(myExtNode);
		}
	}

	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public void uninstall(ISystemConsole sys) throws Exception {
		if (!installed)
			return;
		// Order: Tcl extension first, then commands, then the listener, whose uninstall detaches
		// every manager node it bound that still has a parent.
		removeTclExtension(sys);
		// A copy is passed so that removeCommands works on a list independent of traceCommands,
		// which is cleared on the next line.
		CommandManager.removeCommands(sys.getVirtualFilesystem(), new ArrayList<ISystemNode>(traceCommands));
		traceCommands.clear();
		listener.uninstall();
		installed = false;
	}
	
	private void removeTclExtension(ISystemConsole sys) {
		ISystemFilesystem fs = sys.getVirtualFilesystem();
		ISystemNode contributionsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions);
		ISystemNode scriptingNode = contributionsNode.getChildByName(SCRIPTING);
		if (scriptingNode != null && scriptingNode.getChildren().contains(myExtNode)) {
			scriptingNode.removeChildren(Collections.singletonList(myExtNode));
			myExtNode.putInterface(ISystemConsoleTclExtension.class, null);
		}
	}

}
