package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.debugger.IBreakpoint;
import com.torrazo.systemconsole.debugger.IBreakpointService;
import com.torrazo.systemconsole.debugger.IDebugger;
import com.torrazo.systemconsole.debugger.ITarget;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Configuration information for an inferior.
 * 
 */
public class TargetConfiguration {
  private File f;
  private List<String> breaks;
  private boolean go;
  private ISystemNode processorNode;
  private ITarget target;

  /**
   * Construct a configuration object, used to initialize the inferior and begin
   * state.
   * 
   * @param filename
   *          the elf file to run
   */
  public TargetConfiguration(String filename) {
    this(new File(filename));
  }

  /**
   * Construct a configuration object, used to initialize the inferior and begin
   * state.
   * 
   * @param f
   *          the elf file to run
   */
  public TargetConfiguration(File f) {
    // Defaults are a breakpoint at main and running after the load.
    this.f = f;
    breaks = new LinkedList<String>();
    breaks.add("main");
    go = true;
  }

  /** Associate this configuration with a processor and a target */
  public TargetConfiguration(ISystemNode processorNode, ITarget target) {
    // This form leaves the file null, so start() does nothing. getFilename would throw a
    // NullPointerException here.
    this.target = target;
    this.processorNode = processorNode;
    breaks = new LinkedList<String>();
    breaks.add("main");
    go = true;
  }

  public File getProgram() {
    return f;
  }

  public String getFilename() {
    return f.toString();
  }

  public List<String> getBreaks() {
    // This is the live list, so changes to it affect which breakpoints setBreaks installs.
    return breaks;
  }

  public void setBreaks(List<String> breaks) {
    // The given list is stored by reference, not copied.
    this.breaks = breaks;
  }

  public boolean isGo() {
    return go;
  }

  public void setGo(boolean go) {
    this.go = go;
  }

  public ISystemNode getProcessorNode() {
    return processorNode;
  }

  public ITarget getTarget() {
    return target;
  }

  /**
   * Load the program, set its breakpoints and, if requested, run it.
   * 
   * @param dbg
   *          the debugger model
   */
  public void start(IDebugger dbg) throws Exception {
    // With no file, start is a no-op.
    if (f != null) {
      ISystemConsole sysc = dbg.getNode().getInterface(ISystemConsole.class);
      processorNode = findDeviceForElf(sysc, f);
      if (processorNode == null)
        throw new Exception("Unable to locate a processor for program: " + f);
      // The order matters. The load blocks, so symbols exist before the function breakpoints are
      // resolved, and those are set before the target runs.
      target = loadElf(dbg, f, processorNode);
      setBreakpoints();
      if (go)
        target.run();
    }
  }

  /**
   * Load the elf file.
   * 
   * @param dbg
   *          the debugger model
   * @param elf
   *          the elf file to load
   * @param device
   *          the device to target
   */
  protected ITarget loadElf(IDebugger dbg, File elf, ISystemNode device)
      throws Exception {
    IProcessor p = device.getInterface(IProcessor.class);
    ITarget target = dbg.addTarget(p);
    // Records this configuration on the target's node so it can be found from the target.
    target.getNode().putInterface(TargetConfiguration.class, this);
    // A null receiver makes loadProgram block until the load completes.
    target.loadProgram(elf, null);
    return target;
  }

  protected File locateElfFile(String elf) throws Exception {
    File f = new File(elf);
    if (!f.exists())
      throw new Exception("File doesn't exist: " + f);
    return f;
  }

  /**
   * Once loaded ( which will have caused the symbolics to be loaded ),
   * breakpoints in the program at functions are set.
   */
  protected void setBreakpoints() throws Exception {
    IBreakpointService breakService = target.getBreakpoints();
    for (String b : breaks) {
      // Each entry is a function name, resolved against the loaded symbols.
      IBreakpoint brk = breakService.addBreakpointAtFunction(b);
      brk.setEnabled(true);
    }
  }

  /**
   * Identify a device to which the elf file should be loaded.
   */
  protected ISystemNode findDeviceForElf(ISystemConsole sysc, File elf) {
    ISystemFilesystem fs = sysc.getVirtualFilesystem();
    // TODO: Locate processors by relationship to given elf file.
    Collection<ISystemNode> devices = fs.findDescendantsByType(
        fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections),
        IProcessor.class);
    // Takes the first processor found under the connections location. The elf file is not
    // consulted.
    if (devices.isEmpty())
      return null;
    else
      return devices.iterator().next();
  }
}
