/*
 * Reads reflection annotations to build service and command descriptors: a Service annotation on
 * an interface becomes a JavaService, and each Command-annotated method becomes a JavaCommand with
 * its parameters, flags and help text. parseClassForCommands walks the public methods of a class
 * and then recurses into its interfaces, passing the starting class down as the key of every
 * command. It throws when an annotated method cannot become a command. Help strings are looked up
 * in a resource bundle named after the class being parsed, in the default locale, and a missing
 * bundle or key gives null text.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.JavaCommand;
import com.torrazo.systemconsole.internal.core.JavaService;
import com.torrazo.utilities.AltString;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Parse annotations for the specified service
 * 
 */
public class AnnotationParser {
  /**
   * Returns null both for a null interface and for one without the Service annotation; otherwise
   * it returns the annotation's name.
   */
  public static String getServiceName(Class<?> intf) {
    if (intf == null)
      return null;
    ISystemPlugin.Service svcAnnotation =
        intf.getAnnotation(ISystemPlugin.Service.class);
    if (svcAnnotation == null)
      return null;
    return svcAnnotation.name();
  }

  /**
   * Unlike getServiceName, there is no null check here, so a null intf throws NullPointerException
   * at getAnnotation.
   */
  public static IService parseService(Class<?> intf) {
    ISystemPlugin.Service svcAnnotation =
        intf.getAnnotation(ISystemPlugin.Service.class);
    if (svcAnnotation == null) {
      return null;
    }
    JavaService svc = new JavaService();
    svc.setServiceName(svcAnnotation.name());
    svc.setAssociatedJavaInterface(intf);
    svc.setLegacy(svcAnnotation.isLegacy());
    svc.setScriptable(svcAnnotation.isScriptable());
    svc.setSecondaryJavaInterfaces(svcAnnotation.secondaryInterfaces());
    return svc;
  }

  /**
   * The key is the method's declaring class and no instance is passed, so a method whose
   * annotation is nodeless makes the private overload throw IllegalArgumentException.
   */
  public static ICommand parseCommand(IService s, Class<?> clazz, Method m) {
    return parseCommand(s, m.getDeclaringClass(), clazz, null, m);
  }

  /**
   * The key is null, and the runtime class of instance is the one checked for public access and
   * used for bundle lookup.
   */
  public static ICommand parseCommand(IService s, Object instance, Method m) {
    return parseCommand(s, null, instance.getClass(), instance, m);
  }

  private static ICommand parseCommand(
      IService s,
      Class<?> key,
      Class<?> clazz,
      Object instance,
      Method m) {
    if (clazz == null || m == null) {
      throw new NullPointerException();
    }
    // A null result here is not reported by this method, but parseClassForCommands turns it into a
    // RuntimeException when the method carries the Command annotation.
    if ((clazz.getModifiers() & Modifier.PUBLIC) == 0) {
      return null; // invalid because class is not public
    }
    ISystemPlugin.Command cmdAnnotation = m.getAnnotation(ISystemPlugin.Command.class);
    if (cmdAnnotation == null) {
      return null; // valid
    }
    JavaCommand cmd = new JavaCommand(key, m);
    String name = cmdAnnotation.name();
    // An empty annotation name falls back to the method name, so a method reset() annotated with
    // name "" becomes the command "reset".
    if (name == null || name.isEmpty()) {
      name = m.getName();
    }
    cmd.setCommandName(name);
    cmd.setDeprecated(cmdAnnotation.deprecated());
    cmd.setExperimental(cmdAnnotation.experimental());
    cmd.setNamespace(cmdAnnotation.namespace());
    boolean nodeless = cmdAnnotation.nodeless();
    // Nodeless commands must have an instance to run on; every other command must belong to a
    // service.
    if (nodeless) {
      if (instance == null) {
        throw new IllegalArgumentException();
      }
      cmd.setNodelessInstance(instance);
    } else if (s == null) {
      throw new IllegalArgumentException();
    }
    String helpKey = cmdAnnotation.help();
    cmd.setHelp(getStringFromBundle(clazz, helpKey));

    String helpExampleKey = cmdAnnotation.exampleUsage();
    cmd.setHelpExample(getStringFromBundle(clazz, helpExampleKey));

    String[] paramNames = cmdAnnotation.paramNames();
    Class<?>[] paramTypes = m.getParameterTypes();
    String[] paramHelps = cmdAnnotation.paramHelps();
    // Parameter names are used only when their count matches the parameters exactly, but extra
    // helps are tolerated. With 3 parameters and 2 names, the simple type names such as "String"
    // are used; with 4 helps, the first three are read.
    boolean useParamNames = (paramNames.length == paramTypes.length);
    boolean useParamHelp = (paramHelps.length >= paramTypes.length);
    Annotation[][] pas = m.getParameterAnnotations();
    int minParams = cmdAnnotation.requiredParams();
    // Parameter i is required only when i is below requiredParams, and a trailing varargs
    // parameter is always optional. With requiredParams 2 and three parameters, the last being
    // varargs, parameters 0 and 1 are required and parameter 2 is not.
    for (int i = 0; i < paramTypes.length; i++) {
      ISystemPlugin.Option oann = getAnnotation(pas[i], ISystemPlugin.Option.class);
      boolean req = true;
      if (i >= minParams)
        req = false;
      if (i == paramTypes.length - 1) {
        if (m.isVarArgs())
          req = false;
      }
      String paramName = useParamNames ? paramNames[i] : //
          paramTypes[i].getSimpleName();
      // A dash name is set only when the parameter has an Option annotation whose option is not
      // blank.
      String dashName = oann != null && AltString.isNotBlank(oann.option()) ? //
          oann.option() : null;
      String paramHelp = null;
      if (useParamHelp) {
        paramHelp = getStringFromBundle(clazz, paramHelps[i]);
      }
      cmd.addParameter(paramName, paramTypes[i], req, dashName, paramHelp);
    }
    cmd.setVarargs(cmdAnnotation.varargs());
    cmd.setReturnType(m.getReturnType());
    cmd.setService(s);
    cmd.setAutoOpen(cmdAnnotation.autoOpen());
    cmd.setThreadSafe(cmdAnnotation.threadSafe());
    cmd.setFlushBefore(cmdAnnotation.flushBefore());
    cmd.setFlushAfter(cmdAnnotation.flushAfter());
    cmd.setRemoteSafe(cmdAnnotation.remoteSafe());
    return cmd;
  }

  /**
   * Matches the annotation type exactly with ==, so only an annotation of exactly type clazz is
   * returned; null when none matches.
   */
  private static <T> T
      getAnnotation(Annotation[] annotations, Class<T> clazz) {
    for (Annotation a : annotations) {
      if (a.annotationType() == clazz) {
        return clazz.cast(a);
      }
    }
    return null;
  }

  /**
   * The bundle base name is the fully qualified class name, loaded through that class's loader. A
   * null key or class, and any exception from the lookup such as a missing resource, all yield
   * null.
   */
  private static String getStringFromBundle(Class<?> clazz, String key) {
    if (key == null || clazz == null) {
      return null;
    }
    try {
      String svcNameString = clazz.getName();
      ClassLoader cl = clazz.getClassLoader();
      ResourceBundle res =
          ResourceBundle.getBundle(svcNameString, Locale.getDefault(), cl);
      return res.getString(key);
    } catch (Exception e) {
      // a missing bundle or key yields no text
    }
    return null;
  }

  public static List<ICommand> parseClassForCommands(
      Class<?> clazz,
      Object instance,
      IService svc) throws Exception {
    List<ICommand> cmds = new ArrayList<ICommand>();
    // The class itself is passed as the key, and every command found in its interfaces keeps that
    // same key.
    parseClassForCommands(cmds, clazz, clazz, instance, svc);
    return cmds;
  }

  private static void parseClassForCommands(
      List<ICommand> cmds,
      Class<?> clazz,
      Class<?> key,
      Object instance,
      IService svc) throws Exception {
    // getMethods returns only public methods, including inherited ones and those from interfaces.
    for (Method m : clazz.getMethods()) {
      // Skipping these prevents the same interface method from being added twice, once here and
      // once during the recursion below.
      if (isReachedThroughInterface(clazz, m)) {
        continue; // parsed when recursing into the interface
      }
      ICommand cmd = parseCommand(svc, key, clazz, instance, m);
      if (cmd != null) {
        cmds.add(cmd);
      } else if (m.getAnnotation(ISystemPlugin.Command.class) != null) {
        throw new RuntimeException(
            "command for: " + m.getName() + " is invalid");
      }
    }
    for (Class<?> iface : clazz.getInterfaces()) {
      parseClassForCommands(cmds, iface, key, instance, svc);
    }
  }

  /**
   * Returns true when m is declared in an interface that is one of clazz's direct interfaces or a
   * superinterface of one. If clazz implements A and A extends B, a method declared in B is
   * skipped at clazz and again at A, and is parsed only when the recursion reaches B, where B has
   * no direct interface covering it.
   */
  private static boolean isReachedThroughInterface(Class<?> clazz, Method m) {
    Class<?> declaring = m.getDeclaringClass();
    if (!declaring.isInterface()) {
      return false;
    }
    for (Class<?> iface : clazz.getInterfaces()) {
      if (declaring.isAssignableFrom(iface)) {
        return true;
      }
    }
    return false;
  }

}
