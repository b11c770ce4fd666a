package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.internal.core.SimpleFuture;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Parallelism for access to JTAG channels.
 * <p>
 * Access operations are executed in a thread private to this code.
 * <p>
 * Requests for access from different contexts are merged and ordered per agent.
 */
public class JtagExecutor
{
    /**
     * Executor singleton, with its own driver thread.
     */
    static JtagExecutor singletonExec = new JtagExecutor();

    /**
     * Singleton might leak context between unit tests.
     */
    public static void newExecutorForTest()
    {
        // Replaces the shared executor; callers that already hold the previous instance keep using
        // it and its driver thread.
        singletonExec = new JtagExecutor();
    }

    /**
     * Get JTAG executor singleton.
     * 
     * @return Operation scheduler on Jtag hardware.
     */
    public static JtagExecutor getExecutor()
    {
        return singletonExec;
    }

    /**
     * Lock and wait/notify monitor guarding thread, threadFailed, pending and needPush. The driver
     * thread waits on it in both runThread and threadBody.
     */
    private final Object wakeThread = new Object();
    private Thread       thread;

    /**
     * Failure of the executor thread is global to this singletons context.
     */
    private Exception    threadFailed = null;

    /**
     * Scheduled pending access.
     * <p>
     * Ordered for each agent.
     */
    private final Map<JtagAgent, List<PendingAccess<?>>> pending = new HashMap<JtagAgent, List<PendingAccess<?>>>();

    /**
     * Set by pushAll and read-and-cleared once per threadBody iteration. It makes the driver
     * release the cable after that iteration's submissions.
     */
    private boolean                                      needPush;

    /**
     * Volatile because the test thread polls it without taking wakeThread.
     */
    private volatile boolean                             jtagActive;

    /**
     * Queue for pending access which may lock cable.
     * 
     * @param <T> Return type.
     * @param mayLock False for simple access.
     * @param call Operation on JTAG channel.
     * @return Client visible handle.
     */
    public <T> Future<T> queueCallable(boolean mayLock, Callable<T> call)
    {
        // The access has no agent, so it is queued under the null key and isNeedLock alone decides
        // whether a held cable lock is kept.
        CallablePendingAccess<T> access = new CallablePendingAccess<T>(this, mayLock, call);
        queuePendingAccess(access);
        return access;
    }

    public void queuePendingAccess(PendingAccess<?> access)
    {
        JtagAgent agent = access.agent;
        synchronized (wakeThread)
        {
            // Once the driver thread has died from a runtime exception, every later access fails
            // at once with that same exception and no new thread is started.
            if (threadFailed != null)
            {
                access.fail(threadFailed);
                return;
            }
            // HashMap accepts a null key, so all agent-less accesses share one ordered list.
            List<PendingAccess<?>> pmas = pending.get(agent);
            if (pmas == null)
            {
                pmas = new LinkedList<PendingAccess<?>>();
                pending.put(agent, pmas);
            }
            pmas.add(access);
            // The thread starts lazily. It sets thread to null under this same lock when it exits,
            // so the next queued access starts a new one.
            if (thread == null)
            {
                thread = new Thread("JTAG driver thread")
                {
                    @Override
                    public void run()
                    {
                        runThread();
                    }
                };
                thread.start();
            }
            // Wakes the driver if it is in the 10 s idle wait or the 5 ms settle wait.
            wakeThread.notify();
        }
    }

    /**
     * Identity keys are needed because ByteBuffer.equals compares remaining content, so distinct
     * buffers with equal content would collide in a HashMap.
     */
    private final Map<ByteBuffer, Void> freeBuffers = new IdentityHashMap<ByteBuffer, Void>();

    /**
     * Buffer management for bulk and random access.
     * <p>
     * Reuses a free buffer of sufficient capacity, otherwise allocates a new direct buffer.
     * 
     * @param bytes Buffer size (bytes).
     * @return Requested buffer (reused, or new).
     */
    public ByteBuffer allocateBuffer(int bytes)
    {
        ByteBuffer buffer = null;
        synchronized (freeBuffers)
        {
            // First fit in unspecified iteration order, so a much larger buffer may be handed out
            // for a small request.
            for (ByteBuffer b : freeBuffers.keySet())
            {
                if (b.capacity() >= bytes)
                {
                    buffer = b;
                    freeBuffers.remove(b);
                    break;
                }
            }
        }

        if (buffer == null)
        {
            // Rounds up past the next power of two, with a floor of 256, plus one. For example 300
            // gives 512 + 1 = 513, 1 gives 256 + 1 = 257, and 512 gives 1024 + 1 = 1025.
            int size = bytes & ~1;

            size = Integer.highestOneBit(size) * 2;
            if (size < 256)
                size = 256;
            size += 1;

            buffer = ByteBuffer.allocateDirect(size);
        }

        // Position 0 and limit equal to capacity, which may exceed the requested size. Old
        // contents are not zeroed.
        buffer.clear();
        return buffer;
    }

    /**
     * Return a buffer to the executor for reuse.
     * 
     * @param buffer Buffer to manage.
     */
    public void freeBuffer(ByteBuffer buffer)
    {
        if (buffer == null)
            return;
        synchronized (freeBuffers)
        {
            // Caps the pool at 33 buffers by evicting an arbitrary one. Returning the same buffer
            // twice leaves a single entry.
            if (freeBuffers.size() > 32)
            {
                freeBuffers.remove(freeBuffers.keySet().iterator().next());
            }
            freeBuffers.put(buffer, null);
        }
    }

    /**
     * Throws if no driver thread is running. Otherwise the driver releases its locked agent at the
     * end of its current iteration.
     */
    private void pushAll()
    {
        synchronized (wakeThread)
        {
            if (thread == null)
                throw new IllegalStateException("JTAG Driver thread dead");
            needPush = true;
            wakeThread.notify();
        }
    }

    /**
     * Driver thread loop - exits on failure, or after being idle with no pending work.
     */
    void runThread()
    {
        // threadBody returns only when nothing is queued or in flight. This loop then decides,
        // under the lock, whether to run it again or let the thread exit.
        while (true)
        {
            try
            {
                jtagActive = true;
                threadBody();
            }
            catch (RuntimeException e)
            {
                e.fillInStackTrace();
                synchronized (wakeThread)
                {
                    // Clearing thread and recording the failure under the lock makes later
                    // queuePendingAccess calls fail immediately instead of restarting the thread.
                    thread = null;
                    if (threadFailed == null)
                        threadFailed = e;
                }
                break;
            }
            finally
            {
                jtagActive = false;
            }
            synchronized (wakeThread)
            {
                // Work queued between threadBody returning and this point is run without waiting.
                if (!pending.isEmpty())
                    continue;
                try
                {
                    // Idle period before the thread exits. queuePendingAccess notifies under the
                    // same lock, so no queued work is missed.
                    wakeThread.wait(10000);
                }
                catch (InterruptedException e)
                {
                    thread = null;
                    break;
                }
                if (!pending.isEmpty())
                    continue;
                // Exit under the lock, so a concurrent queuePendingAccess sees thread == null and
                // starts a fresh thread.
                thread = null;
                break;
            }
        }
    }

    boolean isThreadRunningForTest()
    {
        synchronized (wakeThread)
        {
            return thread != null;
        }
    }

    /**
     * Wait for thread to go idle allowing test to check access and locking.
     * 
     * @param delay Maximum time to wait (ms)
     * @return Complete.
     */
    public boolean waitInactiveForTest(int delay)
    {
        // The deadline is compared by subtraction, and the loop polls every 100 ms.
        long timeout = System.currentTimeMillis() + delay;
        while (true)
        {
            if (!jtagActive)
                return true;
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
            if (System.currentTimeMillis() - timeout > 0)
                return false;
        }
    }

    /**
     * Driver operation thread.
     * <p>
     * Takes queued work, locks or unlocks agents as needed, submits each access and completes submitted accesses in
     * order once their scans are done. Returns when there is no queued or submitted work left.
     */
    public void threadBody()
    {
        // Number of iterations since the last submission or completion. Reaching 2 releases the
        // held cable.
        int idles = 0;
        // Agent whose cable lock this thread holds. It persists across iterations so consecutive
        // work for one agent does not relock.
        JtagAgent lockedAgent = null;
        // When unlocked, these are just temporaries.
        List<PendingAccess<?>> workToDo = new LinkedList<PendingAccess<?>>();
        List<PendingAccess<?>> sent = new LinkedList<PendingAccess<?>>();

        while (true)
        {
            workToDo.clear();
            boolean push;
            synchronized (wakeThread)
            {
                // The locked agent's queue is taken first so its work runs while it still holds
                // the cable. Its list is already cleared when the values() loop reaches it, so
                // nothing is taken twice.
                List<PendingAccess<?>> aPmas = pending.get(lockedAgent);
                if (aPmas != null)
                {
                    workToDo.addAll(aPmas);
                    aPmas.clear();
                }
                for (List<PendingAccess<?>> pmas : pending.values())
                {
                    workToDo.addAll(pmas);
                    pmas.clear();
                }

                // Loop terminates.
                //
                // The executor has no queued work or pending work.
                //
                if (workToDo.isEmpty() && sent.isEmpty())
                {
                    // Drops the emptied lists so runThread's isEmpty check reflects only newly
                    // queued work.
                    pending.clear();
                    break;
                }

                // Read and reset under the lock, so each pushAll is seen by exactly one iteration.
                push = needPush;
                needPush = false;
                idles++;
            }
            // Given recoverable failure to clean up on a specific agent etc -
            // be defensive about failure.
            try
            {
                // Submit all queued entries.
                // - Translate any exception to fail entry.
                // - Lock or unlock the channel as needed.
                // - On failure, fail all work for same agent.
                // - Honor dependencies if available.
                while (!workToDo.isEmpty())
                {
                    PendingAccess<?> access = workToDo.remove(0);
                    // Skips accesses already failed in this pass by failAgent, or completed
                    // elsewhere.
                    if (access.isDone())
                        continue;
                    JtagAgent accessAgent = access.agent;
                    try
                    {
                        // Null agent is for work not tied to a JTAG agent.
                        if (accessAgent == null)
                        {
                            // An agent-less access that needs a lock keeps whatever agent
                            // currently holds the cable. One that needs no lock releases it.
                            if (lockedAgent != null && !access.isNeedLock())
                            {
                                unlockAgent(lockedAgent);
                                lockedAgent = null;
                            }
                        }
                        else
                        {
                            // Relinquish or acquire cable from another agent.
                            if (access.isNeedLock())
                            {
                                // Switching owners: the previous agent is unlocked before the new
                                // one is locked, with a 20000 timeout.
                                if (lockedAgent != accessAgent)
                                {
                                    unlockAgent(lockedAgent);
                                    lockedAgent = null;
                                    accessAgent.lock(20000);
                                    lockedAgent = accessAgent;
                                }
                            }
                            else
                            {
                                // A non-locking access on the agent that holds the cable releases
                                // it first.
                                if (lockedAgent == accessAgent)
                                {
                                    unlockAgent(lockedAgent);
                                    lockedAgent = null;
                                }
                            }
                        }
                        // Submit
                        access.future = access.submit();
                        // Track asynchronous submissons.
                        Future<?> before = access.getDependentAccess();
                        // Without a dependency, accesses complete in submission order.
                        if (before != null)
                        {
                            // Order entry before its dependency.
                            PendingAccess<?> accessDependent = null;
                            // Matched by equals on the submitted future, not by identity of the
                            // PendingAccess.
                            for (PendingAccess<?> pa : sent)
                            {
                                if (pa.future.equals(access.getDependentAccess()))
                                {
                                    accessDependent = pa;
                                    break;
                                }
                            }
                            // indexOf(null) gives -1 when no sent entry matches, so the access is
                            // simply appended.
                            int indexDependent = sent.indexOf(accessDependent);
                            if (indexDependent == -1)
                            {
                                sent.add(access);
                            }
                            else
                            {
                                sent.add(indexDependent, access);
                            }
                        }
                        else
                        {
                            sent.add(access);
                        }
                    }
                    // Submission failed.
                    catch (Exception e)
                    {
                        // A submission failure fails this access, then every queued and in-flight
                        // access for the same agent, then notifies the agent.
                        access.fail(e);
                        if (accessAgent != null)
                        {
                            failAgent(workToDo, e, accessAgent);
                            failAgent(sent, e, accessAgent);
                            accessAgent.failed(e);
                        }
                    }
                    // Note that a lack of scan completion does not need to trigger idle initiated unlock.
                    idles = 0;
                }

                // We release the cable on push. We also release on idleness, but with delay for this edge case:-
                // - We have two agents A and B.
                // - Agent A sends scan, and is locked out by agent B, which sends scan.
                // - Agent B holds lock at end of queue until idle, doesn't scale with agent count.
                //
                if (lockedAgent != null && (push || idles >= 2))
                {
                    // The release comes from a push or from two consecutive iterations without
                    // progress.
                    unlockAgent(lockedAgent);
                    lockedAgent = null;
                }
                // Complete scans in order.
                // Do not permit dependent access to overtake work.
                while (!sent.isEmpty())
                {
                    // Only the head is examined, so a finished later access waits for every
                    // earlier one.
                    PendingAccess<?> access = sent.iterator().next();
                    if (!access.future.isDone())
                        break;
                    sent.remove(access);
                    access.complete();
                    idles = 0;
                }
                // idles > 0 means nothing was submitted or completed in this iteration.
                if (idles > 0)
                {
                    // Wait for new work and settle.
                    synchronized (wakeThread)
                    {
                        // Short settle wait. queuePendingAccess and pushAll notify to end it
                        // early.
                        wakeThread.wait(5);
                    }
                }
            }
            catch (Exception e)
            {
                // Reached when a lock, unlock or wait fails outside the per-access handler. Every
                // remaining queued and in-flight access is failed.
                e.fillInStackTrace();
                failAll(workToDo, e);
                failAll(sent, e);
            }
        }

        // The cable is released when the loop ends. Errors are swallowed because no access is left
        // to report them to.
        if (lockedAgent != null)
        {
            try
            {
                unlockAgent(lockedAgent);
            }
            catch (Exception e)
            {
                // Ignored; the thread is exiting.
            }
        }
    }

    private void unlockAgent(JtagAgent lockedAgent) throws ChannelException
    {
        if (lockedAgent != null)
        {
            lockedAgent.unlock();
        }
    }

    private void failAll(List<PendingAccess<?>> accesses, Exception e)
    {
        for (PendingAccess<?> access : accesses)
        {
            access.fail(e);
        }
    }

    private void failAgent(List<PendingAccess<?>> accesses, Exception e, JtagAgent agent)
    {
        for (PendingAccess<?> access : accesses)
        {
            if (access.agent == agent)
                access.fail(e);
        }
    }

    /**
     * Access queued, and then executed later on the JTAG cable driver thread.
     * 
     * @param <T> Return type.
     */
    public static abstract class PendingAccess<T> extends SimpleFuture<T> implements Future<T>
    {
        /**
         * Agent with which access is synchronized.
         */
        private final JtagAgent        agent;

        /**
         * Executor context.
         */
        protected final JtagExecutor   exec;

        /**
         * Access pending (or executing) in the scheduler thread.
         */
        private Future<ByteBuffer> future;

        /**
         * Deferred access.
         * 
         * @param exec Executor.
         * @param agent Access agent.
         */
        protected PendingAccess(JtagExecutor exec, JtagAgent agent)
        {
            this.exec = exec;
            this.agent = agent;
        }

        public JtagExecutor getExecutor()
        {
            return exec;
        }

        public JtagAgent getAgent()
        {
            return agent;
        }

        /**
         * Does request need synchronization of cable.
         * <p>
         * Likely issuing sequence of JTAG access commands.
         * 
         * @return True if the cable must be locked.
         */
        protected boolean isNeedLock()
        {
            // Default: the access runs with its agent's cable lock held.
            return true;
        }

        /**
         * Ensure all driver work ordered in dependency order.
         * 
         * @return Dependent operation, or null.
         */
        protected Future<?> getDependentAccess()
        {
            // Default: no ordering constraint, so the access completes in submission order.
            return null;
        }

        /**
         * Submit driver work
         * 
         * @return Cable transfer executing in host thread.
         * @throws Exception for channel error.
         */
        protected abstract Future<ByteBuffer> submit() throws Exception;

        /**
         * A null exception is rejected so a failed access always carries a cause.
         */
        public void fail(Exception e)
        {
            if (e == null)
                throw new NullPointerException();
            setException(e);
        }

        /**
         * Complete an operation which was submitted.
         */
        private void complete()
        {
            // Called only by the driver after future.isDone(). A failure is stored on this access
            // and reported to the agent.
            try
            {
                // All done flag means this won't block.
                ByteBuffer buffer = future.get();
                T r = getResult(buffer);
                set(r);
            }
            catch (ExecutionException ee)
            {
                Throwable cause = ee.getCause();
                // Non-Exception causes such as Errors are reported wrapped in the
                // ExecutionException.
                Exception e = (cause instanceof Exception) ? (Exception) cause : ee;
                setException(e);
                agent.failed(e);
            }
            catch (RuntimeException e)
            {
                setException(e);
                agent.failed(e);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        protected abstract T getResult(ByteBuffer buffer) throws ExecutionException, InterruptedException;

        /**
         * Throws IllegalStateException if the driver thread is not running.
         */
        protected void push()
        {
            exec.pushAll();
        }
    }

    /**
     * Callable JTAG access.
     * 
     * @param <T> Return type of a function which may lock the JTAG cable.
     */
    class CallablePendingAccess<T> extends PendingAccess<T>
    {
        private final Callable<T> call;
        private final boolean     needLock;
        /**
         * Written in submit and read in getResult, both on the driver thread.
         */
        private T                 result;

        CallablePendingAccess(JtagExecutor exec, boolean needLock, Callable<T> call)
        {
            // A null agent keeps this access out of per-agent ordering, and failAgent is never
            // applied to it.
            super(exec, null);
            this.needLock = needLock;
            this.call = call;
        }

        @Override
        protected boolean isNeedLock()
        {
            return needLock;
        }

        @Override
        protected Future<ByteBuffer> submit() throws Exception
        {
            // Exception propagates.
            result = call.call();
            // The buffer is null, and getResult ignores it and returns the value stored by the
            // call.
            return new SimpleFuture<ByteBuffer>(null);
        }

        @Override
        protected T getResult(ByteBuffer buffer) throws ExecutionException, InterruptedException
        {
            return result;
        }
    }
}
