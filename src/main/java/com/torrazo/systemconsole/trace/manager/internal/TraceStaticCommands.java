package com.torrazo.systemconsole.trace.manager.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.internal.TraceDatabase;

import java.io.File;
import java.util.logging.Logger;

public class TraceStaticCommands {

	private ISystemConsole sys;

	private static final Logger logger = Logger.getLogger("com.torrazo.debug.core");

	public TraceStaticCommands(ISystemConsole sys) {
		this.sys = sys;
	}
	
	/*
	 * load command: Loads the supplied database file and returns the path of the node holding it
	 */
	@ISystemPlugin.Command(name = "load", paramNames = "filename", nodeless = true)
	public String loadDatabaseCommand(String filename) throws Exception {
		// A null node means memory ran out during loading; the command then returns null.
		ISystemNode node = loadDatabase(sys, new File(filename));
		
		if (node == null)
			return null;
		
		else
			return node.getPath();
	}

	/**
	 * Loads a trace database from the file and publishes it under the design instances,
	 * using a unique node name derived from the file name.
	 * @return the new node, or null if memory ran out while loading
	 */
	public ISystemNode loadDatabase(ISystemConsole sys, File file) throws Exception {
		ITraceDatabase db;
		try {
			db = new TraceDatabase();
			// Puts no size limit on the loaded database.
			db.setMaxSize(Long.MAX_VALUE);
			db.loadDatabase(sys, file.getPath());
		} catch (OutOfMemoryError e) {
			db = null;
			System.gc();
			logger.severe("Ran out of memory while trying to load " + file);
			return null;
		}
		
		ISystemFilesystem fs = sys.getVirtualFilesystem();
		ISystemNode singletonsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances);
		String baseName = file.getName();
		String name = baseName;
		int index = 0;
		// This picks the first free name. Example: if "trace.db" and "trace.db_1" exist, the node
		// is named "trace.db_2".
		while (singletonsNode.getChildByName(name) != null) {
			name = String.format("%s_%d", baseName, ++index);
		}
		ISystemNode node = new SystemNode(name);
		// The database is attached before the node is added, so the node never appears without it.
		// It is then linked as an ITraceDatabase service instance.
		node.putInterface(ITraceDatabase.class, db);
		singletonsNode.addChild(node);
		ServiceManager.addServiceInstanceLink(fs, node, ITraceDatabase.class);
		return node;
	}
}
