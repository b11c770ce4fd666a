/*
 * Runs Tcl through a native interpreter that is created on first use and bound to the thread that
 * created it, while commands also stay registered with the parent class. Each added command is
 * registered natively by name. When a script calls it, the native side comes back into runProc,
 * which either executes a validated simple command directly or builds a catch-wrapped command and
 * evaluates it through dispatchProc in the parent interpreter, then reads the parent's result.
 * Output written to the Tcl stdout and stderr channels comes back through printOutput to the
 * streams set here. waitAndDoOneEvent pumps events from the Jacl notifier, a Java queue and the
 * native loop in turn.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltLibraryLoader;
import com.torrazo.utilities.TclUtilities;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import tcl.lang.TclException;
import tcl.lang.TclString;

/**
 * An ITclInterpreter implementation that uses native Tcl bindings rather than JACL
 * for executing Tcl scripts.
 *
 */
public class NativeTCLInterpreter extends SimpleTCLInterpreter implements ITclInterpreter {

  public static void loadNativeLibraries() {
    NativeTclWrapper.loadNativeLibraries();
  }

  /**
   * Read once at class load; only the package-private no-argument constructor uses it.
   */
  private static boolean BYPASS_JACL = calcBypassJacl();

  private static boolean calcBypassJacl() {
    // JACL is bypassed when the BYPASS_JACL environment variable is "true".
    String bypassSwitch = System.getenv("BYPASS_JACL");

    // The value true in any letter case enables it; unset or any other value leaves JACL in use.
    if (bypassSwitch != null && bypassSwitch.toLowerCase().equals("true")) {
      return true;
    }
    return false;
  }

  private final boolean bypassJacl;

  private NativeTclWrapper wrapper;

  private final AtomicBoolean interpreterCreated = new AtomicBoolean();
  /**
   * Set once by sanityCheck; every later sanityCheck call must come from this thread.
   */
  private Thread creationThread;

  /**
   * Runnables handed over by other threads, run one per call by waitAndDoOneEvent.
   */
  private final Queue<Runnable> queuedEvents = new LinkedBlockingQueue<Runnable>();

  private String previousResult;

  private PrintStream interpreterOut = System.out;
  private PrintStream interpreterErr = System.err;

  /**
   * Set by runProc when a command callback fails and cleared at the start of each evalScript.
   */
  private Exception latestCallbackException;

  /**
   * holds the SimpleTclCommands that are run directly, without going through JACL,
   * when JACL is bypassed.
   */
  private final Map<String, ISimpleTclCommand> commands = new HashMap<String, ISimpleTclCommand>();
  /**
   * Names of commands that are not ISimpleTclCommand; runProc passes their arguments through list
   * instead of quoting them.
   */
  private final Set<String> legacyCommands = new HashSet<String>();

  final Object isolationLock = new Object();

  /**
   * Create a new NativeTclInterpreter.
   * JACL is bypassed only when the BYPASS_JACL environment variable is set to "true".
   */
  NativeTCLInterpreter() {
    this(false, BYPASS_JACL);
  }

  /**
   * Create a new NativeTclInterpreter.
   */
  public NativeTCLInterpreter(boolean eventQueueEnabled, boolean bypassJacl) {
    super(eventQueueEnabled);
    this.bypassJacl = bypassJacl;
  }

  public void dispose() {
    if (!isInterpreterThread()) {
      throw new IllegalThreadStateException();
    }

    NativeTclWrapper w = wrapper;
    // The field is cleared before the native delete, and sanityCheck will not recreate it because
    // interpreterCreated stays true.
    wrapper = null;

    w.dispose();
  }

  @Override
  public Object setStdout(OutputStream outs) {
    Object current = interpreterOut;
    // Null silences the channel, since printOutput skips a null stream; the previous stream is
    // returned so a caller can restore it.
    interpreterOut = (outs != null) ? new PrintStream(outs) : null;
    return current;
  }

  @Override
  public Object setStderr(OutputStream errs) {
    Object current = interpreterErr;
    interpreterErr = (errs != null) ? new PrintStream(errs) : null;
    return current;
  }

  @Override
  public void evalScript(String scriptContents) {
    // Creates the interpreter on first use and rejects calls from any other thread.
    sanityCheck();

    // errorInfo is cleared first so that the verbose message below holds only this script's trace.
    wrapper.eval("global errorInfo; set errorInfo {}");
    super.evalScript("");// no problem to keep jacl's interface mirrored

    latestCallbackException = null;

    String exceptionString = null;
    NativeTclWrapper.TclResult r = wrapper.eval(scriptContents);
    int code = r.code;
    // Codes follow Tcl's completion codes: 1 is an error, and 3 and 4 are break and continue
    // reaching top level; any other non-zero code is reported by number.
    if (code != 0) {
      exceptionString = "";
      switch (code) {
        case 1:
          // Verbose mode replaces the short message with the full errorInfo trace; if fetching it
          // fails, the message stays empty.
          if (isVerboseError()) {
            try {
              NativeTclWrapper.TclResult rr = wrapper.eval("global errorInfo;return $errorInfo");
              exceptionString += rr.result;
            } catch (Throwable t) {
            }
          } else {
            exceptionString = r.result;
          }
          break;
        case 3:
          exceptionString = "invoked \"break\" outside of a loop";
          break;
        case 4:
          exceptionString = "invoked \"continue\" outside of a loop";
          break;
        default:
          exceptionString = "command returned bad error code: " + code;
          break;
      }
      errorF(null, "%s", exceptionString);
    }

    // Updated even after an error, so getResult then returns the failing script's result.
    previousResult = r.result;
  }

  public String getResult() {
    return previousResult;
  }

  @SuppressWarnings("unchecked")
  public <T> T getVar(String variableName, Class<T> type) {
    // The variable is read by evaluating a script that returns it, so a failed read becomes a
    // RuntimeException carrying the error text.
    evalScript("global " + variableName + ";return $" + variableName);
    if (!isSuccess()) {
      throw new RuntimeException("failed to get the value of variable "+ variableName + ". " + getErrorString());
    }
    try {
       // The result string is wrapped as a Tcl string and then converted to the requested type.
       return convertTclObject("getVar", TclString.newInstance(getResult()), type);
    } catch (TclException e) {
      // Should never happen.
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean setScalarVariable(String varName, String varValue) {

    try {
      // varName goes into the script unquoted, so it must be a single Tcl word, while appendObject
      // quotes the value; false is returned only if an exception escapes.
      StringBuilder script = new StringBuilder();
      script.append("set ");
      script.append(varName);
      script.append(' ');
      SimpleTclCommandHelper.appendObject(script, varValue);
      evalScript(script.toString());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean setListVariable(String varName, List<String> varValues) {

    try {
      StringBuilder script = new StringBuilder();
      script.append("set ");
      script.append(varName);
      script.append(' ');
      SimpleTclCommandHelper.appendObject(script, varValues);
      evalScript(script.toString());
      return true;
    } catch (Exception e) {
      return false;
    }
  }


  @Override
  public void addCommandProfile(ICommandProfile commandProfile) {
    sanityCheck();
    // Profiles are validated and kept for direct dispatch only when they are ISimpleTclCommand and
    // bypass is enabled; a failed validation reports an error and registers nothing.
    boolean newStyleCommand = (commandProfile instanceof ISimpleTclCommand);
    if (bypassJacl && newStyleCommand) {
      try {
        ISimpleTclCommand stc = (ISimpleTclCommand) commandProfile;
        SimpleTclCommandHelper.validate(stc);
        // before it is actually added to native interpreter, we record them
        commands.put(commandProfile.getName(), stc);
      } catch (SimpleTclCommandHelper.TclCommandException e) {
        errorF(commandProfile.getName(), e.getFmt(), e.getArgs());
        return;
      }
    }
    if (!newStyleCommand) {
      legacyCommands.add(commandProfile.getName());
    }
    // The command is registered with the parent first, then natively under the same name, so a
    // native call reaches runProc with that name in args[0].
    super.addCommandProfile(commandProfile);
    wrapper.registerProc(commandProfile.getName());
  }

  /**
   * Also removes the command from this interpreter's own command tables.
   */
  @Override
  public void removeCommandProfile(ICommandProfile commandProfile) {
    commands.remove(commandProfile.getName());
    legacyCommands.remove(commandProfile.getName());
    super.removeCommandProfile(commandProfile);
  }

  /**
   * Here we tend to catch any exceptions raised and propagate them upstream.
   */
  String runProc(String[] args) throws Exception {
    // Bypass path: a recorded simple command runs directly with args, and any exception is kept
    // for getLatestCallbackException before being rethrown.
    if (bypassJacl) {
      ISimpleTclCommand cmnd = commands.get(args[0]);
      if (cmnd != null) {
        setMostRecentSimpleTclCommand(cmnd);
        try {
          return SimpleTclCommandHelper.executeCommand(cmnd, args, this);
        } catch (Exception e) {
          latestCallbackException = e;
          throw e;
        }
      }
    }
    // Builds catch { name arg ... newline } native_tcl_result_variable, so a failure is stored in
    // that variable rather than thrown.
    StringBuilder command = new StringBuilder();
    String resultVarName = "native_tcl_result_variable";
    command.append("catch { ");
    String commandName = args[0];
    command.append(commandName);
    boolean legacyCommand = legacyCommands.contains(commandName);
    for (int i = 1; i < args.length; i++) {
      command.append(" ");
      String current = args[i];
      if (!legacyCommand) {// newstyle command rather than Command
        // Quoted as one word, each argument passes verbatim, without substitution.
        command.append(TclUtilities.tclQuote(current));
      } else {
        // Legacy arguments are re-evaluated through list, so brackets would run as commands; such
        // arguments are braced unless they already start with a brace, so a[b] becomes [ list
        // {a[b]} ] while foo becomes [ list foo ].
        boolean mustEscapeBrackets =
            !current.startsWith("{") && (current.contains("[") || current.contains("]"));
        command.append("[ list ");
        if (mustEscapeBrackets) {
          command.append("{");
        }
        command.append(current);
        if (mustEscapeBrackets) {
          command.append("}");
        }
        command.append(" ]");
      }
    }
    command.append("\n} ");
    command.append(resultVarName);
    dispatchProc(command);
    // The parent's result is catch's return value: 0 means the variable holds the command's
    // result, and anything else means it holds the error message.
    if (!super.getResult().equals("0")) {
      String exceptionString = super.getVar(resultVarName, String.class);
      latestCallbackException = new RuntimeException(exceptionString);
      throw latestCallbackException;
    }
    return super.getVar(resultVarName, String.class);
  }

  /**
   * Evaluates in the parent class's interpreter, not the native one; IsolatedTCLInterpreter
   * overrides this to hand the work to another thread.
   */
  protected void dispatchProc(final StringBuilder command) {
    super.evalScript(command.toString(), false);
  }

  private void sanityCheck() {
    // compareAndSet makes creation happen once, and the creating thread becomes the only thread
    // later calls may use.
    if (interpreterCreated.compareAndSet(false, true)) {
      wrapper = new NativeTclWrapper(this);
      creationThread = Thread.currentThread();

      // tcl_library is set to tcl8.5 below the Quartus bin directory, with separators turned to
      // forward slashes for Tcl, and init.tcl is sourced before the setupInterpreter hook runs.
      String tclLibPath = (AltLibraryLoader.getQuartusBinDir().getPath().replace(File.separatorChar, '/'));

      wrapper.eval("set tcl_library [ file join {" + tclLibPath + "} tcl8.5 ]");
      wrapper.eval("source [ file join $tcl_library init.tcl ]");

      setupInterpreter();
    }

    if (!Thread.currentThread().equals(creationThread)) {
      throw new IllegalStateException("Expected to run on thread " + creationThread.getName()
          + " but got Thread " + Thread.currentThread().getName() + " instead.");
    }
  }

  public void queueEvent(final Runnable r) {
    // From another thread, the runnable is queued and the native interpreter is asked to wake its
    // loop; on the interpreter thread, it runs at once.
    if (!isInterpreterThread()) {
      queuedEvents.add(r);
      wrapper.queueEvent();
    } else {
      r.run();
    }
  }

  public void waitAndDoOneEvent() {
    // Each pass tries one source after another and returns after the first that did work; it
    // repeats until something ran or the thread is interrupted.
    while (!Thread.currentThread().isInterrupted()) {
      // 2: don't wait for Jacl events
      int jaclQueueStatus = this.getJaclInterpreter().getNotifier().doOneEvent(2);
      if (jaclQueueStatus == 1) {
        // Jacl queue not currently empty. Break out and give processing back
        // to the outer loop
        break;
      }
      Runnable r = queuedEvents.poll();
      if (r != null) {
        r.run();
        break;
      }
      // Waits in the native loop with a bound of 1000 and returns if that call reports an event
      // processed.
      boolean doneNativeQueue = wrapper.doOneEvent(1000);
      if (doneNativeQueue)
        break;
    }
  }

  protected void setupInterpreter() {
    // does nothing in super class.
  }

  // print to one of the streams registered
  void printOutput(int id, String text) {
    // Ids match NativeTclWrapper.STDOUT and STDERR; text for any other id or for a null stream is
    // dropped, and each write is flushed at once.
    PrintStream ps;
    switch (id) {
      case NativeTclWrapper.STDOUT:
        ps = interpreterOut;
        break;
      case NativeTclWrapper.STDERR:
        ps = interpreterErr;
        break;
      default:
        return;
    }
    if (ps != null) {
      ps.print(text);
      ps.flush();
    }
  }

  NativeTclWrapper getInterpreterPointer() {
    return wrapper;
  }

  Exception getLatestCallbackException() {
    return latestCallbackException;
  }
  
}
