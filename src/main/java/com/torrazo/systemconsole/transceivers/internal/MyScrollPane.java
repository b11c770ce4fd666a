/*
 * Borderless scroll pane whose vertical scroll bar moves 16 pixels per unit step.
 */
package com.torrazo.systemconsole.transceivers.internal;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

class MyScrollPane extends JScrollPane
{
   MyScrollPane()
   {
      super();
      this.getVerticalScrollBar().setUnitIncrement(16);
      this.setBorder(BorderFactory.createEmptyBorder());
   }
}
