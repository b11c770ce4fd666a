package com.torrazo.systemconsole.internal.plugin.gui.console;

import java.util.List;

/**
 * Command handler for console usage.
 *
 * It allows to provide auto-completions to the console and to query whether a command
 * is recognized as complete by the engine.
 */
public interface IConsoleCommandHandler {

    /**
     * Returns <code>true</code> if command expressed in cmd can be
     * regarded as a complete command.
     */
    boolean isCommandComplete(String cmd);

    /**
     * Triggered when user enters a command
     *
     * @param cmd a single command to be executed in the engine
     */
    void evaluateCommand(String cmd);

    /**
     * Returns completion information for a partial command
     * entered by the user.
     *
     * @param src The partial command input by the user at any
     *            given time
     * @return an ICompletionInfo object containing the possible
     * completions for the command.
     */
    ICompletionInfo getCompletions(String src);

    /**
     * Completion information object
     */
    public static interface ICompletionInfo {
        /**
         * Returns list of possible completions for the queried command.
         *
         * @return A list of all possible completions
         */
        List<String> getPossibilities();

        /**
         * Returns the index of the choice in possibilities that should be
         * selected by default.
         *
         * @return index of choice in possibilities that should be selected by default
         */
        int getBestChoiceIndex();

        /**
         * Returns the common prefix for all completions.
         */
        String getCommonPrefix();
    }
}
