package com.torrazo.systemconsole.plugin.pli;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.plugin.jtag.LegacyMemoryService;
import com.torrazo.systemconsole.internal.transaction.TransactoMasterChannelFactory;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PliDeviceProvider extends SystemPluginProvider
{
  /**
   * Guards install and uninstall, so repeated calls of either are no-ops.
   */
  private boolean    installed = false;
  PliTclExtension tclExtension;

  //Instances of SystemNode objects created in this plug-in's install() method.
  private ISystemNode    myExtNode;

  //List of instances of SystemNode objects created from Pli plug-in.
  private List<ISystemNode> myCreatedNodes = new ArrayList<ISystemNode>();

  @Override
  public boolean isInstalled()
  {
    return installed;
  }

  /*!
    Installs the pli device provider by attaching the Pli TCL extension to<br>
    "/contributions/scripting"<br>
    if that node exists.
  */
  public void install( ISystemConsole sys ) throws Exception
  {
    if( installed ) return;
    installed = true;
    installTclExtension( sys );
  }

  /*!
    Add Pli tcl extension helper objects to tcl scripted environment.
    @param sys - system console
  */
  private void installTclExtension( ISystemConsole sys )
  {
    ISystemFilesystem fs = sys.getVirtualFilesystem();
    ISystemNode contributionsNode = fs.getConnectionPoint( ISystemFilesystem.WellKnownLocation.contributions );
    ISystemNode scriptingNode = contributionsNode.getChildByName( "scripting" );
    // Without a scripting node, no extension is added and myExtNode stays null.
    if( scriptingNode != null )
    {
      myExtNode = new SystemNode( "PLI Plugin TCL Extension" );
      tclExtension = new PliTclExtension( sys );
      myExtNode.putInterface( ISystemConsoleTclExtension.class, tclExtension );
      Utility.safelyAddNodes( scriptingNode,  myExtNode   );
    }
  }

  /*!
    Create a Pli byte stream service and add it to the system.
    <br>
    It does
    <ul>
      <li>Create SystemNode and registers it to the system
      <li>Creates PliDevice and initialise it.
      <li>set port of the Pli device,
      <li>add service interface,
      <li>Setup system node for a specific service.
    </ul>
  */
  private PliDevice createPliDeviceAndAddToSystemConsole( ISystemConsole sys, String nodeName, int port, boolean createMasterInterface )
  {
      ISystemNode                     node    = new SystemNode( nodeName );
      // Recorded so that uninstall can remove it from the connections node.
      myCreatedNodes.add( node );
      ISystemNode connectionNode = getConnectionPoint( sys );
      // Inserted at index 0, so the newest connection is listed first.
      connectionNode.addChildren( 0, Collections.singletonList( node ) );
      // A null console skips ident matching, so the device instance is 1.
      PliDevice pliDevice = PliDevice.create( null, node, nodeName );
      // The port must be set before addSupportedInterfaces, because PliService copies it when
      // constructed.
      pliDevice.setPort( port );
      pliDevice.addSupportedInterfaces();
      ServiceManager.addServiceInstanceLink( sys.getVirtualFilesystem(), node, IByteStreamChannelFactory.class );
      // A master service adds a master channel factory and a memory service on the same node, and
      // links the master factory as a service instance.
      if( createMasterInterface )
      {
        node.putInterface( IMasterChannelFactory.class, new TransactoMasterChannelFactory(node,0) );
        node.putInterface( IMemoryService.class, new LegacyMemoryService( node ) );
        MarkerBuilder.putMarker( node, "master" );
        ServiceManager.addServiceInstanceLink( sys.getVirtualFilesystem(), node, IMasterChannelFactory.class );
      }
      return pliDevice;
  }

  /*!
    Create a Pli byte stream service instance and add it to the system.
  */
  public PliDevice createPliBytestreamService( ISystemConsole sys, String nodeName, int port )
  {
    return createPliDeviceAndAddToSystemConsole( sys, nodeName, port, false );
  }

  /*!
    Create a Pli master service and add it to the system.
  */
  public PliDevice createPliMasterService( ISystemConsole sys, String nodeName, int port )
  {
    return createPliDeviceAndAddToSystemConsole( sys, nodeName, port, true );
  }

  /*!
    Uninstalls the provider. This does the opposite of install(): it removes the created connection
    nodes and detaches the ISystemConsoleTclExtension interface from the SystemNode created in install().
  */
  public void uninstall( ISystemConsole sys ) throws Exception
  {
    if( ! installed ) return;
    // remove all created connections at this stage
    ISystemNode connectionNode = getConnectionPoint( sys );
    // Only nodes this provider created are removed. Clearing the list stops a later uninstall from
    // removing them again.
    connectionNode.removeChildren( myCreatedNodes );
    myCreatedNodes.clear();
    
    ISystemFilesystem fs = sys.getVirtualFilesystem();
    ISystemNode contributionsNode = fs.getConnectionPoint( ISystemFilesystem.WellKnownLocation.contributions );
    ISystemNode scriptingNode = contributionsNode.getChildByName( "scripting" );
    // The extension is detached only if it is still a child of the scripting node.
    if( scriptingNode != null &&
        scriptingNode.hasChildren() &&
        scriptingNode.getChildren().contains( myExtNode ) )
    {
      scriptingNode.removeChildren( Collections.singletonList( myExtNode ) );
      // Clears the interface so the detached node no longer offers the extension.
      myExtNode.putInterface( ISystemConsoleTclExtension.class, null  );
      tclExtension = null;
    }
    // Cleared even when the extension was not found, so install can run again.
    installed = false;
  }
  
  /*
    Return connection point for adding children nodes.
    @param sys - system console
    @return system node object that all children nodes will be added to.
   */
  private ISystemNode getConnectionPoint( ISystemConsole sys )
  {
    ISystemFilesystem fs = sys.getVirtualFilesystem();
    ISystemNode connectionNode = fs.getConnectionPoint( ISystemFilesystem.WellKnownLocation.connections );
    return connectionNode;
    
  }
}
