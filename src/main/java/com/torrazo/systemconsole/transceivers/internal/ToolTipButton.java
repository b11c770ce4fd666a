/*
 * Button whose tooltip text is fixed at construction from a TransceiverStrings value. Because the
 * text comes from overriding getToolTipText rather than from setToolTipText, each constructor
 * registers the button with the shared ToolTipManager itself; without that registration the
 * tooltip would never show.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.ToolTipManager;

public class ToolTipButton extends JButton {

   private final String     tooltipText;

   public ToolTipButton(TransceiverStrings tooltipText) {
      ToolTipManager.sharedInstance().registerComponent(this);
      this.tooltipText = tooltipText.toString();
   }

   public ToolTipButton(TransceiverStrings tooltipText, ImageIcon icon) {
	   super(icon);
	     ToolTipManager.sharedInstance().registerComponent(this);
	      this.tooltipText = tooltipText.toString();
   }
   
   public ToolTipButton(String text, TransceiverStrings tooltipText) {
      super(text);
      ToolTipManager.sharedInstance().registerComponent(this);
      this.tooltipText = tooltipText.toString();
   }

   @Override
   public String getToolTipText(MouseEvent event) {
      return tooltipText;
   }
}
