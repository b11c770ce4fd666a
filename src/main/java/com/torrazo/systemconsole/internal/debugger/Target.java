package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.debugger.IObservableList;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ILoaderService;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.debugger.IAssembly;
import com.torrazo.systemconsole.debugger.IBreakpointService;
import com.torrazo.systemconsole.debugger.IMemory;
import com.torrazo.systemconsole.debugger.ITarget;
import com.torrazo.systemconsole.debugger.IThread;
import com.torrazo.systemconsole.debugger.IThreadService;
import com.torrazo.systemconsole.debugger.IUserExpressions;
import com.torrazo.systemconsole.debugger.IWatchpointSet;
import com.torrazo.systemconsole.debugger.maker.IBreakpointServiceMaker;
import com.torrazo.systemconsole.debugger.maker.ITargetMaker;
import com.torrazo.systemconsole.debugger.maker.IThreadServiceMaker;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.IProgramMaker;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple model for a unitary debug target.
 * 
 */
public class Target extends SystemObject implements ITarget {
  /**
   * Name of the child node that holds the thread models; initThreadService looks the node up by
   * this name.
   */
  static final String THREADS = "threads";
  static final String PROGRAM = "program";

  public Target(ISystemNode node) {
    // don't call directly - use ITargetMaker.
    super(node);
    node.putInterface(ITarget.class, this);
    cpu = node.getInterface(IProcessor.class);
    try {
      cpu.open();
      // The cleanup task is registered only if open succeeds. A failed open is logged, and
      // construction goes on with the cpu unopened.
      node.addCleanupTask(new Runnable() {
        public void run() {
          cpu.close();
        }
      });
    } catch (Exception e) {
      Logger l = node.getInterface(Logger.class);
      l.log(Level.SEVERE, "Problem opening service: " + cpu, e);
    }
    // The byte order is read once here and stays fixed for the life of the target.
    endian = cpu.getMemoryServiceForLoading().getByteOrder();
    exec = node.getInterface(ISystemExecutor.class);

    // create the threads and program child nodes
    List<ISystemNode> nodes = new LinkedList<ISystemNode>();
    ISystemNode threads = new SystemNode(THREADS);
    nodes.add(threads);
    programNode = new SystemNode(PROGRAM);
    nodes.add(programNode);
    // Both children are inserted at index 0 in a single call. Later code finds them by THREADS
    // name or through programNode.
    node.addChildren(0, nodes);

    // add services
    new Memory(node);

    threadObserver = new ThreadEntrance();
    // threadObserver must exist before initThreadService runs, because that method registers it
    // with the new service.
    initThreadService();
  }

  /**
   * Create the thread service - as multiple threads of control are added and
   * removed, this may need to changed. Startup and shutdown of this service is
   * somewhat tricky - there is an order (below)
   */
  void initThreadService() {
    // On re-initialisation the old service stops polling before its observer is detached. It is
    // then dropped before a replacement is made.
    if (threadService != null) {
      // stop polling the cpu, and remove the observer
      threadService.stop();
      threadService.removeListener(threadObserver);
      threadService = null;
    }

    // look up the threads node and the thread service factory
    ISystemNode threadsNode = node.getChildByName(THREADS);
    IThreadServiceMaker factory = node.getInterface(IThreadServiceMaker.class);
    // A missing factory is an error. A factory that returns null is tolerated: the target then has
    // no thread service, and getThreads returns an empty list.
    if (factory == null)
      throw new IllegalArgumentException("Unable to create thread service");
    threadService = factory.createThreadService(threadsNode);
    // The observer is attached before start(), so threads created during start are reported
    // through added().
    if (threadService != null) {
      // listen to the thread service
      threadService.addListener(threadObserver);
      // let it try to make the threads and observe their stop conditions
      threadService.start();
    }
  }

  /**
   * Return the program being run, or <code>null</code> if no program has been
   * loaded.
   * 
   * @return the program currently running, or <code>null</code> if no program
   *         have been yet loaded.
   */
  public IProgram getProgram() {
    return program;
  }

  /**
   * Load the symbol table information without loading the program into memory.
   * 
   * @param f
   *          the program to load
   * @return the loaded program
   * @throws Exception
   */
  public IProgram loadSymbolInformation(File f) throws Exception {
    // remove the old symbols if possible
    if (program != null) {
      // The previous program's node is removed first, so programNode never holds more than one
      // program from this method.
      programNode.removeChildren(Collections.singletonList(program.getNode()));
      // Cleared at once, so getProgram returns null rather than the removed program if the factory
      // lookup below throws.
      program = null;
    }

    IProgramMaker factory = programNode.getInterface(IProgramMaker.class);
    if (factory == null)
      throw new Exception(
          "Unable to locate an IProgramMaker to model the program");
    ISystemNode n = new SystemNode(f.getName());
    // The new node is in the tree before the factory builds the program model on it.
    programNode.addChildren(0, Collections.singletonList(n));
    program = factory.create(n, f);
    return program;
  }

  /**
   * Load the program into memory. The IInfoRequest will be notified when the
   * program is loaded. The model for the program is returned, although it may
   * not be completed until the callback arrives. If the receiver is null,
   * this call will block until the program has been loaded.
   * 
   * @param f
   *          the program to load
   * @param receiver
   *          the object to be notified when the program is loaded or
   *          <code>null</code> if this call should block until the program is
   *          loaded.
   * @return the program that will result from loading this program, or
   *         <code>null</code> if the loading operation has not yet finished.
   * 
   */
  public IProgram loadProgram(File f, IInfoRequest<IProgram> receiver)
      throws Exception {
    // The symbols are loaded first; the ProgramLoader below is given the program created here.
    loadSymbolInformation(f);

    // arrange to wait if need be
    SyncInfoRequest<IProgram> sync = null;
    // A null receiver means the caller blocks on a SyncInfoRequest until the executor finishes the
    // load.
    if (receiver == null) {
      sync = new SyncInfoRequest<IProgram>();
      receiver = sync;
    }

    // locate the loader service on first use
    if (loaderService == null) {
      // The loader is cached after the first successful lookup. A failed lookup throws and is
      // retried on the next call.
      loaderService = node.getInterface(ILoaderService.class);
      if (loaderService == null)
        throw new Exception(
            "Unable to locate an ILoaderService implementation");
    }

    // ask for the load
    exec.addTask(new ProgramLoader(receiver, loaderService, program));

    // When loading asynchronously, this returns null even though getProgram already returns the
    // new program.
    if (sync != null)
      return sync.getInfo();
    else
      return null;
  }

  public ByteOrder getByteOrder() {
    return endian;
  }

  public IBreakpointService getBreakpoints() {
    // Created once, on first use. With no factory it returns null, and the lookup is repeated on
    // each call.
    if (breaks == null) {
      IBreakpointServiceMaker factory = node
          .getInterface(IBreakpointServiceMaker.class);
      if (factory != null) {
        ISystemNode bnode = new SystemNode("breakpoints");
        node.addChildren(0, Collections.singletonList(bnode));
        breaks = factory.createBreakpointService(bnode);
      }
    }
    return breaks;
  }

  /**
   * Never returns null: a read-only view of the service's items, or an empty list.
   */
  public List<IThread> getThreads() {
    List<IThread> threads = null;
    if (threadService != null)
      threads = threadService.getItems();
    if (threads != null)
      threads = Collections.unmodifiableList(threads);
    else
      threads = Collections.emptyList();
    return threads;
  }

  // TODO provide support for variables.
  public List<IUserExpressions> getVariables() {
    return null;
  }

  public IWatchpointSet getWatchpoints() {
    return node.getInterface(IWatchpointSet.class);
  }

  public void addTargetListener(ITargetListener el) {
    synchronized (listeners) {
      listeners.add(el);
    }
  }

  public void removeTargetListener(ITargetListener el) {
    synchronized (listeners) {
      listeners.remove(el);
    }
  }

  protected List<ITargetListener> getListeners() {
    // A view over the live listener list, not a snapshot.
    return Collections.unmodifiableList(listeners);
  }

  /**
   * Start from reset on all of the cores.
   */
  public void run() throws Exception {
    // Blocks until the executor has run the task. The restart happens before inferiorStart is
    // reported.
    SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
    exec.addTask(new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
      @Override
      protected Boolean getRequest() throws Exception {
        if (threadService != null)
          threadService.restart();
        synchronized (listeners) {
          for (ITargetListener l : listeners)
            l.inferiorStart();
        }
        return Boolean.TRUE;
      }
    });
    sync.getInfo();
  }

  public IAssembly getAssembly() {
    return node.getInterface(IAssembly.class);
  }

  public IMemory getMemory() {
    return node.getInterface(IMemory.class);
  }

  private final List<ITargetListener> listeners = new ArrayList<ITargetListener>();
  private final ByteOrder endian;
  private final ISystemExecutor exec;

  private ILoaderService loaderService;

  private IBreakpointService breaks;

  private IProgram program;
  private ISystemNode programNode;

  /** the processor module */
  private IProcessor cpu;
  /** the thread service -- polls the cpu and reports changes */
  private IThreadService threadService;
  private ThreadEntrance threadObserver;

  /** a class to observe the list of threads */
  class ThreadEntrance implements IObservableList.IObserver<IThread> {
    public void added(final List<IThread> added) {
      synchronized (listeners) {
        for (ITargetListener l : listeners) {
          for (IThread t : added)
            l.threadAdded(t);
        }
      }
    }

    public void changed(List<IThread> changed) {
      // nothing to report on changes
    }

    public void removed(List<IThread> removed) {
      synchronized (listeners) {
        for (ITargetListener l : listeners) {
          for (IThread t : removed)
            l.threadRemoved(t);
        }
        // inferiorExit is sent after threadRemoved for each removed thread, once no threads
        // remain.
        if (getThreads().isEmpty()) {
          for (ITargetListener l : listeners)
            l.inferiorExit();
        }
      }
    }
  }

  class ProgramLoader extends CallbackTask<IProgram> implements
      ILoaderService.ILoadProgressNotifier {
    private final Logger log = Logger.getLogger("com.torrazo.debug.core");
    private final ILoaderService loader;
    private final IProgram pgm;

    ProgramLoader(IInfoRequest<IProgram> receiver, ILoaderService loader,
        IProgram pgm) {
      super(TaskPriority.MUTATOR, receiver);
      this.loader = loader;
      this.pgm = pgm;
    }

    protected IProgram getRequest() throws Exception {
      // before loading, halt all of the threads
      if (threadService != null)
        threadService.haltAllThreads();
      IMemoryService ms = cpu.getMemoryServiceForLoading();
      log.info("starting to load: " + pgm.getName());
      synchronized (listeners) {
        for (ITargetListener l : getListeners())
          l.loadStarted();
      }
      // The timing covers only loader.load, not the halting or the listener calls.
      long timeStart = System.currentTimeMillis();
      loader.load(ms, pgm.getFile(), pgm.getNode(), this);
      long timeEnd = System.currentTimeMillis();
      log.info("Loaded in " + (timeEnd - timeStart) + " ms");
      synchronized (listeners) {
        for (ITargetListener l : getListeners())
          l.loadDone();
      }
      return pgm;
    }

    /**
     * Called back by the loader during load(); it forwards progress to every target listener.
     */
    @Override
    public void loadProgress(String section, int sectionLoaded,
        int sectionTotal, int programLoaded, int programTotal) {
      synchronized (listeners) {
        for (ITargetListener l : getListeners())
          l.loadProgress(section, sectionLoaded, sectionTotal, programLoaded,
              programTotal);
      }
    }
  }

  /**
   * The supported way to build a Target; see the note in its constructor.
   */
  public static class TargetMaker implements ITargetMaker {
    public ITarget createTarget(ISystemNode node) {
      return new Target(node);
    }
  }

}
