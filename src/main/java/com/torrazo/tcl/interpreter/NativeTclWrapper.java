/*
 * Owns one native Tcl interpreter through JNI for a NativeTCLInterpreter, loading the native
 * libraries once when the class initialises. The Java calls into native code set a thread-local to
 * the owning interpreter and restore the previous value afterwards, so output printed during the
 * call reaches the interpreter that made it. The owner is held weakly, and stdout and stderr
 * channel setup is done once per native thread, shared by all wrappers created on it.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltLibraryLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class NativeTclWrapper {

  /**
   * Loaded in this order through AltLibraryLoader, whose load passes each filename to System.load.
   */
  static final String[] NATIVE_LIBRARIES = { "tcl85.dll", "libtcl8.5.so", "tcl_jni_bridge" };

  static {
    AltLibraryLoader loader = new AltLibraryLoader() {
      @Override
      protected void load(String filename) {
        System.load(filename);
      }
    };
    loader.loadLibraries(NATIVE_LIBRARIES);

    // Must follow library loading, since it is itself a native method.
    initIds0();
  }

  public static final int STDOUT = 2;
  public static final int STDERR = 3;

  @SuppressWarnings("unused") // Used internaly by jni bridge.
  private final WeakReference<NativeTCLInterpreter> interp;
  private long interpreterPointer;
  @SuppressWarnings("unused") // Used internally by jni bridge.
  private long tclThreadPointer;

  private String resultString;

  private native static void initIds0();

  static void loadNativeLibraries() {
    // calling this triggers the static initializer, which loads the libraries.
  }

  NativeTclWrapper(NativeTCLInterpreter interp) {
    // The active interpreter is switched for the creation call so that any output produced during
    // it is routed to interp.
    NativeTCLInterpreter oldActive = active.get();
    active.set(interp);
    this.interp = new WeakReference<NativeTCLInterpreter>(interp);
    try {
      createInterpreter0();
      long id = tclThreadPointer;
      int uses = 0;
      // Counts wrappers per native thread pointer; getAndIncrement returns the old count, so only
      // the first wrapper on a thread sees uses 0 and sets up the stdout and stderr channels.
      synchronized (channelsSet) {
        if (!channelsSet.containsKey(id))
          channelsSet.put(id, new AtomicInteger(1));
        else
          uses = channelsSet.get(id).getAndIncrement();
      }
      if (uses == 0) {
        // Need to add the channels.
        setupTclOutputChannel0("stdout", NativeTclWrapper.STDOUT);
        setupTclOutputChannel0("stderr", NativeTclWrapper.STDERR);
      }
    } finally {
      active.set(oldActive);
    }
  }

  private native void createInterpreter0();

  private native void setupTclOutputChannel0(String channelName, int channelId);

  /**
   * Synchronized with queueEvent and guarded by the zero pointer, so a second dispose does
   * nothing.
   */
  synchronized void dispose() {
    if (interpreterPointer != 0) {
      deleteInterpreter0();
      interpreterPointer = 0;
      this.interp.clear();
    }
  }

  private native void deleteInterpreter0();

  /**
   * No Java code here calls it; with no active interpreter on the thread, text goes to System.out
   * or System.err according to its id.
   */
  private static void printOutput(int id, String text) {
    NativeTCLInterpreter activeInterp = active.get();
    // There may be no active interpreter on this thread.
    if (activeInterp != null) {
      activeInterp.printOutput(id, text);
    } else {
      if (id == NativeTclWrapper.STDOUT)
        System.out.print(text);
      else if (id == NativeTclWrapper.STDERR) System.err.print(text);
    }
  }

  static class TclResult {
    final int code;
    final String result;

    TclResult(int code, String result) {
      this.code = code;
      this.result = result;
    }
  }

  private static final Map<Long, AtomicInteger> channelsSet = new HashMap<Long, AtomicInteger>();

  private static final ThreadLocal<NativeTCLInterpreter> active = new ThreadLocal<NativeTCLInterpreter>();

  TclResult eval(String script) {
    NativeTCLInterpreter oldActive = active.get();
    // resultString is not assigned in Java code, so the returned result carries whatever eval0
    // left there.
    NativeTCLInterpreter target = this.interp.get();
    active.set(target);
    int code = eval0(script);
    active.set(oldActive);
    return new TclResult(code, resultString);
  }

  private native int eval0(String script);

  void registerProc(String name) {
    NativeTCLInterpreter oldActive = active.get();
    active.set(this.interp.get());
    try {
      registerProc0(name);
    } finally {
      active.set(oldActive);
    }
  }

  private native void registerProc0(String name);

  /**
   * Forwards a native command call to the owning interpreter's runProc; its exceptions propagate
   * unchanged.
   */
  private String runProc(String[] args) throws Exception {
    NativeTCLInterpreter i = this.interp.get();
    return i.runProc(args);
  }

  /**
   * Skipped once the interpreter has been disposed.
   */
  synchronized void queueEvent() {
    if (interpreterPointer != 0) queueEvent0();
  }

  private native boolean queueEvent0();

  boolean doOneEvent(final int maxDelay) {
    NativeTCLInterpreter oldActive = active.get();
    active.set(this.interp.get());
    try {
      return doOneEvent0(maxDelay);
    } finally {
      active.set(oldActive);
    }
  }

  private native boolean doOneEvent0(int maxDelay);
}
