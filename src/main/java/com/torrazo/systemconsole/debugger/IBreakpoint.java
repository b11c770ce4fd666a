package com.torrazo.systemconsole.debugger;

/**
 * Informs about all necessary details on a breakpoint, e.g. its location.
 */
public interface IBreakpoint extends IAccesspoint {
    /**
     * Enables this breakpoint if <code>enable</code> is <code>true</code>. This change is applied to the target. If
     * applying this change fails, an exception is thrown. This should not happen very often, but may occur e.g. if a
     * threads stack is corrupted because of heap overflows. This also implies that the thread has to be suspended
     * before this change can be applied.
     * 
     * @param enable
     *            Enables the breakpoint on the target if <code>true</code>, otherwise disables them.
     * @throws Exception
     *             Throws an exception if the breakpoint could not be changed in the target.
     */
    void setEnabled(boolean enable) throws Exception;

    /**
     * @return The name of the function the breakpoint is set at, or <code>null</code> if no function was specified.
     */
    String getFunction();

    /**
     * Selects the function to set breakpoints at a function's base address.
     * 
     * @param function
     */
    void setFunction(String function);

    /**
     * @return Returns the path to the file the breakpoint is set at, or <code>null</code> if no file was specified.
     */
    String getFile();

    /**
     * Sets the name of the file the breakpoint is located in.
     * 
     * @param file
     */
    void setFile(String file);

    /**
     * Returns the line number the breakpoint is located in.
     */
    int getLine();

    /**
     * Sets the line number this breakpoint is located at.
     * 
     * @param line
     */
    void setLine(int line);

    /**
     * @return Returns the number of times the breakpoint is triggered before the debugger suspends the execution.
     */
    int getTimes();

    /**
     * @return Returns the ignore count of the breakpoint.
     */
    int getIgnoreCount();

    /**
     * Set the number of times the breakpoint is ignored. If set to <code>0</code>, the breakpoint is always active.
     * 
     * @param ignoreCount
     */
    void setIgnoreCount(int ignoreCount);
}
