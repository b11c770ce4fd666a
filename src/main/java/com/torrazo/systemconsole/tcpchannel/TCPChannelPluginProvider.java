/*
 * A plugin that, on install, adds a node holding the TCP channel Tcl extension under the
 * contributions "scripting" node and, on uninstall, removes each connection node carrying a
 * TCPBytestream and then that extension node. The installed flag turns repeated install or
 * uninstall calls into no-ops.
 */
package com.torrazo.systemconsole.tcpchannel;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TCPChannelPluginProvider extends SystemPluginProvider
{

  /**
   * Set once installTclExtension returns normally, even when no scripting node existed and nothing
   * was added.
   */
  private boolean installed = false;
  TCPChannelTclExtension tclExtension;
  private ISystemNode myExtNode;

  @Override
  public boolean isInstalled()
  {
    return installed;
  }

  @Override
  public void install(ISystemConsole sys) throws Exception
  {
    if (installed) {
      return;
    } else {

      installTclExtension(sys);
      installed = true;
    }
  }

  /**
   * Install the TCL extension
   */
  private void installTclExtension(ISystemConsole sys)
  {
    ISystemFilesystem fs = sys.getVirtualFilesystem();
    ISystemNode contributionsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions);
    ISystemNode scriptingNode = contributionsNode.getChildByName("scripting");
    if (scriptingNode != null)
    {
      // Add our plugin as an interface onto a node.
      myExtNode = new SystemNode("TCP Channel TCL Extension");
      tclExtension = new TCPChannelTclExtension(sys);
      myExtNode.putInterface(ISystemConsoleTclExtension.class, tclExtension);
      // The thread check comes after the node is built but before it is attached, so a call off
      // the event thread throws and leaves installed false.
      if (!sys.isEventThread()) {
        throw new IllegalStateException(
                                            "TCP Channel Plugin installation was not called on event queue.");
      }
      scriptingNode.addChild(myExtNode);
    }
  }

  @Override
  public void uninstall(ISystemConsole sys) throws Exception
  {
    if (!installed) {
      return;
    } else {
      // if we have any TCPBytestream objects, remove them and then remove our TCL extension

      List<ISystemNode> removedDevices = new ArrayList<ISystemNode>();
      ISystemNode connectionNode = getConnectionPoint(sys);
      // Nodes are collected first and removed in one call afterwards, rather than removed while
      // their parent's children are being iterated.
      for (ISystemNode node : connectionNode.getChildren())
      {
        // Collect the TCPBytestream nodes for removal.
        if (node.getInterface(TCPBytestream.class) != null)
          removedDevices.add(node);
      }
      if (removedDevices.size() > 0)  connectionNode.removeChildren(removedDevices);

      // Remove our tclExtension
      ISystemFilesystem fs = sys.getVirtualFilesystem();
      ISystemNode contributionsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions);
      ISystemNode scriptingNode = contributionsNode.getChildByName("scripting");
      // The extension node is removed only if it is still a child of the scripting node, and its
      // interface is then cleared.
      if (scriptingNode != null && scriptingNode.hasChildren() && scriptingNode.getChildren().contains(myExtNode)) {
          scriptingNode.removeChildren(Collections.singletonList(myExtNode));
          myExtNode.putInterface(ISystemConsoleTclExtension.class, null);
          tclExtension = null;
      }

      // Cleared even when the extension node was not found, so a later install adds it again.
      installed = false;
    }

  }

  private ISystemNode getConnectionPoint(ISystemConsole sys)
  {
    ISystemFilesystem fs = sys.getVirtualFilesystem();
    ISystemNode connectionNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
    return connectionNode;
  }

}
