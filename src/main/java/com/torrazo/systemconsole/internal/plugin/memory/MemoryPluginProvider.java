/*
 * Publishes a memory-map factory to the console. install builds a class name from this provider's
 * own package plus SopcInfoDocumentMemoryMapFactory, loads and instantiates it reflectively, and
 * registers it under IMemoryMapFactory; uninstall clears that entry. The provider starts disabled.
 */
package com.torrazo.systemconsole.internal.plugin.memory;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.plugin.memory.IMemoryMapFactory;

public class MemoryPluginProvider extends SystemPluginProvider {

	public MemoryPluginProvider() {
		setEnabled(false);
	}
	@Override
	public void install(ISystemConsole sys) throws Exception {
		String classname = getClass().getName();
		int lastDot = classname.lastIndexOf('.');
		// Keeps everything up to and including the last dot, so the factory class must live in
		// this provider's package.
		classname = classname.substring(0, lastDot + 1) + "SopcInfoDocumentMemoryMapFactory";
		Class<?> factoryClass = Class.forName(classname);
		Object factoryObject = factoryClass.newInstance();
		if (factoryObject instanceof IMemoryMapFactory) {
			IMemoryMapFactory mmf = (IMemoryMapFactory) factoryObject;
			putInterface(IMemoryMapFactory.class, mmf);
		}
		installed = true;
	}
	
	@Override
	public boolean isInstalled() {
		return installed;
	}
	
	@Override
	public void uninstall(ISystemConsole sys) throws Exception {
		putInterface(IMemoryMapFactory.class, null);
		installed = false;
	}
	
	private boolean installed = false;
}
