package com.torrazo.systemconsole.internal.core;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * A Future based on AbstractQueuedSynchronizer. While waiting for a result, {@link #push()} is called
 * once per push interval.
 */
@SuppressWarnings("serial")
public class SimpleFuture<V> implements Future<V>
{

	private final Sync sync= new Sync();

	public SimpleFuture()
	{
	}

	/**
	 * Starts out already completed with the given result.
	 */
	public SimpleFuture(V result)
	{
		set(result);
	}

	@Override
	public boolean isCancelled()
	{
		return this.sync.innerIsCancelled();
	}

	@Override
	public boolean isDone()
	{
		return this.sync.innerIsDone();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning)
	{
		return this.sync.innerCancel(mayInterruptIfRunning);
	}

	@Override
	public V get() throws InterruptedException, ExecutionException
	{
		if (isDone())
			return this.sync.innerGet();
		try
		{
			return getInternal(/* timed */false, /* target */0l);
		}
		catch (TimeoutException e)
		{
			// Untimed waits never rethrow the timeout, so this catch only satisfies the checked
			// signature.
			return null;
		}
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
	{
		if (isDone())
			return this.sync.innerGet();
		return getInternal(/* timed */true, /* target */System.nanoTime() + unit.toNanos(timeout));
	}

	private V getInternal(boolean timed, long target) throws InterruptedException, ExecutionException,
			TimeoutException
	{
		final long interval= getPushInterval();
		while (true)
		{
			push();
			// Each wait slice is the shorter of the remaining time and the push interval, so
			// push() runs before every slice. A 25 s timeout with a 10 s interval waits 10, 10 and
			// then 5 s. An expired deadline still gets one zero-length check, and untimed waits
			// loop until completion.
			long targetDelay= timed ? Math.max(target - System.nanoTime(), /* clip negative value to 0L */0l)
					: SimpleFuture.TEN_SECONDS;
			long delay= Math.min(targetDelay, interval);
			try
			{
				return this.sync.innerGet(delay);
			}
			catch (TimeoutException e)
			{
				// Compares the difference rather than raw nanoTime values, so counter wraparound
				// does not break the deadline.
				if (timed && (target - System.nanoTime()) < 0L)
					throw e;
			}
		}
	}

	protected void push()
	{
	}

	private final static long TEN_SECONDS= TimeUnit.SECONDS.toNanos(10);

	protected long getPushInterval()
	{
		return SimpleFuture.TEN_SECONDS;
	}

	/**
	 * Protected method invoked when this task transitions to state
	 * {@code isDone} (whether normally or via cancellation). The
	 * default implementation does nothing. Subclasses may override
	 * this method to invoke completion callbacks or perform
	 * bookkeeping. Note that you can query status inside the
	 * implementation of this method to determine whether this task
	 * has been cancelled.
	 */
	protected void done()
	{
	}

	/**
	 * Sets the result of this Future to the given value unless
	 * this future has already been set or has been cancelled.
	 * @param v the value
	 */
	public boolean set(V v)
	{
		return this.sync.innerSet(v, /* exception */null);
	}

	/**
	 * Causes this future to report an {@link ExecutionException}
	 * with the given throwable as its cause, unless this Future
	 * has already been set or has been cancelled.
	 * @param t the cause
	 */
	public boolean setException(Throwable t)
	{
		return this.sync.innerSet(/* v */null, t);
	}

	/**
	 * State 0 means unset. READY is a transient claim taken by innerSet, while DONE and CANCELLED
	 * are final. Only the first of set, setException or cancel takes effect.
	 */
	private final class Sync extends AbstractQueuedSynchronizer
	{
		private static final int READY= 1;
		private static final int DONE= 2;
		private static final int CANCELLED= 4;

		private V result;
		private Throwable exception;

		boolean innerIsCancelled()
		{
			return getState() == CANCELLED;
		}

		boolean innerIsDone()
		{
			return (getState() & (DONE | CANCELLED)) != 0;
		}

		@Override
		protected int tryAcquireShared(int ignore)
		{
			// Waiters block until the state reaches DONE or CANCELLED.
			return innerIsDone() ? READY : -READY;
		}

		@Override
		protected boolean tryReleaseShared(int ignore)
		{
			return true;
		}

		V innerGet() throws InterruptedException, ExecutionException
		{
			acquireSharedInterruptibly(0);
			if (getState() == CANCELLED)
				throw new CancellationException();
			if (this.exception != null)
				throw new ExecutionException(this.exception);
			return this.result;
		}

		V innerGet(long nanosTimeout) throws InterruptedException, ExecutionException, TimeoutException
		{
			if (!tryAcquireSharedNanos(0, nanosTimeout))
				throw new TimeoutException();
			if (getState() == CANCELLED)
				throw new CancellationException();
			if (this.exception != null)
				throw new ExecutionException(this.exception);
			return this.result;
		}

		boolean innerSet(V v, Throwable t)
		{
			if (compareAndSetState(/* expect */0, READY))
			{
				// Result and exception are written before setState(DONE). Its volatile write makes
				// them visible to any thread that sees DONE.
				this.result= v;
				this.exception= t;
				setState(DONE);
				releaseShared(0);
				// done() runs on the completing thread, after waiters are released.
				done();
				return true;
			}
			return false;
		}

		boolean innerCancel(boolean mayInterruptIfRunning)
		{
			if (compareAndSetState(/* expect */0, CANCELLED))
			{
				releaseShared(0);
				done();
				return true;
			}
			return false;
		}

	}

}
