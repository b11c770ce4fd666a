package com.torrazo.script.debug;

/**
 * Debug controller related API implemented by producer
 */
public interface IDebugController
{
  /**
   * Debug context state
   */
  public enum DebugState
  {
    /**
     * States reported to stateChanged for a given debug context.
     */
    RUNNING, STOPPED
  }
  
  /**
   * Close controller
   */
  void close();
  
  /**
   * Adds new debug context to controller
   * @param context Debug context
   */
  void addDebugContext(IDebugContext context);
  
  /**
   * Notify caller that context state has changed
   * @param context Debug context whose state changed
   * @param state New context state
   */
  void stateChanged(IDebugContext context, DebugState state);
}
