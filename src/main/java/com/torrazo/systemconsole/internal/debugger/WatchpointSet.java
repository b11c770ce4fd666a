/*
 * Keeps a list of watchpoints as child nodes of a system node. Each add method builds an inner
 * Watchpoint, whose node takes its name from a static counter, and inserts it at index 0, so the
 * newest watchpoint comes first. The Watchpoint setters store the new value and then pass that one
 * watchpoint to notifyChanged, so the list's observers learn of every edit. The constructors set
 * fields directly and send no notification.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IThread;
import com.torrazo.systemconsole.debugger.IWatchpoint;
import com.torrazo.systemconsole.debugger.IWatchpointSet;
import com.torrazo.systemconsole.internal.debugger.ObservableList;
import com.torrazo.systemconsole.internal.core.SystemNode;

import java.util.Collections;
import java.util.List;

public class WatchpointSet extends ObservableList<IWatchpoint> implements IWatchpointSet
{
   public WatchpointSet(ISystemNode node)
   {
      super(node,IWatchpoint.class);
   }

   public IWatchpoint addWatchpoint()
   {
      IWatchpoint wp = new Watchpoint();
      // Index 0 puts the new watchpoint ahead of the existing ones.
      node.addChildren(0, Collections.singletonList(wp.getNode()));
      return wp;
   }

   public IWatchpoint addWatchpointAtAddress(IWatchpoint.AccessType type,
                                             IAddress addr,
                                             int size) {
      IWatchpoint wp = new Watchpoint(type,addr,size);
      node.addChildren(0, Collections.singletonList(wp.getNode()));
      return wp;
   }
   
   public IWatchpoint addWatchpointAtExpression(IWatchpoint.AccessType type, String expr) {
      IWatchpoint wp = new Watchpoint(type,expr);
      node.addChildren(0, Collections.singletonList(wp.getNode()));
      return wp;
   }

   public void removeWatchpoint(IWatchpoint b)
   {
      // Removal goes by the watchpoint's node, the same node that was added.
      node.removeChildren(Collections.singletonList(b.getNode()));
   }
   
   protected void notifyChanged(IWatchpoint bp)
   {
      super.notifyChanged(Collections.singletonList(bp));
   }
   
   protected ISystemNode createSystemNode() {
      // watchNumber is static, so names are unique across all WatchpointSet instances and are not
      // reused after removal; post-increment makes the first name "0", then "1", and so on.
      return new SystemNode(Integer.toString(watchNumber++));
   }
   
   /**
    * Inner class so its constructors can call the enclosing set's createSystemNode and its setters
    * can reach the set's notifyChanged.
    */
   class Watchpoint extends Accesspoint implements IWatchpoint
   {
      /**
       * Leaves size 0, expression null and access type READWRITE.
       */
      Watchpoint() {
         super(createSystemNode());
      }

      Watchpoint(IWatchpoint.AccessType type, IAddress addr, int len) {
         super(createSystemNode());
         // Calls the superclass setAddress rather than the override, so no change is announced
         // while the watchpoint is being built.
         super.setAddress(addr);
         size = len;
         accessType= type;
      }

      /**
       * An expression-based watchpoint keeps size 0 and sets no address.
       */
      Watchpoint(IWatchpoint.AccessType type, String expr) {
         super(createSystemNode());
         expression = expr;
         accessType = type;
      }

      @Override
      protected void unbind() {
         // TBD
      }

      @Override
      public void setEnabled(boolean enabled, IInfoRequest<IWatchpoint> receiver) throws Exception
      {
         throw new Exception("TBD");
      }
      
      @Override
      public IWatchpoint.AccessType getAccessType()
      {
         return accessType;
      }
      
      @Override
      public String getExpression()
      {
         return expression;
      }

      @Override
      public int getSize()
      {
         return size;
      }

      @Override
      public void setAccessType(IWatchpoint.AccessType type)
      {
         accessType = type;
         // Each setter updates its field first so observers see the new value when they are
         // notified.
         notifyChanged(this);
      }

      @Override
      public void setExpression(String expr)
      {
         expression = expr;
         notifyChanged(this);
      }

      @Override
      public void setSize(int size)
      {
         this.size = size;
         notifyChanged(this);
      }

      @Override
      public void setAddress(IAddress addr) {
         super.setAddress(addr);
         notifyChanged(this);
      }

      @Override
      public void setHardware(boolean hardware) {
         super.setHardware(hardware);
         notifyChanged(this);
      }

      @Override
      public void setTemporary(boolean temporary) {
         super.setTemporary(temporary);
         notifyChanged(this);
      }

      @Override
      public void setThreads(List<IThread> threads) {
         super.setThreads(threads);
         notifyChanged(this);
      }

      /**
       * READWRITE is the default unless a constructor passes another type.
       */
      private IWatchpoint.AccessType accessType = IWatchpoint.AccessType.READWRITE;
      private String expression;
      private int size;
   }

   private static int watchNumber = 0;

}
