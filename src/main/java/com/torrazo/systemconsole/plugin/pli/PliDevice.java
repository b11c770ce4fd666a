/*
 * Ties a device connection for a system node to a socket port and publishes byte-stream services
 * on that node. The static create registers the device on the node under PliDevice and enables the
 * connection. Callers then set the port and call addSupportedInterfaces. That call registers the
 * device as ISocketInfo before building PliService, whose constructor reads the port back through
 * that interface, so setPort must come first.
 */
package com.torrazo.systemconsole.plugin.pli;

import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ident.IIdentChannel;
import com.torrazo.systemconsole.core.ident.IIdentChannelFactory;
import com.torrazo.systemconsole.core.ident.IdentMatcher;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.utilities.BaseDeviceConnection;
import com.torrazo.systemconsole.internal.utilities.LegacyByteStreamService;

import java.math.BigInteger;

public class PliDevice implements ISocketInfo
{
  private final BaseDeviceConnection dc;

  private final ISystemNode node;
  /**
   * Stays 0 until setPort is called.
   */
  private int        port;

  public static PliDevice create( ISystemConsole sysc, ISystemNode node, String name )
  {
    // With no explicit name, the connection is named after the node.
    if( name == null )
      name = node.getName();
    PliDevice d = new PliDevice( sysc, node, name );
    node.putInterface( PliDevice.class, d );
    d.dc.enable( true );
    return d;
  }

  private PliDevice( ISystemConsole sysc, ISystemNode node, String name )
  {
    dc = new BaseDeviceConnection( sysc, node, name, null );
    // With a console, the instance number is assigned later through the ident matcher calling
    // setDeviceNumber. Without one, as when the provider passes null, it is fixed at 1.
    if( sysc != null )
      IdentMatcher.getIdentMatcher( sysc ).identifyConnection( new PliIdentChannelFactory() );
    else
      dc.setDeviceInstance( 1 );
    this.node = node;
  }

  /**
   * Its only effective member is setDeviceNumber, which forwards the number to the connection. The
   * others return null or Integer.MAX_VALUE.
   */
  class PliIdentChannelFactory implements IIdentChannelFactory
  {
    public BigInteger getDesignHash() {return null; }
    public IIdentChannel create() throws ChannelException { return null; }
    public int getLatency() { return Integer.MAX_VALUE; }
    public void setDeviceNumber( int number )
    {
      dc.setDeviceInstance( number );
    }
  }

  IDeviceConnection getDeviceConnection() {
    return dc;
  }

  /**
     Set the port for this Pli device.
   */
  public void setPort( int port )
  {
    this.port = port;
  }

  public int getPort()
  {
    return port;
  }

  void addSupportedInterfaces()
  {
    // Must precede building PliService, which looks up ISocketInfo on the node to find its port;
    // otherwise it would keep its default port.
    node.putInterface( ISocketInfo.class, this );
    PliService service = new PliService(node);
    node.putInterface( IByteStreamChannelFactory.class, service );
    // A legacy byte-stream service is added next to the channel factory, and the node is marked
    // "bytestream".
    node.putInterface( IByteStreamService.class, new LegacyByteStreamService(node) );
    MarkerBuilder.putMarker( node, "bytestream" );
  }
}
