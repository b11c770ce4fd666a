/*
 * Represents a Nios2 processor reached over JTAG and wires up the services that other code finds
 * on its system node. The static create methods build a child node under the SLD node and
 * construct the processor through the private constructor. They then publish its memory,
 * processor, processor-channel-factory and master-channel-factory services together with markers
 * and a path wrangler, attach it as a rescan listener and request a first scan. One OciClient is
 * shared by the Nios2AvalonAgent, the processor channel factory and the scanner. Each scan reads
 * processor properties over that client and pushes the endianness into the factory and the agent.
 * The NodeInfo constructor instead builds OCI-based memory and processor services and creates no
 * factories or scanner.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IHideGroup;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IHpathWrangler;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.HideGroup;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.services.Processor;
import com.torrazo.systemconsole.internal.core.services.RescanSource;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.plugin.jtag.ExecutorMasterChannelFactory;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.LegacyMemoryService;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;
import com.torrazo.systemconsole.internal.plugin.jtag.RegexpHpathWrangler;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.DiscoveryScanner;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Nios2Processor extends Processor implements RescanSource.IRescanListener
{
    private final IProcessorService ps;
    private final Nios2ProcessorChannelFactory pcf;
    private final IMemoryService ms;
    private final ExecutorMasterChannelFactory mcf;
    /**
     * Set only by the private constructor that create uses, so rescanRequest works only on
     * processors made through create.
     */
    private final Nios2Scanner scanner;

    class Nios2Scanner extends DiscoveryScanner<ProcessorProperties>
    {
        private final OciClient oci;
        private final Nios2AvalonAgent agent;
    
        public Nios2Scanner(ISystemExecutor exec, OciClient oci, Nios2AvalonAgent agent)
        {
            super(exec, "Nios II");
            this.oci = oci;
            this.agent = agent;
        }
        
        /**
         * Opens the OCI link only while the properties are read; the inner finally closes it even
         * when reading throws.
         */
        protected ProcessorProperties doRescan()
        {
            ProcessorProperties props = null;
            try
            {
                oci.open();
                try
                {
                    props = new ProcessorProperties(oci);
                }
                finally
                {
                    oci.close();
                }
            }
            // Failures are logged and the scan yields null.
            catch (Exception e)
            {
                Logger.getLogger(Nios2Processor.class.getName()).log(Level.WARNING, "Nios II property scan failed", e);
            }

            return props;
        }
        
        /**
         * A null result from a failed scan leaves the factory and the agent with their previous
         * settings.
         */
        protected void updateResults(ProcessorProperties props)
        {
            if (props != null)
            {
                pcf.setProperties(props);
                agent.setEndian(props.endian);
            }
        }
    }

    public static ISystemNode create(ISystemNode sldNode, int instance)
    {
        return create(sldNode, instance, false);
    }
    
    
    public static ISystemNode create(ISystemNode sldNode, int instance, boolean internalNios2)
    {
        // Instance 3 gives "nios2_3", or "internal_nios2_3" for an internal processor, which also
        // gets the "internal" hide group below.
        String name = String.format("nios2_%d", instance);
        if (internalNios2)
            name = String.format("internal_nios2_%d", instance);
        ISystemNode procNode = new SystemNode(name);
        Nios2Processor proc = new Nios2Processor(sldNode, procNode, internalNios2);
        procNode.putInterface(IMemoryService.class, proc.ms);
        procNode.putInterface(IProcessorService.class, proc.ps);
        procNode.putInterface(IProcessorChannelFactory.class, proc.pcf);
        // Both factories published on the node are paired with a marker named after their service.
        MarkerBuilder.putMarker(procNode, AnnotationParser.getServiceName(IProcessorChannelFactory.class));
        procNode.putInterface(IProcessor.class, proc);
        procNode.putInterface(IMasterChannelFactory.class, proc.mcf);
        MarkerBuilder.putMarker(procNode, AnnotationParser.getServiceName(IMasterChannelFactory.class));
        if (internalNios2)
            procNode.putInterface(IHideGroup.class, new HideGroup("internal"));
        
        // If it's a JTAG device, register a (no-op) freeze listener.
        IJtagDevice device = sldNode.getInterface(IJtagDevice.class);
        if (device != null)
        {
            IJtagDevice.FreezeListener fl = new IJtagDevice.FreezeListener()
            {
                @Override
                public void setFrozen(boolean frozen)
                {
                }
            };
            device.addFreezeListener(fl);
        }
        
        IDebugMarker marker = DebugMarker.create("*", null, null);
        procNode.putInterface(IDebugMarker.class, marker);

        // Make sure we wrangle to a virtual JTAG node.
        IHpathWrangler wrangler = new RegexpHpathWrangler(
            "\\|(\\w+)_nios2_oci:.+\\|\\1_jtag_debug_module_wrapper:.+\\|sld_virtual_jtag_basic:.+\\|sld_virtual_jtag_impl:sld_virtual_jtag_impl_inst$", "");
        // The back-reference requires the wrapper's prefix to equal the OCI prefix, so
        // cpu_nios2_oci pairs with cpu_jtag_debug_module_wrapper, and the path must end at the
        // virtual JTAG implementation instance.
        procNode.putInterface(IHpathWrangler.class, wrangler);

        // The node is fully populated and added to the tree before the first scan is requested.
        sldNode.addChild(procNode);
        RescanSource.attachListener(sldNode, proc);
        proc.scanner.rescanRequest();
        return procNode;
    }
    
    private Nios2Processor(ISystemNode sldNode, ISystemNode procNode, boolean internalNios2)
    {
        super(procNode);
        // A single OciClient is shared by the agent, the processor channel factory and the
        // scanner, so all of them use the same link.
        OciClient oci = new OciClient(sldNode, internalNios2);
        Nios2AvalonAgent agent = new Nios2AvalonAgent(oci);
        this.mcf = new ExecutorMasterChannelFactory(agent);
        ms = new LegacyMemoryService(procNode);
        ISystemExecutor exec = sldNode.getInterface(ISystemExecutor.class);
        pcf = new Nios2ProcessorChannelFactory(sldNode, mcf, oci);
        ps = new LegacyProcessorService(procNode, pcf);
        IJtagDevice device = sldNode.getInterface(IJtagDevice.class);
        if (device != null)
        {
            // Forwards freeze changes from the JTAG device to the master channel factory.
            IJtagDevice.FreezeListener fl = new IJtagDevice.FreezeListener()
            {
                @Override
                public void setFrozen(boolean frozen)
                {
                    mcf.setFrozen(frozen);
                }
            };
            device.addFreezeListener(fl);
        }        
        scanner = new Nios2Scanner(exec, oci, agent);
    }    
    
    /**
     * Create a Nios II processor object for the specified JTAG node, with OCI memory and
     * processor services on that node.
     *
     * @param node JTAG node for the Nios II.
     */
    public Nios2Processor(NodeInfo node)
    {
        super(node);
        // The same NodeInfo is passed as both node arguments of the memory service.
        ms = new OciMemoryService(node, node, new OciClient(node, false));
        ps = new OciProcessorService(node);
        pcf = null;
        mcf = null;
        scanner = null;
    }

    /**
     * Package-level access to the processor service without going through getServices.
     */
    static IProcessorService getProcessorService(Nios2Processor proc)
    {
        return proc.ps;
    }

    public static final String ARCHITECTURE_NAME = "Nios2";

    @Override
    public String getArchitectureName()
    {
        return ARCHITECTURE_NAME;
    }

    @Override
    public IMemoryService getMemoryServiceForLoading()
    {
        return ms;
    }

    @Override
    public List<IProcessorService> getServices()
    {
        // Always exactly one service, the processor service built by whichever constructor ran.
        return Collections.singletonList(ps);
    }

    @Override
    public void rescanRequest()
    {
        scanner.rescanRequest();
    }
    
    /**
     * Snapshot of processor settings taken in one scan; only the endianness comes from the target,
     * and every other field is fixed at zero.
     */
    static class ProcessorProperties
    {
        final IMasterChannelFactory.EndianFlavour endian;
        final IAddress resetAddress;
        final IAddress exceptionAddress;
        final int icacheSize;
        final int dcacheSize;
        final int hwBreakCount;
        final int hwWatchCount;
        
        ProcessorProperties(OciClient oci)
        {
            // Holds the shared JNI lock while the native client is queried, so this call is
            // serialized with any other code that takes the same lock.
            synchronized (JNILock.getInstance())
            {
                Nios2Debug client = oci.getClient();
                this.endian = client.getBigEndian() ? IMasterChannelFactory.EndianFlavour.BIG_ENDIAN : IMasterChannelFactory.EndianFlavour.LITTLE_ENDIAN;
                this.resetAddress = new Address32(0);
                this.exceptionAddress = new Address32(0);        
                this.icacheSize = 0;
                this.dcacheSize = 0;
                this.hwBreakCount = 0;
                this.hwWatchCount = 0;
            }
        }
    }
}
