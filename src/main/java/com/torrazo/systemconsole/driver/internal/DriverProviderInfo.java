package com.torrazo.systemconsole.driver.internal;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IHpathWrangler;
import com.torrazo.systemconsole.driver.DriverProvider;
import com.torrazo.systemconsole.driver.IDriverChannelProvider;
import com.torrazo.systemconsole.driver.IDriverClaimHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DriverProviderInfo {

	final Class<? extends IDriverChannelProvider<?,?,?,?>> providerClass;
	final Class<? extends IChannelFactory<?,?>> baseFactoryClass;
	final Class<? extends IChannelFactory<?,?>> factoryClass;
	final String serviceType;
	final String debugType;
	final IHpathWrangler hpw;
	
	enum DriverIface {
		/**
		 * FACTORY and CHANNEL methods implemented by the wrapper classes mark the same method as
		 * not needed from the provider.
		 */
		PROVIDER(false), FACTORY(true), CHANNEL(true), CHECK(false);
		final boolean replaceProvider;
		DriverIface(boolean rp) {
			this.replaceProvider = rp;
		}
	}
	
	private final Map<MethodKey,Method> cachedMethods = new HashMap<MethodKey, Method>();
	
	public DriverProviderInfo(Class<? extends IDriverChannelProvider<?,?,?,?>> clazz, DriverProvider ann) {
		this.providerClass = clazz;
		this.baseFactoryClass = ann.baseFactory();
		this.factoryClass = ann.factory();
		// service type from annotation ISystemPlugin.Service, defaulting to "driver"
		ISystemPlugin.Service service = factoryClass.getAnnotation(ISystemPlugin.Service.class);
		String servType = service != null ? service.name() : null;
		// An empty or missing service name falls back to "driver".
		this.serviceType = (servType != null && servType.length() > 0) ? servType : "driver";
		// debugType, or null if empty
		String debugTypeName = ann.debugType();
		// An empty debug type is stored as null.
		this.debugType = (debugTypeName==null || debugTypeName.length() == 0) ? null : debugTypeName;
		// create the hpath search/replace filter, or null
		String[] hpathArgs = ann.hpathSearchReplace();
		this.hpw = makeHpathWrangler(hpathArgs);
		// the provider must have exactly one public constructor taking only IDebugMarker arguments
		try {
			// Zero parameters also pass, since the loop then has nothing to reject. The inner
			// exceptions are caught and rethrown with the message.
			Constructor[] ctors = providerClass.getConstructors();
			if (ctors.length != 1)
				throw new IllegalArgumentException();
			for (Class<?> type : ctors[0].getParameterTypes()) {
				if (type != IDebugMarker.class)
					throw new IllegalArgumentException();
			}
		}
		catch (Exception e) {
			throw new IllegalArgumentException(String.format(
					"Class must have exactly one public constructor %s([IDebugMarker])",
					clazz.getSimpleName()));
		}
		// create the methods from the Java interface lists, plus factory methods
		addMethods(DriverChannelFactory.class, IChannelFactory.class, DriverIface.FACTORY);
		addMethods(DriverChannelFactory.class, java.lang.Object.class, DriverIface.FACTORY);
		addMethods(providerClass, factoryClass, DriverIface.PROVIDER);
		
		Class<?> channelClass = findSecondary(IChannel.class);
		// getFactory is registered before the CHANNEL pass and checked against IChannelFactory
		// rather than its declared return type. Its PROVIDER placeholder also exempts the provider
		// from implementing it.
		addGetFactoryMethod(channelClass);
		addMethods(DriverChannelFactory.Channel.class, IChannel.class, DriverIface.CHANNEL);
		addMethods(DriverChannelFactory.Channel.class, java.lang.Object.class, DriverIface.CHANNEL);
		addMethods(providerClass, channelClass, DriverIface.PROVIDER);
		
		Class<?> holderClass = findSecondary(IDriverClaimHolder.class);
		if (holderClass != null) {
			addCheckMethods(holderClass, channelClass);
		}
	}

	/**
	 * Accepts only a two-element {regex, replacement} pair. The regex must end with "$" and,
	 * unless it is just "$", start with an escaped "|". The replacement must be empty or start
	 * with "|". Any other input gives null. Example: regex "\\|a$" with "|b" maps "x|a" to "x|b";
	 * "$" with "|b" maps "x" to "x|b".
	 */
	static IHpathWrangler makeHpathWrangler(String[] hpathArgs) {
		if (hpathArgs == null || hpathArgs.length != 2)
			return null;
		String regex = hpathArgs[0];
		String replace = hpathArgs[1];
		if (regex == null || replace == null)
			return null;
		if (!regex.endsWith("$"))
			return null;
		if (regex.length() > 1 && !regex.startsWith("\\|"))
			return null;
		if (replace.length() > 0 && !replace.startsWith("|"))
			return null;
		return new DriverHpathWrangler(regex, replace);
	}
	
	static class DriverHpathWrangler implements IHpathWrangler {

		private final String regex;
		private final String replace;

		/** Do the regex/replace translation from the parent to the child providers */
		@Override
		public Map<IHpathWrangler.Key, String> getChildInfo(String parentHpath) {
			// The pattern is compiled on every call. No match, or a replacement that leaves the
			// hpath unchanged, yields null, so no child hpath is offered.
			Matcher matcher = Pattern.compile(regex).matcher(parentHpath);
			if (matcher.find()) {
				String result = matcher.replaceAll(replace); 
				if (!result.equals(parentHpath))
					return Collections.singletonMap(IHpathWrangler.Key.HPATH, result);
			}
			return null;
		}

		DriverHpathWrangler(String regex, String replace) {
			this.regex = regex;
			this.replace = replace;
		}

	}

	/** @param actualClazz the class in which the implementation methods will be sought
	 * @param visibleClass the class or interface that defines the public methods to be implemented
	 * @param iface the interface kind; if it replaces the provider, there will be no entry for these methods in the PROVIDER list
	 */
	private void addMethods(Class<?> actualClazz, Class<?> visibleClass, DriverIface iface) {
		if (visibleClass == null) {
			return;
		}
		// find the visible method, then the named method with those argument types
		for (Method visibleMethod : visibleClass.getDeclaredMethods()) {
			if (!Modifier.isPublic(visibleMethod.getModifiers()))
				continue;
			// we might have already added this overridden method
			MethodKey key = new MethodKey(visibleMethod, iface);
			if (cachedMethods.containsKey(key))
				continue;
			addMethod(actualClazz, visibleMethod, key, visibleMethod.getReturnType());
		}
		for (Class<?> superClass : visibleClass.getInterfaces()) {
			addMethods(actualClazz, superClass, iface);
		}
	}

	private void addGetFactoryMethod(Class<?> channelClass) {
		if (channelClass == null) {
			return;
		}
		try {
			Method getFactoryMethod = channelClass.getDeclaredMethod("getFactory");
			addMethod(DriverChannelFactory.Channel.class, getFactoryMethod, 
					new MethodKey(getFactoryMethod, DriverIface.CHANNEL), IChannelFactory.class);
			// the provider needs no implementation of getFactory
			cachedMethods.put(new MethodKey(getFactoryMethod, DriverIface.PROVIDER), null);
		} catch (NoSuchMethodException e) {
			// ignore
		} catch (SecurityException e) {
			// ignore
		}
	}

	private void addMethod(Class<?> actualClazz, Method visibleMethod, MethodKey key, Class<?> returnType) {
		if (visibleMethod == null) {
			return;
		}
		String name = visibleMethod.getName();
		// Walks the superclass chain with getDeclaredMethod, so non-public and inherited
		// implementations count, but interfaces are not searched. Reaching past Object without a
		// match is an error.
		for (Class<?> clazz = actualClazz; clazz != null; ) {
			try {
				Method actualMethod = clazz.getDeclaredMethod(name, visibleMethod.getParameterTypes());
				// A covariant return type is accepted; only a non-assignable one is rejected.
				if (!returnType.isAssignableFrom(actualMethod.getReturnType())) {
					throw new IllegalArgumentException(String.format(
							"Return type of %s() in %s should be %s",
							name, clazz.getSimpleName(), visibleMethod.getReturnType().getSimpleName()));
				}
				cachedMethods.put(key, actualMethod);
				// the provider need not implement methods that are already implemented here
				if (key.iface.replaceProvider)
					cachedMethods.put(new MethodKey(visibleMethod, DriverIface.PROVIDER), null);
				break;
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					throw new IllegalArgumentException(String.format("No implementation of %s() in %s",
							visibleMethod.getName(), actualClazz.getSimpleName()));
				}
				continue;
			}
		}
	}

	private void addCheckMethods(Class<?> actualClazz, Class<?> visibleClass) {
		if (visibleClass == null) {
			return;
		}
		// find the visible method, then the named method with those argument types
		for (Method visibleMethod : visibleClass.getDeclaredMethods()) {
			if (!Modifier.isPublic(visibleMethod.getModifiers()))
				continue;
			// we might have already added this overridden method
			MethodKey key = new MethodKey(visibleMethod, DriverIface.CHECK);
			if (cachedMethods.containsKey(key))
				continue;
			String name = visibleMethod.getName();
			name = new StringBuilder("check").append(Character.toUpperCase(name.charAt(0)))
					.append(name.substring(1)).toString();
			try {
				Method actualMethod = actualClazz.getDeclaredMethod(name, visibleMethod.getParameterTypes());
				if (actualMethod.getReturnType() != void.class) {
					throw new IllegalArgumentException(String.format(
							"Return type of %s() in %s should be void", name, actualClazz.getSimpleName()));
				}
				cachedMethods.put(key, actualMethod);
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException(String.format(
						"No implementation of %s() in %s", name, actualClazz.getSimpleName()));
			}
		}
	}

	<T> Class<T> findSecondary(Class<? super T> clazz) {
		// null if factoryClass lacks ISystemPlugin.Service. The first secondary interface
		// assignable to clazz wins; null if none.
		ISystemPlugin.Service ann = factoryClass.getAnnotation(ISystemPlugin.Service.class);
		if (ann == null)
			return null;
		for (Class<?> iface : ann.secondaryInterfaces()) {
			if (clazz.isAssignableFrom(iface))
				return (Class<T>) iface;
		}
		return null;
	}
	
	synchronized Method getMatchingMethod(Method method, DriverIface iface) throws InvocationTargetException {
		MethodKey key = new MethodKey(method, iface);
		// Null means either no entry or a placeholder for a method the provider need not
		// implement.
		return cachedMethods.get(key);
	}
	
	/** Used to match a method name (and Java interface) with a Java implementation */
	private static class MethodKey {

		final Method method;
		final DriverIface iface;
		
		public MethodKey(Method method, DriverIface iface) {
			if (method==null || iface==null)
				throw new NullPointerException();
			this.method = method;
			this.iface = iface;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes the same name, iface and parameter types that equals compares, so equal keys
			// hash alike.
			result = prime * result + method.getName().hashCode();
			result = prime * result + iface.hashCode();
			for (Class<?> parameterType : method.getParameterTypes()) {
				result = prime * result + parameterType.hashCode();
			}
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MethodKey other = (MethodKey) obj;
			// Keys match on name, parameter types and iface, not declaring class or return type.
			// An interface method and its redeclaration in a subinterface therefore share one
			// entry, which is what makes the containsKey skips work.
			if (!isMethodEqualsOrOverridden(other.method))
				return false;
			if (!iface.equals(other.iface))
				return false;
			return true;
		}

		private boolean isMethodEqualsOrOverridden(Method other) {
			// same method?
			if (method.equals(other))
				return true;
			// method name ok?
			boolean ret = (method.getName().equals(other.getName()));
			// argument types ok?
			ret &= Arrays.equals(method.getParameterTypes(), other.getParameterTypes());
			// compatible class (from which overridden possible)?
			ret &= (method.getClass().isAssignableFrom(other.getClass())
					|| other.getClass().isAssignableFrom(method.getClass()));
			return ret;
		}

		public String toString() {
			return String.format("%s:%s", method.toString(), iface.toString());
		}
	}

}
