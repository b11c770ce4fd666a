package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

/**
 * Helper class to minimise the effort required to correctly write
 * thread-safe code that uses the System Console API.
 * 
 * Application code should perform all mutations of the visible
 * system state (ie. all add/remove calls) and queries based on
 * system state (ie. enumerations) from within the System Console
 * event queue.
 * 
 * Existing code, however, often tends to perform these calls
 * from multiple thread contexts, with the implicit assumption
 * that only one thread will be interacting with the System Console
 * API at a time.  To aid in migrating this code into using
 * correct thread-safe access to the System Console, this class
 * can be used.
 * 
 * These helper classes allow API code to be run in a thread-safe
 * manner in a simple (and inefficient) manner without requiring
 * any changes to the flow of existing code.  However performance
 * when integrating with multiple other threads will suffer
 * as each operation will cause at least one thread context
 * switch.
 */
public class SystemExecutorAdapter {
	private ISystemExecutor exec;
	public SystemExecutorAdapter(ISystemExecutor exec) {
		this.exec = exec;
	}
	
	/**
	 * This interface is used to describe a query that will be
	 * executed on the System Console event queue.  The return
	 * result and any exceptions thrown be propagated back to
	 * the originating thread.
	 */
	public interface SystemQuery<T> {
		public T performQuery() throws Exception;
	}
	
	/**
	 * This interface is used to describe an atomic mutation that
	 * will be executed on the System Console event queue.  No
	 * return result will be propagated back to the originating
	 * thread, but any exceptions thrown will be propagated.
	 */
	public interface SystemMutator {
		public void mutate() throws Exception;
	}
	
	/**
	 * Runs the specified query on the System Console event queue,
	 * returning the result to the caller and waiting for the event
	 * to complete.  Any exceptions will be propagated back to
	 * the calling thread.  Runs the query with the MUTATOR priority.
	 */
	public <T> T query(final SystemQuery<T> query) {
		return query(query, TaskPriority.MUTATOR);
	}
	
	/**
	 * Runs the specified query on the System Console event queue with
	 * the specified priority.
	 */
	<T> T query(final SystemQuery<T> query, TaskPriority priority) {
		// Package-private, so code outside this package always gets MUTATOR priority through the
		// public overload.
		SyncInfoRequest<T> info = new SyncInfoRequest<T>();
		// The task hands its result or exception to info, and getInfo below waits for it, so the
		// caller sees the query's outcome as if it had run on its own thread.
		SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<T>(priority,info) {
			@Override
			public T getRequest() throws Exception {
				return query.performQuery();
			}
        });
		
        try {
			return info.getInfo();
		} catch (Exception e) {
			// Checked exceptions from the query are wrapped in RuntimeException, so callers need
			// no throws clause. The original exception stays available as the cause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Runs the specified mutation on the System Console event queue.
	 * Waits for the mutation to occur before returning to the caller.
	 * Any exceptions thrown will be propagated to the caller.  Runs the
	 * mutation with the MUTATOR priority.
	 */
	public void mutate(final SystemMutator mutator) {
		// The Boolean only signals completion and is thrown away. Nothing from the mutation is
		// returned.
		final SyncInfoRequest<Boolean> info = new SyncInfoRequest<Boolean>();
		
		SystemExecutor.addTaskIfNecessary(exec, new SystemTask(TaskPriority.MUTATOR) {
			@Override
			public void run() {
				try {
					mutator.mutate();
					// processInfo must be reached on both the success and failure paths, or the
					// caller waiting in getInfo would not be released.
					info.processInfo(true,null);
				} catch (Exception e) {
					info.processInfo(null,e);
				}
			}		
        });
		
        try {
			info.getInfo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Runs the requested mutation on the System Console event queue.
	 * Does not wait for the mutation to complete.
	 * If an exception is thrown here then it is logged.
	 */
	public void mutateLater(final SystemMutator mutator) {
		// Queued with addTask and not waited for, so no caller is there to receive an exception. A
		// failure can only be logged.
		exec.addTask(new SystemTask(TaskPriority.MUTATOR) {
			@Override
			public void run() {
				try {
					mutator.mutate();
				} catch (Exception e) {
					SystemConsole.logSevere("failed to apply change inside the System Console event queue." + e.getMessage(), e);
				}
			}		
        });
	}
}
