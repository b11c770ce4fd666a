/*
 * Runs ISystemTask work on a single event thread, ordered by priority, then generation, then
 * submission order. The constructor queues a STARTUP task that blocks the thread on startLatch
 * until start() counts it down, so tasks added before that are held. Wait calls queue a sync task
 * with a fresh odd generation, while ordinary tasks inherit the generation of the task thread that
 * submits them, or else take the current counter. Threads attached from inside a task keep that
 * generation, and waitForCurrentTasksToComplete joins them and repeats until no attached thread at
 * or below the reached generation is left. Listeners are notified around every task passed to
 * addTask(ISystemTask).
 */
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

public class SystemExecutor implements ISystemExecutor, IObservableExecutor {

	public SystemExecutor(String name) {
		this.name = name;
		TaskComparator comparator = new TaskComparator();
		SimpleThreadFactory factory = new SimpleThreadFactory(name + " Event Queue");
		// One worker thread; 100 is only the initial capacity of the growable
		// PriorityBlockingQueue, and TaskComparator casts entries, so only ComparableTask objects
		// may be queued.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(100, comparator), factory);
		ISystemTask pause = new SystemTask(TaskPriority.STARTUP) { public void run() {
			try {
				startLatch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}};
		// Executing the pause task makes the pool create its thread at once, which is what lets
		// the next line read it from the factory.
		executor.execute(createComparableTask(pause, -1 , true));
		eventThread = factory.getLastCreatedThread();
	}
	
	public static ExecutorService newSingleThreadExecutor(String name) {
		return newPooledExecutor(name, 1);
	}

	public static ExecutorService newPooledExecutor(String name, int poolSize) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize, 0, 
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new SimpleThreadFactory(name));
		return pool;
	}
	
	
	public void start(boolean block) throws Exception {
		Logger logger = Logger.getLogger("com.torrazo.debug.core");
		logger.fine("Starting event queue: " + name);
		// Releasing the latch lets the pause task return so the queued tasks can run.
		startLatch.countDown();
		if (block) {
			// Waits with a sync task of STARTUP priority, so it returns once the tasks ordered
			// ahead of that task have run.
			waitForCurrentTasksToComplete(TaskPriority.STARTUP);
			logger.fine("Initialization tasks complete for " + name);
		}
	}
	
	public void stop() {
		Logger logger = Logger.getLogger("com.torrazo.debug.core");
		// Queued tasks still run, but later addTask calls are rejected by the pool's default
		// handler, which throws RejectedExecutionException.
		executor.shutdown();
		logger.info("Stopped debug service: " + getClass().getName());
	}
	
	public void execute(final Runnable command) {
		addTask(new SystemTask(TaskPriority.MISC) { public void run() { command.run(); } });
	}
	
	public <T> Future<T> addTask(TaskPriority priority, Callable<T> task) {
		// The same object is queued and returned as the Future, so the future completes when the
		// event thread runs it.
		SystemFutureTask<T> sysTask = new SystemFutureTask<T>(priority, task);
		addTask(sysTask);
		return sysTask;
	}

	public void addTask(ISystemTask task) {
		executor.execute(createComparableTask(createListenerDecorator(task), -1, false));
	}
	
	ComparableTask createComparableTask(ISystemTask task, int gen, boolean sync) {
		// A positive gen is used as given. Otherwise a generation is chosen here: the counter
		// starts at 0, so the first sync task gets 1 and the counter becomes 2, and the next gets
		// 3 and leaves 4. An ordinary task submitted from outside any task thread then takes 2,
		// which sorts after sync 1 and before sync 3 at equal priority.
		if (gen <= 0) {
			if (sync) {
				gen = currentGeneration.getAndAdd(2) + 1;
			} else {
				// Tasks submitted from inside a running task or attached thread share that
				// generation, so a wait counts them as part of the current work.
				Integer threadGen = taskThreads.get(Thread.currentThread());
				if (threadGen != null)
					gen = threadGen;
				else 
					gen = currentGeneration.get();
			}
		}
		return new ComparableTask(task, gen, sync);
	}
	
	class ComparableTask implements ISystemTask {

		ComparableTask(ISystemTask task, int gen, boolean internal) {
			delegate = task;
			priority = task.getPriority();
			generation = gen;
			serial = nextSerial.incrementAndGet();
		}
		
		@Override
		public void run() {
			Thread currentThread = Thread.currentThread();
			try {
				// Add the thread info so any new threads attached from this task
				// know what generation they are created under.
				taskThreads.put(currentThread, generation);
				delegate.run();
			} finally {
				// Removed in finally so that the pooled thread does not carry this generation into
				// the next task, even if the task throws.
				taskThreads.remove(currentThread);
			}
		}

		public TaskPriority getPriority() {
			return priority;
		}

		public int getGeneration() {return generation;}
		
		public long getSerial() {return serial;}
		
		private final ISystemTask delegate;
		private final TaskPriority priority;
		private final int generation;
		private final long serial;
	}

	static class TaskComparator implements Comparator<Runnable>, Serializable {
		public int compare(Runnable t1, Runnable t2) {
			ComparableTask task1 = (ComparableTask)t1;
			ComparableTask task2 = (ComparableTask)t2;
			// A higher getPriority() value sorts first.
			int rc = task2.priority.getPriority() - task1.priority.getPriority();
			if (rc != 0) return rc;
			
			/*
			 * By generation
			 */
			rc = task1.generation - task2.generation;
			if (rc != 0) return rc;
			
			/*
			 * FIFO order
			 */
			return (task1.serial - task2.serial) > 0 ?  1 : -1;
		}
	}

	public void attachThread(Thread thread) {
		// The thread must be attached before it starts, and from a thread registered in
		// taskThreads.
		if (thread.isAlive()) throw new IllegalThreadStateException("Thread must be attached before it is started");
		
		Integer threadGen = taskThreads.get(Thread.currentThread());
		if (threadGen == null) throw new IllegalThreadStateException("Thread must be attached from a task or attached thread");
		
		attachedThreads.add(new AttachedThread(threadGen, thread));
		// Adding it to the task thread map prevents us from creating *another*
		// separate generation by creating a new thread from the attached one. 
		taskThreads.put(thread, threadGen);
	}

	static class AttachedThread implements Comparable<AttachedThread> {
		public AttachedThread(int threadGen, Thread thread) {
			this.gen = threadGen;
			this.thread = thread;
		}
		final int gen;
		final Thread thread;
		@Override
		public int compareTo(AttachedThread o) {
			// Ascending generation, so the queue head is the attached thread with the lowest
			// generation.
			return gen - o.gen;
		}
	}
	
	public void waitForCurrentTasksToComplete() throws InterruptedException {
		waitForCurrentTasksToComplete(TaskPriority.MISC);
	}

	private void waitForCurrentTasksToComplete(TaskPriority priority) throws InterruptedException {
		try {
			waitForCurrentTasksToComplete(priority, false, 0);
		} catch (TimeoutException e) {
			// Can't happen
		}
	}
	
	public void waitForCurrentTasksToComplete(long ms) throws InterruptedException {
		try {
			waitForCurrentTasksToComplete(TaskPriority.MISC, ms > 0, ms);
		} catch (TimeoutException e) {
		}
	}

	public void waitForCurrentTasksToComplete(TaskPriority priority, long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		waitForCurrentTasksToComplete(priority, true, unit.toMillis(timeout));
	}

	private void waitForCurrentTasksToComplete(TaskPriority priority, boolean timeout, long ms) throws InterruptedException, TimeoutException {
		if (priority == null) throw new NullPointerException();
		
		// Blocking here would deadlock, because the sync task could only run on this same thread.
		if (isEventThread())
			throw new IllegalThreadStateException("Can't wait for tasks to complete on executor thread");

		if (executor.isShutdown()) {
			// After shutdown the method only waits for termination; with no timeout the wait is
			// Integer.MAX_VALUE milliseconds.
			executor.awaitTermination(timeout ? ms : Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
			return;
		}
		long target = System.currentTimeMillis() + ms;
		
		// The first pass creates a new generation; later passes reuse it, so repeats wait at the
		// same point in the ordering.
		int gen = -1;
		boolean again;
		do {
			again = false;
			final CountDownLatch latch = new CountDownLatch(1);
			SystemTask synchronizationTask = new SystemTask(priority) { public void run() { latch.countDown(); } };
			
			// Create a new generation for the task, or use the existing generations
			// if we are already iterating.
			ComparableTask syncTask = createComparableTask(synchronizationTask, gen, true);
			executor.execute(syncTask);
			if (!timeout)
				latch.await();
			else {
				long remain = target - System.currentTimeMillis();
				// A deadline that has already passed throws at once, without waiting.
				if (remain < 0 || !latch.await(remain, TimeUnit.MILLISECONDS))
					throw new TimeoutException();
			}
	
			// Our task has run.
			gen = syncTask.getGeneration();
			
			// Wait for any attached threads in generations up to gen
			AttachedThread attached;
			while ((attached = attachedThreads.peek()) != null) {
				// The queue head has the lowest generation, so once the head is newer than gen
				// every remaining entry is too. For example, after reaching gen 3 a thread of gen
				// 2 is joined, while one of gen 4 ends the loop.
				if (attached.gen - gen > 0) break;
				// Joined threads may have queued tasks under their inherited generation that sort
				// before a new sync task, so the outer loop runs another sync task.
				again = true;
				if (!timeout) {
					attached.thread.join();
				} else {
					long remain = target - System.currentTimeMillis();
					if (remain > 0)
						attached.thread.join(remain);
					if (attached.thread.isAlive())
						throw new TimeoutException();
				}
				attachedThreads.remove(attached);
				taskThreads.remove(attached.thread);
			}
		} while(again);
	}
	
	public boolean isEventThread() {
		Thread current = Thread.currentThread();
		return current == eventThread;
	}

	public void addExecutorListener(ISystemExecutorListener listener) {
		synchronized(executorListeners) {
			executorListeners.add(listener);
		}
	}
	
	public void removeExecutorListener(ISystemExecutorListener listener) {
		synchronized(executorListeners) {
			executorListeners.remove(listener);
		}
	}

	/**
	 * Listener exceptions are ignored so that one listener cannot stop the others or the task. The
	 * lock keeps add and remove from overlapping the iteration.
	 */
	private void fireExecutorListeners(ISystemTask task, boolean finished) {
		synchronized(executorListeners) {
			for (ISystemExecutorListener listener: executorListeners) {
				try {
					if (!finished)
						listener.startedExecution(task);
					else
						listener.finishedExecution(task);
				} catch (Exception e) {
					// ignore this
				}
			}
		}
	}
	
	private ISystemTask createListenerDecorator(final ISystemTask delegate) {
		// The wrapper keeps the delegate's priority so that queue order is unchanged. Throwables
		// are logged because an escaping one would end the pool's worker, and its replacement
		// thread would not match eventThread.
		return new SystemTask(delegate.getPriority()) { public void run() {
			fireExecutorListeners(delegate, false);
			try {
				delegate.run();
			} catch (Throwable t) {
				SystemConsole.logSevere(t.getMessage(), new RuntimeException(t));
			} finally {
				fireExecutorListeners(delegate, true);
			}
		}};
	}
	
	/**
	 * On the event thread the task runs inline; any other thread queues it.
	 */
	public static void addTaskIfNecessary(ISystemExecutor executor, ISystemTask task) {
		if (executor.isEventThread())
			task.run();
		else
			executor.addTask(task);
	}
	
	public static <T> T addTaskIfNecessary(ISystemExecutor executor, TaskPriority priority, Callable<T> task) throws Exception {
		// Waiting on the future from the event thread would block the only thread able to run the
		// task, so the task is called directly there.
		if (executor.isEventThread())
			return task.call();
		else {
			Future<T> future = executor.addTask(priority, task);
			try {
				return future.get();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// Exception causes are rethrown unwrapped; an Error cause stays wrapped in the
				// ExecutionException.
				if (cause instanceof Exception)
					throw (Exception)cause;
				throw e;
			}
		}
	}
	
	private static class SimpleThreadFactory implements ThreadFactory {
		SimpleThreadFactory(String name) {
			this.name = name;
		}
		
		public Thread newThread(Runnable r) {
			lastThread = new Thread(r, name);
			// The first thread gets the bare name and later ones get " 1", " 2" and so on.
			if (count > 0) {
				lastThread.setName(name + " " + count);
			}
			count++;
			return lastThread;
		}
		
		public Thread getLastCreatedThread() {
			return lastThread;
		}
		
		private int count = 0;
		private String name;
		private Thread lastThread;
	}
	
	private final String name;
	private final ThreadPoolExecutor executor;
	private final Thread eventThread;

	private final CountDownLatch startLatch = new CountDownLatch(1);
	/**
	 * Only sync tasks advance the counter, in steps of 2, so sync generations are odd.
	 */
	private final AtomicInteger currentGeneration = new AtomicInteger();
	private final AtomicLong nextSerial = new AtomicLong();
	
	// Maps task threads and attached threads to their generation. Allows new attached threads
	// to inherit the generation of the *task* that created them. 
	private final Map<Thread, Integer> taskThreads = new ConcurrentHashMap<Thread, Integer>();
	private final Queue<AttachedThread> attachedThreads = new PriorityBlockingQueue<AttachedThread>();

	/**
	 * Guarded by its own monitor in the add, remove and fire methods.
	 */
	private final List<ISystemExecutorListener> executorListeners = new ArrayList<ISystemExecutorListener>();
}
