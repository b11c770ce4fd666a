/*
 * At startup, asks ServiceManager to install the Tcl extension's TcpService into the filesystem
 * interface taken from the root node, making TCP connection creation available from the start.
 */
package com.torrazo.systemconsole.tcpchannel;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

public class TCPNodeProvider implements ISystemNodeProvider
{

  @Override
  public void addInitialNodes(ISystemNode filesystemRoot)
  {
    ServiceManager.installServicesAtStartup(filesystemRoot.getInterface(ISystemFilesystem.class),
                                            TCPChannelTclExtension.TcpService.class);
  }

}
