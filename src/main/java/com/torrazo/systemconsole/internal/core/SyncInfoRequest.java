package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IInfoRequest;

import java.util.concurrent.CountDownLatch;

/**
 * An info request that another thread can wait on: getInfo() blocks until processInfo has been
 * called, then returns the value or throws the exception given.
 */
public class SyncInfoRequest<T>
   implements IInfoRequest<T>
{
   private final CountDownLatch done = new CountDownLatch(1);
   private T info;
   private Exception exception;

   public void processInfo(T info, Exception e)
   {
      this.info = info;
      this.exception = e;
      done.countDown();
   }

   public boolean isDone()
   {
      return done.getCount() == 0;
   }

   public T getInfo() throws Exception
   {
      done.await();
      if (exception != null)
         throw exception;
      return info;
   }
}
