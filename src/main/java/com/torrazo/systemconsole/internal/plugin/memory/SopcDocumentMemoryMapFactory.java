/*
 * Parses a design document into an ensemble model and exposes its address map as a node tree
 * attached under a parent. The root is named after the design file. Each master found by an
 * EnsembleWalker becomes a node named "module.point", and each slave it reaches becomes a leaf
 * named after the module at the connection's end and the slave point. Every master and slave node
 * carries the walker's ElementInfo. addMap runs the parse and the attach as one executor task and
 * returns the root only when no receiver is given.
 */
package com.torrazo.systemconsole.internal.plugin.memory;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcdocument.ReadDocument;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleWalker;
import com.torrazo.sopcmodel.ensemble.EnsembleWalker.ElementInfo;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.plugin.memory.IMemoryMapFactory;
import com.torrazo.utilities.AltFile;
import com.torrazo.version.AlteraVersion;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SopcDocumentMemoryMapFactory implements IMemoryMapFactory
{

  @Override
  public ISystemNode addMap(final File design, final ISystemNode parent, IInfoRequest<ISystemNode> receiver)
      throws Exception {

    SyncInfoRequest<ISystemNode> sync = null;

    // A null receiver switches to blocking mode: the SyncInfoRequest waits for the task result,
    // which is then returned.
    if (receiver == null) {
      sync = new SyncInfoRequest<ISystemNode>();
      receiver = sync;
    }

    ISystemExecutor exec = parent.getInterface(ISystemExecutor.class);
    // Parsing and attaching happen together in one MUTATOR task on the parent's executor, so any
    // parse exception surfaces through the receiver or the synchronous request.
    exec.addTask(new CallbackTask<ISystemNode>(TaskPriority.MUTATOR, receiver) {
    @Override
      protected ISystemNode getRequest() throws Exception {
        ISystemNode child = createFilesystem(design);
        parent.addChildren(0, Collections.singletonList(child));
        return child;
      }
    });

    return sync != null ? sync.getInfo() : null;
  }

  /**
   * Input is validated before parsing, so a missing file fails with IllegalArgumentException
   * before any library or document work starts.
   */
  ISystemNode createFilesystem(File design) throws Exception {

  if (!design.exists())
    throw new IllegalArgumentException("Invalid Project");

  MessageLogger logger = MessageLogger.create();

  // The design's directory serves as the project location that the librarian searches.
  File projectDir = design.getAbsoluteFile().getParentFile();

  if (!projectDir.exists() || !projectDir.isDirectory())
    throw new IllegalArgumentException("Invalid Project Location");

  // Load SOPC Data

  String version = AlteraVersion.VERSION.toString();

  // The librarian is built from the logger, the current version string and the project directory.
  ILibrarian library = ConanUtils.createLibrarian81(logger, version, projectDir.toString(), null);
  String fstr = AltFile.readFile(design);
  // The whole document is read into a string first and then parsed into the Ensemble.
  Ensemble system = ReadDocument.read(fstr, library, logger);

  EnsembleWalker luke = EnsembleWalker.create(system);

  ISystemNode masters = new SystemNode(design.getName());
  List<ISystemNode> ml = new LinkedList<ISystemNode>();

  for (ElementInfo ei : luke.getMasters(false)) {
    IConnectionPoint cp = ei.getElement();
    String mname = cp.getModule().getName() + "." + ei.getElement().getName();
    ISystemNode master = new SystemNode(mname);
    ml.add(master);
    // The walker's ElementInfo is attached as is, so consumers get the element and its connection
    // data, not just address and span.
    master.putInterface(ElementInfo.class, ei);

    List<ISystemNode> sl = new LinkedList<ISystemNode>();
    for (ElementInfo sei : luke.getSlaveInfos(cp)) {
      // The name uses the module at the connection's far end, so a slave point "s1" on module
      // "ram" becomes "ram.s1".
      String sname = sei.getConnectedBy().getEnd().getModule().getName() + "." + sei.getElement().getName();
      ISystemNode slave = new SystemNode(sname);
      sl.add(slave);
      slave.putInterface(ElementInfo.class, sei);
    }
    master.addChildren(0, sl);
  }
  // Masters are attached to the root only after every master's slave list has been built.
  masters.addChildren(0, ml);
  return masters;
  }

}
