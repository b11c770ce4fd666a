package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.internal.core.TaskPriority;

/**
 * A unit of work run by the ISystemExecutor; tasks of higher priority run first.
 */
public interface ISystemTask
   extends Runnable
{
   public TaskPriority getPriority();
}
