package com.torrazo.systemconsole.scripting.internal;

import com.torrazo.systemconsole.core.ICommandAutoOpenHandler;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.core.services.IChannelFactory;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.core.services.IClaimParser;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.Serializer;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.systemconsole.scripting.TclExtensionRegistry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * ServiceBroker finds service by Node, and open it by returning IChannel.
 */
public class ServiceBroker {
	private final ISystemConsole sysc;
	private final ISystemFilesystem fs;
	private final TclExtensionRegistry registry;
	/**
	 * A null id stands for the local client. It is used both as the channels subfolder name and
	 * for the ownership check in closeService.
	 */
	private final String id;
	private final boolean safe;
	private final Map<String, List<TCLChannelWrapper>> library;

	public ServiceBroker(ISystemConsole sysc, TclExtensionRegistry registry, boolean safe, String id) {
		this.sysc = sysc;
		this.fs = sysc.getVirtualFilesystem();
		this.registry = registry;
		this.id = id;
		this.safe = safe;
		// Keyed by the raw library name. Every access is made under synchronized(library), because
		// closeAllChannels and getClaimedServices read it as well.
		this.library = new TreeMap<String, List<TCLChannelWrapper>>();
	}
    
	/**
	 * Handler used by the commands to auto-open services on nodes that were
	 * not opened explicitly.  Does nothing in safe mode.
	 */
    public static class AutoOpenHandler implements ICommandAutoOpenHandler {

		public void autoOpenService(ISystemNode node, IService service) {
			if(node == null || service == null) {
				return;
			}
			// The broker is taken from the current script engine, so auto-open acts for whichever
			// script is running.
			ServiceBroker serviceBroker =  ScriptEngine.getCurrentScriptEngine().getServiceBroker();

			if(serviceBroker.isSafe()) {
				return;
			}
			
			try {
				// auto=true logs a deprecation notice for claims services and skips legacy
				// services. Any failure is swallowed.
				serviceBroker.openService(service.getServiceName(), node, /*auto=*/true);
			} catch (Exception e) {
				// auto-open failures are ignored
			}
		}
	}

    /**
	 * Return safe enable or not
	 * 
	 * @return
	 */
	boolean isSafe() {
		return safe;
	}
	/**
	 * Returns an IChannelFactory for the given service class and given node,
	 * or null if no such capability was found at the named node.
	 * 
	 * @param serviceType
	 * @param n
	 * @return
	 */
	protected IChannelFactory<IChannel, IClaim> getIChannelFactory(String serviceType, ISystemNode n) {
		TclExtensionRegistry.ServiceHolder holder = registry.getNewServices().get(serviceType);
		if (holder == null) {
			return null;
		}
		Class<?> clazz = holder.getFactory();
		if (clazz == null) {
			return null;
		}
		// A registered factory class that does not implement IChannelFactory is treated as absent.
		if (!IChannelFactory.class.isAssignableFrom(clazz)) {
			return null;
		}
		Object svc = n.getInterface(clazz, IInterfaceContext.Route.GROUPS);
		if (svc == null) {
			return null;
		} else {
			// The generic parameters are not checked at run time; only IChannelFactory itself was
			// verified.
			@SuppressWarnings("unchecked")
			IChannelFactory<IChannel,IClaim> factory = (IChannelFactory<IChannel,IClaim>) svc;
			return factory;
		}
	}

	/**
	 * Returns an IChannelService for the given service class and given node, or null if no such
	 * capability was found at the named node.
	 * 
	 * @param serviceType
	 * @param n
	 * @return
	 */
	public IChannelService getIChannelService(String serviceType, ISystemNode n) {
		Class<?> clazz = registry.getLegacyServices().get(serviceType);
		if (clazz == null) {
			return null;
		}
		if (!IChannelService.class.isAssignableFrom(clazz)) {
			return null;
		}
		Object svc = n.getInterface(clazz, IInterfaceContext.Route.GROUPS);
		if (svc == null) {
			return null;
		} else {
			IChannelService cs = (IChannelService) svc;
			return cs;
		}
	}

	/**
	 * Returns the IChannel object on the given service class and given node, or
	 * null if no such capability was found open at the named node.
	 * 
	 * @param serviceType
	 * @param n
	 * @return
	 */
	public IChannel getIChannel(String serviceType, ISystemNode n) {

		WrapperHolder wh = n.getInterface(WrapperHolder.class, IInterfaceContext.Route.GROUPS);
		if (wh != null) {
			TCLChannelWrapper tcw = wh.getWrapper(serviceType);
			// A wrapper whose reference count has dropped to zero is treated as not open.
			if (tcw != null && tcw.getReferenceCount() > 0) {
				return tcw.getChannel();
			}
		}
		return null;
	}

	/**
	 * Returns a list of the service types wrapped on the given node, an empty
	 * list if there are none, or null if the node is null.
	 * 
	 * @param n
	 * @return
	 */
	public List<String> getIChannelTypes(ISystemNode n) {

		if(n != null) {
			WrapperHolder wh = n.getInterface(WrapperHolder.class, IInterfaceContext.Route.GROUPS);
			if (wh != null) {
				// This copies the holder's live key view, so the caller's list does not change
				// when wrappers are later added or removed.
				List<String> types = new ArrayList<String>(wh.getServiceTypes()); 
				return types;
			} else {
				// An empty list means the node exists but has no wrappers. Null is reserved for a
				// null node.
				return Collections.emptyList();
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the Serializer class for the specified service type (claims type name).
	 *
	 * @param serviceType
	 * @return
	 */
	public Class<? extends Serializer> getSerializerClass(String serviceType) {

		TclExtensionRegistry.ServiceHolder holder = registry.getNewServices().get(serviceType);
		if (holder != null) {
			return holder.getSerializer();
		}
		return null;
	}

	/**
	 * Returns boolean on whether or not the service is open on a node.
	 * 
	 * @param serviceType
	 * @param node
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public boolean isServiceOpen(String serviceType, ISystemNode node) throws Exception {
		WrapperHolder wh = node.getInterface(WrapperHolder.class, IInterfaceContext.Route.GROUPS);
		if (wh != null) {
			TCLChannelWrapper wrapper = wh.getWrapper(serviceType);
			if (wrapper != null) {
				return wrapper.getReferenceCount() > 0;
			}
		}

		// Check for legacy service
		IChannelService service = getIChannelService(serviceType, node);
		if (service != null) {
			return service.isOpen();
		}

		// Check for new claims service
		IChannelFactory<?,?> factory = getIChannelFactory(serviceType, node);
		// A claims factory without a wrapper means the service exists but was never opened here.
		if (factory != null) {
			return false;
		}

		// Check for any other service
		Class<?> legacyClass = registry.getLegacyServices().get(serviceType);
		if(legacyClass == null || node.getInterface(legacyClass, 
				IInterfaceContext.Route.GROUPS) == null) {
			throw new Exception("The " + serviceType + " service cannot be found at " + node.getPath());
		} else {
			return false;
		}
	}

	/**
	 * Returns the names of all service types known
	 * 
	 * @return
	 */
    public Set<String> getServiceTypes() {
	    Set<String> set = new TreeSet<String>();
	    // The TreeSet merges names that appear in more than one registry and returns them sorted.
	    set.addAll(registry.getLegacyServices().keySet());
	    set.addAll(registry.getNewServices().keySet());
	    set.addAll(registry.getRegisteredServices().keySet());
	    return Collections.unmodifiableSet(set);
    }

    /**
     * Returns a list of service types that are using the old API.  Each type is
     * tagged with 'l' for legacy and/or 'r' for registered services.
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public List<String> getLegacyServiceTypes() {
		// The TreeMap sorts by type name. Tags are appended legacy first, so a type in both
		// registries appears as "foo(lr)".
		Map<String, StringBuilder> map = new TreeMap<String, StringBuilder>();
	    for (Map.Entry<String, Class<?>> entry : registry.getLegacyServices().entrySet()) {
			if (IChannelService.class.isAssignableFrom(entry.getValue())) {
				appendMap(map, entry.getKey(), 'l');
			}
		}

	    for (Map.Entry<String, Class> entry : registry.getRegisteredServices().entrySet()) {
	    	if (IChannelService.class.isAssignableFrom(entry.getValue())) {
	    		appendMap(map, entry.getKey(), 'r');
	    	}
	    }

	    ArrayList<String> types = new ArrayList<String>();
	    for (Map.Entry<String, StringBuilder> entry : map.entrySet()) {
	    	types.add(String.format("%s(%s)", entry.getKey(), entry.getValue().toString()));
	    }

	    return Collections.unmodifiableList(types);
	}

	private void appendMap(Map<String, StringBuilder> map, String key, char value) {
	    StringBuilder sb = map.get(key);
	    if (sb == null) {
	        map.put(key, sb = new StringBuilder());
	    }
	    sb.append(value);
    }

	/**
	 * Returns a list of service types that are using the new claims API.
	 * 
	 * @return
	 */
    public Set<String> getChannelFactoryTypes() {
	    return Collections.unmodifiableSet(new TreeSet<String>(registry.getNewServices().keySet()));
    }


	/**
	 * Gets the help for the claim parser if it houses a help function.
	 * 
	 * @param serviceType
	 * @return
	 */
	public String getClaimParserHelp(String serviceType) {	
        TclExtensionRegistry.ServiceHolder holder = registry.getNewServices().get(serviceType);
        if (holder == null) {
        	return null;
        }
		try {
			IClaimParser<?> parser = holder.createOrFetchParser();

			if(parser == null){
				return null;
			}
			return parser.getParseHelp();
		} catch (Exception e) {
			// A parser that cannot be created is logged and yields null, the same as having no
			// help.
			SystemConsole.logWarning("Could not create claim parser for " + serviceType + ".  " + e.getMessage());
		}

		return null;

	}

	/**
	 * Opens a connection to a service on the given node.
	 * 
	 * @param serviceType
	 * @param node
	 */
	public void openService(String serviceType, ISystemNode node) throws Exception {
		openService(serviceType, node, /*auto=*/false);
	}

	private void openService(String serviceType, ISystemNode node, boolean auto) throws Exception {
		WrapperHolder wh = node.getInterface(WrapperHolder.class, IInterfaceContext.Route.GROUPS);
		if (wh != null) {
			TCLChannelWrapper wrapper = wh.getWrapper(serviceType);
			if (wrapper != null) {
				// An existing wrapper is reopened rather than building a second channel for the
				// same type on this node.
				wrapper.open();
				return;
			}
		}

		//CheckForNewClaim service
		IChannelFactory<IChannel, IClaim> factory = getIChannelFactory(serviceType, node);
		if (factory != null) {
			if (auto == true) {
				SystemConsole.logInfo(String.format("Accessing nodes before claiming them is deprecated.  [open_service %s %s]", serviceType, node.getPath()));
			}
			TclExtensionRegistry.ServiceHolder holder = registry.getNewServices().get(serviceType);
			//create a default channel for the interface
			IChannel channel = factory.create(getDefaultClaims(holder));
			//create a wrapper for use within this module
			TCLChannelWrapper wrapper = new TCLChannelWrapper(serviceType, channel,
					node, id, null);
			//if no WrapperHolder exists, create one
			if (wh == null) {
				// The WrapperHolder constructor registers itself on the node, so the new holder is
				// reachable by getInterface without further steps.
				wh = new WrapperHolder(node);
			}
			wh.putWrapper(serviceType, wrapper);
			//put additional type info on node
			putInterfaceOnNode(node, holder.getFactory(), factory);
			putInterfaceOnNode(node, holder.getChannel(), channel);
			putDecoratorOnNode(node, holder.getDecorator(), channel);
			return;
		}

		// Auto-opens never touch legacy services. If no claims factory exists, an auto-open
		// quietly does nothing.
		if(auto == false) {
			//check for legacy service
			IChannelService service = getIChannelService(serviceType, node);
			if (service != null) {
				service.open();
			} else {
				Class<?> legacyClass = registry.getLegacyServices().get(serviceType);
				if(legacyClass == null || node.getInterface(legacyClass,
						IInterfaceContext.Route.GROUPS) == null) {
					throw new Exception("The " + serviceType + " service cannot be found at " + node.getPath());
				} else {
					SystemConsole.logInfo("The " + serviceType + " service does not require or support opening.  Open is not performed.");
				}
			}
		}
	}

	/**
	 * Claims a service on the given node and creates a channel for it.  This
	 * operation may only be performed on the main system console thread.  It
	 * is an error to call it from any other thread.
	 * 
	 * @param serviceType Service to be claimed. The service must support 
	 *      the claims mechanism
	 * @param node The root node of the service type requested.  The node need
	 *      not be open or claimed on entry
	 * @param libraryName Group which will receive the returned claim.  The group will
	 * 		be created if it does not already exist
	 * @param claims Claims to be added to the service
	 * 
	 * @return A new system node specific to this claim, placed under the
	 *     channels location.
	 * @throws Exception 
	 */
	public ISystemNode claimService(String serviceType, ISystemNode node, String libraryName, String... claims) throws Exception {
		// Claiming builds and links nodes in the tree, which is done only on the event thread.
		if (!sysc.isEventThread()) {
			throw new IllegalStateException("claimService was not called on the System Console Event Thread.");
		}

		if (libraryName == null) {
			throw new Exception("A claimGroup must be supplied with a claimService call.");
		}
		TclExtensionRegistry.ServiceHolder holder = registry.getNewServices().get(serviceType);
		IChannelFactory<IChannel,IClaim> factory = getIChannelFactory(serviceType, node);
		if (factory != null) {
			// Create channel
			IChannel channel = null;
			if (claims != null && claims.length > 0) {
				// holder cannot be null here, because a non-null factory was found through the
				// same getNewServices entry.
				IClaimParser<?> parser = holder.createOrFetchParser();
				List<IClaim> claimsList = new ArrayList<IClaim>();
				if(parser == null) {
					throw new Exception("Claims are not supported for this service type, yet arguments for claims were provided.");
				} else {
					for (int i = 0; i < claims.length; ++i) {
						
						//added trim method to remove space
						claimsList.add(parser.parseClaim(claims[i].trim()));
					}
				}
				// Get from claim parser
				channel = factory.create(claimsList);
			} else {
				// Get default
				channel = factory.create(getDefaultClaims(holder));
			}

			// channels/(id)local/myLibrary/foo
			ISystemNode channelsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.channels);
			// A null client id places channels under "local".
			ISystemNode localChannelsNode = getOrCreateChild(channelsNode, (id == null) ? "local" : id);
			// The node name gets "(lib)" when the library name is empty. The library map and the
			// wrapper still use the raw name, so "" stays its own key.
			String safeLibName = (libraryName.length() == 0) ? "(lib)" : libraryName;
			ISystemNode libNode = getOrCreateChild(localChannelsNode, safeLibName);
			// serviceType is passed as the name stem, so nodes come out as TYPE_1, TYPE_2 and so
			// on. The first unused number is taken. For example, if only master_2 exists, the
			// result is master_1.
			String name = getNodeName(libNode, serviceType);
			ISystemNode child = new SystemNode(name);

			TCLChannelWrapper wrapper = new TCLChannelWrapper(serviceType, channel,
					child, id, libraryName);

			// properties to node connection
			WrapperHolder wh = new WrapperHolder(child);
			wh.putWrapper(serviceType, wrapper);
			putInterfaceOnNode(child, holder.getFactory(), factory);
			putInterfaceOnNode(child, holder.getChannel(), channel);
			putDecoratorOnNode(child, holder.getDecorator(), channel);

			// connect node to tree
			libNode.addChild(child);

			// add claim to group
			synchronized(library) {
				List<TCLChannelWrapper> wrapperList = library.get(libraryName);
				if (wrapperList == null) {
					wrapperList = new ArrayList<TCLChannelWrapper>();
					library.put(libraryName, wrapperList);
				}
				
				wrapperList.add(wrapper);
			}
			//return the new service node 
			return child;
		} else {
			throw new Exception("The " + serviceType + " service cannot be found at " + node.getPath());
		}
	}
	
	/**
	 * @return the defaultClaims
	 */
	private List<IClaim> getDefaultClaims(TclExtensionRegistry.ServiceHolder holder) throws Exception {
		if (holder == null) {
			return null;
		}
		IClaimParser<?> parser = holder.createOrFetchParser();
		if(parser == null) {
			return null;
		} else {
			List<? extends IClaim> defaultClaims = parser.getDefaultClaims();
			if (defaultClaims == null) {
				return null;
			}
		    // The defaults are returned as a read-only view, so factories cannot alter the
		    // parser's list.
		    return Collections.unmodifiableList(defaultClaims);
		}
	}

	/**
	 * @param node
	 * @param name
	 * @return
	 */
	private ISystemNode getOrCreateChild(ISystemNode node, String name) {
	    ISystemNode child = node.getChildByName(name);
		if (child == null) {
			child = new SystemNode(name);
			node.addChild(child);
		}
	    return child;
    }

	/**
	 * Create an IChannelDecorator instance from the given decorator class, and
	 * add the interface to the given node.
	 * 
	 * @param node
	 * @param decorator
	 * @param channelInstance
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private void putDecoratorOnNode(ISystemNode node, Class<?> decorator, IChannel channelInstance) throws Exception {
		// Without a node or a channel there is nothing to decorate, so no decorator is created.
		if (node == null || channelInstance == null) {
			return;
		}

		if (decorator != null && IChannelDecorator.class.isAssignableFrom(decorator)) {
			Class<IChannelDecorator<IChannel>> decoratorClass = (Class<IChannelDecorator<IChannel>>) decorator;
			IChannelDecorator<IChannel> decoratorInstance;

			try {
				try {
					// Try constructor that takes node
					Constructor<IChannelDecorator<IChannel>> ctor = decoratorClass.getConstructor(ISystemNode.class);
					// A constructor taking ISystemNode is preferred, with the no-argument one as
					// fallback. The outer NoSuchMethodException is reached only when neither
					// exists. Any other constructor failure is rethrown with its message.
					decoratorInstance = ctor.newInstance(node);
				} catch (NoSuchMethodException e) {
					// Then try parameterless one
					Constructor<IChannelDecorator<IChannel>> ctor = decoratorClass.getConstructor();
					decoratorInstance = ctor.newInstance();
				}
			} catch (NoSuchMethodException e) {
				// Couldn't find a default constructor with no parameters
				throw new Exception("Cannot find default constructor with no parameters on the " + "IChannelDecorator class " + decorator.getSimpleName());
			} catch (Exception e) {
				// Constructor failed
				throw new Exception("Error instantiating the " + "IChannelDecorator class " + decorator.getSimpleName() + ": " + e.getMessage());
			}

			// Link up decorator to the channel
			decoratorInstance.wrapChannel(channelInstance);

			// Put on node
			node.putInterface(decoratorClass, decoratorInstance);
		}
	}

	private <T> void putInterfaceOnNode(ISystemNode node, Class<T> channelType, Object channelInstance) {
		if (channelType != null) {
			// Class.cast checks the instance against channelType and lets null through.
			// removeIChannel relies on that to clear entries.
			node.putInterface(channelType, channelType.cast(channelInstance));
		}		
	}

	/**
	 * Return the next unused node name of the form TYPE_NN
	 * @param node
	 * @param libraryName
	 * @return
	 */
	private String getNodeName(ISystemNode node, String libraryName) {
		//Find a unused name to append to the end of the library name
		int i = 1;
		boolean finished = false;
		String name;
		do {
			name = libraryName + "_" + i;
			if (node.getChildByName(name) == null) {
				finished = true;
			}
			i++;
		} while (!finished);
	    return name;
    }

	/**
	 * Closes the service at the root node given. Use this operation on services
	 * that were opened using openService.
	 * 
	 * @param serviceType
	 * @param node
	 */
	public void closeService(String serviceType, ISystemNode node) throws Exception {
		if (!sysc.isEventThread()) {
			throw new IllegalStateException("closeService was not called on the System Console Event Thread.");
		}
		
		WrapperHolder wh = node.getInterface(WrapperHolder.class, IInterfaceContext.Route.GROUPS);
		if (wh != null) {
			TCLChannelWrapper wrapper = wh.getWrapper(serviceType);
			if (wrapper != null) {
				// Only the client whose id created the wrapper may close it. Objects.equals also
				// matches two null ids, which is the local client.
				if (!Objects.equals(id, wrapper.getClientId())) {
					throw new Exception(String.format("The service type %s on node %s was not opened by this client", serviceType, node.getPath()));
				}
				wrapper.close();
				// The wrapper is detached only when getReferenceCount is no longer positive. While
				// it is still positive, the channel stays reachable on the node.
				if (wrapper.getReferenceCount() <= 0) {
					removeIChannel(serviceType, node, wh, wrapper);
				}
				return;
			}
		}

		// In safe mode, only wrappers created by this broker can be closed. Legacy services are
		// never closed here.
		if (safe) {
			throw new Exception(String.format("Node %s was not created by [claim_service %s ...]", node.getPath(), serviceType));
		}

		TclExtensionRegistry.ServiceHolder holder = registry.getNewServices().get(serviceType);

		if(holder != null) {
			// A claims service with no wrapper was never opened on this node, so there is nothing
			// to close.
			if (node.getInterface(holder.getFactory(), IInterfaceContext.Route.GROUPS) != null) {
				return;
			}
		}

		IChannelService service = getIChannelService(serviceType, node);
		if (service != null) {
			service.close();
			return;
		}

		//return silently if no close method is necessary
		Class<?> legacyClass = registry.getLegacyServices().get(serviceType);
		if(legacyClass != null && node.getInterface(legacyClass,
				IInterfaceContext.Route.GROUPS) != null) {
			SystemConsole.logInfo("The " + serviceType + " service does not require or support closing.  Close is not performed.");
			return;
		}

		throw new Exception("The service type " + serviceType + " could not be found on this node at " + node.getPath() + ".  Close was not performed.");
	}

	/**
	 * Detach the channel of the given service type from the node.
	 * 
	 * @param serviceType
	 * @param node
	 */
	public void detachChannel(String serviceType, ISystemNode node) {
		if (!sysc.isEventThread()) {
			throw new IllegalStateException("detachChannel was not called on the System Console Event Thread.");
		}
		WrapperHolder wh = node.getInterface(WrapperHolder.class, IInterfaceContext.Route.GROUPS);
		// This assumes the node already carries a WrapperHolder with a wrapper for serviceType. It
		// detaches without checking the client id or the reference count.
		TCLChannelWrapper wrapper = wh.getWrapper(serviceType);


		removeIChannel(serviceType, node, wh, wrapper);

	}

	private void removeIChannel(String serviceType, ISystemNode node, WrapperHolder wh, TCLChannelWrapper wrapper) {

		wh.removeWrapper(serviceType);

		TclExtensionRegistry.ServiceHolder holder = registry.getNewServices().get(serviceType);    

		// Wrappers are only created for types found in getNewServices, and holder is used here
		// without a null check on that basis. Passing null clears the channel and decorator
		// entries on the node.
		putInterfaceOnNode(node, holder.getChannel(), null);
		putInterfaceOnNode(node, holder.getDecorator(), null);
		if (wh.isEmpty()) {
			// The holder is removed from the node once its last wrapper is gone.
			node.putInterface(WrapperHolder.class, null);
		}

		// remove claims in the library
		String libraryName = wrapper.getLibraryName();
		// Only nodes made by claimService carry a library name. Wrappers from openService have a
		// null library, so their node stays in the tree and only its interfaces are cleared.
		if (libraryName != null) {
			// remove claim from array
			synchronized (library) {
				List<TCLChannelWrapper> list = library.get(libraryName);
				if (list != null) {
					list.remove(wrapper);
					if (list.isEmpty()) {
						library.remove(libraryName);
					}
				}
			}

			// remove the claim node, then up to two parents that became empty
			putInterfaceOnNode(node, holder.getFactory(), null);
			// The chain is channels/(id or local)/library/TYPE_N. Pass 0 always removes the claim
			// node, pass 1 removes the library node if it is now empty, and pass 2 removes the
			// client node if it is now empty. The channels connection point itself is never
			// removed.
			for (int i = 0; i < 3 && (i <= 0 || node.getChildren().isEmpty()); i++) {
				ISystemNode parent = node.getParent();
				parent.removeChildren(Collections.singletonList(node));
				node = parent;
			}

		}
	}

	/**
	 * this function used to get all claimed services associated with a claim
	 * group / library name.
	 * 
	 * @param libraryName
	 *            : if this is null it will by default return
	 *            {} nothing.
	 * @return Empty set / list if there is nothing associated with this claim
	 *         group.
	 */
	public List<List<String>> getClaimedServices(String libraryName) {
		if(libraryName != null) {
			synchronized(library) {
				List<TCLChannelWrapper> wrapperList = library.get(libraryName);
				// Each item holds the node path first, then the service type.
				if (wrapperList != null && wrapperList.size() > 0) {
					//service type + path
					List<List<String>> returnList = new ArrayList<List<String>>();
					for (TCLChannelWrapper w : wrapperList) {
						List<String> item = new ArrayList<String>();
						item.add(w.getNode().getPath());
						item.add(w.getServiceType());
						returnList.add(item);
					}
					return returnList;
				} else {
					return Collections.emptyList();
				} 
			}
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Put the WrapperHolder on a Node. It stores all tcl wrapper for every different serviceType.
	 */
	class WrapperHolder
	{
		private final ISystemNode node;
		private final Map<String, TCLChannelWrapper> tcwMap;

		/**
		 * @param node
		 */
		protected WrapperHolder(ISystemNode node) {
			this.node = node;
			node.putInterface(WrapperHolder.class,  this);
			tcwMap = new HashMap<String, TCLChannelWrapper>();
		}

		protected TCLChannelWrapper getWrapper(String serviceType) {
			return tcwMap.get(serviceType);
		}

		protected void putWrapper(String serviceType, TCLChannelWrapper wrapper) {
			tcwMap.put(serviceType, wrapper);
		}

		protected void removeWrapper(String serviceType) {
			tcwMap.remove(serviceType);
		}

		Set<String> getServiceTypes() {
			return Collections.unmodifiableSet(tcwMap.keySet());
		}

		protected boolean isEmpty() {
			return tcwMap.isEmpty();
		}
	}

	/**
	 * Close all claimed channels and remove this client's node from the
	 * channels location.
	 */
	public void closeAllChannels() {
		// Channels are collected and the library cleared while holding the lock. Then chan.close()
		// runs outside it, so closing never happens while the library is locked.
		List<IChannel> allChannels = new ArrayList<IChannel>();
		synchronized(library) {
			for (List<TCLChannelWrapper> list: library.values()) {
				for (TCLChannelWrapper wrapper: list) {
					IChannel chan = wrapper.getChannel();
					allChannels.add(chan);
				}
			}
			library.clear();
		}
		for (IChannel chan: allChannels) {
			chan.close();
		}
		// This method has no event-thread check, so the tree change is queued as a MUTATOR task
		// instead of done directly. With a null id the "local" node is not pruned.
		if (id != null) {
			sysc.addTask(new SystemTask(TaskPriority.MUTATOR) {
				public void run() {
					//channels/local tree prune
					ISystemNode channelsNode = ServiceBroker.this.fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.channels);
					ISystemNode localChannelsNode = channelsNode.getChildByName(ServiceBroker.this.id);
					if (localChannelsNode != null) {
						channelsNode.removeChildren(Collections.singletonList(localChannelsNode));
					}
				}
			});
		}
	}
}
