/*
 * Passes property changes to queuedPropertyChange only while the component is showing. While it is
 * hidden, the listener keeps the latest event per property name and starts a repeating 100 ms
 * Swing timer. That timer flushes the held events once the component appears. A change that
 * arrives while visible first flushes any pending events, so held events come before it. Flushed
 * events come in HashMap order, not arrival order.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

public abstract class QueuedPropertyChangeListener implements PropertyChangeListener
{
   public QueuedPropertyChangeListener(Component component)
   {
      this.component = component;
      this.eventMap = new HashMap<String, PropertyChangeEvent>();
      this.timer = new Timer(100, new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            if (QueuedPropertyChangeListener.this.component.isShowing())
            {
               dumpEvents();
            }
         }
      });
   }
   
   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      if (component.isShowing())
      {
         dumpEvents();
         queuedPropertyChange(evt);
      }
      else
      {
         eventMap.put(evt.getPropertyName(), evt);
         timer.start();
      }
   }
   
   abstract void queuedPropertyChange(PropertyChangeEvent evt);
   
   private void dumpEvents()
   {
      // Stopping the timer first ends polling; the next event that arrives while hidden restarts
      // it.
      timer.stop();      
      for (PropertyChangeEvent evt : eventMap.values())
      {
         queuedPropertyChange(evt);
      }      
      eventMap.clear();
   }
      
   final Map<String, PropertyChangeEvent> eventMap;
   final Component component;
   final Timer timer;
}
