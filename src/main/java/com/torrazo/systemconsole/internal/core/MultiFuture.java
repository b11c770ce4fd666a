/*
 * Wraps a fixed list of futures and presents them as one, whose value mergeResults builds from all
 * their results in list order. Cancelling reaches every part, and the whole counts as done only
 * when every part is.
 */
package com.torrazo.systemconsole.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future whose value is merged from the results of several others.
 */
public abstract class MultiFuture<T, P>
   implements Future<T>
{
   private final List<Future<P>> parts;

   public MultiFuture(List<Future<P>> parts)
   {
      this.parts = parts;
   }

   protected abstract T mergeResults(List<P> results) throws Exception;

   public boolean cancel(boolean mayInterruptIfRunning)
   {
      boolean cancelled = false;
      // The |= keeps going after a success, so every part gets the cancel request; the result is
      // true if any part was cancelled.
      for (Future<P> f : parts)
         cancelled |= f.cancel(mayInterruptIfRunning);
      return cancelled;
   }

   public boolean isCancelled()
   {
      for (Future<P> f : parts)
         if (f.isCancelled())
            return true;
      return false;
   }

   public boolean isDone()
   {
      // An empty list of parts counts as done.
      for (Future<P> f : parts)
         if (!f.isDone())
            return false;
      return true;
   }

   public T get() throws InterruptedException, ExecutionException
   {
      List<P> results = new ArrayList<P>();
      // Waits on each part in turn, so results.get(i) is always the result of parts.get(i); a
      // failing part throws its ExecutionException at once.
      for (Future<P> f : parts)
         results.add(f.get());
      return merge(results);
   }

   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
   {
      // One deadline covers all parts. Example: with 100 ms, a first part taking 70 ms leaves the
      // second about 30 ms; once it passes, Math.max gives later parts zero.
      long end = System.nanoTime() + unit.toNanos(timeout);
      List<P> results = new ArrayList<P>();
      for (Future<P> f : parts)
         results.add(f.get(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS));
      return merge(results);
   }

   /**
    * Any exception from mergeResults is wrapped in ExecutionException, matching the contract of
    * get.
    */
   private T merge(List<P> results) throws ExecutionException
   {
      try
      {
         return mergeResults(results);
      }
      catch (Exception e)
      {
         throw new ExecutionException(e);
      }
   }
}
