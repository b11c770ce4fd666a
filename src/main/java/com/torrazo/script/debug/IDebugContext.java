package com.torrazo.script.debug;

import java.io.Writer;

/**
 * Debug context, typically corresponds to a master.
 */
public interface IDebugContext
{
  /**
   * Debug actions
   */
  public enum DebugAction
  {
    /**
     * Passed to executeAction, which runs them on the debugger thread rather than the script
     * thread, so neither should block.
     */
    RUN, STEP
  }
  
  /**
   * Retrieve context name
   * 
   * @return context name
   */
  String getName();
  
  /**
   * Register output writer for this context. After this call is made, all debug output, as well as
   * program output will be sent along to specified writer.
   * @param writer Writer to write output
   */
  void registerLogWriter(Writer writer);
  
  /**
   * Evaluates script
   * 
   * @param script Script to evaluate
   */
  void eval(String script);
  
  /**
   * Read value of a script variable
   * 
   * @param varName Variable name
   * @return String value of variable
   */
  String readVar(String varName);

  /**
   * Execute debugger action. Note that specified action is executed on debugger
   * thread which is separate from the thread that is running scripts. Therfore
   * this APIs should be used exclusively for non-blocking commands to a debugger
   * 
   * @param action Debugger action to execute
   */
  void executeAction(DebugAction  action);
}
