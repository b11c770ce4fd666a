package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each service that system console uses in its Object model is
 * represented as an Instance that is added to /contributions/services in the SystemFilesystem
 * 
 * Each Service has <em>zero</em> or more {@link ISystemNode}'s that are instances of the
 * Service.<br>
 * <br>
 * The instances of the Service represent some real-world entity that provides the
 * service that the IService describes.
 * 
 * Nodes are added to the /services/... node whenever one of the service entities is physically
 * created or discovered to actually exist.
 */
public class ServiceManager {
	/**
	 * @param fs
	 * @return /services node for the filesystem
	 */
	private static ISystemNode fetchServicesNode(ISystemFilesystem fs) {
		// Returns null when the filesystem has no /services connection point; registerService
		// and findServiceTypeNode check for that, addServiceInstanceLink does not.
		return fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.services);
	}

	/**
	 * @param fs
	 * @return /contributions/services node for the filesystem
	 */
	private static ISystemNode fetchContributionsServicesNode(ISystemFilesystem fs) {
		// Null when the contributions point has no "services" child.
		return fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions)
				.getChildByName("services");
	}

	/**
	 * Add a service instance to the global model
	 * 
	 * @param fs The filesystem to apply the service registration
	 * 
	 * @param service Service to add to contributions/services and set up registered service
	 *            instance node.
	 * @throws Exception if a different service with the same name is already registered
	 * @throws NullPointerException if the service is null
	 * @throws IllegalStateException if the above locations were not yet created.
	 */
	static void registerService(final ISystemFilesystem fs, final IService service)
			throws Exception {

		// Checked before any lookup, so a null service never touches the filesystem.
		if (service == null) {
			throw new NullPointerException("ServiceManager.addService received a null service");
		}

		String name = service.getServiceName();
		ISystemNode ctbNode = fetchContributionsServicesNode(fs);
		ISystemNode svcNode = fetchServicesNode(fs);

		if (ctbNode == null) {
			throw new IllegalStateException(
					"/contributions/services location is not created");
		}
		if (svcNode == null) {
			throw new IllegalStateException("/services location is not created");
		}

		/*
		 * /contributions
		 */
		ISystemNode contribsNode = null;

		String contribNodeName = name;

		if (service.isLegacy()) {
			// Legacy services are stored as "<name>_legacy", so a legacy and a current service can
			// both be under /contributions/services. Both map to the single /services/<name> node
			// below, which uses the plain name.
			contribNodeName = name + "_legacy";
		}

		contribsNode = ctbNode.getChildByName(contribNodeName);

		if (contribsNode != null) {
			// Make sure the service instance is in place.
			IService existing = contribsNode.getInterface(IService.class);

			if (existing != null) {
				// Registering an equal service again does nothing; only a different service under
				// the same name is rejected.
				if (!existing.equals(service)) {
					throw new Exception(
							"A service named '" + name + "' is already registered.");
				}
			} else {
				// No IService was found
				contribsNode.putInterface(IService.class, service);
			}
			// else it's just the same
		} else {
			contribsNode = new SystemNode(contribNodeName);
			contribsNode.putInterface(IService.class, service);
			ctbNode.addChild(contribsNode);
		}

		ISystemNode existingNode = svcNode.getChildByName(name);

		// The /services/<name> node is created once and shared by every registration of that name.
		// Children are re-sorted after each insert.
		if (existingNode == null) {
			ISystemNode n = new SystemNode(name);
			svcNode.addChild(n);
			((SystemNode) svcNode).sortChildren();
		}
	}

	/**
	 * Add additional services set up in the SystemConsole core to the model
	 * 
	 * @param fs
	 * @param clazzes
	 */
	public static void installServicesAtStartup(ISystemFilesystem fs, Class<?>... clazzes) {
		if (fs == null) {
			return;
		}

		// Classes that are not annotated services parse to null and are skipped. A failing
		// registration is logged, and the loop goes on with the next class.
		for (Class<?> c : clazzes) {
			IService svc = AnnotationParser.parseService(c);

			if (svc != null) {
				try {
					registerService(fs, svc);
				} catch (Exception e) {
					SystemConsole.logWarning("Could not register IService " + svc.getServiceName());
					SystemConsole.logWarning(e.getMessage());
				}
			}
		}
	}

	/**
	 * Find the service type node within the filesystem for the given serviceType
	 * 
	 * @param fs
	 * @param serviceType
	 * 
	 * @return /services/myServiceNode in the model, or null if there is no such node.
	 */
	public static ISystemNode findServiceTypeNode(ISystemFilesystem fs, Class<?> serviceType) {
		if ((fs == null) || (serviceType == null)) {
			return null;
		}

		/*
		 * Find the IService instance within /services that corresponds to the type of the service
		 * instance to be added.
		 */
		ISystemNode svcNode = fetchServicesNode(fs);
		String myServiceName = AnnotationParser.getServiceName(serviceType);

		// Uses the plain service name, so a legacy service is found through the same node as a
		// current one.
		if (myServiceName == null) {
			// Class not defined using our annotations, so it won't be in the
			// /services node.
			return null;
		}
		return (svcNode == null) ? null : svcNode.getChildByName(myServiceName);
	}

	/**
	 * If the service has been introspected, then a contribution node for the given service will
	 * have been made
	 * 
	 * @param fs
	 * @param serviceType
	 * @return /contributions/services/<parsed service name of serviceType> node or null if none
	 */
	public static ISystemNode findContributionNode(ISystemFilesystem fs, Class<?> serviceType) {
		if ((fs == null) || (serviceType == null)) {
			return null;
		}
		/* Run the introspection on the service type */
		IService svc = AnnotationParser.parseService(serviceType);

		if (svc != null) {
			ISystemNode contribNode = fetchContributionsServicesNode(fs);
			String name = svc.getServiceName();

			// This suffix must match the one registerService uses, or the lookup misses the
			// contribution node.
			if (svc.isLegacy()) {
				name = name + "_legacy";
			}
			return (contribNode == null) ? null : contribNode.getChildByName(name);
		}
		// The class does not describe a service
		return null;
	}

	/**
	 * Given a ISystemNode that is an instance of a service, and a serviceType that the node
	 * implements this would create a link from the '/services/<serviceName>' within the model
	 * <serviceName> is parsed from the passed in class
	 * 
	 * @param fs
	 * @param n
	 * @param serviceType
	 * @return the ISystemNode object representing the service instance;
	 *         The user must add name and service instance data.
	 */
	public static ISystemNode addServiceInstanceLink(ISystemFilesystem fs, ISystemNode n,
			Class<?> serviceType) {
		return addServiceInstanceLink(fs, n, serviceType, n.getName());
	}

	/**
	 * Services with these names may only be linked from a node that also carries the matching
	 * marker interface.
	 */
	private static final Set<String> MARKED_SERVICES = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList(
					"bytestream",
					"issp",
					"master",
					"packet",
					"processor",
					"slave",
					"sld")));

	/**
	 * Add a link under /services/<serviceName> to the node providing the service.
	 * 
	 * @param fs
	 * @param n
	 * @param serviceType
	 * @param suggestLinkName Preferred name of the link; a number is appended if it is taken
	 */
	public static ISystemNode addServiceInstanceLink(ISystemFilesystem fs,
			final ISystemNode n,
			Class<?> serviceType,
			String suggestLinkName) {

		IService myService = AnnotationParser.parseService(serviceType);

		String myServiceName;

		if (myService != null) {
			myServiceName = myService.getServiceName();
		} else {
			// An unannotated type falls back to its simple class name. It must still exist under
			// /services, or the check below throws.
			myServiceName = serviceType.getSimpleName();
		}

		// The providing node must expose the service interface itself (Route.THIS), not through a
		// parent.
		if (n.getInterface(serviceType, IInterfaceContext.Route.THIS) == null) {
			throw new IllegalStateException();
		}

		if (MARKED_SERVICES.contains(myServiceName)
				&& (n.getInterface(MarkerBuilder.getMarker(myServiceName), IInterfaceContext.Route.THIS) == null)) {
			throw new IllegalStateException(String.format("No marker for %s service", myServiceName));
		}

		/*
		 * Find the IService instance within /services that corresponds to the type of the service
		 * instance to be added.
		 */
		final ISystemNode svcNode = fetchServicesNode(fs);
		final ISystemNode myServiceNode = svcNode.getChildByName(myServiceName);

		if (myServiceNode == null) {
			throw new IllegalStateException(
					"The service type " + myServiceName + " is not registered with System Console.");
		}

		// Naming and attaching happen in a MUTATOR task. The returned node may still be unnamed
		// and unattached when this method returns.
		ISystemExecutor exec = fs.getRoot().getInterface(ISystemExecutor.class);
		/*
		 * Create the instance entry within /services
		 */
		final ISystemNode myServiceInstance = new SystemNode(null);

		// Link back to the node providing the service
		myServiceInstance.putInterface(ISystemNode.class, n);

		SystemExecutor.addTaskIfNecessary(exec, new SystemTask(TaskPriority.MUTATOR) {

			@Override
			public void run() {
				// A number is appended to the suggested name itself, never to an earlier attempt.
				// If "foo" and "foo2" are taken, the result is "foo3".
				String name = suggestLinkName;
				// Pick a name that is not already used under the service node.
				if (myServiceNode.getChildByName(name) != null) {
					// Numbering starts at 2, so the first duplicate of "foo" becomes "foo2".
					int i = 2;
					boolean done = false;

					while (!done) {
						if (myServiceNode.getChildByName(name + i) == null) {
							name = name + i;
							done = true;
						}
						i++;
					}
				}

				myServiceInstance.setName(name);

				// One cleanup task per providing node, shared by all of that node's links. It is
				// created on the first link.
				ServiceLinkCleanup cleanup = n.getCleanupTask(ServiceLinkCleanup.class);
				if (cleanup == null) {
					cleanup = new ServiceLinkCleanup(fs);
					n.addCleanupTask(cleanup);
				}

				cleanup.addServiceLink(myServiceInstance);

				//
				// Add at the very beginning
				//
				myServiceNode.addChildren(0, Collections.singletonList(myServiceInstance));
			}
		});
		return myServiceInstance;
	}

	/*
	 * Cleanup task on a service-providing node that removes its service links.
	 */
	private static class ServiceLinkCleanup implements Runnable {

		private final ISystemFilesystem fs;
		private final List<ISystemNode> serviceInstances = new ArrayList<ISystemNode>();

		ServiceLinkCleanup(ISystemFilesystem fs) {
			this.fs = fs;
		}

		void addServiceLink(ISystemNode link) {
			serviceInstances.add(link);
		}

		void removeServiceLink(ISystemNode link) {
			serviceInstances.remove(link);
		}

		/**
		 * Call this runnable when the service link is to be sheared away
		 */
		@Override
		public void run() {
			// Copy first: the removal task calls removeServiceLink on this same list while it
			// iterates the links it was given.
			List<ISystemNode> links = new ArrayList<ISystemNode>(serviceInstances);
			removeServiceInstanceLinks(fs, links);
		}
	}

	/**
	 * At the system task level, get rid of all the instances of the <List>links
	 * 
	 * @param fs
	 * @param links
	 */
	public static void removeServiceInstanceLinks(final ISystemFilesystem fs, final List<ISystemNode> links) {
		// Null or empty input queues no task.
		if (links == null || links.size() == 0) {
			return;
		}

		ISystemExecutor exec = fs.getRoot().getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(exec, new SystemTask(TaskPriority.MUTATOR) {
			@Override
			public void run() {
				ISystemNode svcNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.services);
				List<ISystemNode> list = new ArrayList<>();

				// Links do not record their service type, so every service node is scanned for
				// them.
				for (ISystemNode service : svcNode.getChildren()) {
					// Reused per service node. It collects only the links found under that node.
					list.clear();

					for (ISystemNode l : links) {
						if (service.getChildren().contains(l)) {
							list.add(l);

							ISystemNode target = l.getInterface(ISystemNode.class);
							if (target != null) {
								ServiceLinkCleanup cleanup = target.getCleanupTask(ServiceLinkCleanup.class);

								// Links made by addServiceInstanceLink always have a target whose
								// cleanup task was registered in the same step.
								cleanup.removeServiceLink(l);
							}
							// Drops the back-reference so the removed link no longer points at the
							// provider.
							l.putInterface(ISystemNode.class, null);

						}
					}
					// Removal happens after the inner loop, so the child list is not changed while
					// contains() runs over it.
					service.removeChildren(list);
				}
			}
		});
	}

	/**
	 * Parse the IService from the given class and register it in the model
	 * 
	 * @param fs
	 * @param classToIntrospect
	 * @throws Exception if the IService could not be parsed from the class, or there were
	 *             problems registering it
	 */
	static void introspectAndInstallService(ISystemFilesystem fs, Class<?> classToIntrospect)
			throws Exception {
		IService svc = AnnotationParser.parseService(classToIntrospect);

		// A class without service annotations is reported as an error here, unlike
		// installServicesAtStartup, which skips it.
		if (svc == null) {
			throw new Exception(
					"Error parsing class " + classToIntrospect.getSimpleName() + " to try to create IService");
		}
		registerService(fs, svc);
	}

	/**
	 * Remove each of the given service instance links.
	 * The filesystem is resolved from the first link that provides one.
	 * 
	 * @param links
	 */
	public static void removeServiceInstanceLinks(List<ISystemNode> links) throws Exception {
		if (links == null || links.size() < 1) {
			return;
		}

		ISystemFilesystem fs = null;
		// The filesystem comes from the first link that can resolve one. If none can, nothing is
		// removed and no error is raised.
		for (ISystemNode linkNode : links) {
			fs = linkNode.getInterface(ISystemFilesystem.class);
			if (fs != null) {
				break;
			}
		}

		if (fs == null) {
			return;
		}
		removeServiceInstanceLinks(fs, links);
	}

	/**
	 * 
	 * @param n
	 * @param serviceType
	 * @return the ISystemNode object representing the service instance;
	 *         The user must add name and service instance data.
	 * @throws Exception
	 */
	public static ISystemNode addServiceInstanceLink(ISystemNode n, Class<?> serviceType)
			throws Exception {
		if (n == null) {
			throw new NullPointerException("ERROR - the passed in node is null");
		}
		if (serviceType == null) {
			throw new NullPointerException("ERROR - the passed in serviceType is null");
		}

		// The filesystem is resolved through the node's interfaces. A node that cannot reach one
		// is rejected before any link is made.
		ISystemFilesystem fs = n.getInterface(ISystemFilesystem.class);
		if (fs == null) {
			throw new Exception("ERROR - Cannot resolve for the ISystemFilesystem from the given node.");
		}

		return addServiceInstanceLink(fs, n, serviceType);
	}

}
