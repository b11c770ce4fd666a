/*
 * Extends the memory service with processor run control: debug mode, stepping, registers,
 * breakpoints and watchpoints. Registers come as IRegister objects whose values move through byte
 * buffers, and listeners added here are told when the processor starts or stops.
 */
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;

import java.nio.ByteOrder;
import java.util.List;

/**
 * Run control of a processor: debug mode, stepping, registers and breakpoints.
 */
@com.torrazo.systemconsole.core.ISystemPlugin.Service(name = "processor_service", isLegacy = false)
public interface IProcessorService
   extends IMemoryService
{
   public interface IProcessorListener
   {
      public void started(IProcessorService cpu);

      public void stopped(IProcessorService cpu);
   }

   public String getArchitectureName();

   public ByteOrder getByteOrder();

   public IAddress createAddress(long address);

   public List<IRegister> getRegisters();

   public IRegister getProgramCounter();

   public IRegister getStackPointer();

   public boolean inDebugMode();

   public void enterDebugMode() throws Exception;

   public void resetAndEnterDebugMode() throws Exception;

   public void leaveDebugMode() throws Exception;

   public void singleStep() throws Exception;

   /**
    * The hardware flag chooses a hardware breakpoint over a software one.
    */
   public void addBreakpoint(IAddress address, boolean hardware) throws Exception;

   public void removeBreakpoint(IAddress address) throws Exception;

   /** Processors without data triggers have no watchpoints. */
   public default void addWatchpoint(IAddress address, int length, boolean hardware) throws Exception
   {
      // This is the default for processors that do not override it, so every call fails and
      // callers must expect UnsupportedOperationException.
      throw new UnsupportedOperationException("This processor has no watchpoints.");
   }

   /**
    * This fails the same way unless overridden, even for an address that was never watched.
    */
   public default void removeWatchpoint(IAddress address) throws Exception
   {
      throw new UnsupportedOperationException("This processor has no watchpoints.");
   }

   public void addProcessorListener(IProcessorListener listener);

   public void removeProcessorListener(IProcessorListener listener);
}
