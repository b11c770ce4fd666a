/*
 * Installs three service types on the console's virtual filesystem when the initial node tree is
 * built: the trace manager channel factory, the trace database and the trace decoder factory. The
 * filesystem interface is taken from the root node, and the shared service manager installs each
 * type.
 */
package com.torrazo.systemconsole.trace.manager.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoderFactory;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannelFactory;

public class TraceManagerNodeProvider implements ISystemNodeProvider {

	@Override
	@SuppressWarnings("rawtypes")
	public void addInitialNodes(ISystemNode filesystemRoot) {
		ISystemFilesystem fs = filesystemRoot.getInterface(ISystemFilesystem.class);
		
		ServiceManager.installServicesAtStartup(fs, ITraceManagerChannelFactory.class);
		
		ServiceManager.installServicesAtStartup(fs, ITraceDatabase.class);
		
		ServiceManager.installServicesAtStartup(fs, ITraceDecoderFactory.class);
	}
}
