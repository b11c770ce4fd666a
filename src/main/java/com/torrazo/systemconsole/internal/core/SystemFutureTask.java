/*
 * Gives a FutureTask a fixed TaskPriority, so a Callable can be queued as an ISystemTask and its
 * result read from the same object.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemTask;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SystemFutureTask<T> extends FutureTask<T> implements ISystemTask {

	private TaskPriority priority;
	
	public SystemFutureTask(TaskPriority priority, Callable<T> callable) 
	{
		super(callable);
		this.priority = priority;
	}

	public TaskPriority getPriority() 
	{
		return priority;
	}
}
