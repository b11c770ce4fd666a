/*
 * Hosts an eye monitor tool in the desktop editor's center dock, built either from a debug link or
 * from a single receiver channel. Initialization reads the channel number from whichever source
 * was given, creates the sweep controller around a fresh model, and then builds the panel that
 * shares both. getComponent returns null until initialize has run. Closing asks for confirmation
 * only while the controller reports a sweep in progress.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class EyeMonitorGui extends AbstractDesktopEditorTool<ISystemConsole>
{
	@Override
	/**
	While a sweep is running, asks user to confirm whether the window should be closed before closing it. 
	*/		
	public boolean toolClosing()
	{
		// Starts at 0, the Yes index, so closing goes ahead when no sweep runs or when the sweep
		// check throws, as it does before initialize has set asc.
		int choice = 0;
		try
		{
			if (asc.isSweeping())
		    {
				Object[] options = {TransceiverStrings.YES.toString(),TransceiverStrings.NO.toString()};
				 // Returns the index of the chosen option (0 for Yes, 1 for No, with No
				 // preselected) or -1 if the dialog is dismissed, so only Yes allows closing.
				 choice = JOptionPane.showOptionDialog(getComponent().getRootPane(), 
						 TransceiverStrings.EYE_MONITOR_CLOSE_DIALOG.toString(), 
						 TransceiverStrings.WINDOW_CLOSE_DIALOG_TITLE.toString(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		boolean ret;
		if(choice == 0)
			ret = true;
		else ret = false;
		return ret;
	}
	
   private EyeMonitorPanel eyeGui = null;
   private ITransceiverDebugLink link = null;
   private AutoSweepControllerEyeMonitor asc = null;
   /**
    * Set only by the receiver constructor, and used by initialize whenever link is null.
    */
   private ITransceiverChannelRX receiver;
   private boolean isRemovable;

   public EyeMonitorGui(String name, ITransceiverDebugLink link, boolean isRemovable)
   {
      super(name);
      this.link = link;
      this.isRemovable = isRemovable;
   }
   
   public EyeMonitorGui(String name, ITransceiverChannelRX receiver, boolean isRemovable)
   {
      super(name);
      this.receiver = receiver;
      this.isRemovable = isRemovable;
   }

   @Override
   public JComponent getComponent()
   {
      return eyeGui;
   }

   @Override
   public void initialize(IEditor<ISystemConsole> editor)
   {
      super.initialize(editor);
      EyeMonitorModel panelDataModel = new EyeMonitorModel();
      // Stays 0 if reading the channel number fails; the exception is printed and setup continues.
      int channelNumber = 0;
      // Each constructor sets only one source, so this branch decides between the link and the
      // receiver.
      if (link != null)
      {
         try
         {
            channelNumber = link.getTransceiverDebugRX().getGXBChannelNumber();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         
         asc = new AutoSweepControllerEyeMonitor(link, panelDataModel, this);
      }
      else
      {
         try
         {
            channelNumber = receiver.getGXBChannelNumber();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         
         asc = new AutoSweepControllerEyeMonitor(receiver, panelDataModel, this);
      }
      // Built last because it needs the controller and channel number from above; it gets the same
      // model instance the controller was given.
      eyeGui = new EyeMonitorPanel(getModel(), panelDataModel, asc, channelNumber, isRemovable);
   }

   @Override
   public IDesktopEditor.DockArea getPreferredDockArea()
   {
      return IDesktopEditor.DockArea.CENTER;
   }
}
