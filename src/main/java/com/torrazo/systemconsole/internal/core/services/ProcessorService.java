/*
 * Holds a processor's breakpoints keyed by address and tells listeners after each stop or start.
 * Its memory region, peek and poke all forward to the node's own IMemoryService, opened on demand.
 * Subclasses supply entering and leaving debug mode, single stepping, and setting and clearing
 * breakpoints. Listeners are told only after the subclass step returns without throwing.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the processor services: keeps the breakpoints by address and tells the listeners when
 * the processor stops or starts. Memory goes through the region of the subclass, else through the
 * memory service of the processor's node.
 */
public abstract class ProcessorService<B extends BreakAddress>
   extends MemoryService
   implements IProcessorService
{
   /**
    * Insertion-ordered, one breakpoint per address; guarded by this service's monitor in
    * addBreakpoint and removeBreakpoint.
    */
   private final Map<IAddress, B> breaks = new LinkedHashMap<IAddress, B>();
   /**
    * Copy-on-write, so firing loops over a snapshot and listeners may add or remove themselves
    * from a callback.
    */
   private final List<IProcessorListener> listeners = new CopyOnWriteArrayList<IProcessorListener>();

   protected ProcessorService(ISystemNode node)
   {
      super(node);
   }

   protected abstract void doEnterDebugMode(boolean reset) throws Exception;

   protected abstract void doLeaveDebugMode() throws Exception;

   protected abstract void doSingleStep() throws Exception;

   protected abstract B createBreak(IAddress address, boolean hardware);

   protected abstract void doAddBreak(B brk) throws Exception;

   protected abstract void doRemoveBreak(B brk) throws Exception;

   public Class<? extends IChannelService> getFlavor()
   {
      return IProcessorService.class;
   }

   public String getArchitectureName()
   {
      IProcessor processor = node.getInterface(IProcessor.class);
      // Null when the node has no IProcessor interface.
      return processor != null ? processor.getArchitectureName() : null;
   }

   protected void openService() throws Exception
   {
   }

   protected void closeService()
   {
      // Only forgets the breakpoints; doRemoveBreak is not called for them.
      breaks.clear();
   }

   public void enterDebugMode() throws Exception
   {
      // fireStopped runs only if doEnterDebugMode returns normally, so a failed entry notifies no
      // one.
      doEnterDebugMode(false);
      fireStopped();
   }

   public void resetAndEnterDebugMode() throws Exception
   {
      doEnterDebugMode(true);
      fireStopped();
   }

   public void leaveDebugMode() throws Exception
   {
      doLeaveDebugMode();
      for (IProcessorListener l : listeners)
         l.started(this);
   }

   public void singleStep() throws Exception
   {
      doSingleStep();
      fireStopped();
   }

   protected void fireStopped()
   {
      for (IProcessorListener l : listeners)
         l.stopped(this);
   }

   public synchronized void addBreakpoint(IAddress address, boolean hardware) throws Exception
   {
      // A second add at the same address does nothing, even with a different hardware flag. The
      // map entry is made only after doAddBreak succeeds, so a failure leaves no record.
      if (breaks.containsKey(address))
         return;
      B brk = createBreak(address, hardware);
      doAddBreak(brk);
      breaks.put(address, brk);
   }

   public synchronized void removeBreakpoint(IAddress address) throws Exception
   {
      // The entry is removed before doRemoveBreak, so if that throws, the address is no longer
      // tracked.
      B brk = breaks.remove(address);
      if (brk != null)
         doRemoveBreak(brk);
   }

   public void addProcessorListener(IProcessorListener listener)
   {
      listeners.add(listener);
   }

   public void removeProcessorListener(IProcessorListener listener)
   {
      listeners.remove(listener);
   }

   private IMemoryService nodeMemory() throws Exception
   {
      IMemoryService mem = node.getInterface(IMemoryService.class);
      // Refusing this service itself keeps the region, peek and poke from calling back into their
      // own forwarding.
      if (mem == null || mem == this)
         throw new Exception("No memory service for " + node.getName());
      if (!mem.isOpen())
         mem.open();
      return mem;
   }

   protected IRegion createRegion()
   {
      // The region's read and write pass the buffer's remaining bytes to the node's memory
      // service, so each call transfers the whole remaining span.
      return new com.torrazo.systemconsole.internal.core.AddressSpace32(node.getName(), 0L, -1)
      {
         public void read(IAddress address, ByteBuffer buffer) throws Exception
         {
            nodeMemory().readMemory(address, buffer, buffer.remaining());
         }

         public void write(IAddress address, ByteBuffer buffer) throws Exception
         {
            nodeMemory().writeMemory(address, buffer, buffer.remaining());
         }
      };
   }

   public void peek(IAddress address, ByteBuffer data, TransferSize size) throws Exception
   {
      // Unlike readMemory, peek skips the region and goes to the node's memory service directly.
      nodeMemory().peek(address, data, size);
   }

   protected void doPoke(IAddress address, ByteBuffer data, TransferSize size) throws Exception
   {
      nodeMemory().poke(address, data, size);
   }

   public TransferSize maximumPeekSize()
   {
      // Both peek and poke are capped at TRANSFER_32.
      return TransferSize.TRANSFER_32;
   }

   public TransferSize maximumPokeSize()
   {
      return TransferSize.TRANSFER_32;
   }
}
