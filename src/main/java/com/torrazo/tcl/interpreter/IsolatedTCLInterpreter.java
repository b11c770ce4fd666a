/*
 * Runs a native Tcl interpreter entirely on one shared daemon thread while callers block until
 * their work finishes. Public operations wrap their body with executeInIsolationCell. That method
 * submits the body to the single-thread executor, or, when the caller is already running a
 * callback for that thread, hands it straight to the waiting isolation thread. Native Tcl
 * callbacks go the other way through dispatchProc: the isolation thread stacks the command for the
 * blocked caller to run, then waits. Two StackedContinuation objects, one per direction, carry
 * these hand-offs, and an exception raised on either side is rethrown on the thread that waited
 * for it.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.tcl.interpreter.exec.TclExecProcessBuilder;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltLibraryLoader;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;
import com.torrazo.version.AlteraVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Works like an in-process native Tcl interpreter, but all interpreter work is carried out on a
 * dedicated isolation thread.
 */
public class IsolatedTCLInterpreter extends NativeTCLInterpreter {

  /**
   * Read once from a resource beside this class and appended last to every instance's setup
   * script, whatever loadTclExtensions is.
   */
  private static final String safeTclScript;

  /**
   * Tcl lines defining the quartus array, built once in the static block and evaluated only by
   * instances created with loadTclExtensions.
   */
  private static String quartusInfoScript = "";

  private final boolean loadTclExtensions;

  /**
   * Carries work to the isolation thread while it is blocked inside a native callback;
   * callerContinuation carries work the other way, to the thread blocked waiting on the isolation
   * thread.
   */
  private static final StackedContinuation tclContinuation =
      new StackedContinuation("tclContinuation");

  private static final StackedContinuation callerContinuation =
      new StackedContinuation("callerContinuation");

  /**
   * One daemon thread serves every instance, so all native interpreters share it and the JVM can
   * exit while it is idle; a second submitted task waits until the first has finished.
   */
  private static ExecutorService interpretersCell = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread execThread = new Thread(r, "Tcl Isolation Thread");
      execThread.setDaemon(true);
      return execThread;
    }
  });

  static {
    safeTclScript = AltFile.readResource(IsolatedTCLInterpreter.class, "safe_native_interp.tcl");
    quartusInfoScript = setupQuartusInfoScript();
  }

  public IsolatedTCLInterpreter() {
    this(false, false);
  }

  public IsolatedTCLInterpreter(boolean loadTclExtensions) {
    this(loadTclExtensions, false);
  }

  /**
   * eventQueueEnabled is always true here. Registering java_side_exec goes through the overridden
   * addCommandProfile, so the first native call, and with it interpreter creation in sanityCheck,
   * happens on the isolation thread, which every later call must then use.
   */
  public IsolatedTCLInterpreter(boolean loadTclExtensions, boolean bypassJaclBacking) {
    super(true, bypassJaclBacking);

    this.loadTclExtensions = loadTclExtensions;

    registerSafeTclCommands();
  }

  /**
   * Safe native interpreters have a special TCL function that allows a limited form of tcl "exec" to be executed
   * by a native tcl interpreter, but actually performed by a separate helper process.
   */
  private void registerSafeTclCommands() {
    addCommandProfile(new SimpleTCLInterpreter.ICommandProfile() {

      @Override
      public Object execute(final String[] args) {
        return doSafeExec(args);
      }

      @Override
      public int getArgumentCount() {
        return -1;
      }

      @Override
      public String getName() {
        return "java_side_exec";
      }
    });
  }

  /**
   * Blocks the calling thread until r has run on the isolation thread, running any callbacks the
   * isolation thread stacks for it meanwhile, and rethrows r's exception wrapped in a
   * RuntimeException.
   */
  private void executeInIsolationCell(Runnable r) {
    final Runnable doEvalScript = callerContinuation.prepareRunnable(r);

    // True only while a callerContinuation runnable prepared by this thread is still running,
    // meaning this thread is executing a callback for the blocked isolation thread; submitting to
    // the executor then would never run, so the task goes to the isolation thread's wait loop
    // instead.
    boolean alreadyActive = callerContinuation.isActive();

    if (alreadyActive) { // a recursive dive occured
      tclContinuation.stackTask(doEvalScript);
    } else {
      // no recursive dive occurred, It's gonna be ok
      interpretersCell.execute(doEvalScript);
    }
    // Waiting through the continuation rather than on the executor lets this thread also run the
    // dispatchProc tasks that r triggers.
    callerContinuation.waitForCompletionOrMoreTask(doEvalScript);
  }

  @Override
  public void evalScript(String scriptContents) {
    final String script = scriptContents;
    // The parent evalScript runs on the isolation thread, so its sanityCheck sees the thread that
    // created the interpreter.
    executeInIsolationCell(new Runnable() {
      public void run() {
        IsolatedTCLInterpreter.super.evalScript(script);
      }
    });
  }

  @Override
  public void addCommandProfile(ICommandProfile commandProfile) {
    final ICommandProfile cp = commandProfile;
    executeInIsolationCell(new Runnable() {
      public void run() {
        IsolatedTCLInterpreter.super.addCommandProfile(cp);
      }
        });
  }

  @Override
  public void dispose() {
    // Unlike the parent, this does not require the interpreter thread: the native teardown is sent
    // to the isolation thread and any failure is dropped.
    try {
      finalize();
    } catch (Throwable e) {
      // IGNORE
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // do we want to care about NPE here or not
    final NativeTclWrapper interpPointer = getInterpreterPointer();
    executeInIsolationCell(new Runnable() {
      public void run() {
        try {
          // NativeTclWrapper.dispose does nothing on a second call, so dispose followed by
          // finalization deletes only once; if no interpreter was ever created the pointer is null
          // and the resulting exception is printed here.
          interpPointer.dispose();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  protected void dispatchProc(final StringBuilder command) {
    // we don't want to just execute the command on the native thread directly
    // because it might bring us back to jaclland, in which case we want to
    // respect the registered commands for the latest Tcl Interpreter
    final Runnable dispatchProc = tclContinuation.prepareRunnable(new Runnable() {

      @Override
      public void run() {
        IsolatedTCLInterpreter.super.dispatchProc(command);
      }
    });
    callerContinuation.stackTask(dispatchProc);
    tclContinuation.waitForCompletionOrMoreTask(dispatchProc);
  }

  @Override
  protected void setupInterpreter() {

    String qrd = AltSystem.getenv("QUARTUS_ROOTDIR");
    qrd = AltFile.goodSlash(qrd);

    // The tcllib directory under QUARTUS_ROOTDIR is appended to auto_path only if lsearch finds it
    // absent, so repeated setup adds no duplicate.
    String tclExtraPackagesSetupScript =
        "set Dir [file join {" + qrd + "/common/tcl/packages/tcllib-1.11} ];"
            + "if {[lsearch -exact $::auto_path $Dir] < 0} {;" + "lappend ::auto_path $Dir;"
            + "};";

    getInterpreterPointer().eval(tclExtraPackagesSetupScript);

    String script = "";

    if (loadTclExtensions) {
      script += quartusInfoScript;

      String iptclSourceScript = "";

      // Only existing entries whose name ends in .tcl are sourced, in the order readDirectory
      // returns them, each as source {path};.
      List<String> dirList = AltFile.readDirectory(qrd + "/common/iptcl/internal/init/");

      for (String entry : dirList) {
        if (AltFile.isExistingFile(entry) && AltFile.getName(entry).endsWith(".tcl")) {
          iptclSourceScript = iptclSourceScript + ("source {" + entry + "};");
        }
      }
      script += iptclSourceScript;
    }
    // The safe script is appended after any extension scripts, so it runs after them.
    script += safeTclScript;

    // All parts run in one eval; a failure is recorded with addError instead of being thrown.
    getInterpreterPointer().eval(script);

    String scriptResult = getResult();
    boolean isSuccess = isSuccess();

    if (!isSuccess) {
      addError(scriptResult);
    }

  }

  /**
   * Produces three Tcl lines: an empty quartus array, quartus(binpath) holding the canonical
   * Quartus bin directory with a trailing slash, and quartus(version), both values inside double
   * quotes.
   */
  protected static String setupQuartusInfoScript() {
    String tclQuartusInfo = "array set quartus [list]\n";

    String quartusBinPath = AltLibraryLoader.getQuartusBinDir().getAbsolutePath();

    quartusBinPath = AltFile.ensureTrailingSlash(AltFile.getCanonicalPath(quartusBinPath));

    tclQuartusInfo += "set quartus(binpath) \"" + quartusBinPath + "\"\n";

    String quartusVersionString = AlteraVersion.getAlteraVersion();
    tclQuartusInfo += "set quartus(version) \"" + quartusVersionString + "\"\n";

    return tclQuartusInfo;
  }

  /**
   * Implements java_side_exec. args[0] is the working directory, which falls back to the current
   * directory when absent or blank, and the remaining non-blank arguments form the command line;
   * zero arguments give an empty command in the current directory.
   */
  private String doSafeExec(String[] args) {
    String result = "";

    List<String> execArgs = new ArrayList<String>();

    String execPwd = AltFile.getCwd();

    if ((args.length > 0) && (AltString.isNotBlank(args[0]))) {
      execPwd = args[0];
    }

    for (int index = 1; index < args.length; index++) {
      if (AltString.isNotBlank(args[index])) {
        execArgs.add(args[index]);
      }
    }

    TclExecProcessBuilder tclExecLauncher = new TclExecProcessBuilder();

    int tclCode = tclExecLauncher.evalTclExec(execPwd, execArgs);

    // Exit code 0 returns the helper's stdout as the Tcl result.
    if (tclCode == 0) {
      result = tclExecLauncher.getStdoutOutput();
      return result;
    }

    // Otherwise stdout, Tcl error info and stderr are joined, with a newline added only after
    // non-blank text: stdout empty, error info "bad" and stderr "x" give "bad", a newline, then
    // "x".
    String errorMessage = tclExecLauncher.getStdoutOutput();

    String delimiter = AltString.isBlank(errorMessage) ? "" : "\n";
    errorMessage += delimiter + tclExecLauncher.getTclErrorInfo();

    delimiter = AltString.isBlank(errorMessage) ? "" : "\n";
    errorMessage += delimiter + tclExecLauncher.getStderrOutput();
    throw new RuntimeException(errorMessage);
  }

  /**
   * Allows this interpreter and another interperter to be multiplexed onto the same native thread. If
   * prepareRunnable is called on either interpreter while 'stackTask' was called on another interpreter, the
   * 'stackTasked' runnable will be executed.
   *
   * Do not use if continuations cannot execute in this particular order. They must respect ABAB rule.
   */
  private static class StackedContinuation {
    /**
     * A single slot: a second stackTask before the waiter takes the first replaces it.
     */
    private Runnable task = null;
    private final Object lock;
    /**
     * One done flag for each prepared runnable, keyed by the wrapper that prepareRunnable returns
     * and removed by the waiter.
     */
    private final HashMap<Runnable, AtomicBoolean> doneFlags;
    private final HashMap<Runnable, Throwable> exceptions;
    /**
     * The thread that prepared the outermost runnable now running; isActive compares against it.
     */
    private final AtomicReference<Thread> callerThread;

    public StackedContinuation(String name) {
      // new String gives each instance its own monitor, not one shared with the interned literal.
      lock = new String(name);
      doneFlags = new HashMap<Runnable, AtomicBoolean>();
      exceptions = new HashMap<Runnable, Throwable>();
      callerThread = new AtomicReference<Thread>();
    }

    public Runnable prepareRunnable(Runnable r) {
      final Runnable rr = r;
      final AtomicBoolean done = new AtomicBoolean(false);
      final Thread currentCallerThread = Thread.currentThread();

      Runnable wrapped = new Runnable() {
        public void run() {
          // Only the outermost wrapped run claims callerThread, and only that run clears it in
          // finally; nested runs leave it unchanged.
          final boolean callerThreadWasNotSet = callerThread.compareAndSet(null, currentCallerThread);
          try {
            rr.run();
          } catch (Throwable t) {
            synchronized (lock) {
              // Keyed by this wrapper, the same object the waiter passes in, so the waiter can
              // rethrow it.
              exceptions.put(this, t);
            }
          } finally {
            done.set(true);
            if (callerThreadWasNotSet) {
              callerThread.set(null);
            }
            synchronized (lock) {
              lock.notifyAll();
            }
          }
        }
      };
      // Registered before returning, so waitForCompletionOrMoreTask finds the flag even if the run
      // has already finished.
      synchronized (lock) {
        doneFlags.put(wrapped, done);
      }
      return wrapped;
    }

    public void stackTask(Runnable r) {
      synchronized (lock) {
        task = r;
        lock.notifyAll();
      }
    }

    public boolean isActive() {
      // Passing the same thread as expected and new value makes this an identity test that never
      // changes callerThread.
      boolean active = (callerThread.compareAndSet(Thread.currentThread(), Thread.currentThread()));
      return active;
    }

    /**
     * Must be called once per prepared runnable; a second call, or a runnable not produced by
     * prepareRunnable, throws IllegalStateException.
     */
    public void waitForCompletionOrMoreTask(Runnable runnableToWaitFor) {
      AtomicBoolean done = null;
      synchronized (lock) {
        done = doneFlags.remove(runnableToWaitFor);
      }
      if (done == null) {
        throw new IllegalStateException("can't find done flag");
      }
      Runnable moreTask = null;
      while (!done.compareAndSet(true, true)) {
        synchronized (lock) {
          // Stacked tasks are taken only by the owning thread and then run outside the lock, so
          // other threads can stack work or notify meanwhile.
          if (isActive() && task != null) {
            moreTask = task;
            task = null;
          } else if (!done.compareAndSet(true, true)) {
            try {
              lock.wait();
            } catch (InterruptedException e) {
              // ignore;;
            }
          }
        }
        if (moreTask != null) {
          moreTask.run();
          moreTask = null;
        }
      }
      Throwable t;
      synchronized (lock) {
        t = exceptions.remove(runnableToWaitFor);
      }
      // The wrapped runnable's exception surfaces here, on the waiting thread, wrapped in a
      // RuntimeException.
      if (t != null) {
        throw new RuntimeException(t.toString(), t);
      }
    }
  }
}
