/*
 * Carries console traffic over a SPDY session. The session calls openEndpoint for each new stream.
 * That call attaches either a TclEndpoint, which runs Tcl commands, or a PacketEndpoint, which
 * relays packets to a packet channel found by the stream's :path. processIncoming first opens a
 * stream carrying the TCL_CHANNEL header, then processes incoming frames. Each endpoint registers
 * itself with its stream in its constructor, so creating one is enough to wire it up. Packet
 * channels created here are kept in a list so close can close them all.
 */
package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.systemconsole.spdy.Endpoint;
import com.torrazo.systemconsole.spdy.EndpointProvider;
import com.torrazo.systemconsole.spdy.Session;
import com.torrazo.systemconsole.spdy.Stream;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SPDYAdapter implements EndpointProvider
{
  public static final String TCL_CHANNEL = "TCL_CHANNEL";
  
  private final Session session;
  private final ISystemFilesystem fs;
  private final SystemConsoleClientData clientData;
  private final List<IPacketChannel> openedChannels;
  
  static class TclEndpoint extends Endpoint.Basic {
    private final SystemConsoleClientData clientData;
    private final Stream stream;

    public TclEndpoint(SystemConsoleClientData clientData, Stream stream) {
      this.clientData = clientData;
      this.stream = stream;
      stream.setEndpoint(this);
    }
    
    @Override
    public void packetReceived(ByteBuffer buf) {
      try {
        // The command text is the packet's whole backing array, decoded with the platform default
        // charset.
        String response = clientData.executeTclCommand(new String(buf.array()));
        byte [] responseBytes = response.toString().getBytes();
        ByteBuffer b = ByteBuffer.allocate(responseBytes.length);
        
        b.mark();
        b.put(responseBytes);
        // Resets to the mark at 0, so the whole response is sent, from position 0 to capacity.
        b.reset();
        
        stream.sendPacket(b);
      } catch (Throwable t) {
        // Failures are logged, and the stream gets no reply.
        SystemConsole.logSevere(t.getMessage(), t);
      }
      
    }

    @Override
    public void headersUpdated(HashMap<String, String> headers) {
    }
  }
  
  static class PacketEndpoint extends Endpoint.Basic 
  {
    private final IPacketChannel channel;
    private final Stream stream;

    public PacketEndpoint(IPacketChannel channel, Stream stream) {
      this.channel = channel;
      this.stream = stream;
      stream.setEndpoint(this);
    }
    
    @Override
    public void packetReceived(ByteBuffer buf)
    {
      try 
      {
        if (buf.remaining() == 0)
          return;
        
        // Packet layout: one command byte, one channel number byte, a 16-bit request size, then
        // the payload that is passed on.
        buf.get(); // command; not used
        byte chNumber = buf.get();
        // Masking makes the size unsigned, so bytes 0x80 0x00 give 32768 rather than -32768.
        int size = buf.getShort() & 0xFFFF;
        
        // The reply future is obtained before sending because sendPacket takes it as an argument.
        Future<ByteBuffer> f = channel.receivePacket(chNumber, size);
        channel.sendPacket(f, buf, chNumber, false);
        
        try 
        {
          // Blocks this call until the channel's reply arrives, then relays it on the stream.
          ByteBuffer resp = f.get();
          resp.mark();
          stream.sendPacket(resp);
        } 
        catch (InterruptedException e) 
        {
          Thread.currentThread().interrupt();
          e.printStackTrace();
        } 
        catch (ExecutionException e) 
        {
          e.printStackTrace();
        }                
      } 
      catch (ChannelException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void headersUpdated(HashMap<String, String> headers) {
    }

    @Override
    public void remoteClosed() {
      // A remote close shuts the channel but leaves it in openedChannels.
      channel.close();
    }
  }
  
  public SPDYAdapter(SystemConsoleClientData clientData, 
      InputStream inputStream, OutputStream outputStream) 
  {
    this.clientData = clientData;
    this.openedChannels = new ArrayList<IPacketChannel>();
    
    session = new Session(this, inputStream, outputStream, true, false);
    fs = clientData.sysc.getVirtualFilesystem();
  }
  
  public void processIncoming()
  {
    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put(TCL_CHANNEL, "1");
    session.open(headers);
    session.processIncoming();
  }

  @Override
  public boolean openEndpoint(Map<String, String> headers, Stream stream) 
  {
    // Any value in the TCL_CHANNEL header selects the Tcl endpoint.
    if (headers.get(TCL_CHANNEL) != null)
    {
      new TclEndpoint(clientData, stream);
      return true;
    }
    
    IPacketChannelFactory factory = 
      fs.findPath(headers.get(":path")).getInterface(IPacketChannelFactory.class);
    
    List<IPacketChannelFactory.PacketClaim> claims = new ArrayList<IPacketChannelFactory.PacketClaim>();
    // Claims packet channel 0 only.
    claims.add(new IPacketChannelFactory.PacketClaim(0));
    
    try 
    {
      IPacketChannel channel = factory.create(claims);
      openedChannels.add(channel);
      new PacketEndpoint(channel, stream);
      return true;
    } 
    catch (Exception e) 
    {
      // If creating the channel fails, returning false refuses the stream.
      return false;
    } 
  }
  
  public void registerAdapterTclCommands(ScriptEngine se)
  {
  }
  
  public void close()
  {
    // Closes every channel that openEndpoint created during this adapter's life.
    for (IPacketChannel c : openedChannels)
      c.close();
  }
}
