package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The executor for system.debug tasks. May be provided by a wide range of platform-specific implementations.
 */
public interface ISystemExecutor
   extends Executor
{
   /**
    * Add a task which will be run in the executor at some arbitrary later point in time. The system.debug layer may
    * add additional operations to execute before, during or after the given Runnable; this is actually
    * strongly recommended despite making it somewhat difficult to future-proof.
    *
    * @param task
    */
   public void addTask(final ISystemTask task);

   /**
    * Queues the callable at the given priority; the Future yields its result or exception. The
    * priority also decides which tasks waitForCurrentTasksToComplete(TaskPriority, ...) waits on.
    */
   public <T> Future<T> addTask(TaskPriority priority, final Callable<T> callable);

   /**
    * Informs the executor that the given Thread has become associated with this system.debug session for the duration
    * of its execution.
    *
    * @param thread
    */
   public void attachThread(Thread thread);

   /**
    * Call to script to make sure that all queued tasks have been completed, and block until they have.
    *
    * @throws InterruptedException
    */
   public void waitForCurrentTasksToComplete() throws InterruptedException;

   /**
    * Block until the queued tasks have completed, waiting at most the given timeout.
    *
    * @param timeout
    * @throws InterruptedException
    */
   public void waitForCurrentTasksToComplete(long timeout) throws InterruptedException;

   /**
    * Block until the queued tasks of at least the given priority have completed, waiting at most the given timeout.
    *
    * @param minPriority
    * @param timeout
    * @param unit
    * @throws InterruptedException
    * @throws TimeoutException
    */
   public void waitForCurrentTasksToComplete(TaskPriority minPriority, long timeout, TimeUnit unit)
      throws InterruptedException, TimeoutException;

   /**
    * Tell if current thread is the event thread
    */
   public boolean isEventThread();
}
