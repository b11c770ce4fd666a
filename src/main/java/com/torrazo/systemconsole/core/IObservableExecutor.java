package com.torrazo.systemconsole.core;

/**
 * An executor whose listeners are told when each task starts and finishes.
 */
public interface IObservableExecutor
{
   public interface ISystemExecutorListener
   {
      public void startedExecution(ISystemTask task);

      public void finishedExecution(ISystemTask task);
   }

   public void addExecutorListener(ISystemExecutorListener listener);

   public void removeExecutorListener(ISystemExecutorListener listener);
}
