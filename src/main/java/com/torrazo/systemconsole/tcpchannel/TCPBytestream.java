/*
 * Connects a system node to a remote target over TCP, offering the socket as a byte stream and,
 * when the server's welcome line asks for it, as packet, debug and ident services too. openDriver
 * opens one socket, waits briefly for the welcome line and passes its tokens to updateServices,
 * which publishes services on the node and may set a handle. With a handle, a second socket
 * carries the stream data and the first stays a control line for RESET, ENABLE and IDENT commands.
 * Commands on a TcpConn are written at once, but their one-line replies are read lazily: each
 * future waits in a queue and is matched to replies in order when readResponses runs, from
 * CommandFuture.push or before each read of the input stream.
 */
package com.torrazo.systemconsole.tcpchannel;

import com.torrazo.systemconsole.agentlist.AgentList;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ident.IIdentChannel;
import com.torrazo.systemconsole.core.ident.IIdentChannelFactory;
import com.torrazo.systemconsole.core.ident.IdentMatcher;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.MultiFuture;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.phyhelper.PhyPacketHelper;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.utilities.BaseByteStreamChannelFactory;
import com.torrazo.systemconsole.internal.utilities.BaseDeviceConnection;
import com.torrazo.systemconsole.internal.utilities.ByteStreamPacketChannel;
import com.torrazo.systemconsole.internal.utilities.LegacyByteStreamService;
import com.torrazo.systemconsole.internal.utilities.ServiceLinkHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TCPBytestream extends BaseByteStreamChannelFactory implements
    IByteStreamChannelFactory, ByteStreamPacketChannel.IByteStreamHelper
{
  /**
   * Welcome tokens are parsed further only when the first one equals this; HANDLE and IDENT below
   * are matched against parameter names after uppercasing.
   */
  static final String SYSTEMCONSOLE = "SystemConsole";
  static final String BYTESTREAM = "BYTESTREAM";
  static final String CONFIGROM = "CONFIGROM";
  static final String HANDLE = "HANDLE";
  static final String IDENT = "IDENT";

  private final ServiceLinkHolder holder;

  private final int port;

  private final InetAddress address;

  /**
   * When non-null, checkForServices publishes from these tokens instead of probing the target.
   */
  private final String[] defaultTokens;

  /**
   * Registered on the node in the constructor; enabled only when the tokens carried an IDENT
   * value.
   */
  private final BaseDeviceConnection dc;

  private final IIdentChannelFactory icf;
  private final IByteStreamService bss;
  private final IPacketChannelFactory pcf;
  private final IDebugChannelFactory dcf;

  /**
   * control stays null in single-socket mode; data is always the socket behind the input and
   * output streams.
   */
  private TcpConn control;
  private TcpConn data;
  private OutputStream outputStream;
  private InputStream inputStream;

  // when non-null, a separate data connection is opened and identified with this handle
  private String handle = null;

  // when true, perform a reset at the start
  private boolean targetReset;

  /**
   * A null address throws NullPointerException and a port of zero or less throws
   * IllegalArgumentException before anything is built.
   */
  public static TCPBytestream create(final ISystemNode node,
                                     final InetAddress addr,
                                     final int port,
                                     final String[] tokens)
  {
    if (addr == null) throw new NullPointerException();
    if (port <= 0) throw new IllegalArgumentException();
    return new TCPBytestream(node, addr, port, tokens);
  }

  /**
   * Skips the checks in create, so the address is null and the port is -1.
   */
  static TCPBytestream createForTest(final ISystemNode node,
                                     final String... tokens)
  {
    return new TCPBytestream(node, null, -1, tokens);
  }

  /**
   * The constructor registers this object and dc on the node, so both can be reached there before
   * openDriver has run.
   */
  private TCPBytestream(final ISystemNode node,
                        final InetAddress addr,
                        final int port,
                        final String[] tokens)
  {
    this.holder = ServiceLinkHolder.create(node);
    this.address = addr;
    this.port = port;
    this.defaultTokens = tokens;
    this.dc = new BaseDeviceConnection(node, null, IDeviceConnection.Type.TCP);
    this.icf = new IIdentChannelFactory()
    {
      @Override
      public int getLatency()
      {
        return 50000;
      }

      @Override
      public BigInteger getDesignHash()
      {
        return dc.getDesignHash();
      }

      @SuppressWarnings("resource")
      @Override
      public IIdentChannel create() throws ChannelException
      {
        // Ident needs the control socket, so in single-socket mode the probe channel is closed
        // again and no ident channel is returned.
        final IPacketChannel channel = createWithNoClaims();
        if (control == null) {
          channel.close();
          return null;
        }
        return new TcpIdentChannel(channel);
      }

      @Override
      public void setDeviceNumber(int number)
      {
        dc.setDeviceInstance(number);
      }


    };
    this.bss = new LegacyByteStreamService(node);
    // The packet channel factory runs over this byte stream, with this object serving as both its
    // stream factory and its helper.
    this.pcf = ByteStreamPacketChannel.create(this, this);
    this.dcf = new DebugChannelFactory(pcf);
    node.putInterface(TCPBytestream.class, this);
    node.putInterface(IDeviceConnection.class, dc);
  }

  public int getPort()
  {
    return port;
  }

  public InetAddress getAddress()
  {
    return address;
  }

  @SuppressWarnings("resource")
  @Override
  protected void openDriver() throws Exception
  {
    final Socket socket = new Socket(address, port);
    final TcpConn conn = new TcpConn(socket);
    // A null format writes nothing but queues a future for the first line the server sends, its
    // welcome line.
    Future<String> welcomeFuture = conn.sendCommand(null);
    try {
      // The wait ends after 3000 ms; replies reach the future only through readResponses, which
      // CommandFuture.push calls.
      String welcome = welcomeFuture.get(3000, TimeUnit.MILLISECONDS);
      if (welcome != null) {
        // the welcome line lists the service tokens, starting with SystemConsole
        updateServices(welcome.split("\\s+"));
      }
    } catch(TimeoutException e) {
      // No welcome message arrived; carry on without one.
      welcomeFuture.cancel(false);
    } catch(Exception e) {
      // Closing the socket before rethrowing keeps a failed open from leaving the connection
      // behind.
      socket.close();
      throw e;
    }

    // Makes the first enabling call to enableChannels after this open send RESET 1 then RESET 0.
    targetReset = true;


    // handle is set by updateServices, normally from the welcome tokens parsed just above.
    if (handle != null) {
      this.control = conn;
      Socket dataSock;
      try {
        dataSock = new Socket(address, port);
      } catch (IOException e) {
        // The control socket is closed here because the caller never receives it.
        socket.close();
        throw e;
      }
      this.data = new TcpConn(dataSock);
      // Both futures stay queued on data, so the first read of the input stream consumes the data
      // socket's welcome line and the reply to HANDLE before any stream bytes reach the caller.
      data.sendCommand(null);
      data.sendCommand("HANDLE %s\n", handle);
      data.flush();
    } else {
      this.control = null;
      this.data = conn;
    }
    // Writes go to the buffered data stream and reach the socket only on flush or on the flush
    // inside readResponses.
    outputStream = new OutputStream()
    {
      @Override
      public void write(int b) throws IOException
      {
        ensureDataChannel();
        data.os.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
        ensureDataChannel();
        data.os.write(b, off, len);
      }

      @Override
      public void flush() throws IOException
      {
        ensureDataChannel();
        data.os.flush();
      }
    };
    inputStream = new InputStream()
    {
      @Override
      public int read() throws IOException
      {
        // Draining queued replies first, with no time limit, keeps command reply lines from
        // showing up as stream data.
        data.readResponses(-1);
        return data.is.read();
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException
      {
        data.readResponses(-1);
        return data.is.read(b, off, len);
      }

      @Override
      public int available() throws IOException
      {
        // Unlike the reads, this does not drain replies, so the count may include bytes of reply
        // lines still queued.
        return data.is.available();
      }

      @Override
      public long skip(long n) throws IOException
      {
        data.readResponses(-1);
        return data.is.skip(n);
      }
    };
  }

  protected void ensureDataChannel()
  {
    // hook for subclasses; does nothing here
  }

  static class TcpConn
  {

    final Socket socket;
    final OutputStream os;
    final InputStream is;
    private final List<CommandFuture> pending = new ArrayList<CommandFuture>();
    /**
     * Holds a partly received reply across calls, so a timeout in mid-line keeps its characters
     * for the next call.
     */
    private final StringBuilder line = new StringBuilder();

    TcpConn(Socket s) throws IOException {
      this.socket = s;
      this.os = new BufferedOutputStream(socket.getOutputStream());
      this.is = new BufferedInputStream(socket.getInputStream());
    }

    public void close() throws IOException {
      socket.close();
    }

    /**
     * Queues the future even when nothing is written, and leaves the bytes buffered until flush or
     * readResponses.
     */
    Future<String> sendCommand(String format, Object... args) {

      CommandFuture future = new CommandFuture(this);
      if (format != null) {
        String string = String.format(format, args);
        // Each char is cut to its low byte, so only characters up to U+00FF pass unchanged; for
        // example "ENABLE 3 1\n" becomes 11 bytes.
        byte[] message = new byte[string.length()];
        for(int i=0; i<message.length; ++i) {
          message[i] = (byte)string.charAt(i);
        }

        try {
          os.write(message);
        } catch (IOException e) {
          // A failed write fails the future at once and leaves it out of the queue, since no reply
          // will come for it.
          future.setException(e);
          return future;
        }
      }
      pending.add(future);
      return future;
    }

    /**
     * With delay below zero this blocks until every queued future has a reply; otherwise each head
     * future gets up to delay ms, and when that runs out the method returns, leaving the rest
     * queued.
     */
    public void readResponses(int delay) {
      try {
        // Commands written by sendCommand must be sent before waiting for their replies.
        os.flush();
      } catch (IOException e1) {
      }

      while(!pending.isEmpty()) {
        CommandFuture future = pending.get(0);
        // A cancelled head is dropped without reading a line for it.
        if (future.isCancelled()) {
          pending.remove(0);
        } else {
          try {
            boolean failAll = false;
            long timeout = System.currentTimeMillis() + delay;
            for (;;) {
              if (delay >= 0) {
                long remain = timeout - System.currentTimeMillis();
                if (remain <= 0) {
                  // Restoring the unlimited timeout keeps later blocking reads of stream data from
                  // timing out.
                  socket.setSoTimeout(0);
                  return;
                }
                socket.setSoTimeout( (int) remain);
              }
              try {
                int b = is.read();
                // A '|' byte or end of stream fails every pending command, not only the head.
                if (b == '|' || b < 0) {
                  failAll = true;
                  break;
                } else if (b == '\n') {
                  String response = line.toString();
                  line.setLength(0);
                  future.set(response);
                  pending.remove(0);
                  break;
                } else if (b != '\r') {
                  line.append( (char) b);
                }
              } catch (SocketTimeoutException e) {
              }
            }
            socket.setSoTimeout(0);
            if (failAll) {
              while (!pending.isEmpty()) {
                CommandFuture f = pending.remove(0);
                f.setException(new Exception("No response"));
              }
              return;
            }
          } catch (Exception e) {
            future.setException(e);
            pending.remove(future);
          }
        }
      }
    }

    public void flush() {
      try {
        os.flush();
      } catch (IOException e) {
      }
    }
  }

  /**
   * push reads replies with a budget of 100 ms for each queued future.
   */
  static class CommandFuture extends SimpleFuture<String>
  {

    private final TcpConn tcpConn;

    CommandFuture(TcpConn tcpConn) {
      this.tcpConn = tcpConn;
    }

    @Override
    protected void push()
    {
      tcpConn.readResponses(100);
    }
  }

  @Override
  protected void closeDriver()
  {
    try {
      data.close();
      if (control != null) {
        control.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Both fields are cleared so a later openDriver starts from fresh connections.
    data = null;
    control = null;
  }

  /**
   * Commands go out only when a control socket exists; the returned future follows just the last
   * ENABLE reply, which works because replies are matched in order, and it is null with no control
   * socket or an empty list.
   */
  @Override
  public Future<Void> enableChannels(List<Integer> channels, boolean enable)
  {
    Future<String> response = null;
    if (control != null) {
      // The reset pair goes out once per open, ahead of the first enabling call; its replies are
      // consumed in order but not returned.
      if (targetReset && enable) {
        control.sendCommand("RESET 1\n");
        control.sendCommand("RESET 0\n");
        targetReset = false;
      }
      for (Integer c : channels) {
        response = control.sendCommand("ENABLE %d %d\n", c, enable ? 1 : 0);
      }
      control.flush();
    }
    if (response != null) {
      return new MultiFuture<Void, String>(Collections.singletonList(response))
      {
        @Override
        protected Void mergeResults(List<String> results) throws Exception
        {
          return null;
        }
      };
    } else
      return null;
  }

  @Override
  public InputStream getInput() throws Exception
  {
    return inputStream;
  }

  @Override
  public OutputStream getOutput() throws Exception
  {
    return outputStream;
  }

  /**
   * Preset tokens take priority; otherwise a probe packet channel is opened and closed, and only
   * if that fails are the services cut back to the byte stream ones.
   */
  void checkForServices()
  {
    String[] tokens = this.defaultTokens;
    if (tokens != null) {
      updateServices(tokens);

    } else {
      try {
        IPacketChannel channel = this.createWithNoClaims();
        channel.close();
      } catch (Exception e) {
        updateServices(null);
      }
    }
  }

  /**
   * Any failure is rethrown as a ChannelException that keeps the cause.
   */
  private IPacketChannel createWithNoClaims() throws ChannelException
  {
    try {
      return ((PhyPacketHelper)pcf).createWithNoClaims();
    } catch (Exception e) {
      throw new ChannelException(e.getMessage(), e);
    }
  }

  /**
   * The byte stream factory and service are always published; the packet factory needs first token
   * SystemConsole and a second that isn't BYTESTREAM, and the debug factory also needs it not to
   * be CONFIGROM. For example ["SystemConsole","X","handle=7","ident=1F"] publishes both, sets
   * handle to "7" and gives an ident value of 31.
   */
  private void updateServices(String[] tokens)
  {

    // Once the packet factory is published, the byte stream factory joins this list passed to
    // setNonLinkClasses.
    List<Class<?>> nonLink = Arrays.<Class<?>>asList(IByteStreamService.class);
    Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
    String identStr = null;
    services.put(IByteStreamChannelFactory.class, this);
    services.put(IByteStreamService.class, bss);
    MarkerBuilder.putMarker(services, "bytestream");
    if (tokens != null && tokens.length >= 2) {
      if (SYSTEMCONSOLE.equals(tokens[0])) {
        try {
          // Any exception in this block is swallowed, keeping the services put so far and leaving
          // handle as it was if it comes before that field is set.
          AgentList.AgentInfo info = AgentList.getAgentInfo(tokens[1]);

          if (!BYTESTREAM.equalsIgnoreCase(tokens[1])) {
            nonLink = Arrays.<Class<?>>asList(IByteStreamChannelFactory.class,
                                              IByteStreamService.class);
            services.put(IPacketChannelFactory.class, pcf);
            MarkerBuilder.putMarker(services, "packet");
            if (!CONFIGROM.equalsIgnoreCase(tokens[1])) {
              services.put(IDebugChannelFactory.class, dcf);
            }
          }
          if (info != null) {
            IDebugMarker marker = DebugMarker.createSimple(
                                                           info.getMfgCode(),
                                                           info.getTypeCode(),
                                                           null);
            services.put(IDebugMarker.class, marker);
          }
          Map<String, String> params = new HashMap<String, String>();
          for (int i = 2; i < tokens.length; i++ ) {
            String token = tokens[i];
            int equalsIndex = token.indexOf('=');
            // A token with no '=' or starting with '=' becomes a key with an empty value, e.g.
            // "FOO" maps FOO to "".
            if (equalsIndex <= 0) {
              params.put(token.toUpperCase(), "");
            } else {
              params.put(token.substring(0, equalsIndex).toUpperCase(),
                         token.substring(equalsIndex + 1, token.length()));
            }
          }
          identStr = params.get(IDENT);
          handle = params.get(HANDLE);
        } catch (Exception e) {
        }
      }
    }
    holder.setNonLinkClasses(nonLink);
    holder.updateServices(services);
    if (identStr != null) {
      // IDENT is read as hex; this line is outside the try, so a non-hex value throws from this
      // method after the services have been published.
      dc.setIdentRom(new BigInteger(identStr, 16));
      ISystemConsole sys = holder.getNode().getInterface(ISystemConsole.class);
      if (sys != null) {
        // Identification runs through icf, which opens ident channels over the control socket.
        IdentMatcher.getIdentMatcher(sys).identifyConnection(icf);
      }
      dc.enable(true);
    }
    else {
      // Without an ident value the device connection is disabled and its ident value cleared.
      dc.enable(false);
      dc.setIdentRom(null);
    }
 }

  /**
   * Remembers the last ident written so readMixedIdent can send it again and read the reply.
   */
  class TcpIdentChannel extends BaseChannel implements IIdentChannel
  {

    private final IPacketChannel channel;
    private int lastIdent;

    protected TcpIdentChannel(IPacketChannel channel)
    {
      super(channel);
      this.channel = channel;
    }

    @Override
    protected void doClose(Exception exception)
    {
      channel.close();
    }

    @Override
    public Future<Void> writeIdent(int ident)
    {
      lastIdent = ident;
      Future<Integer> future = readWriteIdent(ident);
      // The parsed reply is discarded; the returned future completes when the IDENT reply has been
      // read.
      return new MultiFuture<Void, Integer>(Collections.singletonList(future))
      {
        @Override
        protected Void mergeResults(List<Integer> results) throws Exception
        {
          return null;
        }
      };
    }

    @Override
    public Future<Integer> readMixedIdent()
    {
      return readWriteIdent(lastIdent);
    }

  }

  /**
   * Sends the ident in lowercase hex, e.g. 26 gives "IDENT 1a\n", over control, which is non-null
   * whenever icf.create returned a channel. A reply must be exactly 32 characters, and its first
   * character is read as a hex digit, so a reply starting with "A" yields 10.
   */
  private Future<Integer> readWriteIdent(int ident)
  {
    Future<String> future = control.sendCommand("IDENT %x\n", ident);
    return new MultiFuture<Integer, String>(Collections.singletonList(future))
    {
      @Override
      protected Integer mergeResults(List<String> results) throws Exception
      {
        if (results.size() != 1) return null;
        final String result = results.get(0);
        if (result.length() != 32) throw new Exception("Wrong format for result string: "+result);
        final String identChar = result.substring(0, 1);
        try {
          return Integer.parseInt(identChar, 16);
        } catch (Exception e) {
          throw new Exception("Wrong format for result string: "+result);
        }
      }
    };
  }

  @SuppressWarnings("javadoc")
  IIdentChannelFactory getIdentChannelFactoryForTest()
  {
    return icf;
  }
}
