package com.torrazo.systemconsole.trace.gui.basic;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;

import java.util.List;

/**
 * Listens for a TraceManger to be added to the system
 * 
 */
public class TraceManagerListener {
	
	/**
	 * Called at most once per listener, on the first non-empty batch of nodes added under the
	 * ITraceDatabase service node.
	 */
	public interface ITraceManagerCallbacks {
		public void traceManagerAdded() throws Exception ;
	}

	// Services node
	private final ISystemNode services;
	
	// Callbacks object
	private final ITraceManagerCallbacks callbacks;

	// Track if this has already fired the traceManagerAdded event to prevent retriggering
	private boolean hasManager;

	// Listener for TraceManager's nodes
	private final ISystemNode.INodeListener l = new ISystemNode.INodeListener() {
		@Override
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			// Forwards to the outer class so the one-shot flag is kept in one place.
			TraceManagerListener.this.childrenAdded(added);
		}

		@Override
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
		}

	};

	/**
	 * Factory method the creates and attaches a {@link TraceManagerListener}
	 * 
	 * @param sys The SystemConsole core
	 * @param callbacks Callbacks to call when a trace manager is added to the system
	 */
	public static TraceManagerListener install(ISystemConsole sys, ITraceManagerCallbacks callbacks) {
		// Find the trace manager service
		final ISystemFilesystem fs = sys.getVirtualFilesystem();
		final ISystemNode services = ServiceManager.findServiceTypeNode(fs, ITraceDatabase.class);

		// Watch for nodes to be added
		final TraceManagerListener listener = new TraceManagerListener(services, callbacks);
		AbstractNodeListener.attach(services, listener.l);
		return listener;
	}

	public void uninstall() {
		services.removeNodeListener(l);
	}

	private TraceManagerListener(ISystemNode services, ITraceManagerCallbacks callbacks) {
		// Fails fast here so childrenAdded never has to check for null callbacks.
		if (callbacks == null) { throw new NullPointerException(); }

		this.services = services;
		this.callbacks = callbacks;
	}

	/**
	 * Removals never reset hasManager, so a manager added after a removal does not trigger a
	 * second callback.
	 */
	private void childrenAdded(List<ISystemNode> added) {
		if (!hasManager && !added.isEmpty()) {
			// Set before the callback runs, so an exception thrown by the callback still counts as
			// fired.
			hasManager = true;

			// Notify about the manager being added
			try { callbacks.traceManagerAdded(); } catch (Exception e) {
				// TODO: handle resulting errors???
			}
		}
	}
	
}
