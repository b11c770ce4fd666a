/*
 * Runs an interactive console thread over a SimpleTCLInterpreter and then pumps the underlying
 * Jacl interpreter's event notifier on the calling thread. run starts the console, then loops
 * forever, so it never returns; the interpreter must expose a non-null Jacl interpreter.
 */
package com.torrazo.tcl.interpreter;

import tcl.lang.AlteraConsoleThread;
import tcl.lang.Interp;
import tcl.lang.Notifier;

public class SimpleTCLConsole implements Runnable {
  private SimpleTCLInterpreter interpreter;
  private AlteraConsoleThread console;

  public SimpleTCLInterpreter getInterpreter() {
    return interpreter;
  }

  public void setInterpreter(SimpleTCLInterpreter interpreter) {
    this.interpreter = interpreter;
  }

  public SimpleTCLConsole(SimpleTCLInterpreter interpreter, boolean isConsole) {
    this.interpreter = interpreter;
    // The console thread is only created here; run is what names and starts it.
    console = new AlteraConsoleThread(interpreter, isConsole);
  }

  /**
   * Holds this object's monitor for the whole endless loop, so any other synchronized call on this
   * object would block forever.
   */
  public synchronized void run() {
    console.setName("Tcl Console Thread");
    console.start();
    // wrap in an endless loop
    final Interp interp = interpreter.getJaclInterpreter();
    Notifier notifier = interp.getNotifier();
    while (true) {
      notifier.doOneEvent(-3); // all events, waiting for them
    }
  }
}
