package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IInfoRequest;

/**
 * A task that computes a value with getRequest() and hands it, or the exception it threw, to the
 * receiver.
 */
public abstract class CallbackTask<T>
   extends SystemTask
{
   private final IInfoRequest<T> receiver;

   public CallbackTask(TaskPriority priority, IInfoRequest<T> receiver)
   {
      super(priority);
      this.receiver = receiver;
   }

   protected abstract T getRequest() throws Exception;

   public void run()
   {
      T result = null;
      Exception error = null;
      try
      {
         result = getRequest();
      }
      catch (Exception e)
      {
         error = e;
      }
      if (receiver != null)
         receiver.processInfo(result, error);
   }
}
