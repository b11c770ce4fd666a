/*
 * Reacts to new children under a node by reading each child's debug marker and, by its debug type
 * name, building service nodes beneath it: Nios2 processor nodes, a JTAG UART node, a JTAG phy
 * node, or a master node for packets-to-master streams. Each built node's interfaces are then
 * published through addServiceLinks, which puts one marker and one service-instance link per
 * distinct service name. A command-line switch, read from the filesystem root's arguments on each
 * childrenAdded call, gates the internal Nios2 type. A version-0 phy reads a purpose bit over JTAG
 * overlay 3 to choose its connection-usage marker, while other versions are handed to JtagPhy2.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IHpathWrangler;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.internal.core.services.DebugConnectionDiscovery.ConnectionUsage;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.plugin.jtag.oci.Nios2Processor;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.JTAGPhy;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.JtagPhy2;
import com.torrazo.systemconsole.internal.transaction.TransactoMasterChannelFactory;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.ByteStreamPacketChannel;
import com.torrazo.systemconsole.internal.utilities.LegacyByteStreamService;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.utilities.AltArgs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Attaches interfaces to the JTAG nodes as needed.
 */
public final class JtagNodeListener implements ISystemNode.INodeListener {
    /**
     * Debug type names compared with the marker's type name in childrenAdded to pick which node to
     * build; a type matching none of them is ignored.
     */
    public static final String OCI_DEBUGTYPE = "nios2_oci.jtag";
    public static final String SIGNALTAP_DEBUGTYPE = "signaltap.jtag";
    public static final String UART_DEBUGTYPE = "jtag_uart.jtag";
    static final String PHY_DEBUGTYPE = "jtag_phy.jtag";
    public static final String TRANSACTO_DEBUGTYPE =
        "altera_avalon_packets_to_master.in_stream";
    public static final String OCI_INTERNAL_DEBUGTYPE =
        "nios2_oci_internal.jtag";
    
    @Override
    public void childrenAdded(ISystemNode markerService,
        List<ISystemNode> added)
    {
        // Stays false when the node has no filesystem interface, so in that case no internal Nios2
        // node is ever created.
        boolean internalNios2Enabled = false;
        
        ISystemFilesystem fs =
            markerService.getInterface(ISystemFilesystem.class);
        
        if (fs != null) {
            // Check command line args for the option to enable access to
            // the "internal" Nios2
            String[] args = fs.getRoot().getInterface(String[].class);
            SystemConsoleArguments arguments = new SystemConsoleArguments(args);
            // Arguments that SystemConsoleArguments leaves unused are parsed again as switches,
            // and the internal Nios2 switch defaults to false when absent.
            AltArgs leftOverArguments =
                new AltArgs(arguments.getUnusedArguments());
            internalNios2Enabled =
                leftOverArguments.getSwitchBoolean(
                    "com.torrazo.nios2.ACCESS_INTERNAL_NIOS2", false
                );
        }
        
        for(ISystemNode link : added) {
            // Each added child is a link whose SLD node comes from its ISystemNode interface;
            // children without one, or without a debug marker, are skipped.
            ISystemNode sldNode = link.getInterface(ISystemNode.class);
            
            if (sldNode == null) {
                continue;
            }
            
            IDebugMarker marker = sldNode.getInterface(IDebugMarker.class);
            
            if (marker == null) {
                continue;
            }
            
            String typeName = marker.getDebugTypeName();
            
            String versionStr = marker.getDebugInformation().get(
                    IDebugMarker.InfoKey.VERSION);
            // A missing VERSION or SLD_INSTANCE entry defaults to 0; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which is not caught here and ends
            // processing of the remaining children.
            int version = versionStr != null ? Integer.parseInt(versionStr) : 0;
            
            String instanceStr = marker.getDebugInformation().get(
                    IDebugMarker.InfoKey.SLD_INSTANCE);
            int instance = instanceStr != null ? Integer.parseInt(instanceStr) : 0;
            
            if (OCI_DEBUGTYPE.equals(typeName)) {
                // The last argument selects the internal variant; both branches publish service
                // links for the returned processor node.
                ISystemNode procNode = Nios2Processor.create(sldNode, instance, false);
                
                addServiceLinks(procNode);
            } else if (internalNios2Enabled && OCI_INTERNAL_DEBUGTYPE.equals(typeName)) {
                ISystemNode procNode = Nios2Processor.create(sldNode, instance, true);
                
                addServiceLinks(procNode);
            } else if (UART_DEBUGTYPE.equals(typeName)) {
                // The node name carries the SLD instance, so instance 2 gives jtaguart_2.
                SystemNode uartNode = new SystemNode(String.format("jtaguart_%d", instance));
                uartNode.putInterface(IByteStreamChannelFactory.class,
                    new JtagUartService(sldNode, uartNode));
                uartNode.putInterface(IByteStreamService.class,
                    new LegacyByteStreamService(uartNode));
                sldNode.addChild(uartNode);
                addServiceLinks(uartNode);
            } else if (PHY_DEBUGTYPE.equals(typeName)) {
                addJtagPhy(sldNode, version, instance);
            } else if (TRANSACTO_DEBUGTYPE.equals(typeName)) {
                addTransacto(sldNode);
            }
        }
    }
    
    @Override
    public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
    }

    /**
     * Builds a phy_<instance> node with a hierarchy-path wrangler given one pattern and an empty
     * replacement, fills it with either the version-0 or the JtagPhy2 interfaces, and attaches it
     * under the SLD node.
     */
    private void addJtagPhy(ISystemNode sldNode, int version, int instance) {
        String phyName = String.format("phy_%d", instance);
        ISystemNode phyNode = new SystemNode(phyName);
        IHpathWrangler wrangler =
            new RegexpHpathWrangler("\\|(\\w+_)?altera_jtag_dc_streaming:.+\\" +
                "|(\\w+_)?altera_jtag_streaming:.+\\" +
                "|(\\w+_)?(altera_jtag_sld_node|altera_jtag_phy):.+\\" +
                "|sld_virtual_jtag_basic:sld_virtual_jtag_component\\" +
                "|sld_virtual_jtag_impl:sld_virtual_jtag_impl_inst$", "");
        phyNode.putInterface(IHpathWrangler.class, wrangler);
        
        // Only version 0 gets a debug marker, taken from the probed connection usage; no marker is
        // put when createForUsage returns null.
        if (version == 0) {
            ConnectionUsage usage = addJtagPhyInterface(sldNode, phyNode);
            IDebugMarker marker = DebugMarker.createForUsage(usage);
            
            if (marker != null) {
                phyNode.putInterface(IDebugMarker.class, marker);
            }
        }
        else {
            addJtagPhy2Interface(sldNode, phyNode);
        }
        
        sldNode.addChild(phyNode);
        
        // Service links are published here only for version 0; the JtagPhy2 path publishes none in
        // this method.
        if (version == 0) {
            addServiceLinks(phyNode);
        }
    }
    
    /**
     * Registers the version-0 phy interfaces on the phy node, then reads one data-register bit
     * through overlay 3 to learn the connection's purpose. Any exception, such as a missing
     * channel factory or a failed lock, is logged as severe on the SLD node's logger and yields
     * UNKNOWN, but the interfaces put earlier stay on the node.
     */
    ConnectionUsage addJtagPhyInterface(ISystemNode sldNode, ISystemNode phyNode) {
        JTAGPhy phy = new JTAGPhy(sldNode, phyNode);
        com.torrazo.systemconsole.internal.plugin.jtag.phy.JTAGDebugService jtagDebug =
                new com.torrazo.systemconsole.internal.plugin.jtag.phy.JTAGDebugService(sldNode);

        phyNode.putInterface(IByteStreamChannelFactory.class, phy);
        phyNode.putInterface(IByteStreamService.class, new LegacyByteStreamService(phyNode));
        phyNode.putInterface(IJTAGDebug.class, jtagDebug);
        phyNode.putInterface(JTAGPhy.class, phy);        
        
        // The packet channel factory is created only after the byte-stream interfaces are on the
        // phy node, and the debug channel factory wraps that packet factory.
        IPacketChannelFactory pcf = ByteStreamPacketChannel.create(phyNode);
        phyNode.putInterface(IPacketChannelFactory.class, pcf);
        phyNode.putInterface(IDebugChannelFactory.class, new DebugChannelFactory(pcf));
        
        try {
            // Read the connection purpose bit through overlay 3
            IJtagChannelFactory jcf =
                sldNode.getInterface(IJtagChannelFactory.class);
            IJtagChannel channel = jcf.create(
                Collections.singletonList(
                    new IJtagChannelFactory.JtagClaim(3, true)
                )
            );
            
            // Once the lock is held, the finally block unlocks and closes the channel even if the
            // overlay selection or the data-register scan throws.
            channel.lock(5000);
            ByteBuffer read = ByteBuffer.allocateDirect(1);
            try {
                channel.accessOverlay(3, false);
                
                // Shifts a single data-register bit with null as the data to send, capturing the
                // result into the one-byte direct buffer.
                channel.accessDrAsync(1, null, read);
            } finally {
                channel.unlock();
                channel.close();
            }
            
            // flip makes the buffer readable from position 0 before get() takes the captured byte.
            read.flip();
            
            // Only the low bit is kept: a captured byte of 0x03 gives purpose 1 and 0x02 gives
            // purpose 0.
            int purpose = read.get() & 0x01;
            
            ConnectionUsage usage = ConnectionUsage.valueOfPurpose(purpose);
            
            return usage;
        } catch(Exception e) {
            Logger l = sldNode.getInterface(Logger.class);
            l.severe(e.getMessage());
            
            return ConnectionUsage.UNKNOWN;
        }
    }

    /**
     * All setup is left to JtagPhy2.create; a failure is only logged as severe, and addJtagPhy
     * still attaches the phy node afterwards.
     */
    void addJtagPhy2Interface(ISystemNode sldNode, ISystemNode phyNode) {
        try {
            JtagPhy2.create(sldNode, phyNode);
        } catch(Exception e) {
            Logger l = sldNode.getInterface(Logger.class);
            l.severe(e.getMessage());
        }
    }

    /**
     * Channel number handed to TransactoMasterChannelFactory for every master node built here.
     */
    final static int TRANSACTO_CHANNEL_NUMBER = 0;
    /**
     * Acts only when the node already offers an IDebugChannelFactory and otherwise returns without
     * adding anything. The master node gets a fixed debug marker and a wrangler built from two
     * pattern and empty-replacement pairs, then is attached as a child and published.
     */
    void addTransacto(ISystemNode phyNode) {
        IDebugChannelFactory dcf = phyNode.getInterface(IDebugChannelFactory.class);
        
        if (dcf == null) {
            return;
        }
        
        ISystemNode masterNode = new SystemNode("master");
        IMasterChannelFactory mcf = new TransactoMasterChannelFactory(phyNode, TRANSACTO_CHANNEL_NUMBER);
        masterNode.putInterface(IMasterChannelFactory.class, mcf);
        masterNode.putInterface(IMemoryService.class, new LegacyMemoryService(masterNode));
        IDebugMarker marker = DebugMarker.create("altera_jtag_avalon_master.master", null, null);
        masterNode.putInterface(IDebugMarker.class, marker);
        IHpathWrangler wrangler = 
            new RegexpHpathWrangler("\\|(\\w+_)?altera_jtag_avalon_master_pli_(off|on):.+\\" +
                "|(\\w+_)?altera_jtag_avalon_master_jtag_interface_pli_(off|on):.+\\" +
                "|(\\w+_)?altera_avalon_st_jtag_interface:.+$", "",
                "\\|(\\w+_)?altera_avalon_st_jtag_interface:jtag_phy_embedded_in_jtag_master.*$","");
        masterNode.putInterface(IHpathWrangler.class, wrangler);
        phyNode.addChild(masterNode);
        addServiceLinks(masterNode);
    }

    /**
     * Publishes every interface the node offers at the moment of the call.
     */
    static void addServiceLinks(ISystemNode node) {
        addServiceLinks(node, node.getAvailableInterfaces());
    }
    
    /**
     * For each interface class that has a service name, puts a marker and a service-instance link
     * in the node's filesystem. Two classes with the same service name yield only one link, for
     * whichever comes first in the collection's iteration order; classes without a service name
     * are skipped.
     */
    private static void addServiceLinks(ISystemNode node,
            Collection<Class> ifaces)
    {
        ISystemFilesystem fs = node.getInterface(ISystemFilesystem.class);
        Set<String> added = new HashSet<String>();
        ArrayList<Class> classes = new ArrayList<Class>(ifaces);
        
        for (Class<?> c : classes) {
            String svcName = AnnotationParser.getServiceName(c);
            
            if ((svcName != null) && !added.contains(svcName)) {
                MarkerBuilder.putMarker(node, svcName);
                ServiceManager.addServiceInstanceLink(fs, node, c);
                added.add(svcName);
            }
        }
    }
}
