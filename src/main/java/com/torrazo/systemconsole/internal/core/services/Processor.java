/*
 * Opens, closes and checks a processor by doing the same to each service returned by getServices.
 * Iteration follows that list's order, and an exception from open stops at the failing service.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;

/**
 * Base of the processors: opening or closing the processor opens or closes the services of its
 * threads.
 */
public abstract class Processor
   implements IProcessor
{
   protected final ISystemNode node;

   protected Processor(ISystemNode node)
   {
      this.node = node;
   }

   public ISystemNode getNode()
   {
      return node;
   }

   public void open() throws Exception
   {
      for (IProcessorService ps : getServices())
         ps.open();
   }

   public void close()
   {
      for (IProcessorService ps : getServices())
         ps.close();
   }

   /**
    * True only if every service is open, so a processor with no services counts as open.
    */
   public boolean isOpen()
   {
      for (IProcessorService ps : getServices())
         if (!ps.isOpen())
            return false;
      return true;
   }
}
