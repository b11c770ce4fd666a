/*
 * Binds the auto-sweep section of the eye sweep panel to an AutoSweepControllerPMAAnalog in both
 * directions. ComboBoxCallback handlers write each swept control's minimum, maximum and interval,
 * plus the data pattern, into the controller. ButtonCallback handlers start, stop, reset or report
 * the sweep when the selected test mode allows it. As a registered observer, onPropertyChange
 * copies the controller's ranges back into the boxes, then updateControls refreshes enablement,
 * current and best readings, case count and progress. Combo box models depend on whether the
 * transmitter, the receiver and the receiver's DFE can be reconfigured, and unsupported controls
 * get a single NA entry.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap.ETransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap.ETransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap.ETransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap.ETransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap.ETransceiverDfe5thTap;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;

/**
 * All component fields start null and are assigned only in initializeMemberVariables, so the other
 * hooks and onPropertyChange dereference them on the assumption that it has already run.
 */
public class EyeSweepPanelAutoSweepObserver extends EyeSweepPanelObserver {
	// For determining if a control value is NA
	private static final int NA = Integer.MIN_VALUE;
	// Observable
	private AutoSweepControllerPMAAnalog asc;
	// Swing
	private JComboBox testModeComboBox; //TODO: Move to EyeSweepPanelTabbedPaneObserver??
	/**
	 * Each swept control has a minimum, a maximum and an interval box. Each box forwards its
	 * selection to the matching controller setter, and each triple is also handed to one
	 * IntervalComboBoxUpdater.
	 */
	private JComboBox vodControlMinimumComboBox;
	private JComboBox vodControlMaximumComboBox;
	private JComboBox vodControlIntervalComboBox;
	private JComboBox preEmphasis1stPostTapMinimumComboBox;
	private JComboBox preEmphasis1stPostTapMaximumComboBox;
	private JComboBox preEmphasis1stPostTapIntervalComboBox;
	private JComboBox preEmphasisPreTapMinimumComboBox;
	private JComboBox preEmphasisPreTapMaximumComboBox;
	private JComboBox preEmphasisPreTapIntervalComboBox;
	private JComboBox preEmphasis2ndPostTapMinimumComboBox;
	private JComboBox preEmphasis2ndPostTapMaximumComboBox;
	private JComboBox preEmphasis2ndPostTapIntervalComboBox;
	private JComboBox dcGainMinimumComboBox;
	private JComboBox dcGainMaximumComboBox;
	private JComboBox dcGainIntervalComboBox;
	private JComboBox equalizationControlMinimumComboBox;
	private JComboBox equalizationControlMaximumComboBox;
	private JComboBox equalizationControlIntervalComboBox;
	private JComboBox dfeTap1MinimumComboBox;
	private JComboBox dfeTap1MaximumComboBox;
	private JComboBox dfeTap1IntervalComboBox;
	private JComboBox dfeTap2MinimumComboBox;
	private JComboBox dfeTap2MaximumComboBox;
	private JComboBox dfeTap2IntervalComboBox;
	private JComboBox dfeTap3MinimumComboBox;
	private JComboBox dfeTap3MaximumComboBox;
	private JComboBox dfeTap3IntervalComboBox;
	private JComboBox dfeTap4MinimumComboBox;
	private JComboBox dfeTap4MaximumComboBox;
	private JComboBox dfeTap4IntervalComboBox;
	private JComboBox dfeTap5MinimumComboBox;
	private JComboBox dfeTap5MaximumComboBox;
	private JComboBox dfeTap5IntervalComboBox;

	/**
	 * Current labels show the value under test while a sweep runs and the NA string otherwise.
	 * Best labels show the controller's best result whenever the matching side, transmitter or
	 * receiver, can be reconfigured.
	 */
	private JLabel vodControlCurrentLabel;
	private JLabel preEmphasis1stPostTapCurrentLabel;
	private JLabel vodCtrlBestLabel;
	private JLabel preEmphasis1stPostTapBestLabel;
	private JLabel preEmphasisPreTapCurrentLabel;
	private JLabel preEmphasisPreTapBestLabel;
	private JLabel preEmphasis2ndPostTapCurrentLabel;
	private JLabel preEmphasis2ndPostTapBestLabel;
	private JLabel dcGainCurrentLabel;
	private JLabel equalizationControlCurrentLabel;
	private JLabel dfeTap1CurrentLabel;
	private JLabel dfeTap2CurrentLabel;
	private JLabel dfeTap3CurrentLabel;
	private JLabel dfeTap4CurrentLabel;
	private JLabel dfeTap5CurrentLabel;
	/**
	 * Bit, error, bit error rate and case-count labels for the case being run and for the best
	 * case. The current ones revert to NA when no sweep is running.
	 */
	private JLabel testedBitsCurrentLabel;
	private JLabel errorsCurrentLabel;
	private JLabel bitErrorRateCurrentLabel;
	private JLabel caseCountCurrentLabel;
	/**
	 * Shows the stopped or the running string, chosen in updateControls from asc.isSweeping().
	 */
	private JLabel progressStatusLabel;
	private JLabel dcGainBestLabel;
	private JLabel equalizationControlBestLabel;
	private JLabel testedBitsBestLabel;
	private JLabel errorsBestLabel;
	private JLabel bitErrorRateBestLabel;
	private JLabel caseCountBestLabel;

	/**
	 * Its maximum is the total sweep count and its value is the controller's current case count,
	 * both set at the end of updateControls.
	 */
	private JProgressBar jProgressBar1;
	private JLabel dfeTap1BestLabel;
	private JLabel dfeTap2BestLabel;
	private JLabel dfeTap3BestLabel;
	private JLabel dfeTap4BestLabel;
	private JLabel dfeTap5BestLabel;
	/**
	 * Its selection is cast to DataPattern.EDataPattern and passed to the controller.
	 */
	private JComboBox testPatternComboBox;
	/**
	 * Each button callback acts only when testModeComboBox selects a mode it handles; presses in
	 * any other mode do nothing in this observer.
	 */
	private JButton startButton;
	private JButton stopButton;
	private JButton resetButton;
	private JButton reportButton;
	/**
	 * Host of the right-click menu built in postInitialization.
	 */
	private MyScrollPane advancedTabScrollPane;

	// Constructor
	public EyeSweepPanelAutoSweepObserver(EyeSweepPanel eyeSweepPanel, AutoSweepControllerPMAAnalog controller) {
		// The superclass receives the panel whose transmitterDevice and receiverDevice are read
		// later when the combo box models are built.
		super(eyeSweepPanel);

		// The controller is stored and this observer registered before initialize(), so any hook
		// that initialize() runs can already read asc.
		asc = controller;
		asc.addObserver(this);

		initialize();
	}
	/**
	 * Looks each component up by its EComponentID and casts it to the field's type. A missing key
	 * leaves the field null, and a component of another type makes the cast throw
	 * ClassCastException, so the map must hold every ID used here with the matching component
	 * class.
	 */
	@Override
		public void initializeMemberVariables(Map<EComponentID, Component> componentMap) {
		testModeComboBox = (JComboBox) componentMap.get(EComponentID.ADVANCED_TEST_MODE_COMBO_BOX);
		testPatternComboBox = (JComboBox) componentMap.get(EComponentID.ADVANCED_TEST_PATTERN_COMBO_BOX);
		vodControlMinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_VOD_CONTROL_MIN_COMBO_BOX);
		vodControlMaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_VOD_CONTROL_MAX_COMBO_BOX);
		vodControlIntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_VOD_CONTROL_INTERVAL_COMBO_BOX);
		vodControlCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_VOD_CONTROL_CURRENT_LABEL);
		vodCtrlBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_VOD_CONTROL_BEST_LABEL);
		preEmphasis1stPostTapMinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_MIN_COMBO_BOX);
		preEmphasis1stPostTapMaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_MAX_COMBO_BOX);
		preEmphasis1stPostTapIntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_INTERVAL_COMBO_BOX);
		preEmphasis1stPostTapCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_CURRENT_LABEL);
		preEmphasis1stPostTapBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_BEST_LABEL);
		preEmphasisPreTapMinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_MIN_COMBO_BOX);
		preEmphasisPreTapMaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_MAX_COMBO_BOX);
		preEmphasisPreTapIntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_INTERVAL_COMBO_BOX);
		preEmphasisPreTapCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_CURRENT_LABEL);
		preEmphasisPreTapBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_BEST_LABEL);
		preEmphasis2ndPostTapMinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_MIN_COMBO_BOX);
		preEmphasis2ndPostTapMaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_MAX_COMBO_BOX);
		preEmphasis2ndPostTapIntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_INTERVAL_COMBO_BOX);
		preEmphasis2ndPostTapCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_CURRENT_COMBO_BOX);
		preEmphasis2ndPostTapBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_BEST_COMBO_BOX);
		dcGainMinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DC_GAIN_MIN_COMBO_BOX);
		dcGainMaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DC_GAIN_MAX_COMBO_BOX);
		dcGainIntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DC_GAIN_INTERVAL_COMBO_BOX);
		dcGainCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DC_GAIN_CURRENT_LABEL);
		dcGainBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DC_GAIN_BEST_LABEL);
		equalizationControlMinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_MIN_COMBO_BOX);
		equalizationControlMaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_MAX_COMBO_BOX);
		equalizationControlIntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_INTERVAL_COMBO_BOX);
		equalizationControlCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_CURRENT_LABEL);
		equalizationControlBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_BEST_LABEL);
		dfeTap1MinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_1ST_TAP_MIN_COMBO_BOX);
		dfeTap1MaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_1ST_TAP_MAX_COMBO_BOX);
		dfeTap1IntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_1ST_TAP_INTERVAL_COMBO_BOX);
		dfeTap1CurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_1ST_TAP_CURRENT_COMBO_BOX);
		dfeTap1BestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_1ST_TAP_BEST_COMBO_BOX);
		dfeTap2MinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_2ND_TAP_MIN_COMBO_BOX);
		dfeTap2MaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_2ND_TAP_MAX_COMBO_BOX);
		dfeTap2IntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_2ND_TAP_INTERVAL_COMBO_BOX);
		dfeTap2CurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_2ND_TAP_CURRENT_LABEL);
		dfeTap2BestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_2ND_TAP_BEST_COMBO_BOX);
		dfeTap3MinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_3RD_TAP_MIN_COMBO_BOX);
		dfeTap3MaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_3RD_TAP_MAX_COMBO_BOX);
		dfeTap3IntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_3RD_TAP_INTERVAL_COMBO_BOX);
		dfeTap3CurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_3RD_TAP_CURRENT_LABEL);
		dfeTap3BestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_3RD_TAP_BEST_LABEL);
		dfeTap4MinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_4TH_TAP_MIN_COMBO_BOX);
		dfeTap4MaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_4TH_TAP_MAX_COMBO_BOX);
		dfeTap4IntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_4TH_TAP_INTERVAL_COMBO_BOX);
		dfeTap4CurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_4TH_TAP_CURRENT_LABEL);
		dfeTap4BestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_4TH_TAP_BEST_LABEL);
		dfeTap5MinimumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_5TH_TAP_MIN_COMBO_BOX);
		dfeTap5MaximumComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_5TH_TAP_MAX_COMBO_BOX);
		dfeTap5IntervalComboBox = (JComboBox) componentMap.get(EComponentID.AUTOSWEEP_DFE_5TH_TAP_INTERVAL_COMBO_BOX);
		dfeTap5CurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_5TH_TAP_CURRENT_LABEL);
		dfeTap5BestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_DFE_5TH_TAP_BEST_LABEL);
		testedBitsCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_TESTED_BITS_CURRENT_LABEL);
		testedBitsBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_TESTED_BITS_BEST_LABEL);
		errorsCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_ERRORS_CURRENT_LABEL);
		errorsBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_ERRORS_BEST_LABEL);
		bitErrorRateCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_BIT_ERROR_RATE_CURRENT_LABEL);
		bitErrorRateBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_BIT_ERROR_RATE_BEST_LABEL);
		caseCountCurrentLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_CASE_COUNT_CURRENT_LABEL);
		caseCountBestLabel = (JLabel) componentMap.get(EComponentID.AUTOSWEEP_CASE_COUNT_BEST_LABEL);
		startButton = (JButton) componentMap.get(EComponentID.ADVANCED_START_BUTTON);
		stopButton = (JButton) componentMap.get(EComponentID.ADVANCED_STOP_BUTTON);
		resetButton = (JButton) componentMap.get(EComponentID.ADVANCED_RESET_BUTTON);
		reportButton = (JButton) componentMap.get(EComponentID.ADVANCED_CREATE_REPORT_BUTTON);
		jProgressBar1 = (JProgressBar) componentMap.get(EComponentID.PROGRESS_BAR);
		progressStatusLabel = (JLabel) componentMap.get(EComponentID.PROGRESS_LABEL);
		advancedTabScrollPane = (MyScrollPane) componentMap.get(EComponentID.ADVANCED_TAB_SCROLL_PANE);
	}
	/**
	 * Nothing has to happen before the other hooks for this observer, so the hook is empty.
	 */
	@Override
	void preInitialization() {
	}
	/**
	 * Attaches three kinds of listener: a ComboBoxCallback per range box that pushes the selection
	 * into asc, a ButtonCallback per sweep button, and an IntervalComboBoxUpdater per
	 * minimum/maximum/interval triple. None of them is stored in a field here.
	 */
	@Override
	public void initializeCallbacks() {
		//NonDFE
		// TRANSMITTER CONTROL
		new ComboBoxCallback(vodControlMinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				// Transmitter callbacks cast the selection to Integer, which matches the
				// IndexComboBoxModel contents that these boxes get when transmitter
				// reconfiguration exists.
				asc.setVodCtrlMin((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasis1stPostTapMinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmph1stPostTapMin((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasisPreTapMinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmphPreTapMin((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasis2ndPostTapMinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmph2ndPostTapMin((Integer) selectedItem);
			}
		};
		// Maximum callbacks only store the value. Nothing here checks it against the matching
		// minimum, except for the 1st DFE tap further down.
		new ComboBoxCallback(vodControlMaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setVodCtrlMax((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasis1stPostTapMaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmph1stPostTapMax((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasisPreTapMaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmphPreTapMax((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasis2ndPostTapMaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmph2ndPostTapMax((Integer) selectedItem);
			}
		};
		// initializeComboBoxModels never sets a model on the interval boxes, yet their selections
		// are still cast to Integer here.
		new ComboBoxCallback(vodControlIntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setVodCtrlInterval((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasis1stPostTapIntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmph1stPostTapInterval((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasisPreTapIntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmphPreTapInterval((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(preEmphasis2ndPostTapIntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setPreEmph2ndPostTapInterval((Integer) selectedItem);
			}
		};
		// RECEIVER CONTROL
		new ComboBoxCallback(dcGainMinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDcGainMin((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(equalizationControlMinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				// The equalization boxes may hold ETransceiverEqualizationMode entries as well as
				// integers, so the item's type decides the outcome. Picking a mode in either box
				// sets the controller's one equalization mode, while an integer sets the numeric
				// minimum.
				if (selectedItem instanceof ETransceiverEqualizationMode) {
					asc.setEqualizationMode((ETransceiverEqualizationMode) selectedItem);
				}
				else {
					asc.setEqCtrlMin((Integer) selectedItem);
				}
			}
		};
		// After the minimum is stored, TAP_ADAPT or TAP_ONE_TIME is copied into the maximum as
		// well. Choosing either mode as the minimum therefore turns the range into that single
		// mode, while other values leave the maximum untouched.
		new ComboBoxCallback(dfeTap1MinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe1stTapMin((ETransceiverDfe1stTap)selectedItem);
				if (selectedItem.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT) ||
						selectedItem.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME)) {
					asc.setDfe1stTapMax((ETransceiverDfe1stTap)selectedItem);
				}
			}
		};
		// Taps 2 to 5 pass the enum straight to the controller, with no adjustment of the opposite
		// bound, unlike the 1st tap.
		new ComboBoxCallback(dfeTap2MinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe2ndTapMin((ETransceiverDfe2ndTap)selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap3MinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe3rdTapMin((ETransceiverDfe3rdTap)selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap4MinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe4thTapMin((ETransceiverDfe4thTap)selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap5MinimumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe5thTapMin((ETransceiverDfe5thTap)selectedItem);
			}
		};
		// The DC gain maximum uses the same Integer index model as its minimum, built as a
		// separate instance.
		new ComboBoxCallback(dcGainMaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDcGainMax((Integer) selectedItem);
			}
		};
		// Uses the same mode-or-number split as the minimum box. A mode picked here also sets the
		// one shared equalization mode, so both boxes end up describing the same mode after the
		// next refresh.
		new ComboBoxCallback(equalizationControlMaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				if (selectedItem instanceof ETransceiverEqualizationMode) {
					asc.setEqualizationMode((ETransceiverEqualizationMode) selectedItem);
				}
				else {
					asc.setEqCtrlMax((Integer) selectedItem);
				}
			}
		};
		// Two repairs follow storing the maximum. If the maximum becomes TAP_ONE_TIME while the
		// minimum is TAP_ADAPT, the minimum is lowered to TAP_ONE_TIME. Otherwise, if the
		// maximum's toInt() is zero or more while the minimum's is negative, the minimum becomes
		// TAP_OFF, so a maximum coded at or above zero is never paired with a minimum coded below
		// zero.
		new ComboBoxCallback(dfeTap1MaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe1stTapMax((ETransceiverDfe1stTap)selectedItem);
				// Keep the minimum consistent with the newly selected maximum
				if ( (ETransceiverDfe1stTap)selectedItem == ETransceiverDfe1stTap.TAP_ONE_TIME && asc.getDfe1stTapMin() == ETransceiverDfe1stTap.TAP_ADAPT )
					asc.setDfe1stTapMin(ETransceiverDfe1stTap.TAP_ONE_TIME);
				else if ( ((ETransceiverDfe1stTap)selectedItem).toInt() >= 0 && asc.getDfe1stTapMin().toInt() < 0 )
					asc.setDfe1stTapMin(ETransceiverDfe1stTap.TAP_OFF);
			}
		};
		// Like the other taps after the first, the maximum is stored with no repair of the
		// minimum.
		new ComboBoxCallback(dfeTap2MaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe2ndTapMax((ETransceiverDfe2ndTap)selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap3MaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe3rdTapMax((ETransceiverDfe3rdTap)selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap4MaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe4thTapMax((ETransceiverDfe4thTap)selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap5MaximumComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe5thTapMax((ETransceiverDfe5thTap)selectedItem);
			}
		};
		new ComboBoxCallback(dcGainIntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDcGainInterval((Integer) selectedItem);
			}
		};
		// Only integers are handled here, although the equalization minimum and maximum boxes may
		// hold modes.
		new ComboBoxCallback(equalizationControlIntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setEqCtrlInterval((Integer) selectedItem);
			}
		};
		// DFE interval selections are Integer, even though the DFE minimum and maximum boxes hold
		// enum values.
		new ComboBoxCallback(dfeTap1IntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe1stTapInterval((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap2IntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe2ndTapInterval((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap3IntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe3rdTapInterval((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap4IntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe4thTapInterval((Integer) selectedItem);
			}
		};
		new ComboBoxCallback(dfeTap5IntervalComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDfe5thTapInterval((Integer) selectedItem);
			}
		};
		// The pattern takes effect for the next sweep the controller runs; nothing here restarts a
		// running one.
		new ComboBoxCallback(testPatternComboBox, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				asc.setDataPattern((DataPattern.EDataPattern) selectedItem);
			}
		};
		// Buttons
		new ButtonCallback(startButton) {
			@Override
			public void call() throws Exception {
				if (testModeComboBox.getSelectedItem().equals(ETestMode.AUTO_SWEEP)) {
					asc.setEyeController(null);
					asc.startSweep();
				}
			}
		};
		// Stopping is gated on AUTO_SWEEP alone, so in COMBINED mode this observer does not stop
		// the sweep even though it will reset it.
		new ButtonCallback(stopButton) {
			@Override
			public void call() throws Exception {
				if (testModeComboBox.getSelectedItem().equals(ETestMode.AUTO_SWEEP)) {
					asc.stopSweep();
				}
			}
		};
		// Reset is the one button handled in both AUTO_SWEEP and COMBINED mode.
		new ButtonCallback(resetButton) {
			@Override
			public void call() throws Exception {
				if (testModeComboBox.getSelectedItem().equals(ETestMode.AUTO_SWEEP)
						|| testModeComboBox.getSelectedItem().equals(ETestMode.COMBINED)) {
					asc.resetSweep();
				}
			}
		};
		// The result table is requested only in AUTO_SWEEP mode.
		new ButtonCallback(reportButton) {
			@Override
			public void call() throws Exception {
				if (testModeComboBox.getSelectedItem().equals(ETestMode.AUTO_SWEEP)) {
					asc.createResultTable();
				}
			}
		};
		// One updater per control groups its minimum, maximum and interval boxes, using the same
		// triples the callbacks above write to asc.
		new IntervalComboBoxUpdater(vodControlMinimumComboBox, vodControlMaximumComboBox, vodControlIntervalComboBox);
		new IntervalComboBoxUpdater(preEmphasis1stPostTapMinimumComboBox, preEmphasis1stPostTapMaximumComboBox, preEmphasis1stPostTapIntervalComboBox);
		new IntervalComboBoxUpdater(preEmphasisPreTapMinimumComboBox, preEmphasisPreTapMaximumComboBox, preEmphasisPreTapIntervalComboBox);
		new IntervalComboBoxUpdater(preEmphasis2ndPostTapMinimumComboBox, preEmphasis2ndPostTapMaximumComboBox, preEmphasis2ndPostTapIntervalComboBox);
		new IntervalComboBoxUpdater(dcGainMinimumComboBox, dcGainMaximumComboBox, dcGainIntervalComboBox);
		new IntervalComboBoxUpdater(equalizationControlMinimumComboBox, equalizationControlMaximumComboBox, equalizationControlIntervalComboBox);
		new IntervalComboBoxUpdater(dfeTap1MinimumComboBox, dfeTap1MaximumComboBox, dfeTap1IntervalComboBox);
		new IntervalComboBoxUpdater(dfeTap2MinimumComboBox, dfeTap2MaximumComboBox, dfeTap2IntervalComboBox);
		new IntervalComboBoxUpdater(dfeTap3MinimumComboBox, dfeTap3MaximumComboBox, dfeTap3IntervalComboBox);
		new IntervalComboBoxUpdater(dfeTap4MinimumComboBox, dfeTap4MaximumComboBox, dfeTap4IntervalComboBox);
		new IntervalComboBoxUpdater(dfeTap5MinimumComboBox, dfeTap5MaximumComboBox, dfeTap5IntervalComboBox);
	}
	/**
	 * Builds the right-click menu for the advanced tab. A "Populate with" submenu loads settings
	 * from the device or from the best tested case, and an "Increase test range" submenu widens
	 * the non-DFE or DFE ranges.
	 */
	@Override
	void postInitialization() {
		// show is overridden so the menu appears only in AUTO_SWEEP or COMBINED mode; in other
		// modes a right-click does nothing. The cast assumes the test mode box holds ETestMode
		// items.
		JPopupMenu popupMenu = new JPopupMenu() {
			@Override
			public void show(Component invoker, int x, int y) {
				ETestMode testMode = (ETestMode) testModeComboBox.getSelectedItem();
				if (testMode == ETestMode.AUTO_SWEEP || testMode == ETestMode.COMBINED) {
					super.show(invoker, x, y);
				}
			}
		};
		JMenu subMenu;
		subMenu = new JMenu("Populate with");
		subMenu.add(new AbstractAction("values from device") {
			{ putValue(Action.SHORT_DESCRIPTION, "Load transmitter and receiver settings from the device"); }
			// Each action only calls the controller. The boxes change only when the controller
			// notifies its observers and onPropertyChange runs.
			public void actionPerformed(ActionEvent e) {
				asc.setParametersFromDevice();
			}
		});
		subMenu.add (new AbstractAction("best tested values") {
			{ putValue(Action.SHORT_DESCRIPTION, "Load the best transmitter and receiver settings"); }
			public void actionPerformed(ActionEvent e) {
				asc.setParametersBest();
			}
		});
		popupMenu.add(subMenu);
		// Range-widening actions are split by DFE and non-DFE, matching the separate DFE
		// enablement rule used in updateControls.
		subMenu = new JMenu("Increase test range");
		subMenu.add(new AbstractAction("non-DFE controls") {
			{ putValue(Action.SHORT_DESCRIPTION, "Increase the range of the non-DFE controls"); }
			public void actionPerformed(ActionEvent e) {
				asc.increaseRangeOfNonDFEControls();
			}
		});
		subMenu.add(new AbstractAction("DFE controls") {
			{ putValue(Action.SHORT_DESCRIPTION, "Increase the range of the DFE controls"); }
			public void actionPerformed(ActionEvent e) {
				asc.increaseRangeOfDFEControls();
			}
		});
		popupMenu.add(subMenu);
		// setComponentPopupMenu makes Swing open the menu on the platform's popup trigger over the
		// scroll pane, and that path calls the overridden show, which applies the test mode check.
		advancedTabScrollPane.setComponentPopupMenu(popupMenu);
	}
	/**
	 * Chooses each range box's model from the controller's reconfiguration capabilities. Options
	 * are index models sized by transmitter or receiver maxima, device-supplied models for
	 * equalization and the 1st DFE tap, full enum lists for DFE taps 2 to 5, or a single NA entry
	 * when a control cannot be reconfigured.
	 */
	@Override
	public void initializeComboBoxModels() {
		// One-element array behind every fallback model. Each DefaultComboBoxModel built from it
		// has the NA string as its only item, selected from the start.
		final String[] comboValue = {TransceiverStrings.NA.toString()};

		// Transmitter
		if (asc.hasTransmitterReconfig()) {
			// The single-argument IndexComboBoxModel takes the control's maximum from the
			// transmitter. Minimum and maximum boxes get separate model instances, so selecting in
			// one does not move the other.
			vodControlMinimumComboBox.setModel(new IndexComboBoxModel(asc.getTransmitter().getTxVodctrlMax()));
			preEmphasis1stPostTapMinimumComboBox.setModel(new IndexComboBoxModel(asc.getTransmitter().getTxPreemph1tMax()));
			// Pre-tap and 2nd post-tap models receive the negated maximum and the maximum as
			// bounds; for example, a maximum of 7 gives bounds -7 and 7. A device without the tap
			// gets the NA entry even when the transmitter is reconfigurable.
			if (eyeSweepPanel.transmitterDevice.hasPreEmphasisPreTap())
				preEmphasisPreTapMinimumComboBox.setModel(new IndexComboBoxModel(-asc.getTransmitter().getTxPreemphPreTapMax(), asc.getTransmitter().getTxPreemphPreTapMax()));
			else
				preEmphasisPreTapMinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			if (eyeSweepPanel.transmitterDevice.hasPreEmphasis2ndPostTap())
				preEmphasis2ndPostTapMinimumComboBox.setModel(new IndexComboBoxModel(-asc.getTransmitter().getTxPreemph2tMax(), asc.getTransmitter().getTxPreemph2tMax()));
			else
				preEmphasis2ndPostTapMinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
		}
		else {
			vodControlMinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			preEmphasis1stPostTapMinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			preEmphasisPreTapMinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			preEmphasis2ndPostTapMinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
		}

		// Receiver
		if (!asc.hasReceiverReconfig()) {
			dcGainMinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dcGainMaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			equalizationControlMinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			equalizationControlMaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
		}
		else if (asc.getReceiver() != null) {
			dcGainMinimumComboBox.setModel(new IndexComboBoxModel(asc.getReceiver().getRxDCGainMax()));
			dcGainMaximumComboBox.setModel(new IndexComboBoxModel(asc.getReceiver().getRxDCGainMax()));
			// The equalization models come from receiverDevice, and the callbacks above test their
			// items with instanceof because these models may hold modes rather than integers.
			equalizationControlMinimumComboBox.setModel(eyeSweepPanel.receiverDevice.getEqualizationControlComboBoxModel());
			equalizationControlMaximumComboBox.setModel(eyeSweepPanel.receiverDevice.getEqualizationControlComboBoxModel());
		}

		// Transmitter maximum boxes repeat the minimum-box logic with new model instances, built
		// after the receiver boxes.
		if (asc.hasTransmitterReconfig()) {
			vodControlMaximumComboBox.setModel(new IndexComboBoxModel(asc.getTransmitter().getTxVodctrlMax()));
			preEmphasis1stPostTapMaximumComboBox.setModel(new IndexComboBoxModel(asc.getTransmitter().getTxPreemph1tMax()));
			if (eyeSweepPanel.transmitterDevice.hasPreEmphasisPreTap())
				preEmphasisPreTapMaximumComboBox.setModel(new IndexComboBoxModel(-asc.getTransmitter().getTxPreemphPreTapMax(), asc.getTransmitter().getTxPreemphPreTapMax()));
			else
				preEmphasisPreTapMaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			if (eyeSweepPanel.transmitterDevice.hasPreEmphasis2ndPostTap())
				preEmphasis2ndPostTapMaximumComboBox.setModel(new IndexComboBoxModel(-asc.getTransmitter().getTxPreemph2tMax(), asc.getTransmitter().getTxPreemph2tMax()));
			else
				preEmphasis2ndPostTapMaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
		}
		else {
			vodControlMaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			preEmphasis1stPostTapMaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			preEmphasisPreTapMaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			preEmphasis2ndPostTapMaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
		}

		//DFE
		if (asc.hasReceiverReconfigDFE()) {
			dfeTap1MaximumComboBox.setModel(eyeSweepPanel.receiverDevice.getDFE1stTapValueComboBoxModel(2));
			dfeTap2MaximumComboBox.setModel(new DefaultComboBoxModel<TransceiverDfe2ndTap.ETransceiverDfe2ndTap>(TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values()));
			dfeTap3MaximumComboBox.setModel(new DefaultComboBoxModel<TransceiverDfe3rdTap.ETransceiverDfe3rdTap>(TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values()));
			dfeTap4MaximumComboBox.setModel(new DefaultComboBoxModel<TransceiverDfe4thTap.ETransceiverDfe4thTap>(TransceiverDfe4thTap.ETransceiverDfe4thTap.values()));
			dfeTap5MaximumComboBox.setModel(new DefaultComboBoxModel<TransceiverDfe5thTap.ETransceiverDfe5thTap>(TransceiverDfe5thTap.ETransceiverDfe5thTap.values()));
			dfeTap1MinimumComboBox.setModel(eyeSweepPanel.receiverDevice.getDFE1stTapValueComboBoxModel(2));
			dfeTap2MinimumComboBox.setModel(new DefaultComboBoxModel<TransceiverDfe2ndTap.ETransceiverDfe2ndTap>(TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values()));
			dfeTap3MinimumComboBox.setModel(new DefaultComboBoxModel<TransceiverDfe3rdTap.ETransceiverDfe3rdTap>(TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values()));
			dfeTap4MinimumComboBox.setModel(new DefaultComboBoxModel<TransceiverDfe4thTap.ETransceiverDfe4thTap>(TransceiverDfe4thTap.ETransceiverDfe4thTap.values()));
			dfeTap5MinimumComboBox.setModel(new DefaultComboBoxModel<TransceiverDfe5thTap.ETransceiverDfe5thTap>(TransceiverDfe5thTap.ETransceiverDfe5thTap.values()));
		}
		else {
			dfeTap1MaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap2MaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap3MaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap4MaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap5MaximumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap1MinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap2MinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap3MinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap4MinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
			dfeTap5MinimumComboBox.setModel(new DefaultComboBoxModel<String>(comboValue));
		}
	}
	/**
	 * Runs as the controller's observer. It copies the controller's minimum, maximum and interval
	 * for every control into the boxes, then refreshes labels and enablement through
	 * updateControls. Callers are expected to pass null, which the assert checks only when
	 * assertions are enabled.
	 */
	@SuppressWarnings("unchecked")
	@Override
		public void onPropertyChange(String property) {
		assert property == null;

		// Transmitter selections are skipped without reconfiguration because those boxes then hold
		// only the NA string.
		if (asc.hasTransmitterReconfig()) {
			  vodControlMinimumComboBox.setSelectedItem(asc.getVodCtrlMin());
			  preEmphasis1stPostTapMinimumComboBox.setSelectedItem(asc.getPreEmph1stPostTapMin());
			  preEmphasisPreTapMinimumComboBox.setSelectedItem(asc.getPreEmphPreTapMin());
			  preEmphasis2ndPostTapMinimumComboBox.setSelectedItem(asc.getPreEmph2ndPostTapMin());
		}
		// In an adaptive mode, both equalization boxes show the mode object instead of numeric
		// bounds, mirroring what their callbacks accept. getEqualizationMode() must return
		// non-null here, because isAdaptiveMode() is called on it unconditionally.
		ETransceiverEqualizationMode equalizationMode = asc.getEqualizationMode();
		if (equalizationMode.isAdaptiveMode()) {
			equalizationControlMinimumComboBox.setSelectedItem(equalizationMode);
			equalizationControlMaximumComboBox.setSelectedItem(equalizationMode);
		}
		else {
			equalizationControlMinimumComboBox.setSelectedItem(asc.getEqCtrlMin());
			equalizationControlMaximumComboBox.setSelectedItem(asc.getEqCtrlMax());
		}
		// Receiver and DFE selections are applied whether or not the receiver can be reconfigured;
		// only the transmitter group is guarded.
		dcGainMinimumComboBox.setSelectedItem(asc.getDcGainMin());
		dfeTap1MinimumComboBox.setSelectedItem(asc.getDfe1stTapMin());
		dfeTap2MinimumComboBox.setSelectedItem(asc.getDfe2ndTapMin());
		dfeTap3MinimumComboBox.setSelectedItem(asc.getDfe3rdTapMin());
		dfeTap4MinimumComboBox.setSelectedItem(asc.getDfe4thTapMin());
		dfeTap5MinimumComboBox.setSelectedItem(asc.getDfe5thTapMin());

		// Maximums are applied after all minimums, in the same transmitter-then-receiver grouping.
		if (asc.hasTransmitterReconfig()) {
			  vodControlMaximumComboBox.setSelectedItem(asc.getVodCtrlMax());
			  preEmphasis1stPostTapMaximumComboBox.setSelectedItem(asc.getPreEmph1stPostTapMax());
			  preEmphasisPreTapMaximumComboBox.setSelectedItem(asc.getPreEmphPreTapMax());
			  preEmphasis2ndPostTapMaximumComboBox.setSelectedItem(asc.getPreEmph2ndPostTapMax());
		}
		dcGainMaximumComboBox.setSelectedItem(asc.getDcGainMax());
		dfeTap1MaximumComboBox.setSelectedItem(asc.getDfe1stTapMax());
		dfeTap2MaximumComboBox.setSelectedItem(asc.getDfe2ndTapMax());
		dfeTap3MaximumComboBox.setSelectedItem(asc.getDfe3rdTapMax());
		dfeTap4MaximumComboBox.setSelectedItem(asc.getDfe4thTapMax());
		dfeTap5MaximumComboBox.setSelectedItem(asc.getDfe5thTapMax());

		// Interval selections come last, once both bounds of every control are set.
		if (asc.hasTransmitterReconfig()) {
			  vodControlIntervalComboBox.setSelectedItem(asc.getVodCtrlInterval());
			  preEmphasis1stPostTapIntervalComboBox.setSelectedItem(asc.getPreEmph1stPostTapInterval());
			  preEmphasisPreTapIntervalComboBox.setSelectedItem(asc.getPreEmphPreTapInterval());
			  preEmphasis2ndPostTapIntervalComboBox.setSelectedItem(asc.getPreEmph2ndPostTapInterval());
		}
		dcGainIntervalComboBox.setSelectedItem(asc.getDcGainInterval());
		equalizationControlIntervalComboBox.setSelectedItem(asc.getEqCtrlInterval());
		dfeTap1IntervalComboBox.setSelectedItem(asc.getDfe1stTapInterval());
		dfeTap2IntervalComboBox.setSelectedItem(asc.getDfe2ndTapInterval());
		dfeTap3IntervalComboBox.setSelectedItem(asc.getDfe3rdTapInterval());
		dfeTap4IntervalComboBox.setSelectedItem(asc.getDfe4thTapInterval());
		dfeTap5IntervalComboBox.setSelectedItem(asc.getDfe5thTapInterval());

		// Runs last, so enablement and labels reflect the state just copied, including the 1st DFE
		// tap maximum that decides whether taps 2 to 5 are enabled.
		updateControls();
	}
	/**
	 * Refreshes what depends on capabilities and sweep progress rather than on user choices. This
	 * covers label enablement, range box enablement (locked while sweeping), current and best
	 * readings, case count, status text and the progress bar.
	 */
	private void updateControls() {
		boolean hasTransmitterReconfig = asc.hasTransmitterReconfig();

		// Transmitter labels are greyed out when the transmitter cannot be reconfigured, whether
		// or not a sweep is running.
		vodControlCurrentLabel.setEnabled(hasTransmitterReconfig);
		preEmphasis1stPostTapCurrentLabel.setEnabled(hasTransmitterReconfig);
		preEmphasisPreTapCurrentLabel.setEnabled(hasTransmitterReconfig);
		preEmphasis2ndPostTapCurrentLabel.setEnabled(hasTransmitterReconfig);
		vodCtrlBestLabel.setEnabled(hasTransmitterReconfig);
		preEmphasis1stPostTapBestLabel.setEnabled(hasTransmitterReconfig);
		preEmphasisPreTapBestLabel.setEnabled(hasTransmitterReconfig);
		preEmphasis2ndPostTapBestLabel.setEnabled(hasTransmitterReconfig);

		// Range boxes are editable only with reconfiguration and while idle, so the user cannot
		// change a range under a running sweep.
		boolean isTransmitterControlsEnabled = hasTransmitterReconfig && !asc.isSweeping();

		vodControlMinimumComboBox.setEnabled(isTransmitterControlsEnabled);
		preEmphasisPreTapMinimumComboBox.setEnabled(isTransmitterControlsEnabled);
		preEmphasis1stPostTapMinimumComboBox.setEnabled(isTransmitterControlsEnabled);
		preEmphasis2ndPostTapMinimumComboBox.setEnabled(isTransmitterControlsEnabled);
		vodControlMaximumComboBox.setEnabled(isTransmitterControlsEnabled);
		preEmphasis1stPostTapMaximumComboBox.setEnabled(isTransmitterControlsEnabled);
		preEmphasisPreTapMaximumComboBox.setEnabled(isTransmitterControlsEnabled);
		preEmphasis2ndPostTapMaximumComboBox.setEnabled(isTransmitterControlsEnabled);

		// Current values are shown only during a sweep, and a reading equal to NA prints the NA
		// string. Each getter is called twice, once for the test and once for formatting.
		if (hasTransmitterReconfig && asc.isSweeping()) {
			  vodControlCurrentLabel.setText(
					  asc.getVodCtrlCurrent() == NA ?
							  TransceiverStrings.NA.toString() :
								  Integer.toString(asc.getVodCtrlCurrent()));
			  preEmphasis1stPostTapCurrentLabel.setText(
					  asc.getPreEmph1stPostTapCurrent() == NA ?
							  TransceiverStrings.NA.toString() :
								  Integer.toString(asc.getPreEmph1stPostTapCurrent()));
			  preEmphasisPreTapCurrentLabel.setText(
					  asc.getPreEmphPreTapCurrent() == NA ?
							  TransceiverStrings.NA.toString() :
								  Integer.toString(asc.getPreEmphPreTapCurrent()));
			  preEmphasis2ndPostTapCurrentLabel.setText(
					  asc.getPreEmph2ndPostTapCurrent() == NA ?
							  TransceiverStrings.NA.toString() :
								  Integer.toString(asc.getPreEmph2ndPostTapCurrent()));
		}
		else {
			  vodControlCurrentLabel.setText(TransceiverStrings.NA.toString());
			  preEmphasis1stPostTapCurrentLabel.setText(TransceiverStrings.NA.toString());
			  preEmphasisPreTapCurrentLabel.setText(TransceiverStrings.NA.toString());
			  preEmphasis2ndPostTapCurrentLabel.setText(TransceiverStrings.NA.toString());
		}
		// Best transmitter values are printed as integers whenever reconfiguration exists, without
		// comparing them against the NA sentinel.
		if (hasTransmitterReconfig) {
			  vodCtrlBestLabel.setText(Integer.toString(asc.getVodCtrlBest()));
			  preEmphasis1stPostTapBestLabel.setText(Integer.toString(asc.getPreEmph1stPostTapBest()));
			  preEmphasisPreTapBestLabel.setText(Integer.toString(asc.getPreEmphPreTapBest()));
			  preEmphasis2ndPostTapBestLabel.setText(Integer.toString(asc.getPreEmph2ndPostTapBest()));
		}
		else {
			  vodCtrlBestLabel.setText(TransceiverStrings.NA.toString());
			  preEmphasis1stPostTapBestLabel.setText(TransceiverStrings.NA.toString());
			  preEmphasisPreTapBestLabel.setText(TransceiverStrings.NA.toString());
			  preEmphasis2ndPostTapBestLabel.setText(TransceiverStrings.NA.toString());
		}

		/* Receiver */
		boolean hasReceiverReconfig = asc.hasReceiverReconfig();
		  // Receiver labels, including all five DFE taps, depend only on receiver reconfiguration,
		  // not on the separate DFE capability used for the models.
		  dcGainCurrentLabel.setEnabled(hasReceiverReconfig);
		  equalizationControlCurrentLabel.setEnabled(hasReceiverReconfig);
		  dfeTap1CurrentLabel.setEnabled(hasReceiverReconfig);
		  dfeTap2CurrentLabel.setEnabled(hasReceiverReconfig);
		  dfeTap3CurrentLabel.setEnabled(hasReceiverReconfig);
		  dfeTap4CurrentLabel.setEnabled(hasReceiverReconfig);
		  dfeTap5CurrentLabel.setEnabled(hasReceiverReconfig);
		  dcGainBestLabel.setEnabled(hasReceiverReconfig);
		  equalizationControlBestLabel.setEnabled(hasReceiverReconfig);
		  dfeTap1BestLabel.setEnabled(hasReceiverReconfig);
		  dfeTap2BestLabel.setEnabled(hasReceiverReconfig);
		  dfeTap3BestLabel.setEnabled(hasReceiverReconfig);
		  dfeTap4BestLabel.setEnabled(hasReceiverReconfig);
		  dfeTap5BestLabel.setEnabled(hasReceiverReconfig);

		  // Receiver boxes follow the same rule as the transmitter: reconfiguration present and no
		  // sweep running.
		  boolean isReceiverControlsEnabled = hasReceiverReconfig  && !asc.isSweeping();

		  // The DFE tap 2-5 controls are enabled only if receiver reconfiguration is available,
		  //  no sweep is running and the 1st tap maximum is not negative
		  boolean isDfeEnabled = isReceiverControlsEnabled && asc.getDfe1stTapMax().toInt() >= 0;
		  dcGainMinimumComboBox.setEnabled(isReceiverControlsEnabled);
		  equalizationControlMinimumComboBox.setEnabled(isReceiverControlsEnabled);
		  // The 1st tap bounds stay usable even when taps 2 to 5 are locked, so the user can raise
		  // the 1st tap maximum to unlock them.
		  dfeTap1MinimumComboBox.setEnabled(isReceiverControlsEnabled);
		  dfeTap2MinimumComboBox.setEnabled(isDfeEnabled);
		  dfeTap3MinimumComboBox.setEnabled(isDfeEnabled);
		  dfeTap4MinimumComboBox.setEnabled(isDfeEnabled);
		  dfeTap5MinimumComboBox.setEnabled(isDfeEnabled);

		  dcGainMaximumComboBox.setEnabled(isReceiverControlsEnabled);
		  equalizationControlMaximumComboBox.setEnabled(isReceiverControlsEnabled);
		  dfeTap1MaximumComboBox.setEnabled(isReceiverControlsEnabled);
		  dfeTap2MaximumComboBox.setEnabled(isDfeEnabled);
		  dfeTap3MaximumComboBox.setEnabled(isDfeEnabled);
		  dfeTap4MaximumComboBox.setEnabled(isDfeEnabled);
		  dfeTap5MaximumComboBox.setEnabled(isDfeEnabled);

		  // DFE current readings use null to mean no value, while DC gain and equalization
		  // readings use the integer NA sentinel.
		  if (hasReceiverReconfig && asc.isSweeping()) {
				dcGainCurrentLabel.setText(asc.getDcGainCurrent() == NA ? TransceiverStrings.NA.toString() : Integer.toString(asc.getDcGainCurrent()));
				equalizationControlCurrentLabel.setText(asc.getEqCtrlCurrent() == NA ? TransceiverStrings.NA.toString() : Integer.toString(asc.getEqCtrlCurrent()));
				dfeTap1CurrentLabel.setText(asc.getDfe1stTapCurrent() == null ? TransceiverStrings.NA.toString() : asc.getDfe1stTapCurrent().toString());
				dfeTap2CurrentLabel.setText(asc.getDfe2ndTapCurrent() == null ? TransceiverStrings.NA.toString() : asc.getDfe2ndTapCurrent().toString());
				dfeTap3CurrentLabel.setText(asc.getDfe3rdTapCurrent() == null ? TransceiverStrings.NA.toString() : asc.getDfe3rdTapCurrent().toString());
				dfeTap4CurrentLabel.setText(asc.getDfe4thTapCurrent() == null ? TransceiverStrings.NA.toString() : asc.getDfe4thTapCurrent().toString());
				dfeTap5CurrentLabel.setText(asc.getDfe5thTapCurrent() == null ? TransceiverStrings.NA.toString() : asc.getDfe5thTapCurrent().toString());

		  }
		  else {
			  dcGainCurrentLabel.setText(TransceiverStrings.NA.toString());
			  equalizationControlCurrentLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap1CurrentLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap2CurrentLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap3CurrentLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap4CurrentLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap5CurrentLabel.setText(TransceiverStrings.NA.toString());
		  }
		  // Best DC gain and equalization values are printed as integers without a sentinel check,
		  // while DFE best values fall back to NA when null.
		  if (hasReceiverReconfig) {
			  dcGainBestLabel.setText(Integer.toString(asc.getDcGainBest()));
			  equalizationControlBestLabel.setText(Integer.toString(asc.getEqCtrlBest()));
			  dfeTap1BestLabel.setText(asc.getDfe1stTapBest() == null ? TransceiverStrings.NA.toString() : asc.getDfe1stTapBest().toString());
			  dfeTap2BestLabel.setText(asc.getDfe2ndTapBest() == null ? TransceiverStrings.NA.toString() : asc.getDfe2ndTapBest().toString());
			  dfeTap3BestLabel.setText(asc.getDfe3rdTapBest() == null ? TransceiverStrings.NA.toString() : asc.getDfe3rdTapBest().toString());
			  dfeTap4BestLabel.setText(asc.getDfe4thTapBest() == null ? TransceiverStrings.NA.toString() : asc.getDfe4thTapBest().toString());
			  dfeTap5BestLabel.setText(asc.getDfe5thTapBest() == null ? TransceiverStrings.NA.toString() : asc.getDfe5thTapBest().toString());
		  }
		  else {
			  dcGainBestLabel.setText(TransceiverStrings.NA.toString());
			  equalizationControlBestLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap1BestLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap2BestLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap3BestLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap4BestLabel.setText(TransceiverStrings.NA.toString());
			  dfeTap5BestLabel.setText(TransceiverStrings.NA.toString());
		  }

		// If getTotalSweepCount throws, the stack trace is printed and the count stays 0. The
		// refresh then continues, showing "/0" in the case label and setting the progress bar
		// maximum to 0.
		int totalSweepCount = 0;
		try {
			totalSweepCount = asc.getTotalSweepCount();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When idle, readings show NA and the case label shows "-" over the total in FULL mode, or
		// over the fixed smart-sweep string in SMART mode. For any other sweep mode the case label
		// keeps its previous text.
		if (!asc.isSweeping()) {
			  testedBitsCurrentLabel.setText(TransceiverStrings.NA.toString());
			  errorsCurrentLabel.setText(TransceiverStrings.NA.toString());
			  bitErrorRateCurrentLabel.setText(TransceiverStrings.NA.toString());

			  if (asc.getSweepMode() == ESweepMode.FULL)
				  caseCountCurrentLabel.setText("-/" + totalSweepCount);
			  else if (asc.getSweepMode() == ESweepMode.SMART)
				  caseCountCurrentLabel.setText("-/" + TransceiverStrings.SMART_SWEEP_CASE_COUNT.toString());

			  progressStatusLabel.setText(TransceiverStrings.STOPPED.toString());
		}
		else {
			// While sweeping, the case index is shown one-based. For example, a current case count
			// of 4 with 120 total cases in FULL mode reads "5/120".
			testedBitsCurrentLabel.setText(Utility.formatBigDecimal(asc.getTestedBitsCurrent()));
			errorsCurrentLabel.setText(Utility.formatBigDecimal(asc.getErrorsCurrent()));
			bitErrorRateCurrentLabel.setText(Utility.formatBigDecimal(asc.getBitErrorRateCurrent()));

			if (asc.getSweepMode() == ESweepMode.FULL)
				caseCountCurrentLabel.setText(Long.toString(asc.getCaseCountCurrent() + 1) + "/" + totalSweepCount);
			else if (asc.getSweepMode() == ESweepMode.SMART)
				caseCountCurrentLabel.setText(Long.toString(asc.getCaseCountCurrent() + 1) + "/" +
							TransceiverStrings.SMART_SWEEP_CASE_COUNT.toString());

			progressStatusLabel.setText(TransceiverStrings.RUNNING.toString());
		}
		// Best readings are written whether or not a sweep is running, so the last best result
		// stays visible after stopping.
		testedBitsBestLabel.setText(Utility.formatBigDecimal(asc.getTestedBitsBest()));
		errorsBestLabel.setText(Utility.formatBigDecimal(asc.getErrorsBest()));
		bitErrorRateBestLabel.setText(Utility.formatBigDecimal(asc.getBitErrorRateBest()));
		caseCountBestLabel.setText(Long.toString(asc.getCaseCountBest()));
		// The bar receives the zero-based count, not the one-based label value. In the example
		// above it shows 4 of 120 while the label reads 5/120, and a maximum of 0 after a failed
		// count leaves the bar at its minimum.
		jProgressBar1.setMaximum(totalSweepCount);
		jProgressBar1.setValue(asc.getCaseCountCurrent());
	}

}
