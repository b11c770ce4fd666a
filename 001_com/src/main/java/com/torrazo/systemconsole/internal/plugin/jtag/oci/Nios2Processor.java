/*
 * Represents one Nios II core on a JTAG node as a Processor. It builds exactly one OCI memory
 * service, returned for loading, and one OCI processor service, which is the only entry in
 * getServices. The inner Nios2Scanner rescans the hardware: it opens the OCI client, reads
 * ProcessorProperties while holding the shared JNI lock, closes the client, and pushes the result
 * into the processor service and the Avalon agent's endianness. Package-level static accessors let
 * the listener and other OCI classes reach the service fields.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.services.Processor;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;
import com.torrazo.systemconsole.internal.utilities.DiscoveryScanner;

import java.util.Collections;
import java.util.List;

/**
 * Nios II processor exposing OCI-based memory and processor services.
 */
public class Nios2Processor extends Processor {

	/** The architecture name returned by this processor (this is Nios 2) */
    public static final String ARCHITECTURE_NAME = "Nios2";

   @Override
   public String getArchitectureName() {
      return ARCHITECTURE_NAME;
   }

   /**
    * Create a Nios II processor object for the specified JTAG node.
    *
    * @param node JTAG node for the Nios II.
    */
   public Nios2Processor(NodeInfo node) {
      super(node);

      // Both services are built from the same node in the constructor and never replaced, since
      // the fields are final.
      ms = new OciMemoryService(node);

      ps = new OciProcessorService(node);
   }

   // Methods to allow other classes access to the fields of this processor.
   // Necessary if the fields are private.
   static IProcessorService getProcessorService(Nios2Processor proc) {
      return proc.ps;
   }

   @Override
   public IMemoryService getMemoryServiceForLoading() {
      return ms;
   }

   // Memory service for loading Nios 2 processors.
   private final IMemoryService ms;

   @Override
   public List<IProcessorService> getServices() {
      // The list always has exactly one element, the OCI processor service; the memory service is
      // reached only through getMemoryServiceForLoading.
      return Collections.singletonList(ps);
   }

   private final IProcessorService ps;


   /**
    * The cast always succeeds, because the constructor assigns ps only an OciProcessorService.
    */
   static OciProcessorService getOciService(Nios2Processor proc) {
      return (OciProcessorService) proc.ps;
   }

   static class ProcessorProperties {
      final IMasterChannelFactory.EndianFlavour endian;
      final IAddress resetAddress;
      final IAddress exceptionAddress;
      final int icacheSize;
      final int dcacheSize;
      final int hwBreakCount;
      final int hwWatchCount;

      ProcessorProperties(OciClient oci) {
         // Holds the process-wide JNI lock while the native client is queried, so no other native
         // JTAG call runs during the read.
         synchronized (JNILock.getInstance()) {
            final Nios2Debug client = oci.getClient();
            // The endianness reported by the core becomes the channel endian flavour; for example,
            // getBigEndian returning false gives LITTLE_ENDIAN.
            this.endian = client.getBigEndian() ?
               IMasterChannelFactory.EndianFlavour.BIG_ENDIAN : IMasterChannelFactory.EndianFlavour.LITTLE_ENDIAN;
            this.resetAddress = new Address32(0L);
            this.exceptionAddress = new Address32(0L);
            this.icacheSize = 0;
            this.dcacheSize = 0;
            this.hwBreakCount = 0;
            this.hwWatchCount = 0;
         }
      }
   }

   class Nios2Scanner extends DiscoveryScanner<ProcessorProperties> {
      private final OciClient oci;
      private final Nios2AvalonAgent agent;

      public Nios2Scanner(ISystemExecutor exec, OciClient oci, Nios2AvalonAgent agent) {
         super(exec, "Nios II");
         this.oci = oci;
         this.agent = agent;
      }

      @Override
      protected ProcessorProperties doRescan() {
         ProcessorProperties props = null;
         // The client is opened for this scan only; the inner finally closes it even when reading
         // the properties throws.
         try {
            oci.open();
            try {
               props = new ProcessorProperties(oci);
            } finally {
               oci.close();
            }
         } catch (Exception e) {
         }
         // Any exception from open, read or close is caught above, so a failed scan returns null
         // instead of throwing.
         return props;
      }

      @Override
      protected void updateResults(ProcessorProperties props) {
         // A null result from a failed scan leaves the processor service and the agent's
         // endianness unchanged.
         if (props != null) {
            getOciService(Nios2Processor.this).setProperties(props);
            agent.setEndian(props.endian);
         }
      }
   }
}
