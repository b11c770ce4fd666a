/*
 * Declares what callers can do with a Tcl interpreter: redirect its standard output and error,
 * queue events, evaluate scripts and read back success, result and error text, register command
 * profiles, list commands, and check whether a script is complete.
 */
package com.torrazo.tcl.interpreter;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Logger;

import tcl.lang.AlteraInterp;

public interface ITclInterpreter {
    Object setStdout(OutputStream os);

    Object setStderr(OutputStream os);

    void queueEvent(Runnable runnable);

    void evalScript(String script);

    boolean isSuccess();

    String getResult();

    String getErrorString();

    void addCommandProfile(SimpleTCLInterpreter.ICommandProfile commandProfile);

    void removeCommandProfile(SimpleTCLInterpreter.ICommandProfile commandProfile);

    @Deprecated // don't use this method anymore
    AlteraInterp getJaclInterpreter();

    Logger getLogger();

    List<String> getRegisteredCommands();

    List<SimpleTCLInterpreter.ICommandProfile> getCommandProfiles();

    boolean isCommandComplete(String script);
}
