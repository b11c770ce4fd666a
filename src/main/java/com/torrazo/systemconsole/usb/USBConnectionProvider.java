/*
 * Keeps the connections node in step with the USB cables that are attached. A rescan, requested at
 * install or when the connections node reports an IRescanRequest change, starts at most one
 * scanner thread. That thread scans seven times, one second apart, and hands each result to a
 * MUTATOR task that merges it into cablesByName. A merge publishes new cables and asks the present
 * ones to rescan. A cable that goes missing is dropped only after REMOVE_LEEWAY ms without
 * reappearing.
 */
package com.torrazo.systemconsole.usb;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/*
 * USB connection provider. Scans for USB cables and publishes them under the connections node.
 */
public class USBConnectionProvider extends SystemPluginProvider {

  private ISystemConsole sys;
  private final com.torrazo.systemconsole.core.ISystemNode.INodeListener2 listener;
  private boolean installed = false;
  /**
   * Holds the running scanner, or null; compareAndSet on it lets only one scanner run at a time.
   */
  private final AtomicReference<Thread> scannerThread = new AtomicReference<Thread>();
  private final Map<String, USBCable> cablesByName = new LinkedHashMap<String, USBCable>();
  /**
   * Maps a cable name to the time after which the cable is removed; an entry exists only while the
   * cable keeps missing from scans.
   */
  private final Map<String, Long> lastChance = new HashMap<String, Long>();
  final static int REMOVE_LEEWAY = 5000; // ms

  public USBConnectionProvider() {
    listener = new ISystemNode.INodeListener2() {

      @Override
      public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {

      }

      @Override
      public void childrenAdded(ISystemNode node, List<ISystemNode> added) {

      }

      @Override
      public void nodeChanged(ISystemNode node, Object change) {
        if (change == IRescanRequest.class)
          rescan();
      }
    };
  }

  @Override
  public void install(ISystemConsole sys) throws Exception {
    this.sys = sys;
    sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections).addNodeListener(listener);
    installed = true;

    rescan();
  }

  @Override
  public boolean isInstalled() {
    return installed;
  }

  @Override
  public void uninstall(ISystemConsole sys) throws Exception {
    List<ISystemNode> nodes = new ArrayList<ISystemNode>(cablesByName.values());
    getConnectionPoint().removeChildren(nodes);
    cablesByName.clear();
    this.sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections).removeNodeListener(listener);
    installed = false;
  }

  void rescan() {
    SystemConsole.addTaskIfNecessary(sys, new SystemTask(TaskPriority.MUTATOR) {
      @Override
      public void run() {
        Thread thread = new Thread("USB Cable scanner") {
          @Override
          public void run() {
            runRescan();
          }
        };
        // A rescan requested while a scanner runs is dropped, not queued; the running scanner
        // still has its remaining passes.
        if (scannerThread.compareAndSet(null, thread)) {
          USBConnectionProvider.this.sys.attachThread(thread);
          thread.start();
        }
      }
    });
  }

  private void runRescan() {
    try {
      // Seven passes (retry 6 down to 0) spread over about six seconds, so a cable missing from
      // the first pass can pass its 5 s deadline by the last one.
      for (int retry = 6; retry >= 0; retry--) {
        final Collection<USBCable> replacementCables = scanCables();
        sys.addTask(new SystemTask(TaskPriority.MUTATOR) {
          @Override
          public void run() {
            mergeCables(replacementCables);
          }
        });
        if (retry > 0)
          Thread.sleep(1000);
      }
      SystemConsole.logInfo("Finished discovering USB connections");
    } catch (Exception e) {
      SystemConsole.logSevere("Error while discovering USB connections", e);
    } finally {
      // Clears the slot only if it still holds this thread, which lets a later rescan start a new
      // scanner.
      scannerThread.compareAndSet(Thread.currentThread(), null);
    }
  }

  Collection<USBCable> scanCables() {
    return USBCable.getCables();
  }

  /**
   * Cables are matched by name: an existing entry is kept and the newly scanned object of the same
   * name is discarded.
   */
  private void mergeCables(Collection<USBCable> replacementCables) {
    ISystemNode connections = getConnectionPoint();
    List<USBCable> removed = new LinkedList<USBCable>(cablesByName.values()); // cables to remove

    List<USBCable> added = new ArrayList<USBCable>(replacementCables.size());
    for (USBCable cable : replacementCables) {
      String name = cable.getName();
      // Seeing a cable again cancels any pending removal.
      lastChance.remove(name);

      USBCable exist = cablesByName.get(name);
      if (exist != null)
        removed.remove(exist);
      else {
        cablesByName.put(cable.getName(), cable);
        added.add(cable);
      }
    }

    // start a grace period for missing cables and drop those whose grace period has expired
    long now = System.currentTimeMillis();
    List<ISystemNode> removeNodes = new ArrayList<ISystemNode>(removed.size());
    for (USBCable cable : removed) {
      String name = cable.getName();
      // The deadline is set only on the first miss. A cable first missed at t=1000 gets deadline
      // 6000 and is removed by the first merge after 6000, since the test is strict.
      if (!lastChance.containsKey(name))
        lastChance.put(name, now + REMOVE_LEEWAY);

      long timeout = lastChance.get(name);
      if (now - timeout > 0) {
        lastChance.remove(name);
        cablesByName.remove(name);
        removeNodes.add(cable);
      }
    }

    connections.removeChildren(removeNodes);
    // New cables are appended after the existing children, in scan order.
    connections.addChildren(connections.getChildren().size(), Collections.unmodifiableList(added));

    for (USBCable cable : added) {
      if (!cable.getAvailableInterfaces().contains(IPacketChannelFactory.class))
        publishCableNode(cable);
    }

    // rescan cables, that are available and not in last chance
    for (USBCable cable : cablesByName.values()) {
      if (lastChance.containsKey(cable.getName()))
        continue;
      else
        cable.rescanRequest();
    }
  }

  /*
   * Only called for cables that do not provide a packet channel factory.
   */
  void publishCableNode(USBCable cable) {
    cable.createPhy();
  }

  private ISystemNode getConnectionPoint() {
    ISystemFilesystem fs = sys.getVirtualFilesystem();
    ISystemNode connectionsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
    return connectionsNode;
  }
}
