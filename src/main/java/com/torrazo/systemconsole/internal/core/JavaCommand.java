/*
 * Wraps a reflected Method as a console command. Setters fill in its metadata: name, help,
 * parameters, flags and service. invoke finds the target object on a system node in three steps.
 * It first runs any auto-open handler, then looks up the interface registered under key, and, if
 * none is found, calls a static create(ISystemNode) on key. invoke2 then calls the method
 * reflectively, either on that target or, for nodeless commands, on the fixed instance.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.ICommandAutoOpenHandler;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.IService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class JavaCommand implements ICommand {
	private boolean deprecated = false;
	private boolean experimental;
	private String namespace;

	/**
	 * When this is non-null the command is nodeless, and invoke2 always calls the method on this
	 * object and ignores any target.
	 */
	private Object nodelessInstance;
	private String commandName;
	private String helpString;
	private String helpExampleString;

	private IService svc;

	private boolean autoOpen;
	private ICommandAutoOpenHandler autoOpenHandler;

	private boolean threadSafe;
	private boolean flushAfter;
	private boolean flushBefore;
	private boolean remoteSafe;

	private final Method method;
	/**
	 * The class used both as the node interface key and as the required type of the target in
	 * invoke2.
	 */
	private final Class<?> key;
	private final ArrayList<IParameter> parameters;
	private boolean varargs;

	private Class<?> returnType;

	public JavaCommand(Method method) {
		// The key defaults to the class that declares the method.
		this(method.getDeclaringClass(), method);
	}

	public JavaCommand(Class<?> key, Method method) {
		if(method == null) throw new NullPointerException();
		this.key = key;
		this.method = method;
		parameters = new ArrayList<IParameter>();
	}

	@Override
	public Class<?> getKey() {
		return key;
	}

	public void addParameter(IParameter param) {
		parameters.add(param);
	}

	public void addParameter(String name, Class<?> type, boolean isRequired, String paramHelp) {
		addParameter(name, type, isRequired, null, paramHelp);
	}

	public void addParameter(String name, Class<?> type, boolean isRequired,
			String dashName, String paramHelp) {
		IParameter parameter = new JavaParameter(name, type, isRequired, dashName, paramHelp);
		parameters.add(parameter);
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter the command's
	 * parameters.
	 */
	public List<IParameter> getParameters() {
		return parameters;
	}

	public void setVarargs(boolean varargs) {
		this.varargs = varargs;
	}

	public boolean isVarargs() {
		return this.varargs;
	}

	public void setCommandName(String name) {
		this.commandName = name;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public boolean isDeprecated() {
		return this.deprecated;
	}

	public void setExperimental(boolean experimental) {
		this.experimental = experimental;
	}

	public boolean isExperimental() {
		return this.experimental;
	}

	public void setNamespace(String namespace) {
		// An empty namespace is stored as null, so getNamespace returns null for both "" and null.
		this.namespace = (namespace != null && namespace.length() > 0) ? namespace
				: null;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public void setNodelessInstance(Object nodelessInstance) {
		this.nodelessInstance = nodelessInstance;
	}
	
	public boolean isNodeless() {
		return this.nodelessInstance != null;
	}

	public void setThreadSafe(boolean threadSafe) {
		this.threadSafe = threadSafe;
	}

	public boolean isThreadSafe() {
		return threadSafe;
	}

	public void setFlushBefore(boolean flushBefore) {
		this.flushBefore = flushBefore;
	}

	public boolean isFlushBefore() {
		return flushBefore;
	}

	public void setFlushAfter(boolean flushAfter) {
		this.flushAfter = flushAfter;
	}

	public boolean isFlushAfter() {
		return flushAfter;
	}

	public void setRemoteSafe(boolean remoteSafe) {
		this.remoteSafe = remoteSafe;
	}

	public boolean isRemoteSafe() {
		return remoteSafe;
	}
	
	public void setReturnType(Class<?> type) {
		returnType = type;
	}
	
	public Class<?> getReturnType() {
		return returnType;
	}

	public void setHelp(String help) {
		helpString = help;
	}

	public String getHelp() {
		return helpString;
	}

	public void setHelpExample(String helpExample) {
		helpExampleString = helpExample;
	}

	public String getHelpExample() {
		return helpExampleString;
	}

	public void setService(IService svc) {
		this.svc = svc;
	}

	public IService getService() {
		return svc;
	}

	public void setAutoOpen(boolean autoOpen) {
		this.autoOpen = autoOpen;
	}

	public boolean isAutoOpen() {
		return autoOpen;
	}

	/**
	 * The handler opens the command's service on the node before the command runs there.
	 */
	public void setAutoOpenCallback(ICommandAutoOpenHandler handler) {
		this.autoOpenHandler = handler;
		// Installing a handler also turns autoOpen on; a later setAutoOpen(false) clears the flag,
		// but invoke still calls the handler because it checks only autoOpenHandler.
		this.autoOpen = true;
	}

	@Override
	public Object invoke(ISystemNode node, Object... args) throws Exception {
		if (node == null) {
			// With no node, only a nodeless command can succeed; for any other, invoke2 rejects
			// the null target.
			return invoke2(null, args);
		}
		if (autoOpenHandler != null) {
			// Runs on every invocation with a node, before the interface lookup.
			autoOpenHandler.autoOpenService(node, svc);
		}
		Object target = node.getInterface(key);
		if (target == null) {
			// A decorator class makes its object for the node through its static create(ISystemNode).
			try {
				// The create method is invoked with a null receiver, so it must be static. An
				// exception thrown inside create arrives wrapped in InvocationTargetException, and
				// a result of the wrong type is rejected by invoke2.
				target = key.getMethod("create", ISystemNode.class).invoke(null, node);
			} catch (NoSuchMethodException e) {
				// not a decorator: invoke2 reports the missing object
			}
		}
		return invoke2(target, args);
	}

	@Override
	public Object invoke2(Object target, Object... args) throws Exception {

		if(isNodeless()) {
			// The args array is passed as the method's parameter list, so its length and types
			// must match the method, or Method.invoke throws IllegalArgumentException.
			return method.invoke(this.nodelessInstance, args);
		}
		else {
			// isInstance is false for null, so both a missing target and a target of the wrong
			// type end here.
			if(!key.isInstance(target))
				throw new Exception("No object was passed into the command invocation");

			return method.invoke(target, args);
		}
	}

	public String toString() {
		// Returns null until setCommandName has been called.
		return getCommandName();
	}

	/**
	 * A non-static inner class, so each instance keeps a reference to the JavaCommand that created
	 * it; all fields are final.
	 */
	public class JavaParameter implements IParameter {
		private final String name;
		private final Class<?> type;
		private final boolean isRequired;
		private final String paramHelp;
		private final String dashName;

		public JavaParameter(String name, Class<?> type, boolean isRequired,
				String dashName, String paramHelp) {
			this.name = name;
			this.type = type;
			this.isRequired = isRequired;
			this.dashName = dashName;
			this.paramHelp = paramHelp;
		}

		public String getName() {
			return name;
		}

		public Class<?> getType() {
			return type;
		}

		public boolean isRequired() {
			return isRequired;
		}

		/**
		 * Null when the parameter was added through the four-argument addParameter.
		 */
		public String getDashName() {
			return dashName;
		}

		public String getHelp() {
			return paramHelp;
		}

		public String toString() {
			return name;
		}
	};

}
