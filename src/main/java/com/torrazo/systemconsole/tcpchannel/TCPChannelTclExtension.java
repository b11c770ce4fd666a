/*
 * Registers three add_service connection types that each turn a host and port into a TCPBytestream
 * node. TCPBaseService.addService parses and checks the port, resolves the host, creates the
 * TCPBytestream with the subclass's default tokens, puts a TcpService marker on the node and then
 * lets checkForServices set the published services. The subclasses differ only in service name,
 * default tokens and, for tcp_bytestream, the interface they report. The tcp type has no default
 * tokens, so its services come from the server's welcome line.
 */
package com.torrazo.systemconsole.tcpchannel;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers the three add_service connection types: tcp_bytestream, tcp_master and tcp.
 */
public class TCPChannelTclExtension implements ISystemConsoleTclExtension {
    
    /**
     * Filled once by the constructor, and getInstantiableServices returns this same set.
     */
    Set<ITCLInstantiableService> instantiableServices;
    private static final String TCP_BYTESTREAM_SERVICE_NAME = "tcp_bytestream";
    private static final String TCP_MASTER_SERVICE_NAME = "tcp_master";
    private static final String TCP_PHY_SERVICE_NAME = "tcp";
    
    /**
     * The console argument is not kept.
     */
    public TCPChannelTclExtension(ISystemConsole sc){
        registerInstantiableServices();
    }
    
    private void registerInstantiableServices(){
        instantiableServices = new HashSet<ITCLInstantiableService>();
        instantiableServices.add(new TCPBytestreamService());
        instantiableServices.add(new TCPMasterService());
        instantiableServices.add(new TCPPhyService());
    }
    
    @Override
    public Set<ITCLInstantiableService> getInstantiableServices() {
        return instantiableServices;
    }

    @Override
    public Map<String, Class> getServiceTypes() {
        // This extension adds no service types by class.
        return Collections.emptyMap();
    }
    
    /**
     * Service used to instantiate an IByteStreamChannelFactory
     */
    public class TCPBytestreamService extends TCPBaseService implements ITCLInstantiableService {
        
        @Override
        public String[] getDefaultTokens() {
            // With default tokens, TCPBytestream skips the probe and publishes services as if the
            // server had sent this welcome line.
            return new String[] {"SystemConsole","BYTESTREAM"};
        }
        
        @Override
        public String getServiceName() {
            return TCP_BYTESTREAM_SERVICE_NAME;
        }
        
        @Override
        public Class<?> getInterface() {
            // Unlike the other two types, this one reports the byte-stream factory interface,
            // which TCPBytestream publishes for every agent, rather than TcpService.
            return IByteStreamChannelFactory.class;
        }
    }
    
    /**
     * Service used to instantiate a TCP master connection
     */
    public class TCPMasterService extends TCPBaseService implements ITCLInstantiableService {
        
        @Override
        public String[] getDefaultTokens() {
            // MASTER adds the packet and debug channel factories.
            return new String[] {"SystemConsole","MASTER"};
        }    
        
        @Override
        public String getServiceName() {
            return TCP_MASTER_SERVICE_NAME;
        }
    }
    
    /**
     * Service used to instantiate a plain TCP connection
     */
    public static class TCPPhyService extends TCPBaseService implements ITCLInstantiableService {
        
        @Override
        public String getServiceName() {
            return TCP_PHY_SERVICE_NAME;
        }
    }
    
    /**
     * Base class for services
     */
    static abstract class TCPBaseService implements ITCLInstantiableService {
        @Override
        public void addService(ISystemNode node, String[] args) throws RuntimeException {
            int port;
            try {
                // The help string orders the arguments as <ip_addr> <port_number>, so args[0] is
                // the host and args[1] the port.
                port = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                throw new RuntimeException("ERROR: "+"Cannot parse port number from the given string " + args[1] + ", TCP Service not added.");
            }
            
            // Port 0 passes this check, but TCPBytestream.create rejects it with an
            // IllegalArgumentException, which escapes this method unwrapped.
            if (port < 0 || port > 65535)
                throw new RuntimeException("ERROR: An invalid port number was given: " + port + ";  TCP Service not added.");
            
            InetAddress addr;
            try {
                // Accepts either a host name or a literal address, and a name is resolved here.
                addr = InetAddress.getByName(args[0]);
            } catch (UnknownHostException e) {
                throw new RuntimeException("ERROR: " + "Cannot form proper IP address from " + args[0] + ", TCP service not added.");
            }
            
            // getDefaultTokens dispatches to the subclass, so tcp_bytestream and tcp_master get
            // fixed tokens and tcp gets null.
            TCPBytestream bs = TCPBytestream.create(node, addr, port, getDefaultTokens());
            // Each node gets a new TcpService marker, the interface the base getInterface reports.
            node.putInterface(TcpService.class, new TcpService());
            // Unless default tokens are set, this connects right away to read the welcome line.
            bs.checkForServices();
        }

        @Override
        public int getArgumentCount() {
            return 2;
        }

        @Override
        public String getHelpString() {
            String serviceName = getServiceName();
            // For tcp_master this gives: To instantiate a tcp_master service, type 'add_service
            // tcp_master <instance_name> <ip_addr> <port_number>'.
            return String.format("To instantiate a %s service, type 'add_service" +
                                  " %s <instance_name> <ip_addr> <port_number>'",
                                  serviceName, serviceName);
        }

        /**
         * Null makes checkForServices open a probe connection; if the probe fails, only the
         * byte-stream services are published.
         */
        String[] getDefaultTokens() {
            return null;
        }
        
        @Override
        public abstract String getServiceName();
        
        @Override
        public Class<?> getInterface() {
            return TcpService.class;
        }
        
        @Override
        public EServiceKind getServiceKind(){
            return EServiceKind.CONNECTION;
        }
    }
    
    /**
     * Marker class registered under the service name "tcp".
     */
    @ISystemPlugin.Service(isLegacy = false, name = TCP_PHY_SERVICE_NAME)
    public static class TcpService 
    {
    }
   
}
