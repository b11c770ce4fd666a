/*
 * Checks that a command's argument descriptors are consistent, and maps Tcl string arguments onto
 * typed Java values before calling the command. validate requires execute indices 0 to n-1 without
 * gaps, supported types, no optional primitives, a list-typed last argument for varargs and
 * optionals only at the tail. executeCommand walks the descriptors in list order against
 * args[1..], stores each converted value at the descriptor's execute index, calls execute2 and
 * converts its result back to a Tcl string. One static TclObjectConverter is shared by every call.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleTclCommandHelper {

  /**
   * A single converter instance is shared by all static methods.
   */
  private static TclObjectConverter toc = new TclObjectConverter();

  private SimpleTclCommandHelper() {}

  static void validate(ISimpleTclCommand cmnd) throws TclCommandException {
    // Removing every execute index from the set 0..n-1 must empty it. For example, three
    // descriptors with indices 0, 2 and 3 leave 1 behind and throw GAPPY_INDICES, and a duplicated
    // index also leaves a gap.
    Set<Integer> argumentNumbers = new HashSet<>();
    List<ISimpleTclCommand.IArgumentDescriptor> argumentDescriptors = cmnd.getArgumentDescriptors();
    for (int i = 0; i < argumentDescriptors.size(); i++) {
      argumentNumbers.add(i);
    }
    for (ISimpleTclCommand.IArgumentDescriptor iad : argumentDescriptors) {
      int xIndex = iad.getExecuteIndex();
      argumentNumbers.remove(xIndex);
    }
    if (argumentNumbers.size() > 0)
      throw new TclCommandException(SimpleTclInterpreterMsgs.GAPPY_INDICES, AltString.join(", ", new Object[]{argumentNumbers}));
    boolean lastIsList = false;
    for (ISimpleTclCommand.IArgumentDescriptor iad : argumentDescriptors) {
      Class<?> type = iad.getType();
      String typeName = type.getSimpleName();
      boolean propAware = iad.isTypePropertyAware();
      boolean supportedType = propAware || toc.isTypeSupported(type);
      if (!supportedType)
        throw new TclCommandException(SimpleTclInterpreterMsgs.UNOK_TYPE, typeName);
      // A missing optional argument leaves its slot null in executeCommand, and a primitive type
      // has no null value.
      if (type.isPrimitive() && !iad.isRequired())
        throw new TclCommandException(SimpleTclInterpreterMsgs.NONOPTIONAL_TYPE, typeName);
      // Overwritten on every pass, so after the loop it describes only the last descriptor;
      // isAssignableFrom(List.class) is also true for supertypes such as Collection or Object.
      lastIsList = type.isAssignableFrom(List.class) || type.isAssignableFrom(TclObjectConverter.VarArg.class);
    }
    if (cmnd.isVarargs()) {
      if (!lastIsList)
        throw new TclCommandException(SimpleTclInterpreterMsgs.VARARGS_MUST_BE_LIST);
    }
    // Rejects a required argument after an optional one; for example, required, optional, required
    // fails at i = 0.
    for (int i = 0; i < argumentDescriptors.size()-1; i++) {  // note the -1
      ISimpleTclCommand.IArgumentDescriptor iad = argumentDescriptors.get(i);
      ISimpleTclCommand.IArgumentDescriptor iadNext = argumentDescriptors.get(i+1);
      if (!iad.isRequired() && iadNext.isRequired()) {
        throw new TclCommandException(SimpleTclInterpreterMsgs.ONLY_TAIL_OPTIONALS);
      }
    }
  }

  // Converts the Tcl arguments to the command's argument types and executes it
  static String executeCommand(ISimpleTclCommand cmnd, String[] args, SimpleTCLInterpreter interp)
      throws Exception {
    List<ISimpleTclCommand.IArgumentDescriptor> argumentDescriptors = cmnd.getArgumentDescriptors();
    // A null descriptor list is treated as a command with no arguments.
    int argumentCount = argumentDescriptors == null ? 0 : argumentDescriptors.size();
    Object[] execute2Args = new Object[argumentCount];
    String cmdName = cmnd.getName();
    if (argumentDescriptors != null) {
      ISimpleTclCommand.IArgumentDescriptor vararg = null;
      if (cmnd.isVarargs())
        vararg = argumentDescriptors.get(argumentDescriptors.size() - 1);
      int argIndex = 1;
      for (ISimpleTclCommand.IArgumentDescriptor iad : argumentDescriptors) {
        String argName = iad.getName();
        String tclArg = null;
        // A missing optional argument leaves tclArg null, so its slot stays null. A missing
        // required one is reported through interp when there is one, and then thrown.
        if (args.length > argIndex) {			// we have an argument
          tclArg = args[argIndex];
        } else if (iad.isRequired()) {
          if (interp != null)
            interp.errorF(cmdName, SimpleTclInterpreterMsgs.MISSING_ARGUMENT, argName, argIndex);
          throw new TclCommandException(SimpleTclInterpreterMsgs.MISSING_ARGUMENT, argName, argIndex);
        }
        argIndex++;								// args[0] is the command name
        if (tclArg == null)
          continue;
        int xIndex = iad.getExecuteIndex();
        Class<?> type = iad.getType();
        boolean propertyAware = iad.isTypePropertyAware();
        if (propertyAware) {
          // The enum chosen by the argument at the previous execute index decides this argument's
          // type, so that slot must already be filled earlier in the list; with no enum or no
          // type, String is used.
          ReflectiveTclInterpreter.IPropertyEnum<?> property = (ReflectiveTclInterpreter.IPropertyEnum<?>) execute2Args[xIndex-1];
          type = property != null ? property.getType() : null;
          if (type == null)
            type = String.class;
        }
        // Takes the vararg path only when at least two Tcl arguments remain, counted from this
        // one. For example, with args [cmd, a, b, c] and a lone vararg descriptor, argIndex is 2
        // here, so a, b and c are collected and argIndex ends at 4. A single remaining argument
        // goes through the plain conversion below instead.
        if (iad == vararg && argIndex < args.length) {
          List<String> l = new ArrayList<>();
          for (argIndex--; argIndex < args.length; ) {
            tclArg = args[argIndex++];
            String value = (String) toc.convertTclStringToObject(tclArg, String.class);
            l.add(value);
          }
          // Only an exact List parameter gets the plain list; any other type gets a VarArg holding
          // both the list and its Tcl-string form.
          if (type == List.class)
            execute2Args[xIndex] = l;
          else {
            String raw = toc.convertObjectToTclString(l);
            execute2Args[xIndex] = new TclObjectConverter.VarArg(l, raw);
          }
          continue;
        }
        Object value = toc.convertTclStringToObject(tclArg, type);
        execute2Args[xIndex] = value;
      }
      // Extra arguments produce only a warning, joined with spaces; for example, two descriptors
      // and args [cmd, a, b, c, d] warn about "c d".
      if (argIndex < args.length && interp != null) {
        String theUnused = "";
        for (int i = argIndex; i < args.length ; i++) {
          if (theUnused.length() > 0)
            theUnused += " ";
          theUnused += args[i].toString();
        }
        interp.warningF(cmdName, SimpleTclInterpreterMsgs.UNUSED_ARGS, theUnused);
      }
    }
    if ((cmnd.getStatus() == ISimpleTclCommand.EStatus.DEPRECATED) && interp != null) {
      interp.debugF(cmdName, SimpleTclInterpreterMsgs.DEPRECATED_COMMAND);
    }
    try {
      Object result = cmnd.execute2(execute2Args);
      String tclResult = toc.convertObjectToTclString(result);
      return tclResult;
    } catch (Throwable t) {
      Exception e = new Exception(t.getMessage());
      e.setStackTrace(t.getStackTrace());
      throw e;
    }
  }

  public static void appendObject(StringBuilder sb, Object object) throws TclObjectConverter.TclConvertException {
    toc.appendObjectToTclString(sb, object, true);
  }

  /**
   * Keeps the format key and its arguments beside the formatted message, so callers can rebuild or
   * report it.
   */
  static class TclCommandException extends Exception {
    private final Enum<?> fmt;
    private final Object[] args;

    TclCommandException(Enum<?> fmt, Object... args) {
      // The message is formatted at construction, from the key's toString, which for
      // SimpleTclInterpreterMsgs is a resource-string lookup.
      super(String.format(fmt.toString(), args));
      this.fmt = fmt;
      this.args = args;
    }

    public Enum<?> getFmt() {
      return fmt;
    }

    public Object[] getArgs() {
      return args;
    }
  }
}
