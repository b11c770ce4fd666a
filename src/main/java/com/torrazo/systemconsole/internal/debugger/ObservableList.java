package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IObservableList;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An implementation of {@link IObservableList} which maintains a list of objects
 * of type {@code T}, where the objects have been extracted from a list of nodes.
 * 
 * @param <T>
 *            the type of the objects
 */
public class ObservableList<T> extends SystemObject implements IObservableList<T> {

   /**
    * key is the interface class looked up on every child node to produce the items of type T.
    */
   public ObservableList(final ISystemNode node, final Class<T> key) {
      super(node);
      this.key = key;
   }

   /**
    * Converts a list of nodes into a List of Objects of type T
    * 
    * @param nodes
    *           the nodes to convert
    * @return the interface of type {@code T} of each node, in the same order
    */
   protected List<T> itemsFromNodes(final List<ISystemNode> nodes) {
      // The result holds one entry per node, in node order. An empty node list gives an empty
      // list.
      final List<T> items = new ArrayList<T>(nodes.size());
      for (ISystemNode c : nodes) {
         items.add(c.getInterface(key));
      }
      return items;
   }

   @Override
   public void addListener(final IObservableList.IObserver<T> l) {
      // The node listener is created and registered only when the first observer is added. Later
      // observers share it.
      if (listeners == null) {
         listeners = new LinkedList<IObservableList.IObserver<T>>();
      }
      if (listeners.isEmpty()) {
         nodeListener = this.new NodeListener();
         node.addNodeListener(nodeListener);
      }
      listeners.add(l);
   }

   @Override
   public List<T> getItems() {
      List<T> items = itemsFromNodes(node.getChildren());
      return items;
   }

   @Override
   public void removeListener(final IObservableList.IObserver<T> l) {
      if (listeners != null) {
         listeners.remove(l);
         if (listeners.isEmpty()) {
            node.removeNodeListener(nodeListener);
         }
      }
   }

   /**
    * Intended for use by derived classes to notify the listeners, of the objects of type {@code T} which changed.
    * 
    * @param changed
    *           list of changed nodes
    */
   protected void notifyChangedNodes(final List<ISystemNode> changed) {
      List<T> items = itemsFromNodes(changed);
      notifyChanged(items);
   }

   /**
    * Intended for use by derived classes to notify the listeners, of the objects of type {@code T} which changed.
    * The notification runs on the event thread.
    * 
    * @param chgList
    *           list of objects which have changed, as of type {@code T}
    */
   protected void notifyChanged(final List<T> chgList) {
      if (listeners != null) {
         ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
         SystemTask chgTask = new SystemTask(TaskPriority.MUTATOR) {
            public void run() {
               // Observers are called while the lock on the listeners list is held.
               synchronized (listeners) {
                  for (IObservableList.IObserver<T> l : listeners) {
                     l.changed(chgList);
                  }
               }
            }
         };
         // Off the event thread, the task is queued with MUTATOR priority and runs later. On the
         // event thread, it runs at once, so observers see the change before this call returns.
         if (!exec.isEventThread()) {
            exec.addTask(chgTask);
         } else {
            chgTask.run();
         }
      }
   }

   /**
    * Listener class intended for listening to any changes to the list, i.e., {@code node.getChildren()}
    */
   class NodeListener implements ISystemNode.INodeListener {
      @Override
      public void childrenAdded(final ISystemNode node, final List<ISystemNode> added) {
         // Each batch of added nodes is converted once, and every observer receives the same list.
         if (listeners != null) {
            List<T> items = itemsFromNodes(added);
            for (IObservableList.IObserver<T> l : listeners) {
               l.added(items);
            }
         }
      }

      @Override
      public void childrenRemoved(final ISystemNode node, final List<ISystemNode> removed) {
         if (listeners != null) {
            List<T> items = itemsFromNodes(removed);
            for (IObservableList.IObserver<T> l : listeners) {
               l.removed(items);
            }
         }
      }
   }

   private ObservableList<T>.NodeListener nodeListener;
   private Class<T> key;
   private List<IObservableList.IObserver<T>> listeners;

}
