package com.torrazo.systemconsole.plugin;

import com.torrazo.service.Service;
import com.torrazo.service.eclipse.EclipseServiceFactory;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemConsoleProvider;

import java.util.Collection;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.torrazo.systemconsole.plugin"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	// The system console instance used by this plugin instance
	private static ISystemConsole sysc;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// Set after super.start, so getDefault returns null before start and again after stop.
		plugin = this;
				
		// Set the service factory for the core plugins to use
		Service.setFactory(new EclipseServiceFactory());
	}

	public static void showNodes(ISystemNode node, String indent) {
		
		System.out.println(indent + "System Node:" +  node.getPath());
		// Brackets are printed only around nodes that have children. Each level of recursion adds
		// one tab of indent, so a root's children print with "\t" and grandchildren with "\t\t".
		if(node.getChildren().size() > 0)
			System.out.println(indent + "[");
		
		
		for(Class<?> interfaceClass: node.getAvailableInterfaces())
			System.out.println(indent + "\tInterface: " + interfaceClass.getSimpleName()); //$NON-NLS-1$
		
		for(ISystemNode child: node.getChildren()){
			showNodes(child , indent + "\t");
		}
		
		if(node.getChildren().size() > 0)
			System.out.println(indent + "]");
	}
	
	public static void showPlugins(ISystemNode connectionPoint) {
		      
		// Show available plugins
		System.out.println();
		System.out.println("Available Plugins:"); //$NON-NLS-1$
		
		// Only direct children of connectionPoint are listed, one name per line, without
		// recursing.
		Collection<ISystemNode> plugins = connectionPoint.getChildren();
		for(ISystemNode plugin: plugins) {
			System.out.println(" " + plugin.getName()); //$NON-NLS-1$
		}
		System.out.println();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		
		// Release the system console instance
		if(sysc != null){
			// The console is stopped before the field is cleared, so a later getSystemConsole
			// never returns a stopped instance.
			sysc.stop();
			sysc = null;
		}
		
		plugin = null;
		// super.stop runs last, the reverse of start, where super.start runs first.
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */	
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Provides a default Systems Console object.  This object should be used instead of creating a new one.
	 * This object is created only when it's first accessed.
	 * @return The ISystemConsole instance
	 * @throws Exception May throw on any error
	 */
	public static ISystemConsole getSystemConsole() throws Exception {

		// Created on the first call and reused after that. Because stop clears it, a call after
		// stop creates a new console.
		if(sysc == null){
			sysc = SystemConsoleProvider.createDefault();
		}
		return sysc;
	}
}
