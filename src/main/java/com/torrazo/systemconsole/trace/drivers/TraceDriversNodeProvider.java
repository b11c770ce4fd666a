/*
 * Installs, on the filesystem root, the service nodes that ServiceManager registers at startup for
 * the trace capture channel factory service type.
 */
package com.torrazo.systemconsole.trace.drivers;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.services.ITraceCaptureChannelFactory;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

public class TraceDriversNodeProvider implements ISystemNodeProvider
{

	public TraceDriversNodeProvider() {
	}
	
	
	/**
	 * The filesystem interface is taken from the root node that is passed in, so this needs a root
	 * that exposes ISystemFilesystem.
	 */
	@Override
	public void addInitialNodes(ISystemNode filesystemRoot) {
		
		// Install service nodes associated with startup services
		ServiceManager.installServicesAtStartup(
				filesystemRoot.getInterface(ISystemFilesystem.class), 
				ITraceCaptureChannelFactory.class);
	}


}
