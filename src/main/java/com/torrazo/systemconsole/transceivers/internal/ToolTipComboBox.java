/*
 * Combo box whose tooltip shows the selected item's text, while its list renderer gives each popup
 * entry its own text as tooltip. Registering with ToolTipManager is needed because neither tooltip
 * is set through setToolTipText.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.ToolTipManager;

public class ToolTipComboBox extends JComboBox {

   public ToolTipComboBox() {
      super();
      ToolTipManager.sharedInstance().registerComponent(this);
      this.setRenderer(new DefaultListCellRenderer() {
    	  @Override
    	public String getToolTipText(MouseEvent event) {
    		return this.getText();
    	}
      });
   }

   @Override
   public String getToolTipText(MouseEvent event) {
      Object selected = this.getSelectedItem();
      // no tooltip when nothing is selected
      return selected == null ? null : selected.toString();
   }
}
