/*
 * Implements a Future whose blocking get keeps calling a push hook while it waits, so a waiting
 * caller can drive work forward. All state lives in an AbstractQueuedSynchronizer: state 0 is
 * pending, READY is briefly held while a result is written, and DONE or CANCELLED are final. set,
 * setException and cancel race to move the state off 0, and only the first of them wins.
 * Subclasses override push, getPushInterval and done to hook into waiting and completion.
 */
package com.torrazo.systemconsole.internal.core;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * A future that is used for scripting. This implementation uses AbstractQueuedSynchronizer for state
 * rather than locks. It's assumed that a single consumer will be blocking on get, which periodically
 * calls push() while waiting.
 */
public class SimpleFuture<V> implements Future<V> {

    /**
     * Synchronization control using AQS rather than locks.
     */
    private final Sync sync = new Sync();

    public SimpleFuture() {
    }

    /**
     * Completes at construction, so get returns the result at once and never calls push.
     */
    public SimpleFuture(V result) {
        set(result);
    }

    @Override
    public boolean isCancelled() {
        return sync.innerIsCancelled();
    }

    @Override
    public boolean isDone() {
        return sync.innerIsDone();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return sync.innerCancel(mayInterruptIfRunning);
    }

    public V get() throws InterruptedException, ExecutionException {
        // A completed future returns straight away, without a single push call.
        if(isDone()) return sync.innerGet();
        else {
            try {
                return getInternal(false, 0);
            }
            catch(TimeoutException e) {
                // getInternal with timed false never rethrows a TimeoutException, so the loop as
                // written never reaches this return.
                return null;
            }
        }
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        if(isDone()) return sync.innerGet();
        else {
            // The deadline is an absolute System.nanoTime value, and it is compared by subtraction
            // so the check holds across nanoTime wraparound.
            return getInternal(true, System.nanoTime() + unit.toNanos(timeout));
        }
    }

    private V getInternal(boolean timed, long target) throws InterruptedException,ExecutionException,
            TimeoutException {
        // Example with a 25 s timeout and the default 10 s interval: push, wait 10 s, push, wait
        // 10 s, push, wait 5 s, then throw TimeoutException.
        while(true) {
            push();
            long interval = getPushInterval();
            //We loop around calling the push function periodically. So we care what the actual timeout
            //is as well as how long to wait for the push event.
            long targetDelay = timed? Math.max(target - System.nanoTime(),0) : TEN_SECONDS;
            long delay = Math.min(targetDelay,interval);

            try {
                return sync.innerGet(delay);
            }
            catch(TimeoutException e) {
                //If the timed out is the target pushed out OR the push interval, then continue loop.
                //otherwise break with an error.

                if(timed) {
                    // Only the overall deadline ends the wait; a timeout caused by the shorter
                    // push interval just loops back to push again.
                    if(target - System.nanoTime() < 0) {
                        throw e;
                    }
                }
            }

        }
    }

    /**
     * Called before every wait slice in getInternal, on the waiting thread; does nothing by
     * default.
     */
    protected void push() {
    }

    private static final long TEN_SECONDS = TimeUnit.SECONDS.toNanos(10);

    /**
     * The longest time, in nanoseconds, that get waits between push calls.
     */
    protected long getPushInterval() {
        return TEN_SECONDS;
    }

    /**
     * Called once, by whichever thread completed or cancelled the future, after the waiters have
     * been released.
     */
    protected void done() {
    }

    public boolean set(V v) {
        return sync.innerSet(v, null);
    }

    public boolean setException(Throwable t) {
        return sync.innerSet(null, t);
    }

    /**
     * DONE and CANCELLED are distinct bits, so innerIsDone can test both with one mask.
     */
    private final class Sync extends AbstractQueuedSynchronizer {
        private static final int READY = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 4;

        private V result;
        private Throwable exception;

        boolean innerIsCancelled() {
            return getState() == CANCELLED;
        }

        boolean innerIsDone() {
            return (getState() & (DONE | CANCELLED)) != 0;
        }

        @Override
        protected int tryAcquireShared(int ignore) {
            // Returns a positive value once the future is final, so every shared waiter passes;
            // until then it returns -1, which makes the caller block.
            return innerIsDone() ? 1 : -1;
        }

        @Override
        protected boolean tryReleaseShared(int ignore) {
            return true;
        }

        V innerGet() throws InterruptedException, ExecutionException {
            acquireSharedInterruptibly(0);
            if(getState() == CANCELLED)
                throw new CancellationException();
            if(exception != null)
                throw new ExecutionException(exception);
            return result;
        }

        V innerGet(long nanosTimeout) throws InterruptedException, ExecutionException,
                TimeoutException {
            if(!tryAcquireSharedNanos(0, nanosTimeout))
                throw new TimeoutException();
            if(getState() == CANCELLED)
                throw new CancellationException();
            if(exception != null)
                throw new ExecutionException(exception);
            return result;
        }

        boolean innerSet(V v, Throwable t) {
            // The compare-and-set from 0 lets only the first set, setException or cancel succeed;
            // later calls return false and leave the stored outcome unchanged.
            if(compareAndSetState(0, READY)) {
                result = v;
                exception = t;
                // The state is written after result and exception, so a reader that sees DONE also
                // sees both fields.
                setState(DONE);
                releaseShared(0);
                done();
                return true;
            }
            else {
                return false;
            }
        }

        boolean innerCancel(boolean mayInterruptIfRunning) {
            if(compareAndSetState(0, CANCELLED)) {
                releaseShared(0);
                done();
                return true;
            }
            else {
                return false;
            }

        }
    }
}
