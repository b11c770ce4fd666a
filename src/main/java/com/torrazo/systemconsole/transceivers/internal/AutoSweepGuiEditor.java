/*
 * A desktop editor tool that hosts an AutoSweepGui for one channel, built either from a debug link
 * or from a bare receiver. initialize creates the controller and the panel, so getComponent
 * returns null before it runs. Closing asks for confirmation while a sweep is running.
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

public class AutoSweepGuiEditor extends AbstractDesktopEditorTool<ISystemConsole> {

	/**
	 * Stays null until initialize builds the panel without an exception.
	 */
	private AutoSweepGui gui = null;
	private ITransceiverDebugLink link = null;
	private ITransceiverChannelRX receiver = null;
	private AutoSweepControllerPMAAnalog asc = null;
	private boolean isRemovable;

	
    public JComponent getComponent() 
	{
		return gui;
	}

	@Override
	public void initialize(IEditor<ISystemConsole> editor) {
		super.initialize(editor);
		// A link takes precedence over a receiver. The receiver constructor leaves isRemovable
		// false, so those views are never removable.
		if (link != null)
		{
			asc = new AutoSweepControllerPMAAnalog(link, this);
	    	try {
	    		gui = new AutoSweepGui(this.getModel(), asc, link.getTransceiverDebugRX().getGXBChannelNumber(), isRemovable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(receiver != null)
		{
			asc = new AutoSweepControllerPMAAnalog(receiver, this);
	    	try {
	    		gui = new AutoSweepGui(this.getModel(), asc, receiver.getGXBChannelNumber(), isRemovable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    public AutoSweepGuiEditor(String name, ITransceiverDebugLink link, boolean isRemovable) {
		super(name);
		this.link = link;
		this.isRemovable = isRemovable;
	}
	
	public AutoSweepGuiEditor(String name, ITransceiverChannelRX receiver) {
		super(name);
		this.receiver = receiver;
	}

	@Override
	public IDesktopEditor.DockArea getPreferredDockArea() {
		return IDesktopEditor.DockArea.CENTER;
	}
	
	@Override
	public boolean toolClosing() {
		// Defaults to yes, so closing proceeds when no sweep runs or when the running check
		// throws.
		int choice = JOptionPane.YES_OPTION;
		try {
			if (gui.isRunning()) {
				Object[] options = { TransceiverStrings.YES.toString(), TransceiverStrings.NO.toString() };

				// The options are in Yes, No order, so picking Yes returns index 0, which equals
				// YES_OPTION. No (index 1) is the default, and closing the dialog returns
				// CLOSED_OPTION; either of these cancels the close.
				choice = JOptionPane.showOptionDialog(getComponent().getRootPane(), 
						TransceiverStrings.AUTO_SWEEP_CLOSE_DIALOG.toString(),
						TransceiverStrings.WINDOW_CLOSE_DIALOG_TITLE.toString(),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean ret;
		
		if (choice == JOptionPane.YES_OPTION)
			ret = true;
		else
			ret = false;
		
		return ret;
	}

}
