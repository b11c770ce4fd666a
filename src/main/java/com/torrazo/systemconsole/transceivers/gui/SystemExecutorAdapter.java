package com.torrazo.systemconsole.transceivers.gui;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

/**
 * This class works as an adapter for the {@link SystemExecutor} taking care of
 * the priority and of waiting for the result. The run methods are to be
 * implemented as anonymous subclasses of {@link SystemMutator} or
 * {@link SystemQuery} and are passed to the {@link #mutate(SystemMutator)} or
 * the {@link #query(SystemQuery, TaskPriority)} methods. Both queries and
 * mutations throw a {@link RuntimeException} if a {@link Exception} is raised
 * by the implementation.
 */
class SystemExecutorAdapter {

	/**
	 * Runs every query and mutation issued through this adapter. It is set once in the
	 * constructor.
	 */
	private ISystemExecutor exec;

    public SystemExecutorAdapter(ISystemExecutor exec) {
		this.exec = exec;
	}


	/**
     * A command that is executed on the {@link SystemExecutor} and mutates the
     * model.
     */
    interface SystemMutator {

        /**
         * Implement the logic for modifying the model. The mutator does not
         * return any value, by default the queries and command are not executed
         * on the event dispatcher, therefore updating of the UI should be done
         * in {@link java.awt.EventQueue#invokeLater(Runnable)}.
         * 
         * @throws Exception
         */
        public void mutate() throws Exception;
    }

    /**
     * A query that is executed on the {@link SystemExecutor} and returns data
     * to the calling thread. The query runs with the priority given to
     * {@link SystemExecutorAdapter#query(SystemQuery, TaskPriority)}.
     * 
     * @param <T>
     *            the type of the return value.
     */
    interface SystemQuery<T> {

        /**
         * Implement the logic for returning the model. The query should have no
         * side effects. By default the queries and command are not executed on
         * the event dispatcher, therefore updating of the UI should be done in
         * {@link java.awt.EventQueue#invokeLater(Runnable)}.
         * 
         * @throws Exception
         * 
         * @return the data retrieved from the model.
         */
        public T performQuery() throws Exception;
    }

    /**
	 * Execute a query on the SystemExecutor thread with the standard priority
	 * of {@link TaskPriority#MUTATOR}
	 * 
	 * @param query
	 *            the actual code to be executed.
	 * @return the return value of the {@link SystemQuery#performQuery()} method
	 */
	<T> T query(SystemQuery<T> query) {
		// Queries share the MUTATOR priority with mutations unless a priority is passed
		// explicitly.
		return query(query, TaskPriority.MUTATOR);
	}

	/**
	 * Execute a query on the SystemExecutor thread with the given priority.
	 * 
	 * @param query
	 *            the actual code to be executed.
	 * @param priority
	 *            the priority specifying when this query can be run.
	 * @return the return value of the {@link SystemQuery#performQuery()} method
	 */
	 <T> T query(final SystemQuery<T> query, TaskPriority priority) {
		// Receives the query's result. getInfo below waits for it, so the caller blocks until the
		// task has run.
		final SyncInfoRequest<T> info = new SyncInfoRequest<T>();
		SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<T>(priority, info) {
			@Override
			public T getRequest() throws Exception {
				return query.performQuery();
			}
		});
	
		try {
			return info.getInfo();
		} catch (Exception e) {
			// Any exception from getInfo, including one raised by the query, reaches the caller
			// wrapped in a RuntimeException, so callers need not declare checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Execute the mutate command on the SystemExecutor thread with the priority
	 * {@link TaskPriority#MUTATOR}.
	 * 
	 * @param r
	 *            the actual code to be executed.
	 */
	void mutate(final SystemMutator r) {
		// The Boolean only marks completion; the stored true is never read.
		final SyncInfoRequest<Boolean> info = new SyncInfoRequest<Boolean>();
		SystemExecutor.addTaskIfNecessary(exec, new SystemTask(TaskPriority.MUTATOR) {
			public void run() {
				try {
					// An exception from the mutation is handed to info instead of escaping on the
					// executor thread, so the waiting caller rethrows it.
					r.mutate();
					info.processInfo(true, null);
				} catch (Exception e) {
					info.processInfo(null, e);
				}
			}
		});
		try {
			// Called only to wait for completion and to surface a stored exception; its return
			// value is ignored.
			info.getInfo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
}
