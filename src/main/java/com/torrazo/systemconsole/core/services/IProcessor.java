package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.List;

/**
 * A processor of the design, with the services of its threads and the memory programs load into.
 */
public interface IProcessor
{
   public ISystemNode getNode();

   public String getArchitectureName();

   public List<IProcessorService> getServices();

   public IMemoryService getMemoryServiceForLoading();

   public void open() throws Exception;

   public void close();

   public boolean isOpen();
}
