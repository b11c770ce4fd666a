package com.torrazo.systemconsole.internal.plugin.jtagavalon;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.slave.SlaveChannelFactory;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.plugin.jtag.ExecutorMasterChannelFactory;
import com.torrazo.systemconsole.internal.plugin.jtag.LegacyMemoryService;
import com.torrazo.systemconsole.internal.plugin.jtag.jtagavalon.ja2fields.IJtagAvalonFieldsService;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.math.BigInteger;
import java.util.Map;

/**
 * A simple factory that creates the Avalon MM nodes for the JTAG debug
 * types it recognizes.
 */
public class JtagAvalonMasterChannelFactory {

    /** Debug type of the ROM/RAM module. */
    public static final String ROMRAM_DEBUGTYPE = "mod_rom_ram_constant.jtag";
    /** Debug type of the JTAG Avalon wrapper. */
    public static final String JTAGAVALON_DEBUGTYPE = "alt_jtagavalon_wrapper.jtag";
    /** Debug type of Avalon_Fast_Downloader. */
    public static final String DOWNLOADER_DEBUGTYPE = "Avalon_Fast_Downloader.jtag";
    
    /**
     * Create the appropriate JTAG-avalon node below the given sld node.
     * @param sldNode The sld node carrying the debug marker and the JTAG channel factory.
     */
    public static void create( ISystemNode sldNode) {
        IDebugMarker marker = sldNode.getInterface( IDebugMarker.class);
        if ( marker == null) {
            return;
        }
        String markerTypeName = marker.getDebugTypeName();
        String versionStr = marker.getDebugInformation().get( IDebugMarker.InfoKey.VERSION);
        // A missing version counts as 0; a non-numeric one throws NumberFormatException out of
        // create.
        int version = versionStr != null ? Integer.parseInt( versionStr) : 0;
        // ROM/RAM markers before version 1 get no node.
        if ( ROMRAM_DEBUGTYPE.equals( markerTypeName) && version < 1) {
            return;
        }
        String instanceStr = marker.getDebugInformation().get( IDebugMarker.InfoKey.SLD_INSTANCE);
        // A missing instance defaults to 0 and is parsed the same way as the version.
        int instance = instanceStr != null ? Integer.parseInt( instanceStr) : 0;
        IJtagChannelFactory jtagService = sldNode.getInterface( IJtagChannelFactory.class);
        if ( jtagService == null) {
            return;
        }
        // Unknown debug types give null, so no node is created.
        JtagAvalonAgent agent = createAgent( markerTypeName, jtagService);
        if ( agent == null) {
            return;
        }
        // get the name and fields info from the agent now
        ExecutorMasterChannelFactory mcf = new ExecutorMasterChannelFactory( agent);
        JtagAvalonAgent.JtagAgentInfo info = agent.getAgentInfo( instance);
        ISystemNode memNode = new SystemNode( info.getName());
        memNode.putInterface( IMasterChannelFactory.class, mcf);
        memNode.putInterface( IMemoryService.class, new LegacyMemoryService( memNode));
        boolean slave = agent.isSlave();
        if ( slave) {
            // The slave window covers byte 0 up to the agent's size. For example, that is 4096
            // bytes for a 1024-word RAM with 4-byte words.
            memNode.putInterface( ISlaveChannelFactory.class, new SlaveChannelFactory( mcf, BigInteger.ZERO, agent.getSize()));
        }
        JtagAvalonFieldsService fields = info.getFields();
        if ( fields != null) { // export the fields service and a debug marker with the field values as tags
            memNode.putInterface( IJtagAvalonFieldsService.class, fields);
            int typeCode = fields.getUsageID();
            // Usage IDs 0..255 move to 300..555, so 5 becomes 305; larger IDs are kept as they
            // are.
            if ( typeCode >= 0 && typeCode < 256) { // offset small usage IDs
                typeCode += 300;
            }
            if ( typeCode >= 0) {
                Map<String, String> debugInformation = fields.getFieldStrings();
                memNode.putInterface( IDebugMarker.class,
                                      DebugMarker.createSimple( 110, typeCode, debugInformation));
            }
        }
        sldNode.addChild( memNode);
        ISystemFilesystem fs = memNode.getInterface( ISystemFilesystem.class);
        if ( fs != null) {
            // The slave factory has no service type of its own, so slave agents are linked as
            // masters too; the master service needs its marker on the node.
            MarkerBuilder.putMarker( memNode, "master");
            ServiceManager.addServiceInstanceLink( fs, memNode, IMasterChannelFactory.class);
            // Route.THIS limits the check to memNode itself, so a marker reached only through
            // another node gets no link.
            if ( memNode.getInterface( IDebugMarker.class, IInterfaceContext.Route.THIS) != null) {
                ServiceManager.addServiceInstanceLink( fs, memNode, IDebugMarker.class);
            }
        }
    }


/**
 * Creates a new available instance of the right agent class
 * 
 * @param typeName The master type name
 * @param jcf The factory making access to the JTAG
 * @return a new instance of the agent or null if not supported
 */
private static JtagAvalonAgent createAgent( String typeName, IJtagChannelFactory jcf) {
    // Each known debug type maps to exactly one agent class.
    if ( JTAGAVALON_DEBUGTYPE.equals( typeName)) {
        return new JtagAvalonAgentMartin( jcf);
    }
    if ( ROMRAM_DEBUGTYPE.equals( typeName)) {
        return new JtagAvalonAgentModRam( jcf);
    }
    if ( DOWNLOADER_DEBUGTYPE.equals( typeName)) {
        return new JtagAvalonAgentDownloader( jcf);
    }
    return null;
}


/**
 * Utility class; not instantiated.
 */
private JtagAvalonMasterChannelFactory() {
}
}
