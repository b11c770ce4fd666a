package com.torrazo.systemconsole.internal.core;

/**
 * Priorities of system tasks; a task of higher priority runs first.
 */
public enum TaskPriority
{
   STARTUP(50), MUTATOR(40), SUPPLEMENTOR(30), VIEW(20), MISC(10);

   private final int priority;

   private TaskPriority(int priority)
   {
      this.priority = priority;
   }

   public int getPriority()
   {
      return priority;
   }
}
