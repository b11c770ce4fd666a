/*
 * Manages debugger threads as child nodes of a system node, one for each processor service. start
 * builds a thread node for every service exposed by the node's IProcessor and appends it, and stop
 * removes all children. haltAllThreads and restart act on the IProcessorService stored on each
 * child. restart puts every processor in debug mode and loads its registers from the target
 * program before it lets any of them leave debug mode. The constructor registers the instance as
 * the node's IThreadService.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ILoaderService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.debugger.ITarget;
import com.torrazo.systemconsole.debugger.IThread;
import com.torrazo.systemconsole.debugger.IThreadService;
import com.torrazo.systemconsole.debugger.maker.IThreadMaker;
import com.torrazo.systemconsole.debugger.maker.IThreadServiceMaker;
import com.torrazo.systemconsole.internal.debugger.ObservableList;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.program.IProgram;

import java.util.Collections;
import java.util.logging.Logger;

public class ThreadService extends ObservableList<IThread> implements IThreadService
{
   public ThreadService(ISystemNode node)
   {
      super(node,IThread.class);
      // Registering here lets other code find this service on the node by its interface.
      node.putInterface(IThreadService.class, this);
   }

   @Override
   public void haltAllThreads() throws Exception
   {
      Logger logger = node.getInterface(Logger.class);
      // Each child is expected to carry an IProcessorService, as createThread stores one on the
      // node it passes to the thread maker.
      for (ISystemNode threadChild : node.getChildren())
      {
         IProcessorService processor = threadChild.getInterface(IProcessorService.class);
         logger.info("Reset and enter debug mode: " + processor.getNode().getName());
         processor.resetAndEnterDebugMode();
      }
   }
   
   @Override
   public void restart() throws Exception
   {
      Logger logger = node.getInterface(Logger.class);
      ILoaderService loader = node.getInterface(ILoaderService.class);
      ITarget target = node.getInterface(ITarget.class);
      IProgram program = target.getProgram();
      // Two passes are used: every processor is halted and has its registers initialised before
      // any is released, so none runs while another is still being set up.
      for (ISystemNode threadChild : node.getChildren())
      {
         IProcessorService processor = threadChild.getInterface(IProcessorService.class);
         if (!processor.inDebugMode())
         {
            // Processors that are already halted are not reset again.
            processor.resetAndEnterDebugMode();
         }
         loader.initializeRegisters(processor, program.getNode());
      }
      for (ISystemNode threadChild : node.getChildren())
      {
         IProcessorService processor = threadChild.getInterface(IProcessorService.class);
         logger.info("Leave debug mode: " + processor.getNode().getName());
         processor.leaveDebugMode();
      }
   }
   
   @Override
   public void start()
   {
      Logger logger = node.getInterface(Logger.class);
      IProcessor processor = node.getInterface(IProcessor.class);
      // With no IProcessor on the node, start adds no threads.
      if (processor != null)
      {
         for (IProcessorService service : processor.getServices())
         {
            logger.info("Creating thread: " + service.getNode().getName());
            IThread thread = createThread(service);
            // Inserting at the current child count appends, so threads keep the order returned by
            // getServices().
            node.addChildren(node.getChildren().size(), Collections.singletonList(thread.getNode()));
         }
      }
   }
   
   @Override
   public void stop()
   {
      node.removeChildren(node.getChildren());
   }
   
   protected IThread createThread(IProcessorService processor)
   {
      IThreadMaker threadMaker = node.getInterface(IThreadMaker.class);
      // The thread node takes the processor node's name, which is the name the log lines print.
      ISystemNode thread = new SystemNode(processor.getNode().getName());
      thread.putInterface(IProcessorService.class, processor);
      return threadMaker.createThread(thread);
   }

   /**
    * Factory that builds a ThreadService on the node it is given, which also registers the service
    * there.
    */
   public static class ThreadServiceMaker implements IThreadServiceMaker
   {
      public IThreadService createThreadService(ISystemNode node)
      {
         return new ThreadService(node);
      }
   }
}
