/*
 * Stores interface implementations in a map keyed by their Class and resolves lookups through a
 * chain of parent contexts. A lookup checks this context's own map first. It then asks the nodes
 * of any SystemNodeGroup stored in that same map, and finally the parent. The Route argument
 * limits how far the search goes, and ROOT first climbs to the topmost context.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Context implements IInterfaceContext {

	public Context() {
		this(null);
	}
	
	public Context(Context parent) {
		this.parent = parent;
		
	}
	
	public IInterfaceContext getParentResolver() {
		return parent;
	}
		
	@Override
	public Set<Class> getAvailableInterfaces() {
		return context.keySet();
	}

	@Override
	public <T> T getInterface(Class<T> interfaceType) {
		return getInterface(interfaceType, Route.FULL);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getInterface(Class<T> interfaceType, Route route) {

		// With ROOT, each context hands the call to its parent, so only the topmost context
		// searches: its own map and its group's nodes, never a parent.
		if (route == Route.ROOT) {
			IInterfaceContext pr = getParentResolver();
			if (pr != null) {
				return pr.getInterface(interfaceType, route);
			}
		}
		
		T value = uncheckedCast(interfaceType, context.get(interfaceType));
		if ((value == null) && (route!=Route.THIS)) {
			SystemNodeGroup group = uncheckedCast(SystemNodeGroup.class, context.get(SystemNodeGroup.class));
			if (group != null) {
				for (ISystemNode node : group.getNodes()) {
					// Group nodes are asked with THIS so that a node does not search its own group
					// or parents again.
					value = node.getInterface(interfaceType, Route.THIS);
					if (value != null) {
						return value;
					}
				}
			}
			
			// couldn't find it in the group, so try the parent (if allowed)
			if (route != Route.FULL) {
				return null;
			}
			
			IInterfaceContext pr = getParentResolver();
			if (pr != null) {
				// The one-argument form uses FULL, so the search keeps climbing through every
				// ancestor.
				value = pr.getInterface(interfaceType);
			}
		}
		
		return value;
	}

	@Override
	public <T> void putInterface(Class<T> interfaceType, T interfaceImpl) {
		// A null implementation removes the entry instead of storing null, which keeps the lookup
		// fall-through working.
		if (interfaceImpl == null)
			context.remove(interfaceType);
		else
			context.put(interfaceType, interfaceImpl);
	}
	
	/** 
	 * Cast with auto checks. 
	 * 
	 * On success returns the casted object.
	 * Returns null if the object is null; throws if the object is not of the given type.
	 */
	private static <T> T uncheckedCast(Class<T> k, Object o) {
		if (k == null || o == null || !k.isAssignableFrom(o.getClass())) {
			if (o == null)
				return null;
			
			throw new RuntimeException("this object is not a " +k.getCanonicalName());
		}
		
		try {
			return k.cast(o);
		}catch(ClassCastException e) {
		}
		return null;
	}
	

	private final Map<Class,Object> context = new HashMap<>();
	private final Context parent;
}
