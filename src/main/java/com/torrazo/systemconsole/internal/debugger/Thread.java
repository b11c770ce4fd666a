/*
 * Models one thread of control on a processor service that it looks up lazily from its system
 * node. Run control goes through a map from ExecutionType to Stepper, and resume dispatches to the
 * stepper for the requested type. A ProcessorObserver turns the processor's start and stop events
 * into thread listener notifications. When a stop arrives, it first removes the temporary stepping
 * breakpoints kept in stepBreakpoints. Steppers that single-step detach that observer while they
 * step, so only the final stop is reported.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.debugger.IStack;
import com.torrazo.systemconsole.debugger.IStackFrame;
import com.torrazo.systemconsole.debugger.ITarget;
import com.torrazo.systemconsole.debugger.IThread;
import com.torrazo.systemconsole.debugger.maker.IStackMaker;
import com.torrazo.systemconsole.debugger.maker.IThreadMaker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.ILineMapping;
import com.torrazo.systemconsole.program.model.ISubprogram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The model for a thread.
 * 
 */
public class Thread extends SystemObject implements IThread {
  private static final String LISTENER_EXCEPTION_MESSAGE = "Thread listener exception";

  public Thread(ISystemNode node) {
    super(node);
    node.putInterface(IThread.class, this);
    IStackMaker sm = node.getInterface(IStackMaker.class);
    if (sm != null) {
      sm.createStack(node);
    }
  }

  public ITarget getTarget() {
    return node.getInterface(ITarget.class);
  }

  /**
   * Returns null when the processor is not in debug mode, or when reading or converting the
   * register throws; in that case the error is logged and nothing is rethrown.
   */
  public IAddress getProgramCounter() {
    IAddress pc = null;
    IProcessorService cpu = getProcessor();
    if (cpu.inDebugMode()) {
      try {
        IRegister pcReg = cpu.getProgramCounter();
        pc = Utility.registerToAddress32(cpu, pcReg);
      } catch (Exception e) {
        Logger l = node.getInterface(Logger.class);
        l.severe(e.getLocalizedMessage());
      }
    }
    return pc;
  }

  /**
   * Gives the position of this node among its parent's children, so the ID can shift when earlier
   * siblings are added or removed, and is -1 if the node is not found.
   */
  public int getID() {
    List<ISystemNode> thrNodes = node.getParent().getChildren();
    return thrNodes.indexOf(node);
  }

  public List<IRegister> getRegisters() {
    IProcessorService cpu = getProcessor();
    return cpu.getRegisters();
  }

  /**
   * Creates the stack only once, under a new "stack" child node. Its listener is inserted at index
   * 0 so it hears start and stop before any other thread listener. This returns null while no
   * IStackMaker is available.
   */
  public IStack getStack() {
    if (stack == null) {
      IStackMaker sm = node.getInterface(IStackMaker.class);
      if (sm != null) {
        ISystemNode snode = new SystemNode("stack");
        node.addChildren(0, Collections.singletonList(snode));
        stack = sm.createStack(snode);
        listeners.add(0, stack.getListener());
      }
    }
    return stack;
  }

  public boolean isSuspended() {
    IProcessorService cpu = getProcessor();
    return cpu.inDebugMode();
  }

  public void addThreadListener(IThreadListener el) {
    listeners.add(el);
  }

  public void removeThreadListener(IThreadListener el) {
    listeners.remove(el);
  }

  /**
   * Types with no entry, or an entry mapped to null, report false.
   */
  public boolean isEnabled(ExecutionType t) {
    Stepper s = getControl().get(t);
    return (s != null ? s.isEnabled() : false);
  }

  /**
   * A type whose stepper is null, such as STEP_INSTRUCTION_OVER in the default map, throws instead
   * of running.
   */
  public void resume(ExecutionType t) throws Exception {
    Stepper s = getControl().get(t);
    if (s != null) {
      s.step();
    } else {
      throw new Exception("Unsupported ExecutionType: " + t);
    }
  }

  public void suspend() throws Exception {
    IProcessorService cpu = getProcessor();
    cpu.enterDebugMode();
  }

  /** a state object to assist in single stepping. */
  class StepContext {
    /**
     * Taken from the stack frame at index 1, the caller of the current frame. It stays null when
     * the stack has fewer than two frames.
     */
    protected IAddress returnAddress;
    protected IProgram program;
    protected ICompileUnit cu;
    protected ISubprogram fcn;

    /**
     * Needs a loaded program, since the compile unit and function are looked up at the starting
     * address.
     */
    public StepContext(IAddress a) {
      // locate the program, compilation unit and function model
      ITarget target = node.getInterface(ITarget.class);
      program = target.getProgram();
      cu = program.getCompilationUnitAtAddress(a);
      fcn = cu.getFunctionAtAddress(a);

      // remember the caller's return address, if the stack knows it
      IStack stack = getStack();
      if (stack != null && stack.getItems().size() > 1) {
        IStackFrame up = stack.getItems().get(1);
        returnAddress = up.getAddress();
      } else {
        returnAddress = null;
      }
    }

    /** Hide the processor's stop events while stepping and report the start */
    public void beginStepping() {
      // With the observer detached, each single step's stop neither clears stepping breakpoints
      // nor notifies listeners. Listeners therefore see one start for the whole step.
      IProcessorService cpu = getProcessor();
      cpu.removeProcessorListener(cpuObserver);
      notifyStarted();
    }

    /** Arrange for stopping to be reported */
    public void endStepping() {
      // Must follow beginStepping on every exit path, or later processor stops would go
      // unreported.
      IProcessorService cpu = getProcessor();
      cpu.addProcessorListener(cpuObserver);
      notifyStopped();
    }

    /** Add a breakpoint at the indicated address and continue */
    public void endWithBreakpoint(IAddress a) throws Exception {
      // The observer is attached again before the processor runs. When the processor stops at the
      // breakpoint, that stop removes the breakpoint and notifies listeners.
      IProcessorService cpu = getProcessor();
      cpu.addProcessorListener(cpuObserver);
      // temporary, so no underlying hardware breakpoint
      addStepBreak(a, false);
      cpu.leaveDebugMode();
    }

    public boolean isReturnAddress(IAddress a) {
      return a.equals(returnAddress);
    }

    public boolean inFunction(IAddress a) {
      return fcn.getMemoryRegion().containsAddress(a);
    }

    /**
     * True only when a is exactly the first address of its line mapping; an address in the middle
     * of a line gives false.
     */
    public boolean isStartOfLine(IAddress a) {
      ILineMapping map = cu.getLineMapping(a);
      if (map != null && map.getStart().equals(a))
        return true;
      else
        return false;
    }

    /** Return the end address of the source line containing <code>a</code>. */
    public IAddress getEndOfRegion(IAddress a) {
      ILineMapping map = cu.getLineMapping(a);
      return (map != null ? map.getEnd() : null);
    }

  }

  /** base class for stepping support */
  public abstract class Stepper {
    /** return true if this kind of stepping is possible */
    public abstract boolean isEnabled();

    /** run the processor */
    public abstract void step() throws Exception;
  }

  class StepInInstruction extends Stepper {
    public boolean isEnabled() {
      return true;
    }

    public void step() throws Exception {
      getProcessor().singleStep();
    }
  }

  class Continue extends Stepper {
    public boolean isEnabled() {
      return true;
    }

    public void step() throws Exception {
      getProcessor().leaveDebugMode();
    }
  }

  /**
   * Step to the return address of the current function. This has to be
   * implemented with a breakpoint.
   */
  class StepOut extends Stepper {
    /**
     * Needs at least two frames, the current one and a caller to return to.
     */
    public boolean isEnabled() {
      IStack stack = getStack();
      return stack != null && stack.getItems().size() > 1;
    }

    public void step() throws Exception {
      if (isEnabled()) {
        IProcessorService cpu = getProcessor();
        IStackFrame up = getStack().getItems().get(1);
        IAddress a = up.getAddress();
        // The caller frame's address becomes a temporary breakpoint, which is removed when the
        // resulting stop reaches the ProcessorObserver.
        addStepBreak(a, false);
        cpu.leaveDebugMode();
      }
    }
  }

  class StepIn extends Stepper {
    public boolean isEnabled() {
      return true;
    }

    /**
     * Step in to the current line, with any turns and jumps about.
     */
    public void step() throws Exception {
      IProcessorService ps = getProcessor();
      StepContext context = new StepContext(getProgramCounter());

      IAddress pc;
      context.beginStepping();
      try {
        // Stops at the first instruction that leaves the function or begins a source line. A call
        // leaves the function's memory region, so the step ends at the callee's first instruction.
        do {
          ps.singleStep();
          pc = getProgramCounter();
        } while (context.inFunction(pc) && !context.isStartOfLine(pc));
      } finally {
        context.endStepping();
      }
    }
  }

  class StepOver extends Stepper {
    public boolean isEnabled() {
      return true;
    }

    /**
     * Step over the current line, running through any called function.
     */
    public void step() throws Exception {
      // prev holds the program counter from before the last single step. When the loop exits, that
      // is the last address inside the original function, so it identifies the line that made the
      // call.
      IAddress prev = null;
      IAddress pc = getProgramCounter();
      IProcessorService ps = getProcessor();
      StepContext context = new StepContext(pc);

      context.beginStepping();
      try {
        do {
          ps.singleStep();
          prev = pc;
          pc = getProgramCounter();
        } while (context.inFunction(pc) && !context.isStartOfLine(pc));
      } catch (Exception e) {
        context.endStepping();
        throw e;
      }
      // Landing back in this function or on the caller's return address finishes the step. Any
      // other location means a call was entered.
      if (context.inFunction(pc) || context.isReturnAddress(pc)) {
        // still in this function, or returned to the caller: stop here
        context.endStepping();
      } else {
        // stepped into another function: continue to the end of the line
        IAddress next = context.getEndOfRegion(prev);
        // A null end means prev has no line mapping, so there is no address at which to stop.
        if (next == null) {
          context.endStepping();
          throw new Exception("Can't compute return location");
        }
        // Runs the called function to completion by stopping at the end address of the line that
        // made the call.
        context.endWithBreakpoint(next);
      }
    }
  }

  class StepOverInstruction extends Stepper {
    public boolean isEnabled() {
      return true;
    }

    public void step() throws Exception {
    }
  }

  /**
   * Observes the processor's start and stop events.
   */
  class ProcessorObserver implements IProcessorService.IProcessorListener {
    public void started(IProcessorService cpu) {
      notifyStarted();
    }

    /**
     * Breakpoints are removed before notification, so listeners see the processor without stepping
     * breakpoints. A failure is logged, and the stop is still reported.
     */
    public void stopped(IProcessorService cpu) {
      // take all of the stepping breakpoints out
      try {
        removeStepBreaks();
      } catch (Throwable t) {
        Logger l = node.getInterface(Logger.class);
        l.log(Level.SEVERE, "Unable to remove temporary breakpoints", t);
      }
      // now notify
      notifyStopped();
    }
  }

  protected void removeStepBreaks() throws Exception {
    IProcessorService cpu = getProcessor();
    for (IAddress a : stepBreakpoints)
      cpu.removeBreakpoint(a);
    // Reached only if every removal succeeds. If one throws, the whole list stays, so the next
    // stop tries again.
    stepBreakpoints.clear();
  }

  /** Add a breakpoint which will be automatically removed on stop */
  protected void addStepBreak(IAddress a, boolean hw) throws Exception {
    // The address is recorded before the processor call, so a breakpoint whose insertion fails is
    // still tried for removal on the next stop.
    stepBreakpoints.add(a);
    getProcessor().addBreakpoint(a, hw);
  }

  /**
   * Each listener is called in list order. A throwing listener is logged and does not keep later
   * listeners from being called.
   */
  protected void notifyStarted() {
    for (IThreadListener l : listeners) {
      try {
        if (l != null)
          l.started(this);
      } catch (Throwable thrown) {
        Logger log = node.getInterface(Logger.class);
        log.log(Level.SEVERE, LISTENER_EXCEPTION_MESSAGE, thrown);
      }
    }
  }

  protected void notifyStopped() {
    for (IThreadListener l : listeners) {
      if (l != null) {
        try {
          if (l != null)
            l.stopped(this);
        } catch (Throwable thrown) {
          Logger log = node.getInterface(Logger.class);
          log.log(Level.SEVERE, LISTENER_EXCEPTION_MESSAGE, thrown);
        }
      }
    }
  }

  /**
   * The first call fetches the service and registers the observer. Because every processor access
   * goes through here, the observer is in place from first use.
   */
  protected IProcessorService getProcessor() {
    if (cpu == null) {
      cpu = node.getInterface(IProcessorService.class);
      cpuObserver = new ProcessorObserver();
      cpu.addProcessorListener(cpuObserver);
    }
    return cpu;
  }

  /**
   * Built once on first use, unless setControl has already supplied a map, which is then returned
   * as given.
   */
  public Map<ExecutionType, Stepper> getControl() {
    if (control == null) {
      control = new EnumMap<ExecutionType, Stepper>(ExecutionType.class);
      control.put(ExecutionType.STEP_INSTRUCTION_IN, new StepInInstruction());
      control.put(ExecutionType.CONTINUE, new Continue());
      control.put(ExecutionType.STEP_IN, new StepIn());
      control.put(ExecutionType.STEP_OUT, new StepOut());
      control.put(ExecutionType.STEP_OVER, new StepOver());
      // The null entry makes isEnabled report false and resume throw for this type.
      control.put(ExecutionType.STEP_INSTRUCTION_OVER, null);
    }
    return control;
  }

  public void setControl(Map<ExecutionType, Stepper> control) {
    this.control = control;
  }

  private Map<ExecutionType, Stepper> control;
  private IStack stack;
  private IProcessorService cpu;
  private ProcessorObserver cpuObserver;
  /**
   * Addresses of temporary breakpoints added while stepping; all are removed and cleared when the
   * processor next stops.
   */
  private List<IAddress> stepBreakpoints = new ArrayList<IAddress>();
  /**
   * Order matters: notification follows list order, and getStack puts the stack's listener first.
   */
  private final List<IThreadListener> listeners = new LinkedList<IThreadListener>();

  public static class ThreadMaker implements IThreadMaker {
    public IThread createThread(ISystemNode node) {
      return new Thread(node);
    }
  }

}
