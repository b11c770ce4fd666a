/*
 * Wraps a Tcl interpreter and turns public methods of a context object that carry the TclCommand
 * annotation into Tcl commands. The constructor picks the backend from the style: JACL builds a
 * SimpleTCLInterpreter, and both native styles build an IsolatedTCLInterpreter, copy some
 * environment variables into it and switch verbose errors on. Registration scans the object's
 * public methods, builds one command per comma-separated annotation name through
 * SimpleTclReflectiveHelper and adds each to the interpreter. Most other methods delegate to that
 * single interpreter, but error text, error info and callback exceptions are read differently
 * depending on the style.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.TclUtilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import tcl.lang.AlteraInterp;
import tcl.lang.TclObject;

/**
 * This class provides a way of populating a Tcl interpreter with a set of tcl
 * commands, based on annotated java methods.
 */
public class ReflectiveTclInterpreter {
    /**
     * JACL uses the Jacl-based SimpleTCLInterpreter; the two native styles both use
     * IsolatedTCLInterpreter and differ only in the bypassJacl flag passed to it.
     */
    public enum TclInterpImplStyle {JACL, NATIVE_WITH_JACL_BACKING, NATIVE_WITHOUT_JACL_BACKING}

    protected final SimpleTCLInterpreter sti;
    private TclInterpImplStyle tclInterpImplStyle = TclInterpImplStyle.JACL;

    public ReflectiveTclInterpreter() {
        // No context object, Jacl style, no Tcl extensions.
        this(null, true);
    }

    public ReflectiveTclInterpreter(boolean useJaclTclInterpreter) {
        this(null, useJaclTclInterpreter, false);
    }

    public ReflectiveTclInterpreter(boolean useJaclTclInterpreter, boolean loadTclExtensions) {
        this(null, useJaclTclInterpreter, loadTclExtensions);
    }

    public ReflectiveTclInterpreter(Object context) {
        this(context, /*use Jacl*/ true, false);
    }

    public ReflectiveTclInterpreter(Object context, boolean useJaclTclInterpreter) {
        this(context, useJaclTclInterpreter, false);
    }

    public ReflectiveTclInterpreter(Object context, boolean useJaclTclInterpreter, boolean loadTclExtensions) {
        // The boolean maps true to JACL and false to NATIVE_WITH_JACL_BACKING, so
        // NATIVE_WITHOUT_JACL_BACKING can only be chosen through the enum constructors.
        this(context, useJaclTclInterpreter ? TclInterpImplStyle.JACL : TclInterpImplStyle.NATIVE_WITH_JACL_BACKING, loadTclExtensions);
    }

    public ReflectiveTclInterpreter(TclInterpImplStyle tclInterpImplStyle) {
        this(null, tclInterpImplStyle, false);
    }

    public ReflectiveTclInterpreter(Object context, TclInterpImplStyle tclInterpImplStyle) {
        this(context, tclInterpImplStyle, false);
    }

    public ReflectiveTclInterpreter(Object context, TclInterpImplStyle tclInterpImplStyle, boolean loadTclExtensions) {
        this.tclInterpImplStyle = tclInterpImplStyle;
        if (this.tclInterpImplStyle == TclInterpImplStyle.JACL) {
            sti = new SimpleTCLInterpreter();
        } else if ((this.tclInterpImplStyle == TclInterpImplStyle.NATIVE_WITH_JACL_BACKING)
                || (this.tclInterpImplStyle == TclInterpImplStyle.NATIVE_WITHOUT_JACL_BACKING)) {
            boolean bypassJacl = this.tclInterpImplStyle == TclInterpImplStyle.NATIVE_WITHOUT_JACL_BACKING;
            sti = new IsolatedTCLInterpreter(loadTclExtensions, bypassJacl);
            // Both calls go through sti, so they must come after it is assigned; as a result,
            // verbose errors are on by default only for the native styles.
            initializeEnvironmentVariables();
            setVerboseError(true);
        } else {
            sti = null;
        }
        // Commands are registered last because building each command reads sti.getLogger().
        if (context != null) {
            registerCommandsFromObject(context);
        }
    }

    /** should always call on the way out */
    public void dispose() {
        // The interpreter can be null when the style matched none of the branches above, for
        // example a null style.
        if (sti != null) {
            sti.dispose();
        }
    }

    /**the following provides access to the simpleTclInterpreter variable*/
    public SimpleTCLInterpreter getSimpleTclInterpreter() {
        return sti;
    }

    /**
     * getMethods returns public methods only, inherited ones included, so non-public annotated
     * methods are ignored. A name such as "foo,bar" yields two commands bound to the same method.
     * Pieces are not trimmed, so "foo, bar" gives a second name with a leading space.
     */
    protected List<SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand> createCommandsFromObject(Object o) {
        List<SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand> cmds = new ArrayList<SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand>();
        Class<?> clazz = o.getClass();
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            TclCommand command = method.getAnnotation(TclCommand.class);
            if (command != null) {
                String[] tclNames = command.name().split(",");
                for (String tclName: tclNames) {
                    SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand stc = createReflectiveTclCmd(command, tclName, o, method);
                    cmds.add(stc);
                }
            }
        }
        return cmds;
    }

    /**
     * Builds the command through the helper, then copies the annotation's deprecated flag (as a
     * status), object and command type onto it; the setters run only if the helper returned a
     * command.
     */
    protected SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand createReflectiveTclCmd(TclCommand command, String tclName, Object o, Method method) {
        ISimpleTclCommand.EStatus status = command.deprecated() ? ISimpleTclCommand.EStatus.DEPRECATED : ISimpleTclCommand.EStatus.ACTIVE;
        int requiredArgs = command.requiredArgs();
        String[] argumentNames = command.argNames();
        String tclObject = command.object();
        ISimpleTclCommand.CommandType tclCommandType = command.commandType();
        SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand istc = SimpleTclReflectiveHelper.createISimpleTclCommand(
                sti.getLogger(), tclName, o, method, requiredArgs, argumentNames
        );
        if (istc != null) {
            istc.setStatus(status);
            istc.setTclObject(tclObject);
            istc.setTclCommandType(tclCommandType);
        }
        return istc;
    }

    public boolean isUsingJaclInterpreter() {
        return TclInterpImplStyle.JACL == tclInterpImplStyle;
    }

    public TclInterpImplStyle getImplementationStyle() {
        return this.tclInterpImplStyle;
    }

    /**
     * Returns null for both native styles, even though they may use Jacl underneath.
     */
    public AlteraInterp getJaclInterpreter() {
        if (isUsingJaclInterpreter()) {
            return sti.getJaclInterpreter();
        }
        return null;
    }

    public void evalScript(String scriptContents) {
        sti.evalScript(scriptContents);
    }

    /**
     * Reflects the latest evaluation, including the one that getRegisteredCommands runs
     * internally.
     */
    public String getResult() {
        return sti.getResult();
    }

    /**
     * For Jacl the interpreter's own error string is returned. For native styles a successful run
     * gives "", and a failed run gives the result text, which is replaced by the interpreter's
     * error string (via getTclErrorInfo) when verbose errors are on and that string is not blank.
     */
    public String getErrorString() {
        String errorString = "";
        if (isUsingJaclInterpreter()) {
            errorString = sti.getErrorString();
        } else {
            if (!isSuccess()) {
                errorString = sti.getResult();
                if (isVerboseError()) {
                    // prefer the interpreter's error info over the plain
                    // result when it has any
                    String tclErrorInfo = getTclErrorInfo();
                    if (AltString.isNotBlank(tclErrorInfo)) {
                        errorString = tclErrorInfo;
                    }
                }
            }
        }
        return errorString;
    }

    public String getTclErrorInfo() {
        String tclError = "";
        if (isUsingJaclInterpreter()) {
            try {
                // Flags 0 reads the plain errorInfo variable; any exception, such as the variable
                // not being set, leaves the result as "".
                TclObject ei = sti.getJaclInterpreter().getVar("errorInfo", 0);
                if (ei != null) {
                    tclError = ei.toString();
                }
            } catch (Exception ignored) {
            }
        } else {
            tclError = sti.getErrorString();
        }
        return tclError;
    }

    public boolean isSuccess() {
        return sti.isSuccess();
    }

    public void addCommandProfile(SimpleTCLInterpreter.ICommandProfile commandProfile) {
        sti.addCommandProfile(commandProfile);
    }

    public List<SimpleTCLInterpreter.ICommandProfile> getCommandProfiles() {
        return sti.getCommandProfiles();
    }

    public void addHandler(Handler handler) {
        sti.addHandler(handler);
    }

    public Logger getLogger() {
        return sti.getLogger();
    }

    public void setVerboseError(boolean verboseError) {
        sti.setVerboseError(verboseError);
    }

    protected Exception getLatestCallbackException() {
        Exception result = null;
        if (!isUsingJaclInterpreter()) {
            // The cast holds for instances built by the constructor, because every non-JACL style
            // there creates an IsolatedTCLInterpreter.
            result = ((IsolatedTCLInterpreter)sti).getLatestCallbackException();
        }
        return result;
    }

    public boolean isVerboseError() {
        return sti.isVerboseError();
}

    public boolean setListVariable(
            String varName,
            List<String> varValues
            ) {
        return sti.setListVariable(varName, varValues);
    }

    public boolean setScalarVariable(
            String varName,
            String varValue) {
        return sti.setScalarVariable(varName, varValue);
    }

    public List<String> getRegisteredCommands() {
        List<String> commands = new ArrayList<String>();
        // Evaluating this replaces the interpreter's current result and success state.
        evalScript("info commands");
        String result = getResult();
        // Splits on single spaces, so an empty result gives a list with one empty string, and a
        // command name containing spaces is broken into several entries.
        String[] commandsArray = result.split(" ");
        Collections.addAll(commands, commandsArray);
        return commands;
    }

    /**
     * Works on any interpreter passed in, but each command's logger still comes from this
     * instance's sti.
     */
    public void registerInterpreterCommandsFromObject(SimpleTCLInterpreter interp, Object o) {
        List<SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand> cmds = createCommandsFromObject(o);
        for (SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand cmd : cmds) {
            interp.addCommandProfile(cmd);
        }
    }

    protected void registerCommandsFromObject(Object o) {
        registerInterpreterCommandsFromObject(sti, o);
    }

    public synchronized void setStopOnError(boolean stopOnError) {
        sti.setStopOnError(stopOnError);
    }

    /**
     * RUNTIME retention is what lets getAnnotation in createCommandsFromObject see this
     * annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface TclCommand {

        /**
         * Comma-separated list; each piece becomes its own command bound to the annotated method.
         */
        String name();

        int requiredArgs() default 0;

        String[] argNames() default {};

        boolean deprecated() default false;

        ISimpleTclCommand.CommandType commandType() default ISimpleTclCommand.CommandType.OTHER;

        String object() default "";

        String element() default "";

        XmlFlag[] xmlFlags() default {};
    }

    public interface IPropertyEnum<T extends Enum<T>> {
        Class<?> getType();

        T resolveAlias();

        boolean isPersist();
    }

    public interface IPropertyPresentOnXml {
        boolean isPresentOnXml();
    }

    public enum XmlFlag {NONE, PROPERTY, ATTRIB_ON_PARENT, LAST_ARG_DATA}

    /**
     * Runs only for the native styles. Each of the three variables is copied into the Tcl env
     * array only if it is defined. Its value is passed through goodSlash and tclQuote, so it
     * reaches the set command as a single Tcl word.
     */
    private void initializeEnvironmentVariables() {
        String tmpVar = AltSystem.getenv("TMP");
        if (tmpVar != null) {
            String tmpDir = AltFile.goodSlash(tmpVar);
            sti.evalScript("set env(TMP) " + TclUtilities.tclQuote(tmpDir));
        }
        tmpVar = AltSystem.getenv("TEMP");
        if (tmpVar != null) {
            String tmpDir = AltFile.goodSlash(tmpVar);
            sti.evalScript("set env(TEMP) " + TclUtilities.tclQuote(tmpDir));
        }
        String qrdVar = AltSystem.getenv("QUARTUS_ROOTDIR");
        if (qrdVar != null) {
            String qrdDir = AltFile.goodSlash(qrdVar);
            sti.evalScript("set env(QUARTUS_ROOTDIR) " + TclUtilities.tclQuote(qrdDir));
        }
    }
}
