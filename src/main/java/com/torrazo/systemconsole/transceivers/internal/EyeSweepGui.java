/*
 * Hosts the eye-sweep panel as a desktop editor tool, built either from a debug link with its
 * transmit and receive channels or from a receiver alone. initialize creates the data model using
 * the receiver's data rate, or 0 without a receiver. It also creates a RunLengthController shared
 * by both sweep controllers, and the PMA analog controller. The eye-monitor controller is created
 * only when the hardware reports an eye viewer. All of these go into a new EyeSweepPanel, so
 * getComponent and setTestMode rely on initialize having run. On close, the user is asked for
 * confirmation while a sweep is running.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class EyeSweepGui extends AbstractDesktopEditorTool<ISystemConsole>
{
	private EyeSweepPanel					eyeSweepPanel		= null;
	private ITransceiverDebugLink			link				= null;
	private AutoSweepControllerPMAAnalog	autoSweepController	= null;
	private AutoSweepControllerEyeMonitor	eyeQController		= null;
	private ITransceiverChannelTX			transmitter;
	private ITransceiverChannelRX			receiver;
	private RunLengthController				rlc;
	private boolean							isRemovable;

	/**
	 * Constructor that takes a link debug object
	 * 
	 * @param link
	 * @param channelTx
	 * @param channelRx
	 */
	public EyeSweepGui(String name, ITransceiverDebugLink link, ITransceiverChannelTX channelTx, ITransceiverChannelRX channelRx, boolean isRemovable)
	{
		super(name);
		this.link = link;
		this.transmitter = channelTx;
		this.receiver = channelRx;
		this.isRemovable = isRemovable;
	}

	/**
	 * Constructor that takes a receiver debug object
	 * 
	 * @param receiver
	 */
	public EyeSweepGui(String name, ITransceiverChannelRX receiver, boolean isRemovable)
	{
		super(name);
		this.receiver = receiver;
		this.isRemovable = isRemovable;
	}

	@Override
	public JComponent getComponent()
	{
		return eyeSweepPanel;
	}

	@Override
	public void initialize(IEditor<ISystemConsole> editor)
	{
		super.initialize(editor);

		double dataRate = 0;
		//get the data rate for the receiver
		if (receiver != null)
		{
			// The data rate stays 0 when there is no receiver, for example when the link was null
			// and no receiver was given.
			dataRate = receiver.getFrequencyRatioManager().getDataRateValue();
		}

		EyeMonitorModel panelDataModel = new EyeMonitorModel(dataRate);
		
		rlc = new RunLengthController();

		// A link takes precedence over a bare receiver. With neither present, both controllers
		// stay null and are passed to the panel as null.
		if (link != null)
		{
			autoSweepController = new AutoSweepControllerPMAAnalog(link, this, rlc);
			// If the eye-viewer query fails, the error is printed and eyeQController stays null,
			// but the panel is still built.
			try
			{
				if (link.getTransceiverDebugRX().hasEyeViewer()) {
					eyeQController = new AutoSweepControllerEyeMonitor(link, panelDataModel, this, rlc);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (receiver != null)
		{
			autoSweepController = new AutoSweepControllerPMAAnalog(receiver, this, rlc);
			try
			{
				if (receiver.hasEyeViewer()){
					eyeQController = new AutoSweepControllerEyeMonitor(receiver, panelDataModel, this, rlc);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		eyeSweepPanel = new EyeSweepPanel(getModel(), autoSweepController, eyeQController, link, transmitter, receiver, rlc, isRemovable);
	}

	@Override
	public IDesktopEditor.DockArea getPreferredDockArea()
	{
		return IDesktopEditor.DockArea.CENTER;
	}

	@Override
	public boolean toolClosing()
	{
		//prompt the user that a test is currently in progress and see what they want to do
		int choice = 0;
		// choice starts at 0, the index of the Yes option, so closing is allowed when no sweep
		// runs or when the check throws. Dismissing the dialog returns -1 and keeps the tool open.
		try
		{
			if (autoSweepController.isSweeping())
			{
				Object[] options =
				{ TransceiverStrings.YES.toString(), TransceiverStrings.NO.toString() };
				choice = JOptionPane.showOptionDialog(getComponent().getRootPane(), TransceiverStrings.EYE_MONITOR_CLOSE_DIALOG.toString(), TransceiverStrings.WINDOW_CLOSE_DIALOG_TITLE.toString(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		boolean ret;

		if (choice == 0)
		{
			ret = true;
		}
		else
		{
			ret = false;
		}

		return ret;
	}

	/**
	 * Requires initialize to have run first, since eyeSweepPanel is null until then.
	 */
	public void setTestMode(ETestMode testMode)
	{
		eyeSweepPanel.setTestMode(testMode);
	}
}
