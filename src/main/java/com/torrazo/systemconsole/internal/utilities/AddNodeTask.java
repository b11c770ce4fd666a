package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.util.List;

/**
 * MUTATOR task that appends the given nodes to the children of a parent node.
 */
public class AddNodeTask extends SystemTask
{
   private final ISystemNode parent;
   private final List<ISystemNode> children;

   public AddNodeTask(ISystemNode parent, List<ISystemNode> children)
   {
      super(TaskPriority.MUTATOR);
      this.parent = parent;
      this.children = children;
   }

   public void run()
   {
      parent.addChildren(-1, children);
   }
}
