package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.ICommandAutoOpenHandler;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.JavaCommand;
import com.torrazo.systemconsole.internal.core.JavaService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Some utilities for parsing Command and Service annotations.
 * 
 */

public class AnnotationParser {

	/**
	 * Convenience method to get THE NAME OF the service associated with variant
	 * if the java variant is registered as a Service and null otherwise
	 * 
	 * @param iface java-class-variant of the service
	 * @return the name of the service
	 */

	public static String getServiceName(Class<?> iface) {
		if (iface == null) {
			return null;
		}
		ISystemPlugin.Service svcAnnotation = iface.getAnnotation(ISystemPlugin.Service.class);
		if (svcAnnotation == null) {
			return null;
		}
		return svcAnnotation.name();
	}

	/**
	 * Convenience method to hide checks.
	 * 
	 * @param iface java-class-variant of the service
	 * @return Service if the java variant is registered as a Service and null
	 *         otherwise
	 */

	public static IService parseService(Class<?> iface) {
		ISystemPlugin.Service svcAnnotation = iface.getAnnotation(ISystemPlugin.Service.class);
		if (svcAnnotation == null) {
			return null;
		}
		JavaService svc = new JavaService();
		svc.setServiceName(svcAnnotation.name());
		svc.setAssociatedJavaInterface(iface);
		svc.setLegacy(svcAnnotation.isLegacy());
		svc.setScriptable(svcAnnotation.isScriptable());
		svc.setSecondaryJavaInterfaces(svcAnnotation.secondaryInterfaces());
		return svc;
	}

    public static ICommand parseCommand(IService s, Class<?> javaInterface, Method m) {
        return parseCommand(s, null, javaInterface, null, m);
    }

    public static ICommand parseCommand(IService s, Object nodelessInstance, Method m) {
        return parseCommand(s, null, nodelessInstance.getClass(), nodelessInstance, m);
    }

	private static ICommand parseCommand(IService s, ICommandAutoOpenHandler aoh,
			Class<?> javaInterface, Object nodelessInstance, Method m) {
		if (javaInterface == null || m == null) {
			throw new NullPointerException();
		}

		if ((javaInterface.getModifiers() & Modifier.PUBLIC) == 0) {
			return null;
		}
		ISystemPlugin.Command cmdAnnotation = m.getAnnotation(ISystemPlugin.Command.class);
		if (cmdAnnotation == null) {
			return null;
		}
		JavaCommand cmd = new JavaCommand(m);
		String name = cmdAnnotation.name();
		if (name == null || name.isEmpty()) {
			name = m.getName();
		}
		cmd.setCommandName(name);

		cmd.setDeprecated(cmdAnnotation.deprecated());

        boolean nodeless = cmdAnnotation.nodeless();
        if (nodeless) {
            if (nodelessInstance == null) {
                throw new IllegalArgumentException();
            }
            cmd.setNodelessInstance(nodelessInstance);
        } else if (s == null) {
            throw new IllegalArgumentException();
        }

        // Get the help strings.
		String helpKey = cmdAnnotation.help();
		cmd.setHelp(getStringFromBundle(javaInterface, helpKey));
		String helpExampleKey = cmdAnnotation.exampleUsage();
		cmd.setHelpExample(getStringFromBundle(javaInterface, helpExampleKey));

		String[] paramNames = cmdAnnotation.paramNames();
		Class<?>[] paramTypes = m.getParameterTypes();
		String[] paramHelps = cmdAnnotation.paramHelps();

		boolean useParamNames = paramNames.length == paramTypes.length;
		boolean useParamHelp = paramHelps.length >= paramTypes.length;
		int minParams = cmdAnnotation.requiredParams();
		// figure out what parameters are needed
		for (int i = 0; i < paramTypes.length; i++) {
			boolean req = true;
			if (i >= minParams) {
				req = false;
			}
			if (i == paramTypes.length - 1 && m.isVarArgs()) {
				req = false;
			}
			for (java.lang.annotation.Annotation a : m.getParameterAnnotations()[i])
				if (a instanceof ISystemPlugin.Option && !paramTypes[i].isPrimitive())
					req = false;
			String paramHelp = null;
			if (useParamHelp) {
				paramHelp = getStringFromBundle(javaInterface, paramHelps[i]);
			}
			if (useParamNames) {
				cmd.addParameter(paramNames[i], paramTypes[i], req, paramHelp);
			} else {
				cmd.addParameter(paramTypes[i].getSimpleName(), paramTypes[i], req,
						paramHelp);
			}
		}
		cmd.setVarargs(cmdAnnotation.varargs());

		cmd.setReturnType(m.getReturnType());

		cmd.setService(s);

		if (cmdAnnotation.autoOpen()) {
			cmd.setAutoOpenCallback(aoh);
		}
		cmd.setThreadSafe(cmdAnnotation.threadSafe());
		cmd.setFlushBefore(cmdAnnotation.flushBefore());
		cmd.setRemoteSafe(cmdAnnotation.remoteSafe());
		return cmd;
	}

	private static String getStringFromBundle(Class<?> javaInterface, String key) {
		if (key == null || javaInterface == null) {
			return null;
		}
		try {
			String svcNameString = javaInterface.getName();
			ResourceBundle res = ResourceBundle.getBundle(svcNameString);
			return res.getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * This convenience method parses a java object for commands
	 * 
	 * @param aoh the callback for a command that needs to communicate with the
	 *        autoopen component to set focus. Null if not uses
	 * @param clazz the class with @Command identifiers
	 * @param obj the object on which the invocations are to be performed
	 * @param s the service this object belongs to, needed for command callbacks
	 * @return a list of commands residing within the object
	 * @throws Exception if command cannot interpret or invoked without proper
	 *         argument number of associated java-object
	 */

	public static List<ICommand> parseClassForCommands(ICommandAutoOpenHandler aoh,
			Class<?> clazz, Object obj, IService s) throws Exception {
		List<ICommand> cmds = new ArrayList<ICommand>();
		for (Method m : clazz.getMethods()) {
			ICommand cmd = AnnotationParser.parseCommand(s, aoh, clazz, obj, m);
			if (cmd != null) {
				cmds.add(cmd);
			}
		}
		return cmds;
	}
}
