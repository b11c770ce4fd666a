/*
 * Serves each JTAG server client connection. On connect it picks the password rule from the peer
 * address, then hands the socket streams to a JtagServerProtocol wired to a shared chain provider.
 * It closes the connection once the protocol returns. The server's store objects supply the shared
 * state: index 0 holds the ISystemConsole and index 2 holds the chain provider.
 * SystemConsoleJtagChainProvider tracks link nodes added under the "sld" services node and reports
 * the distinct JTAG device nodes behind them. Its listener callbacks and its list query share the
 * links map under the object's lock.
 */
package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quickserver.net.server.ClientBinaryHandler;
import org.quickserver.net.server.ClientCommandHandler;
import org.quickserver.net.server.ClientEventHandler;
import org.quickserver.net.server.ClientHandler;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class JtagServerClientHandler implements ClientCommandHandler, 
                                                ClientBinaryHandler, 
                                                ClientEventHandler
{
  public void handleBinary(ClientHandler handler, byte[] command)
        throws SocketTimeoutException, IOException
  {
    throw new NotImplementedException();
  }

  public void handleCommand(ClientHandler handler, String command)
        throws SocketTimeoutException, IOException
  {
    throw new NotImplementedException();
  }

  public void gotConnected(ClientHandler handler)
     throws SocketTimeoutException, IOException
  {
    InputStream in = handler.getInputStream();
    BufferedOutputStream out = handler.getBufferedOutputStream();

    JtagServerProtocol protocol = null;
    ISystemConsole sysc = (ISystemConsole)handler.getServer().getStoreObjects()[0];
    // The JTAG server password comes from the command-line style arguments, exposed as a String[]
    // on the virtual filesystem root.
    SystemConsoleArguments args = new SystemConsoleArguments(
                                    sysc
                                    .getVirtualFilesystem()
                                    .getRoot()
                                    .getInterface(String[].class)
                                    );
    String password = args.getJtagServerPassword();
    
    // Local connections need no password
    if (handler.getSocket().getInetAddress().isLoopbackAddress())
        protocol = new JtagServerProtocol(false, "");
    else
        protocol = new JtagServerProtocol(password != null, password);
    
    protocol.setChainProvider((JtagServerProtocol.JtagChainProvider)handler.getServer().getStoreObjects()[2]);
    
    // The connection is closed only after processStreams returns, so the protocol owns both
    // streams for the whole session.
    protocol.processStreams(in, out);

    handler.closeConnection();
  }

  public void lostConnection(ClientHandler handler)
       throws IOException
  {
  }

  public void closingConnection(ClientHandler handler)
       throws IOException
  {
  }

  static class SystemConsoleJtagChainProvider 
        implements 
          JtagServerProtocol.JtagChainProvider,
          ISystemNode.INodeListener
  {
    /**
     * Returns the provider at once, while the listener is attached later by a VIEW-priority task
     * on the system executor. Until then the provider reports no devices, and it never does if the
     * services node has no "sld" child.
     */
    public static JtagServerProtocol.JtagChainProvider create(final ISystemConsole sys)
    {
      SystemConsoleJtagChainProvider chainProvider = new SystemConsoleJtagChainProvider();
      SystemExecutor.addTaskIfNecessary(sys, new SystemTask(TaskPriority.VIEW) {
        @Override public void run()
        {
          ISystemNode servicesNode = sys.getVirtualFilesystem().getConnectionPoint(
                                            ISystemFilesystem.WellKnownLocation.services);
          ISystemNode deviceConnNode = servicesNode.getChildByName("sld");
          if (deviceConnNode != null) {
            AbstractNodeListener.attach(deviceConnNode, chainProvider);
          }
        }
      });
      return chainProvider;
    }
    
    // Maps connection nodes below SLD to their JTAG device nodes
    private final Map<ISystemNode, ISystemNode> links = new LinkedHashMap<>();
    
    // Get rid of the default constructor
    private SystemConsoleJtagChainProvider()
    {
    }
    
    @Override
    public synchronized List<ISystemNode> updateDeviceConnections()
    {
      List<ISystemNode> connections = new ArrayList<>();
      for (ISystemNode devNode : links.values()) {
        if (connections.indexOf(devNode) < 0) {
          connections.add(devNode);
        }
      }
      return Collections.unmodifiableList(connections);
    }
    
    @Override
    public synchronized void childrenAdded(ISystemNode n, List<ISystemNode> added)
    {
      for (ISystemNode linkNode : added) {
        // An added node counts only if it resolves to an SLD node whose parent exposes
        // IJtagDevice; other nodes are skipped silently.
        ISystemNode sldNode = linkNode.getInterface(ISystemNode.class,
                                          IInterfaceContext.Route.THIS);
        if (sldNode == null) {
          continue;
        }
        ISystemNode parentNode = sldNode.getParent();
        if (parentNode == null) {
          continue;
        }
        IJtagDevice jd = parentNode.getInterface(IJtagDevice.class,
                                          IInterfaceContext.Route.THIS);
        if (jd == null) {
          continue;
        }
        // The parent device node is stored, not the SLD node, so updateDeviceConnections lists
        // devices.
        links.put(linkNode, parentNode);
      }
    }
    
    @Override
    public synchronized void childrenRemoved(ISystemNode n, List<ISystemNode> removed)
    {
      for (ISystemNode linkNode : removed) {
        // Removing a link that childrenAdded never recorded does nothing.
        links.remove(linkNode);
      }
    }
  }
}
