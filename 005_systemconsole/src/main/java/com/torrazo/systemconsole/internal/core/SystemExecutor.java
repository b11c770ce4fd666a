package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IObservableExecutor;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Runs every task on one event thread, ordered by priority, then generation, then arrival.
 * Generations let a waiter block until all earlier work is done, including work that work queues
 * and threads it attaches.
 */
public class SystemExecutor implements ISystemExecutor, IObservableExecutor 
{
	private final String name;
	private final ThreadPoolExecutor executor;
	private final Thread eventThread;
	
	/**
	 * A thread started from a task. It carries that task's generation, so waiters join it before
	 * they return.
	 */
	static class AttachedThread implements Comparable<AttachedThread> 
	{	
		final int gen;
		final Thread thread;
		
		public AttachedThread(int threadGen, Thread thread) 
		{
			this.gen = threadGen;
			this.thread = thread;
		}
		
		@Override
		public int compareTo(AttachedThread o) 
		{
			// Lower gen sorts first, so the queue head always holds the smallest generation.
			return gen - o.gen;
		}	
	}
	
	/**
	 * Casts to ComparableTask, so only tasks wrapped by createComparableTask may enter the event
	 * queue; anything else throws ClassCastException.
	 */
	static class TaskComparator implements Comparator<Runnable>, Serializable
	{
		/**
		 * Never returns 0. Equal priority and generation fall back to serial, so submission order
		 * breaks ties.
		 */
		public int compare(Runnable t1, Runnable t2) 
		{
			ComparableTask i1 = (ComparableTask)t1;
			ComparableTask i2 = (ComparableTask)t2;
			
			// First compare by priority (descending, to keep normal sort semantics)

			int rc = i2.priority.getPriority() - i1.priority.getPriority();
			if (rc != 0)
				return rc;
			
			// Compare by generation (ascending)

			rc = i1.generation - i2.generation;
			if (rc != 0)
				return rc;
			
			// Compare by serial (ascending)
			
			return i1.serial - i2.serial > 0 ? 1 : -1;
		}
	}
	
	/**
	 * Released by start(). Until then the pause task holds the only event thread, so added tasks
	 * pile up in the queue.
	 */
	private final CountDownLatch startLatch = new CountDownLatch(1);
	/**
	 * Stays even between waits. Each sync task takes the odd number just above it and moves it on
	 * by two.
	 */
	private final AtomicInteger currentGeneration = new AtomicInteger();
	private final AtomicLong nextSerial = new AtomicLong();
	/**
	 * Maps each thread running a task, and each attached thread, to its generation, so work it
	 * queues inherits that generation.
	 */
	private final Map<Thread, Integer> taskThreads = new ConcurrentHashMap<Thread, Integer>();
	private final Queue<AttachedThread> attachedThreads = new PriorityBlockingQueue<AttachedThread>();
	
	private final List<ISystemExecutorListener> executorListeners = new ArrayList<ISystemExecutorListener>();
	
	class ComparableTask implements ISystemTask
	{
		private final ISystemTask delegate;
		private final TaskPriority priority;
		private final int generation;
		private final long serial;
		
		ComparableTask(ISystemTask task, int gen, boolean internal)
		{
			delegate = task;
			priority = task.getPriority();
			generation = gen;
			serial = nextSerial.incrementAndGet();
		}
		
		public void run() 
		{
			Thread currentThread = Thread.currentThread();
            
            try {
                // Set before run and removed in finally, so tasks queued from inside inherit this
                // generation and a throwing task leaves no stale entry.
                taskThreads.put(currentThread, generation);
                
    			delegate.run();
            }
            finally {
                taskThreads.remove(currentThread);
            }
		}

		public TaskPriority getPriority() 
		{
			return priority;
		}
		
		public int getGeneration() {
            return generation;
        }
		
		public long getSerial() {
            return serial;
        }
	}
	
	private static class SimpleThreadFactory implements ThreadFactory
	{
		private int count = 0;
		private String name;
		private Thread lastThread;
		
		SimpleThreadFactory(String name) 
		{
			this.name = name;
		}
		
		/**
		 * The first thread gets the bare name; later ones get "name 1", "name 2", and so on.
		 */
		public Thread newThread(Runnable r) {
			lastThread = new Thread(r, name);
			if (count > 0) {
				lastThread.setName(name + " " + count);
			}
			
			count++;
			return lastThread;
		}
		
		public Thread getLastCreatedThread() 
		{
			return lastThread;
		}
	}
	
	// ------------------------------------------------------------------------
	// Implementation
	// ------------------------------------------------------------------------
	
	public SystemExecutor(String name)
	{
		this.name = name;
		
		TaskComparator comparator = new TaskComparator();
		SimpleThreadFactory f = new SimpleThreadFactory(name + " Event Queue");
		// Core and max size are both 1, so there is a single event thread. The priority queue
		// grows past its initial capacity of 100.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(100, comparator), f);
		
		// The pause is the first execute, so the pool starts its thread with it directly instead
		// of queueing it. That thread is the one read back as eventThread. As a sync task it takes
		// generation 1 and moves the counter to 2.
		ISystemTask pause = new SystemTask(TaskPriority.STARTUP) {
			public void run() {
				try {
					startLatch.await();
				} catch (InterruptedException e) {
					// Keeps the interrupt flag; the latch wait ends and the queue starts early.
					Thread.currentThread().interrupt();
				}
			}
		};
		
		// Force the event queue to pause until the start method is called so we can inject some tasks
		
		executor.execute(createComparableTask(pause, -1, true));
		
		// Get the thread that was used for the event queue, so isEventThread() works

		eventThread = f.getLastCreatedThread(); 
	}

	/**
	 * Create a single-threaded executor that does not use a priority queue
	 *  
	 * @param name The name of the executor
	 * @return The executor
	 */
	public static ExecutorService newSingleThreadExecutor(String name) 
	{
		return newPooledExecutor(name, 1);	
	}
	
	public static ExecutorService newPooledExecutor(String name, int poolSize) 
	{
		// Core equals max and the queue is unbounded, so the pool never grows past poolSize.
		ThreadPoolExecutor es = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, 
				new LinkedBlockingQueue<Runnable>(), new SimpleThreadFactory(name));
		return es;	
	}
	
	public void start(boolean block) throws Exception
	{	
		Logger l = Logger.getLogger("com.torrazo.debug.core");
        l.fine("Starting event queue: " + name);
        
		startLatch.countDown();
        
        if (block) {
            // The sync task has STARTUP priority, so this returns once earlier tasks at that
            // priority or a higher one have run.
            waitForCurrentTasksToComplete(TaskPriority.STARTUP);
            l.fine("Initialization tasks complete for " + name);
        }
	}
	
	public void stop() 
	{
	    Logger l = Logger.getLogger("com.torrazo.debug.core");
        
        // Queued tasks still run and running ones are not interrupted.
        executor.shutdown();
        
        l.info("Stopped debug service: " + this.getClass().getName());
	}
	
	public void execute(final Runnable command) 
	{
		addTask(new SystemTask(TaskPriority.MISC) {
			public void run() {
				command.run();
			}
		});
	}
	
	public <T> Future<T> addTask(TaskPriority priority, Callable<T> task) 
	{
		// The FutureTask captures the callable's exception, so it reaches get() and not the
		// decorator's log.
		SystemFutureTask<T> sysTask = new SystemFutureTask<T>(priority, task);
		addTask(sysTask);
		return sysTask;
	}
	
	public void addTask(ISystemTask task) 
	{
		executor.execute(createComparableTask(createListenerDecorator(task), -1, false));
	}
	
	// Seals the task with a generation number so waiting callers can synchronize on it.
	
	ComparableTask createComparableTask(ISystemTask task, int gen, boolean sync) 
	{
		// Example: with the counter at 4, a waiter gets 5 and the counter becomes 6. A task added
		// later from outside gets 6 and sorts after that sync task at equal priority. A task
		// queued from inside a generation-4 task keeps 4 and runs before it.
		if (gen <= 0) {
            if (sync) {
                // If waiting for all current tasks to be complete use the next generation number...
            
                gen = currentGeneration.getAndAdd(2) + 1;
            }
            else {
    			// If running from the event queue use the generation number it came in with, otherwise use the current generation
            
    			Integer threadGen = taskThreads.get(Thread.currentThread());
    			if (threadGen != null) {
    				gen = threadGen;
    			}
    			else {
    				gen = currentGeneration.get();
    			}
            }
		}
		
		return new ComparableTask(task, gen, sync);
	}
	
	// Allow public access to inject threads
	
	public void attachThread(Thread thread) 
	{
		// Must be attached in the state it's in when added to the queue
		
		if (thread.isAlive()) {
			throw new IllegalThreadStateException("Thread must be attached before it is started");
		}
		
		// Make sure the thread is being injected by an already asynchronous thread

		Integer threadGen = taskThreads.get(Thread.currentThread());
		if (threadGen == null) {
			throw new IllegalThreadStateException("Thread must be attached from a task or attached thread");
		}
		
		// Only add the attached thread to the sync set

		attachedThreads.add(new AttachedThread(threadGen, thread));
		// The attached thread also goes into taskThreads, so what it queues or attaches inherits
		// the same generation. Both entries are removed only when a waiter joins it.
		taskThreads.put(thread, threadGen);
	}

	public void waitForCurrentTasksToComplete() throws InterruptedException 
	{
		waitForCurrentTasksToComplete(TaskPriority.MISC);
	}

	private void waitForCurrentTasksToComplete(TaskPriority priority) throws InterruptedException {
	    try {
            // With timeout false the wait can't time out, so this catch is not reached.
            waitForCurrentTasksToComplete(priority, false, 0);
        }
        catch (TimeoutException e) {
            // Should never happen
        }
	}
	
	public void waitForCurrentTasksToComplete(long ms) 
            throws InterruptedException 
	{
	    try {
	        // An ms of 0 or less waits with no limit.
	        waitForCurrentTasksToComplete(TaskPriority.MISC, ms > 0, ms);
	    } 
        catch (TimeoutException e) {
            // A timeout is silently ignored
        }
	}
	
	public void waitForCurrentTasksToComplete(TaskPriority priority, long timeout, TimeUnit unit) 
            throws InterruptedException, TimeoutException
	{
	    waitForCurrentTasksToComplete(priority, true, unit.toMillis(timeout));
	}
	
	private void waitForCurrentTasksToComplete(TaskPriority priority, boolean timeout, long ms) 
            throws InterruptedException, TimeoutException 
	{
	    if (priority == null) throw new NullPointerException();

	    // It would be impossible to wait on our own task

        if (isEventThread()) {
            throw new IllegalThreadStateException("Can't wait for tasks to complete on executor thread");
        }
        
        // Nothing to wait on if we're shutdown

        if (executor.isShutdown()) {
            // An untimed wait passes Integer.MAX_VALUE ms, about 24.8 days.
            if (!executor.awaitTermination(timeout ? ms : Integer.MAX_VALUE, TimeUnit.MILLISECONDS) && timeout) {
                throw new TimeoutException();
            }
            return;
        }
        
        // One deadline covers the sync task and every join across all passes.
        long target = System.currentTimeMillis() + ms;
	    long remain;
        
		boolean again = false;
		// -1 makes the first pass draw a new odd generation. Later passes reuse it, so a re-posted
		// sync task keeps its place.
		int gen = -1;
		
		do
		{
			again = false;
			
			// Synchronization task
	        
			final CountDownLatch latch = new CountDownLatch(1);
			
			SystemTask synchronizationTask = new SystemTask(priority) {
                public void run() {
                    latch.countDown();
                }
            };
			
			// Create a task with the appropriate generation number
			
			ComparableTask syncTask = createComparableTask(synchronizationTask, gen, true);
			
			// Schedule task that waits for any tasks scheduled earlier to complete
			
			executor.execute(syncTask);
            
            if (!timeout) {
                latch.await();
            }
            else {
                remain = target - System.currentTimeMillis();
                if (remain < 0 || !latch.await(remain, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException();
                }
            }
			
			// Now join on any attached threads, in generation order, which is the order they were attached
			// If more were added, by a task or attached thread, that will cause us to loop again
			
			gen = syncTask.getGeneration();
			
			AttachedThread at;
			
			while ((at = attachedThreads.peek()) != null && at.gen - gen <= 0) // thread gen is <= sync gen 
			{
				// Any join forces another pass, since the joined thread may have queued tasks or
				// attached threads.
				again = true;
                if (!timeout) {
                    at.thread.join();
                }
                else {
                    remain = target - System.currentTimeMillis();
                    // With no time left the join is skipped and isAlive alone decides.
                    if (remain > 0) {
                        at.thread.join(remain);
                    }
                    if (at.thread.isAlive()) {
                        throw new TimeoutException();
                    }
                }
				attachedThreads.remove(at);
				taskThreads.remove(at.thread);
			}
		} while (again);
	}
	
	public boolean isEventThread() 
	{
	    Thread t = Thread.currentThread();
        
        if (t == eventThread) {
			return true;
		}
		
		return false;
	}

    public void addExecutorListener(ISystemExecutorListener listener) 
    {
        synchronized(executorListeners) {
            executorListeners.add(listener);
        }
    }

    public void removeExecutorListener(ISystemExecutorListener listener) 
    {
        synchronized(executorListeners) {
            executorListeners.remove(listener);
        }
    }
    
    /**
     * Runs under the listener lock, so adds and removes on other threads wait for the loop to
     * finish. A throwing listener is ignored and later listeners still run.
     */
    private void fireExecutorListeners(ISystemTask task, boolean finished)
    {
        synchronized(executorListeners) {
            for (ISystemExecutorListener l : executorListeners) {
                try {
                    if (!finished) { 
                        l.startedExecution(task);
                    }
                    else {
                        l.finishedExecution(task);
                    }
                }
                catch (Exception e) {
                    // Ignore exceptions in listeners
                }
            }
        }
    }
    
    private ISystemTask createListenerDecorator(final ISystemTask delegate) 
    {
        // Keeps the delegate's priority. Throwables are logged, not rethrown, and the finished
        // event fires even on failure. Listeners get the undecorated task.
        return new SystemTask(delegate.getPriority()) {
            public void run() {
                fireExecutorListeners(delegate, false);
                try {
                    delegate.run();
                }
                catch (Throwable t) {
                    SystemConsole.logSevere(t.getMessage(), new RuntimeException(t));
                }
                finally {
                    fireExecutorListeners(delegate, true);
                }
            }
        };
    }
	
    public static void addTaskIfNecessary(ISystemExecutor executor, ISystemTask task) 
    {
        if (executor.isEventThread()) {
            task.run();
        }
        else {
            executor.addTask(task);
        }
    }
    
    public static <T> T addTaskIfNecessary(ISystemExecutor executor, TaskPriority priority, Callable<T> task)
            throws Exception 
	{
		// On the event thread, waiting for the future would block the only thread that can run it,
		// so the call runs inline.
		if (executor.isEventThread()) {
			return task.call();
		}
		else {
			Future<T> future = executor.addTask(priority, task);
			try {
				return future.get();
			}
			catch (ExecutionException e) {
				Throwable c = e.getCause();
				// Exception causes are rethrown as they are; an Error cause stays wrapped.
				if (c instanceof Exception) {
					throw (Exception)c;
				}
				throw e;
			}
		}
	}
}
