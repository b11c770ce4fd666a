package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemTask;

/**
 * Base class of tasks given to the system executor.
 */
public abstract class SystemTask
   implements ISystemTask
{
   private final TaskPriority priority;

   public SystemTask(TaskPriority priority)
   {
      this.priority = priority;
   }

   public TaskPriority getPriority()
   {
      return priority;
   }
}
