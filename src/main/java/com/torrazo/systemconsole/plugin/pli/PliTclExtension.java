/*
 * Adds three add_service kinds to Tcl scripting, each creating socket-backed services on a new
 * node. Every addService parses the port from its single argument and creates a PliDevice with the
 * console, so ident matching numbers it. It then sets the port, adds the byte-stream interfaces,
 * layers further interfaces and registers service instance links. The master and packets kinds
 * build a packet channel factory over the node's own byte-stream factory, then a debug channel
 * factory over that. The master kind also adds a master channel factory and a memory service.
 * getServiceTypes reports no service types.
 */
package com.torrazo.systemconsole.plugin.pli;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.plugin.jtag.LegacyMemoryService;
import com.torrazo.systemconsole.internal.transaction.TransactoMasterChannelFactory;
import com.torrazo.systemconsole.internal.utilities.ByteStreamPacketChannel;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*!
 * This class adds capability to create services through TCL scripting.
 * TCL commands added are<br>
 * <br>
 * add_service pli_master <<instance_name>> <<port_number>><br>
 * add_service pli_bytestream <<instance_name>> <<port_number>><br>
 * add_service pli_packets <<instance_name>> <<port_number>><br>
 * <br>
 * pli_master provides Memory access through a master channel.<br>
 * pli_bytestream provides byte stream access.<br>
 * pli_packets provides packet stream access.<br>
 */
public class PliTclExtension implements ISystemConsoleTclExtension
{
  /**
   * Built once in the constructor; the same set object is returned on every call.
   */
  Set<ITCLInstantiableService> instantiableServices;

  private static final String PLI_BYTESTREAM_SERVICE_NAME = "pli_bytestream";
  private static final String PLI_MASTER_SERVICE_NAME     = "pli_master";
  private static final String PLI_PACKETS_SERVICE_NAME    = "pli_packets";

  private ISystemFilesystem fs;
  private ISystemConsole sysc;
  
  public PliTclExtension( ISystemConsole sysc )
  {
    // Runs before sysc and fs are assigned, which is fine because the service objects read those
    // fields only inside addService.
    registerInstantiableServices();
    this.sysc = sysc;
    // Cached for the service instance links each addService registers.
    this.fs = sysc.getVirtualFilesystem();
  }

  private void registerInstantiableServices()
  {
    instantiableServices = new HashSet<ITCLInstantiableService>();
    instantiableServices.add( new PLIBytestreamService() );
    instantiableServices.add( new PLIMasterService() );
    instantiableServices.add( new PLIPacketService() );
  }
  /*!
   * This provides the registered services instantiable in the script file.<br>
   * Each entry of the Set of ITCLInstantiableService provides methods to<br>
   * create a new instance of the service for that entry.<br>
   */
  public Set<ITCLInstantiableService> getInstantiableServices()
  {
    return instantiableServices;
  }

  public Map<String, Class> getServiceTypes()
  {
    return Collections.emptyMap();
  }

  /*!
    A definition of a Pli  bytestream service.
  */
  public class PLIBytestreamService implements ITCLInstantiableService
  {
    /*!
     * Creates the Pli device on the node, using the port number given as the only argument.<br>
     */
    public void addService( ISystemNode newServiceNode, String[] arguments ) throws RuntimeException
    {
      // Parsing happens before the node is touched, so a non-numeric port such as "abc" throws
      // NumberFormatException and leaves the node unchanged.
      int port = Integer.parseInt( arguments[0] );
      // Passing the console, unlike the provider's null, lets the ident matcher assign the device
      // instance number.
      PliDevice pliDevice = PliDevice.create( sysc, newServiceNode, newServiceNode.getName() );
      // The port is set before addSupportedInterfaces, because PliService reads it when
      // constructed.
      pliDevice.setPort( port );
      pliDevice.addSupportedInterfaces();
      ServiceManager.addServiceInstanceLink( fs, newServiceNode, IByteStreamChannelFactory.class );
    }

    public int getArgumentCount()
    {
      // Matches the single port argument that addService reads from arguments[0].
      return 1;
    }

    public String getHelpString()
    {
      return "To instantiate a PLI Bytestream service, type 'add_service " + PLI_BYTESTREAM_SERVICE_NAME + " <instance_name> <port_number>'";
    }

    public String getServiceName()
    {
      return PLI_BYTESTREAM_SERVICE_NAME;
    }
    
    public Class<?> getInterface()
    {
      return IByteStreamChannelFactory.class;
    }

    public EServiceKind getServiceKind()
    {
      // All three service kinds report CONNECTION.
      return ITCLInstantiableService.EServiceKind.CONNECTION;
    }
  }

  public class PLIMasterService implements ITCLInstantiableService
  {
    public void addService( ISystemNode newServiceNode, String[] arguments ) throws RuntimeException
    {
      int port = Integer.parseInt( arguments[0] );

      PliDevice pliDevice = PliDevice.create( sysc, newServiceNode, newServiceNode.getName() );
      pliDevice.setPort( port );
      
      pliDevice.addSupportedInterfaces();
      // Route.THIS fetches the byte-stream factory registered on this very node by
      // addSupportedInterfaces, so that call must come first; packets are carried over that byte
      // stream.
      newServiceNode.putInterface( IPacketChannelFactory.class,
                                   ByteStreamPacketChannel.create( newServiceNode.getInterface( IByteStreamChannelFactory.class, IInterfaceContext.Route.THIS ) ) );
      // Wraps the packet factory registered just above, so this must follow it.
      newServiceNode.putInterface( IDebugChannelFactory.class,
                         new DebugChannelFactory( newServiceNode.getInterface( IPacketChannelFactory.class ) ) );

      newServiceNode.putInterface( IMasterChannelFactory.class, new TransactoMasterChannelFactory(newServiceNode, 0) );
      newServiceNode.putInterface( IMemoryService.class, new LegacyMemoryService( newServiceNode ) );
      // The node carries both "packet" and "master" markers, matching the interfaces added above.
      MarkerBuilder.putMarker( newServiceNode, "packet" );
      MarkerBuilder.putMarker( newServiceNode, "master" );
      // Links are registered for all four interfaces this service put on the node.
      ServiceManager.addServiceInstanceLink( fs, newServiceNode, IPacketChannelFactory.class );
      ServiceManager.addServiceInstanceLink( fs, newServiceNode, IDebugChannelFactory.class );
      ServiceManager.addServiceInstanceLink( fs, newServiceNode, IMasterChannelFactory.class );
      ServiceManager.addServiceInstanceLink( fs, newServiceNode, IByteStreamChannelFactory.class );
    }
    
    public int getArgumentCount()
    {
      return 1;
    }

    public String getHelpString()
    {
      return "To instantiate a PLI Master service, type 'add_service " + PLI_MASTER_SERVICE_NAME + " <instance_name> <port_number>'";
    }

    public String getServiceName()
    {
      return PLI_MASTER_SERVICE_NAME;
    }
    
    public Class<?> getInterface()
    {
      // Reports IMemoryService as its interface, although it also registers packet, debug, master
      // and byte-stream factories.
      return IMemoryService.class;
    }

    public EServiceKind getServiceKind()
    {
      return ITCLInstantiableService.EServiceKind.CONNECTION;
    }
  }
  

  public class PLIPacketService implements ITCLInstantiableService
  {
    public void addService( ISystemNode newServiceNode, String[] arguments ) throws RuntimeException
    {
      int port = Integer.parseInt( arguments[0] );

      PliDevice pliDevice = PliDevice.create( sysc, newServiceNode, newServiceNode.getName() );
      pliDevice.setPort( port );
      pliDevice.addSupportedInterfaces();
      // Same packet and debug layering as the master service, without the master channel factory
      // or memory service.
      newServiceNode.putInterface( IPacketChannelFactory.class,
                                   ByteStreamPacketChannel.create( newServiceNode.getInterface( IByteStreamChannelFactory.class, IInterfaceContext.Route.THIS ) ) );
      newServiceNode.putInterface( IDebugChannelFactory.class,
                         new DebugChannelFactory( newServiceNode.getInterface( IPacketChannelFactory.class ) ) );
      MarkerBuilder.putMarker( newServiceNode, "packet" );

      ServiceManager.addServiceInstanceLink( fs, newServiceNode, IPacketChannelFactory.class );
      ServiceManager.addServiceInstanceLink( fs, newServiceNode, IDebugChannelFactory.class );
      ServiceManager.addServiceInstanceLink( fs, newServiceNode, IByteStreamChannelFactory.class );
    }
    
    public int getArgumentCount()
    {
      return 1;
    }

    public String getHelpString()
    {
      return "To instantiate a PLI Packet stream service, type 'add_service " + PLI_PACKETS_SERVICE_NAME + " <instance_name> <port_number>'";
    }

    public String getServiceName()
    {
      return PLI_PACKETS_SERVICE_NAME;
    }
    
    public Class<?> getInterface()
    {
      // Reports the packet channel factory as its interface; the byte-stream and debug factories
      // are also linked.
      return IPacketChannelFactory.class;
    }

    public EServiceKind getServiceKind()
    {
      return ITCLInstantiableService.EServiceKind.CONNECTION;
    }
  }
}
