/*
 * Finds interfaces by class key, searching first its own map, then the nodes of a SystemNodeGroup
 * stored in that map, and then the parent context. The Route argument sets how far the search
 * goes: THIS uses only the local map, FULL also climbs to the parent, and ROOT starts at the
 * topmost ancestor.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class Context implements IInterfaceContext {
	
	abstract IInterfaceContext getParent();
	
	public Set<Class> getAvailableInterfaces() {
		// Returns the map's live key set, so later putInterface calls show up in it.
		return context.keySet();
	}

	public <T> T getInterface(Class<T> key) {
		return getInterface(key, Route.FULL);}

	public <T> T getInterface(Class<T> key, Route route) {
		
		// ROOT recurses up to the context that has no parent; that context then searches itself
		// and its group, but no further.
		if(route == Route.ROOT) {
			IInterfaceContext pr = getParent();
			if(pr != null) return pr.getInterface(key, route);
		}
		
		T value = uncheckedCast(key, context.get(key));
		if(value == null && route != Route.THIS) {
			SystemNodeGroup group = uncheckedCast(SystemNodeGroup.class, context.get(SystemNodeGroup.class));
			if(group != null) {
				for(ISystemNode node : group.getNodes()) {
					// Each node is asked with THIS, so it searches only its own interfaces and
					// does not climb to its parents.
					value = node.getInterface(key,Route.THIS);
					if(value != null) return value;
				}
			}
			
			if(route == Route.FULL) {
				IInterfaceContext pr = getParent();
				if(pr != null) return value = pr.getInterface(key);
			}
			
			return null;
		}
		return value;
	}


	public <T> void putInterface(Class<T> key, T value) {
		// A null value removes the key, which lets later lookups fall through to the group and the
		// parent.
		if (value == null) context.remove(key);
		else context.put(key, value);
	}

	@SuppressWarnings("unchecked")
	private static <T> T uncheckedCast(Class<T> k, Object o) {
		// A stored value of the wrong type throws instead of returning null; only a missing entry
		// yields null.
		if(k == null || o == null || !k.isAssignableFrom(o.getClass())) {
			//Not the right object - null stays null, anything else is an error
			if(o == null) return null;
			else throw new RuntimeException("this object is not a "+k.getCanonicalName());
		}
		
		try {
			
			return k.cast(o);
		}
		catch(ClassCastException e) {
			return null;
		}
	}

	private final Map<Class, Object> context = new HashMap<Class, Object>();
}
