package tcl.lang;

import com.torrazo.tcl.interpreter.debug.DebugCmd;
import com.torrazo.tcl.interpreter.debug.DebugContext;
import com.torrazo.tcl.interpreter.debug.DebugInterface;

/**
 * An extension of the Interp that provides some debug capabilities
 */
public class AlteraInterp extends Interp {

  private String contextName;
  private String logDirectory;

  /**
   * Dynamically load the debug package
   */
  public void addDebugCommand() {
     Extension.loadOnDemand(this, "debug", DebugCmd.class.getName());
  }

  public String getContextName() {
    return contextName;
  }

  public void setContextName(String contextName) {
    this.contextName = contextName;
  }

  public String getLogDirectory() {
    return logDirectory;
  }

  public void setLogDirectory(String logDirectory) {
    this.logDirectory = logDirectory;
  }

  /**
   * @param fileContent  The file content
   * @param fileName  The file path. Can be null or empty.
   * @param firstLine  Line number of the first line of the content in the file
   * @throws TclException  If evaluating the content fails
   */
  public void evalLoadedFile(String fileContent, String fileName, int firstLine) throws TclException {
    // Rejected before scriptFile is changed, so there is nothing to restore.
    if (null == fileContent) throw new NullPointerException();
    String oldScript = scriptFile;
    // scriptFile names this file only during the eval; the finally block restores it and pops the
    // debug stack, even on error.
    scriptFile = fileName;
    try {
      // The debug stack starts at line 1 whatever firstLine is; the offset is applied only to the
      // error position.
      pushDebugStack(fileName, 1);
      eval(fileContent, 0);
    } catch (TclException e) {
      // Only errors from a named file get a location; other completion codes are rethrown
      // unchanged.
      if (e.getCompletionCode() == TCL.ERROR && fileName != null) {
        // The content's first line is firstLine in the file, e.g. errorLine 3 with firstLine 10
        // gives line 12.
        int line = errorLine + firstLine - 1;
        addErrorInfo(String.format("\n    (file \"%s\" line %d)", fileName, line));
      }
      throw e;
    } finally {
      scriptFile = oldScript;
      popDebugStack();
    }
  }


  /**
   * Log an action to the debug context
   * @param actionText  The text to log
   */
  public void logAction(String actionText) {
    // A missing context name, an unknown context or disabled logging makes this a no-op.
    if (contextName == null) return;
    DebugInterface dbi = DebugInterface.create();
    DebugContext context = dbi.findContext(contextName, false);
    if (context == null) return;
    if (! context.isLogOrTraceEnabled()) return;
    context.logAction(actionText);
  }


  /**
   * Just before a command is executed.
   * Handles trace/log and breakpoint/step
   * @param objv  The actual command and parameters.
   */
  void aboutToExecute(TclObject[] objv) {

    if (contextName == null) return;

    DebugInterface dbi = DebugInterface.create();
    DebugContext context = dbi.findContext(contextName, false);
    if (context == null) return;

    // first do the logging and tracing

    if ( context.isLogOrTraceEnabled() ) {

      // convert actual to trace string.
      // make sure the string is rather short.

      StringBuilder sb = new StringBuilder();
      for (TclObject arg : objv) {
        String string = arg.toString();
        String text = safeQuote(string);
        sb.append(text).append(' ');
      }

      // remove the trailing space
      sb.setLength(sb.length() - 1);

      // truncate if needed
      if (sb.length() > 120) {
        // 117 characters plus "..." keep each logged entry at 120 characters at most.
        sb.setLength(117);
        sb.append("...");
      }

      context.logCommand(sb.toString());
    }

    // and now check breakpoint/step

    if (context.isStopBeforeNext()) {
      // Checked before the command runs, so a stop happens before its effects.
      context.breakpoint(this);
    }

    // fall through to execute the command.
  }


  /**
   * Log the return value after execution
   */
  void logReturnValue()
  {
    if (contextName == null) return;

    DebugInterface dbi = DebugInterface.create();
    DebugContext context = dbi.findContext(contextName, false);
    if (context == null) return;

    if (context.isLogOrTraceEnabled()) {

      // convert actual to trace string.
      // make sure the string is rather short.
      StringBuilder sb = new StringBuilder();
      TclObject result = getResult();
      String string = result.toString();
      String text = safeQuote(string);
      sb.append(text).append(' ');

      // remove the trailing space
      sb.setLength(sb.length() - 1);

      // truncate if needed
      if (sb.length() > 120) {
        sb.setLength(117);
        sb.append("...");
      }
      // safeQuote turns an empty result into "{}"; it is logged as an empty string instead.
      String res = sb.toString();
      // to handle the empty string
      if (res.equals("{}")) res = "";

      context.logResult(res);
    }
  }

  /**
   * Log the exception
   * @param e  The exception object
   */
  void logException(TclException e) {
    if (contextName == null) return;

    DebugInterface dbi = DebugInterface.create();
    DebugContext context = dbi.findContext(contextName, false);
    if (context == null) return;

    if (context.isLogOrTraceEnabled()) {
      // A failed command still logs an empty result, so each logged command gets a result entry.
      context.logResult("");
    }
  }

  /**
   * Collapses the text to one line in Tcl word syntax, e.g. "a b\n c" becomes "\"a b; c\"" and
   * "set x {1}" becomes "{set x {1}}".
   */
  private String safeQuote(String string) {

    string = string.trim();
    // convert any newline to a semicolon which is equivalent
    string = string.replace('\n', ';');
    // replace any sequence of whitespace characters with a single space
    string = string.replaceAll("\\s+", " ");

    // If the string contains any SPACE, TAB or NEWLINE, it must be quoted (or braced).

    if (string.length() == 0) return "{}";

    // After collapsing, tabs and newlines are gone, so testing for a space covers all whitespace.
    boolean hasSpace = string.contains(" ");

    // make sure you get a syntax conforming result.

    boolean hasQuote = string.contains("\"");
    boolean hasBrace = string.contains("{") || string.contains("}");
    if (hasSpace) {
      // must either quote or brace. but we cannot do both.
      if (hasQuote || hasBrace) {
        string = "{" + string + "}";
      }
      else {
        string = "\"" + string + "\"";
      }
    }
    return string;
  }



}
