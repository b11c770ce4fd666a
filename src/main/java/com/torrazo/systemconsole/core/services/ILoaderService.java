package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;

import java.io.File;

/**
 * Loads executable files into a target's memory and prepares the processor to run them.
 */
public interface ILoaderService
{
   /**
    * @return true if this loader understands the file's format
    */
   public boolean isFileSupported(File executable);

   /**
    * Loads the executable through the memory service. The context records what later calls (such
    * as initializeRegisters) need to know about the load.
    */
   public default void load(IMemoryService memory, File executable, IInterfaceContext context,
         ILoadProgressNotifier progress) throws Exception
   {
      load(memory, executable, (ISystemNode) context, progress);
   }

   /**
    * @deprecated loaders implement the IInterfaceContext form; this form is kept for those that
    *             take the program's node.
    */
   @Deprecated
   public default void load(IMemoryService memory, File executable, ISystemNode context,
         ILoadProgressNotifier progress) throws Exception
   {
      load(memory, executable, (IInterfaceContext) context, progress);
   }

   /**
    * Sets the processor up to run the program loaded with the same context (e.g. the program
    * counter to the entry point).
    */
   public void initializeRegisters(IProcessorService processor, IInterfaceContext context) throws Exception;

   /**
    * Told of the progress of a load.
    */
   public interface ILoadProgressNotifier
   {
      public void loadProgress(String section, int sectionLoaded, int sectionTotal, int programLoaded,
            int programTotal);
   }
}
