/*
 * Builds a tree of system nodes from a report file and attaches it as a child of a given parent.
 * The root is named after the file. Each module connection point that reports itself as a start
 * gets a node named "module.point". Each block in that point's memory map becomes a leaf carrying
 * an ElementInfo with the block's base address and span. Building and attaching run as one task on
 * the parent's executor, so the tree appears in a single step.
 */
package com.torrazo.systemconsole.internal.plugin.memory;

import com.torrazo.sopcmodel.ensemble.EnsembleWalker.ElementInfo;
import com.torrazo.sopcreport.ConnectionPointReport;
import com.torrazo.sopcreport.EnsembleReport;
import com.torrazo.sopcreport.MemoryBlockReport;
import com.torrazo.sopcreport.ModuleReport;
import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.plugin.memory.IMemoryMapFactory;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SopcInfoDocumentMemoryMapFactory implements IMemoryMapFactory
{

  @Override
  public ISystemNode addMap(final File design, final ISystemNode parent, IInfoRequest<ISystemNode> receiver)
      throws Exception {

    SyncInfoRequest<ISystemNode> sync = null;

    // With no receiver the call becomes blocking: a SyncInfoRequest collects the task result so it
    // can be returned directly.
    if (receiver == null) {
      sync = new SyncInfoRequest<ISystemNode>();
      receiver = sync;
    }

    // Both the parse and the insertion run inside the task at MUTATOR priority, not on the
    // caller's thread.
    ISystemExecutor exec = parent.getInterface(ISystemExecutor.class);
    exec.addTask(new CallbackTask<ISystemNode>(TaskPriority.MUTATOR, receiver) {
    @Override
      protected ISystemNode getRequest() throws Exception {
        ISystemNode child = createFilesystem(design);
        parent.addChildren(0, Collections.singletonList(child));
        return child;
      }
    });

    // Returns the new root only in the blocking case; when a receiver was supplied the result goes
    // to it and this returns null.
    return sync != null ? sync.getInfo() : null;
  }

  ISystemNode createFilesystem(File design) throws Exception {
  EnsembleReport er = EnsembleReport.create(design.getAbsolutePath());
  List<ISystemNode> ml = new LinkedList<ISystemNode>();
  ISystemNode masters = new SystemNode(design.getName());
  for (ModuleReport m: er.getModules()){
    for (ConnectionPointReport c: m.getConnectionPoints()){
      // Points that are not starts get no node, so modules with none add nothing to the tree.
      if (!c.isStart()) continue;
      String mname = m.getName() + "." + c.getName();
      SystemNode master = new SystemNode(mname);
      ml.add(master);
      List<ISystemNode> sl = new LinkedList<ISystemNode>();
      for (MemoryBlockReport mem: c.getMemoryMap()){
        // A fresh ElementInfo is filled with only the address and span, so leaves carry no link
        // back to a connection element.
        ElementInfo ei = new ElementInfo();
        ei.setAddress(mem.baseAddress);
        ei.setSpan(mem.getSpan());
        SystemNode slave = new SystemNode(mem.getName());
        slave.putInterface(ElementInfo.class,ei);
        sl.add(slave);
      }
      // Leaves are added in one batch per master, after all of that master's memory blocks have
      // been read.
      master.addChildren(0, sl);
    }
  }
  masters.addChildren(0, ml);
  return masters;
  }

}
