package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Puts service interfaces on one node and keeps a matching service instance link for each linkable
 * class.
 */
public class ServiceLinkHolder {
	private final ISystemNode node;
	private Set<Class<?>> nonLinkableClasses = Collections.emptySet();
	private final Set<Class<?>> current = new HashSet<Class<?>>();
	// Keep track of all the links that were created for each service object
	private final Map<Class<?>, ISystemNode> links = new HashMap<Class<?>, ISystemNode>();

	public static ServiceLinkHolder create ( final ISystemNode node ) {
		final ServiceLinkHolder holder = new ServiceLinkHolder(node);
		// Once the node runs its cleanup tasks, every link this holder made is removed.
		node.addCleanupTask(new Runnable() {
			@Override
			public void run() {
				holder.removeAllLinks();
			}});
		return holder;
	}

	/**
	 * This is the instance node that we will hang the service links from
	 * 
	 * @param node
	 */
	private ServiceLinkHolder(ISystemNode node) {
		this.node = node;
	}

	public ISystemNode getNode() {
		return node;
	}

	/**
	 * Set the set of classes for which we will expressly NOT create a link to
	 * the instance node.
	 * 
	 * @param nonLinkClasses
	 *            a set of classes that need not create, service instance links
	 */
	public void setNonLinkClasses(Collection<Class<?>> nonLinkClasses) {
		// The set is copied, and it affects only link decisions made in later updateServices
		// calls.
		this.nonLinkableClasses = new HashSet<Class<?>>(nonLinkClasses);
	}

	private void removeAllLinks() {
		ISystemFilesystem fs = node.getInterface(ISystemFilesystem.class);
		if (fs != null) {
			ServiceManager.removeServiceInstanceLinks(fs, new ArrayList<ISystemNode>(
					links.values()));
		}
	}

	/**
	 * Update the set of services in the node. Entries with a null value are
	 * treated as absent services.
	 * 
	 * @param services
	 * @return
	 */
	public boolean updateServices(Map<Class<?>, Object> services) {
		// Must run on the node's event thread, since current and links are plain unsynchronized
		// collections.
		Utility.assertRunningInEventThread(node);
		boolean changed = false;
		// Iterates over a copy because current is modified inside the loop.
		for (Class<?> c : new ArrayList<Class<?>>(current)) {
			if (services.get(c) == null) {
				node.putInterface(c, null);
				current.remove(c);
				changed = true;
			}
		}
		for (Map.Entry<Class<?>, Object> entry : services.entrySet()) {
			if (entry.getValue() != null) {
				final Class<?> c = entry.getKey();
				// The |= still calls addInterfaceToNode for every entry after changed is already
				// true.
				changed |= addInterfaceToNode(c, entry.getValue());
				current.add(c);
			}
		}
		if (changed) {
			// One change event is fired for the whole update, not one per class.
			node.fireNodeChanged(IDevice.class);
		}

		// Fix the service instance links into the /services/... part of the
		// system filesystem.
		// Add all of the links first, then remove unmatched links.

		ISystemFilesystem fs = node.getInterface(ISystemFilesystem.class);

		/***********************************************************************************
		 * If there is no fs connected to this service object, then there's
		 * nothing to do
		 **********************************************************************************/
		if (fs == null) {
			return changed;
		}

		/**********************************************************************************
		 * Add all of the links represented in this services list
		 **********************************************************************************/
		final List<Class<?>> removed = new LinkedList<Class<?>>(links.keySet());
		for (Map.Entry<Class<?>, Object> entry : services.entrySet()) {
			if (entry.getValue() != null) {
				final Class<?> c = entry.getKey();
				/***********************************************************************************
				 * If this class is in our 'exclude list' then do NOT create a
				 * link for it.
				 **********************************************************************************/
				if (this.nonLinkableClasses.contains(c)) {
					// An excluded class is never struck off, so a link made before it was excluded
					// is removed.
					continue;
				}
				if (links.containsKey(c)) {
					removed.remove(c);
				} else {
					ISystemNode linkNode = null;
					String svcName = AnnotationParser.getServiceName(c);
					if (svcName != null) {
						linkNode = ServiceManager.addServiceInstanceLink(fs, node, c);
					}
					// A null link is stored when the class has no service name, so the class
					// counts as handled and is not looked up again.
					links.put(c, linkNode);
				}
			}
		}

		// remove all left-over, unmatched links.
		if (!removed.isEmpty()) {
			List<ISystemNode> removedLinks = new ArrayList<ISystemNode>();
			do {
				Class<?> c = removed.remove(0);
				removedLinks.add(links.remove(c));
			} while (!removed.isEmpty());
			ServiceManager.removeServiceInstanceLinks(fs, removedLinks);
		}

		return changed;
	}

	/**
	 * Add some interface to this holder's node given some class object to
	 * which the interface will be attached and the object that implements the
	 * class.
	 * 
	 * @param clazz
	 * @param o
	 * @return true iff the node was changed
	 */
	@SuppressWarnings("unchecked")
	private <T> boolean addInterfaceToNode(Class<T> clazz, Object o) {
		Object e = node.getInterface(clazz, IInterfaceContext.Route.THIS);
		T object = clazz.cast(o);
		node.putInterface(clazz, object);
		// This is an identity comparison, so putting the same object again reports no change.
		return e != o;
	}
}
