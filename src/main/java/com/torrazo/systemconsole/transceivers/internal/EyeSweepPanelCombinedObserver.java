/*
 * Handles the combined test mode on the advanced tab, where the PMA auto sweep runs together with
 * the eye monitor. Choosing combined removes the nine auto-sweep result labels from their
 * container, and choosing auto sweep adds them back as three rows. In combined mode, the start
 * button gives the eye-monitor controller to the PMA controller and starts the sweep, and the stop
 * button stops both controllers. Construction runs the base initialize, which looks up every
 * widget in the panel's component map; the remaining hooks do nothing.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * A class which manages combined mode.</br></br>
 *
 */
public class EyeSweepPanelCombinedObserver extends EyeSweepPanelObserver
{
	private AutoSweepControllerPMAAnalog	autoSweepController;
	private AutoSweepControllerEyeMonitor	eyeMonitorController;

	private JComboBox						testModeComboBox;
	private JButton							startButton;
	private JButton							stopButton;

	private Container						parent;

	private JLabel							testedBitsLabel;
	private JLabel							errorsLabel;
	private JLabel							bitErrorRateLabel;

	private JLabel							testedBitsCurrentLabel;
	private JLabel							errorsCurrentLabel;
	private JLabel							bitErrorRateCurrentLabel;

	private JLabel							testedBitsBestLabel;
	private JLabel							errorsBestLabel;
	private JLabel							bitErrorRateBestLabel;

	/**
	 * Constructor
	 * 
	 * @param eyeSweepPanel
	 *            a reference to the current instance of the opened panel
	 */
	public EyeSweepPanelCombinedObserver(EyeSweepPanel eyeSweepPanel, AutoSweepControllerPMAAnalog autoSweepController, AutoSweepControllerEyeMonitor eyeMonitorController)
	{
		super(eyeSweepPanel);
		
		this.autoSweepController = autoSweepController;
		this.eyeMonitorController = eyeMonitorController;

		// Both controllers are assigned before initialize, so they are set when the hooks it runs
		// install the callbacks.
		initialize();
	}

	@Override
	void preInitialization()
	{

	}

	@Override
	void initializeMemberVariables(Map<EComponentID, Component> componentMap)
	{
		testModeComboBox = (JComboBox) (componentMap.get(EComponentID.ADVANCED_TEST_MODE_COMBO_BOX));
		startButton = (JButton) (componentMap.get(EComponentID.ADVANCED_START_BUTTON));
		stopButton = (JButton) (componentMap.get(EComponentID.ADVANCED_STOP_BUTTON));

		testedBitsLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_TESTED_BITS_LABEL));
		errorsLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_ERRORS_LABEL));
		bitErrorRateLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_BIT_ERROR_RATE_LABEL));

		testedBitsCurrentLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_TESTED_BITS_CURRENT_LABEL));
		errorsCurrentLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_ERRORS_CURRENT_LABEL));
		bitErrorRateCurrentLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_BIT_ERROR_RATE_CURRENT_LABEL));

		testedBitsBestLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_TESTED_BITS_BEST_LABEL));
		errorsBestLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_ERRORS_BEST_LABEL));
		bitErrorRateBestLabel = (JLabel) (componentMap.get(EComponentID.AUTOSWEEP_BIT_ERROR_RATE_BEST_LABEL));

		// All additions and removals go through this one container, taken from the tested-bits
		// label. The other eight labels are expected to share it.
		parent = testedBitsLabel.getParent();
	}

	@Override
	void initializeCallbacks()
	{
		new ComboBoxCallback(testModeComboBox, this){			
			@Override
			public void call(Object selectedItem) throws Exception
			{
				if (selectedItem.equals(ETestMode.AUTO_SWEEP))
				{
					// The labels are appended at the end of the container, three per row: a title,
					// a current value after three skipped cells, and a best value that ends the
					// row with wrap.
					parent.add(testedBitsLabel, "wmin 0, gap para");
					parent.add(testedBitsCurrentLabel, "skip 3, wmin 0, gap para");
					parent.add(testedBitsBestLabel, "wmin 0, gap para, wrap");

					parent.add(errorsLabel, "wmin 0, gap para");
					parent.add(errorsCurrentLabel, "skip 3, wmin 0, gap para");
					parent.add(errorsBestLabel, "wmin 0, gap para, wrap");

					parent.add(bitErrorRateLabel, "wmin 0, gap para");
					parent.add(bitErrorRateCurrentLabel, "skip 3, wmin 0, gap para");
					parent.add(bitErrorRateBestLabel, "wmin 0, gap para, wrap");
				}
				else if (selectedItem.equals(ETestMode.COMBINED))
				{
					// The labels are removed but kept in fields, so selecting auto sweep again can
					// put the same instances back.
					parent.remove(testedBitsLabel);
					parent.remove(testedBitsCurrentLabel);
					parent.remove(testedBitsBestLabel);

					parent.remove(errorsLabel);
					parent.remove(errorsCurrentLabel);
					parent.remove(errorsBestLabel);

					parent.remove(bitErrorRateLabel);
					parent.remove(bitErrorRateCurrentLabel);
					parent.remove(bitErrorRateBestLabel);
				}
			}
		};
		
		new ButtonCallback(startButton){
			@Override
			public void call() throws Exception
			{
				// In any mode other than combined, this button callback does nothing.
				if (testModeComboBox.getSelectedItem().equals(ETestMode.COMBINED))
				{
					// The eye controller is handed over before the sweep starts. It is null when
					// no eye viewer was found.
					autoSweepController.setEyeController(eyeMonitorController);
					autoSweepController.startSweep();
				}
			}
		};
		
		new ButtonCallback(stopButton){
			@Override
			public void call() throws Exception
			{
				if (testModeComboBox.getSelectedItem().equals(ETestMode.COMBINED))
				{
					autoSweepController.stopSweep();
					// The eye-monitor controller is absent when the receiver has no eye viewer,
					// hence the null check.
					if (eyeMonitorController != null)
					{
						eyeMonitorController.stopSweep();
					}
				}
			}
		};
		
	}

	@Override
	void initializeComboBoxModels()
	{
	}

	@Override
	void postInitialization()
	{
	}

	@Override
	void onPropertyChange(String property)
	{
	}

}
