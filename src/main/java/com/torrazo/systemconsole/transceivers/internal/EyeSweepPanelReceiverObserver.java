/*
 * Connects one receive channel to the receiver controls of an eye sweep panel, together with an
 * optional transmit channel and an optional debug link. preInitialization probes the hardware for
 * its capabilities and stores them in boolean flags. Those flags then decide which combo-box
 * models are built, which test modes survive and which controls stay enabled. Anonymous callbacks
 * send user actions on the Swing controls to the channel. onPropertyChange copies channel property
 * events back into the same controls. After postInitialization, a one-second Swing timer polls the
 * counters and lock status while the panel is showing, and a 30 ms timer animates the progress bar
 * while checking runs.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * A panel for observing/controlling receivers.
 */
public class EyeSweepPanelReceiverObserver extends EyeSweepPanelObserver {
	
	/**
	 * Label of the first entry in the EyeQ phase-step model when the eye viewer is off; the
	 * phase-step callback compares the selection against this exact string to decide whether to
	 * disable the viewer.
	 */
	private static String OFF_TEXT = "Off";
	/**
	 * The same word greyed out as HTML; updateEyeQPhaseStepCombo shows it instead of OFF_TEXT
	 * while the BER checker is enabled, and selecting it is refused with a dialog.
	 */
	private static String DISABLED_OFF_TEXT = "<html><font color=gray>" + OFF_TEXT + "</font></html>";
	
	/**
	 * When non-null, start, stop and pattern changes go through the debug link instead of
	 * channelRx.
	 */
	private ITransceiverDebugLink debugLink;
	/**
	 * May be null; every transmitter probe in preInitialization is guarded by a null check.
	 */
	private ITransceiverChannelTX channelTx;
    private ITransceiverChannelRX channelRx;
    /**
     * Executor target for the serial loopback tasks; the loopback property callback is registered
     * only when it is non-null.
     */
    private ISystemConsole node;
    
    /**
     * Taken from channelRx in the constructor; this observer listens to it, so "frequencyRatio"
     * events refresh the data-rate and reference-clock labels.
     */
    private FrequencyRatioManager frequencyRatioManager;
    
    /**
     * Polling timer created by startTimer; updateRunningStatus stops it when a lock-status query
     * throws.
     */
    private Timer timer;
    /**
     * Non-null only while checking runs; updateProgressControls uses its presence to avoid
     * starting a second animation timer.
     */
    private Timer progressTimer;
    
    /**
     * Reset to false at the start of each updateRunningStatus and set when the lock query throws;
     * while set, updateCheckerControls reports neither running nor startable.
     */
    private boolean isChannelClosed = false;
    private boolean hasGenerator = false;
    private boolean hasVerifier = false;
    private boolean hasGXBCustom = false;
    private boolean gxbManagementAble = false;
    private ITransceiverGXBCustom gxbCustom = null;
    private boolean hasReconfig = false;
    private boolean transmitterHasReconfig = false;
    /**
     * True only when the GXB channel number lies in [0, 4 * channel size); with a channel size of
     * 2, addresses 0 through 7 are legal and 8 is not.
     */
    private boolean hasLegalChannelAddress = false;
    // The following features: ADCE, DFE, EyeViewer, and BERChecker are provided by reconfig.
    private boolean hasADCE = false;
    private boolean hasDFE = false;
    /**
     * An int reported by the channel rather than a boolean; postInitialization only tests it
     * against 0, removing TAP_ADAPT from the DFE mode model when it is 0.
     */
    private int hasDfeAdaptive = 0;
    private boolean hasEyeViewer = false;
    private boolean hasEyeViewerVertical = false;
    private boolean hasBERChecker = false;
    
    /**
     * Local copy of the channel's BER checker state, refreshed in postInitialization and on
     * "eyeViewerEnabled" events; it decides whether start, stop, reset and polling use BER
     * counters or the verifier.
     */
    private boolean isBERCheckerEnabled = false;
    
    private boolean hasWordAligner = false;
    
    /**
     * GXB channel number shown in the address label and appended to the serial loopback property
     * name, so that callback reacts only to this channel's events.
     */
    private int transceiverChannelAddress = 0;
    /**
     * Logical channel number read only when reconfig exists, and displayed in the reconfig address
     * label.
     */
    private int reconfigChannelAddress = 0;
    
    /**
     * Enables the advanced test-mode combo when not sweeping; set from the auto-sweep and EyeQ
     * capability rules at the end of preInitialization.
     */
    private boolean canAutoSweepOrEyeQ = false;
    
    /**
     * The controls below are looked up by ID in initializeMemberVariables; the fields suffixed
     * EyeQ or Advanced are twins of basic-tab controls, and the pairs are linked by
     * syncProperties.
     */
    private JProgressBar jProgressBar1;
    private JLabel progressStatusLabel;
    private JComboBox testModeComboBox;
    private JComboBox jComboBoxTestPattern;
    private JComboBox jComboBoxTestPatternEyeQ;
    private JComboBox jComboBoxCheckerMode;
    private JComboBox jComboBoxCheckerModeEyeQ;
    private AnimatedColorLabel jLabelReceiverChannelAlias;
    private JLabel jLabelTransceiverChannelAddress;
    private JLabel jLabelDataRate;
    private JButton jButtonDataRateRefresh;
    private JLabel jLabelPllRefclkFreq;
    private JButton jButtonPllRefclkFreqConfigure;
    private JCheckBox jCheckBoxEnableWordAligner;
    private JLabel jLabelRxPllLocked;
    private JLabel jLabelRxDataLocked;
    private JCheckBox jCheckBoxSerialLoopback;
    private JCheckBox jCheckBoxSerialLoopbackAdvanced;
    private JLabel jLabelReconfigChannelAddress;
    private JComboBox jComboBoxDCGain;
    private JComboBox jComboBoxADCE;
    private JComboBox jComboBoxEqualizationControl;
    private JTextField jTextFieldEqualizationControl;
    private JButton jButtonEqualizationControl;
    private JButton jButtonEqualizationOneTimeAdaption;
    private JButton jButtonDFEOneTimeAdaption;
    private JComboBox jComboBoxDFEMode;
    private JComboBox jComboBoxDFE1stTapValue;
    private JComboBox jComboBoxDFE2ndTapValue;
    private JComboBox jComboBoxDFE3rdTapValue;
    private JComboBox jComboBoxDFE4thTapValue;
    private JComboBox jComboBoxDFE5thTapValue;
    private JTextField jTextFieldDFE1stTapValue;
    private JTextField jTextFieldDFE2ndTapValue;
    private JTextField jTextFieldDFE3rdTapValue;
    private JTextField jTextFieldDFE4thTapValue;
    private JTextField jTextFieldDFE5thTapValue;
    private JComboBox jComboBoxEyeQPhaseStep;
    private JRadioButton jRadioButtonEyeQVerticalStep;
    private JComboBox jComboBoxEyeQVerticalStep;
    private JRadioButton jRadioButtonOneDEyeQMode;
    private JComboBox jComboBoxDCGainEyeQ;
    private JComboBox jComboBoxADCEEyeQ;
    private JComboBox jComboBoxEqualizationControlEyeQ;
    private JButton jButtonEqualizationOneTimeAdaptionEyeQ;
    private JTextField jTextFieldEqualizationControlEyeQ;
    private JButton jButtonEqualizationControlEyeQ;
    private JButton jButtonDFEOneTimeAdaptationEyeQ;
    private JComboBox jComboBoxDFEModeEyeQ;
    private JComboBox jComboBoxDFE1stTapValueEyeQ;
    private JComboBox jComboBoxDFE2ndTapValueEyeQ;
    private JComboBox jComboBoxDFE3rdTapValueEyeQ;
    private JComboBox jComboBoxDFE4thTapValueEyeQ;
    private JComboBox jComboBoxDFE5thTapValueEyeQ;
    private JTextField jTextFieldDFE1stTapValueEyeQ;
    private JTextField jTextFieldDFE2ndTapValueEyeQ;
    private JTextField jTextFieldDFE3rdTapValueEyeQ;
    private JTextField jTextFieldDFE4thTapValueEyeQ;
    private JTextField jTextFieldDFE5thTapValueEyeQ;
    private JLabel jLabelNumberOfBitsTested;
    private JLabel jLabelNumberOfErrorBits;
    private JLabel jLabelBitErrorRate;
    private JButton jButtonStart;
    private JButton jButtonStop;
    private JButton jButtonReset;
    private JButton jButtonAdvancedStart;
    private JButton jButtonAdvancedStop;
    private JButton jButtonAdvancedReset;
    private JButton jButtonAdvancedCreateReport;
    
    /**
     * Current progress-bar position; runs from 0 to 49 and wraps, and is reset to 0 when checking
     * stops.
     */
    private int progress = 0;
    
    public EyeSweepPanelReceiverObserver(EyeSweepPanel eyeSweepPanel, ISystemConsole node, ITransceiverDebugLink link, ITransceiverChannelTX transmitter, 
    		ITransceiverChannelRX receiver, boolean isRemovable) {
    	
    	// channelRx must be non-null because its frequency-ratio manager is fetched immediately.
    	super(eyeSweepPanel);
    	this.node = node;
    	this.debugLink = link;
    	this.channelTx = transmitter;
    	this.channelRx = receiver;
    	this.frequencyRatioManager = channelRx.getFrequencyRatioManager();
    	// Listening is registered before initialize() so that frequency-ratio changes reach
    	// onPropertyChange as "frequencyRatio" events.
    	frequencyRatioManager.addPropertyChangeListener(this);
    	
    	// Called after every field is assigned, since the hook methods below read channelRx,
    	// channelTx, debugLink and node.
    	initialize();
    	
    }
    
	@Override
	void preInitialization() {
		
		// Lets the channel's property events reach this observer.
		channelRx.addPropertyChangeListener(this);
    	
        // Get gxb custom, get have management, and get transceiver channel address if any.
        try{
			hasGXBCustom = channelRx.hasGXBCustom();
		}catch(Exception e1){
			e1.printStackTrace();
		}
        // Management support, channel number and word aligner are queried only when a GXB custom
        // interface exists; otherwise they keep their defaults.
        if(hasGXBCustom){
        	try{
    			gxbCustom = channelRx.getGXBCustom();
			}catch(Exception e){
				e.printStackTrace();
			}
        	try{
        		gxbManagementAble = channelRx.gxbHasManagement();
			}catch(Exception e){
				e.printStackTrace();
			}
        	try{
        		transceiverChannelAddress = channelRx.getGXBChannelNumber();
			}catch(Exception e){
				e.printStackTrace();
			}
        	try{
        		hasWordAligner = channelRx.hasWordAligner();
			}catch(Exception e){
				e.printStackTrace();
			}
        	// Also listens to the GXB interface, whose events include the per-channel serial
        	// loopback property.
        	gxbCustom.addPropertyChangeListener(this);
        }
        
        // Check whether channel address is in the valid range.
		try{
			if(hasGXBCustom){
				// Example: getChannelSize() of 4 allows addresses 0 to 15; an address of 16 or a
				// negative one leaves hasLegalChannelAddress false and the address label turns red
				// in postInitialization.
				if(transceiverChannelAddress>=0 && transceiverChannelAddress < 4*gxbCustom.getChannelSize()){
					hasLegalChannelAddress = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
        
        // has reconfiguration interface or not.
        if(channelTx != null){
        	try{
        		transmitterHasReconfig = channelTx.hasTXReconfig();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
		try{
			// hasADCE, hasDFE, the eye viewer flags, the BER checker flag and the reconfig address
			// are read only when this returns true.
			hasReconfig = channelRx.hasRXReconfig();
		}catch(Exception e){
			e.printStackTrace();
		}
        // These features are retrieved from reconfig
        if(hasReconfig){
        	// Has ADCE or not.
        	try{
        		hasADCE = channelRx.hasAdce();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	// Has DFE or not.
        	try{
        		hasDFE = channelRx.hasDfe();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	// Has dfe adaptive mode or not.
        	try{
        		hasDfeAdaptive = channelRx.hasDfeAdaptive();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	// Has eyeviewer or not.
        	try{
        		hasEyeViewer = channelRx.hasEyeViewer();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	// Has BERChecker or not.
        	try{
        		hasBERChecker = channelRx.hasBERChecker();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	// Has eyeviewer vertical step or not.
        	try{
        		hasEyeViewerVertical = channelRx.hasEyeViewerVertical();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	// Get reconfig channel address.
			try{
				reconfigChannelAddress = channelRx.getLogicalChannelNumber();
			}catch(Exception e){
				e.printStackTrace();
			}
        }
        
        // has valid generator or not.
        if(channelTx != null){
        	try{
        		// Without a generator the test-pattern model drops Bypass and
        		// updateCheckerControls cannot fall back to the generator state.
        		hasGenerator = channelTx.hasGenerator();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    	
    	try{
			hasVerifier = channelRx.hasVerifier();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Auto sweep needs reconfig on either side plus a verifier; EyeQ needs receiver reconfig
		// plus a verifier or BER checker. Example: TX reconfig and a verifier but no RX reconfig
		// gives canAutoSweep true and canEyeQ false, so the test-mode combo can still be enabled.
		boolean canAutoSweep = ((transmitterHasReconfig || hasReconfig) && hasVerifier);
		boolean canEyeQ = hasReconfig && (hasVerifier || hasBERChecker);
		canAutoSweepOrEyeQ = canAutoSweep || canEyeQ;
		
    }

	@Override
	void initializeMemberVariables(Map<EComponentID, Component> componentMap) {

		jComboBoxTestPattern = (JComboBox)componentMap.get(EComponentID.TEST_PATTERN_COMBO_BOX);
		jComboBoxCheckerMode = (JComboBox)componentMap.get(EComponentID.CHECKER_MODE_COMBO_BOX);
		jLabelReceiverChannelAlias = (AnimatedColorLabel)componentMap.get(EComponentID.RECEIVER_CHANNEL_ALIAS_LABEL);
		jLabelTransceiverChannelAddress = (JLabel)componentMap.get(EComponentID.RECEIVER_CHANNEL_TRANSCEIVER_CHANNEL_ADDRESS_LABEL);
		jLabelDataRate = (JLabel)componentMap.get(EComponentID.RECEIVER_CHANNEL_DATA_RATE_LABEL);
		jButtonDataRateRefresh = (JButton)componentMap.get(EComponentID.RECEIVER_CHANNEL_DATA_RATE_REFRESH_BUTTON);
		jLabelPllRefclkFreq = (JLabel)componentMap.get(EComponentID.RECEIVER_CHANNEL_PLL_REFCLK_FREQ_LABEL);
		jButtonPllRefclkFreqConfigure = (JButton)componentMap.get(EComponentID.RECEIVER_CHANNEL_PLL_REFCLK_FREQ_CONFIGURE_BUTTON);
		jCheckBoxEnableWordAligner = (JCheckBox)componentMap.get(EComponentID.RECEIVER_CHANNEL_ENABLE_WORD_ALIGNER_CHECK_BOX);
		jLabelRxPllLocked = (JLabel)componentMap.get(EComponentID.RECEIVER_CHANNEL_RX_CDR_PLL_STATUS_LABEL);
		jLabelRxDataLocked = (JLabel)componentMap.get(EComponentID.RECEIVER_CHANNEL_RX_CDR_DATA_STATUS_LABEL);
		jLabelReconfigChannelAddress = (JLabel)componentMap.get(EComponentID.RECEIVER_CHANNEL_RECONFIG_CHANNEL_ADDRESS_LABEL);
		jComboBoxDCGain = (JComboBox)componentMap.get(EComponentID.DC_GAIN_COMBO_BOX);
		jComboBoxADCE = (JComboBox)componentMap.get(EComponentID.ADCE_COMBO_BOX);
		jComboBoxEqualizationControl = (JComboBox)componentMap.get(EComponentID.EQUALIZATION_CONTROL_COMBO_BOX);
		jButtonEqualizationOneTimeAdaption = (JButton)componentMap.get(EComponentID.EQUALIZATION_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON);
		jTextFieldEqualizationControl = (JTextField)componentMap.get(EComponentID.EQUALIZATION_CONTROL_TEXT_FIELD);
		jButtonEqualizationControl = (JButton)componentMap.get(EComponentID.EQUALIZATION_CONTROL_TOOL_TIP_BUTTON);
		jButtonDFEOneTimeAdaption = (JButton)componentMap.get(EComponentID.DFE_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON);
		jComboBoxDFEMode = (JComboBox)componentMap.get(EComponentID.DFE_MODE_COMBO_BOX);
		jComboBoxDFE1stTapValue = (JComboBox)componentMap.get(EComponentID.DFE_1ST_TAP_VALUE_COMBO_BOX);
		jComboBoxDFE2ndTapValue = (JComboBox)componentMap.get(EComponentID.DFE_2ND_TAP_VALUE_COMBO_BOX);
		jComboBoxDFE3rdTapValue = (JComboBox)componentMap.get(EComponentID.DFE_3RD_TAP_VALUE_COMBO_BOX);
		jComboBoxDFE4thTapValue = (JComboBox)componentMap.get(EComponentID.DFE_4TH_TAP_VALUE_COMBO_BOX);
		jComboBoxDFE5thTapValue = (JComboBox)componentMap.get(EComponentID.DFE_5TH_TAP_VALUE_COMBO_BOX);
		jTextFieldDFE1stTapValue = (JTextField)componentMap.get(EComponentID.DFE_1ST_TAP_VALUE_TEXT_FIELD);
		jTextFieldDFE2ndTapValue = (JTextField)componentMap.get(EComponentID.DFE_2ND_TAP_VALUE_TEXT_FIELD);
		jTextFieldDFE3rdTapValue = (JTextField)componentMap.get(EComponentID.DFE_3RD_TAP_VALUE_TEXT_FIELD);
		jTextFieldDFE4thTapValue = (JTextField)componentMap.get(EComponentID.DFE_4TH_TAP_VALUE_TEXT_FIELD);
		jTextFieldDFE5thTapValue = (JTextField)componentMap.get(EComponentID.DFE_5TH_TAP_VALUE_TEXT_FIELD);
		jComboBoxEyeQPhaseStep = (JComboBox)componentMap.get(EComponentID.EYEQ_PHASE_STEP_COMBO_BOX);
		jRadioButtonEyeQVerticalStep = (JRadioButton)componentMap.get(EComponentID.EYEQ_VERTICAL_STEP_RADIO_BUTTON);
		jComboBoxEyeQVerticalStep = (JComboBox)componentMap.get(EComponentID.EYEQ_VERTICAL_STEP_COMBO_BOX);
		jRadioButtonOneDEyeQMode = (JRadioButton)componentMap.get(EComponentID.ONE_D_EYEQ_MODE_RADIO_BUTTON);
		jLabelNumberOfBitsTested = (JLabel)componentMap.get(EComponentID.NUMBER_OF_BITS_TESTED_LABEL);
		jLabelNumberOfErrorBits = (JLabel)componentMap.get(EComponentID.NUMBER_OF_ERROR_BITS_LABEL);
		jLabelBitErrorRate = (JLabel)componentMap.get(EComponentID.BIT_ERROR_RATE_LABEL);
		jButtonStart = (JButton)componentMap.get(EComponentID.START_BUTTON);
		jButtonStop = (JButton)componentMap.get(EComponentID.STOP_BUTTON);
		jButtonReset = (JButton)componentMap.get(EComponentID.RESET_BUTTON);
		jCheckBoxSerialLoopback = (JCheckBox)componentMap.get(EComponentID.SERIAL_LOOPBACK_CHECK_BOX);
		testModeComboBox = (JComboBox)componentMap.get(EComponentID.ADVANCED_TEST_MODE_COMBO_BOX);
		jComboBoxTestPatternEyeQ = (JComboBox)componentMap.get(EComponentID.ADVANCED_TEST_PATTERN_COMBO_BOX);
		jComboBoxCheckerModeEyeQ = (JComboBox)componentMap.get(EComponentID.ADVANCED_CHECKER_MODE_COMBO_BOX);
		jComboBoxDCGainEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_DC_GAIN_COMBO_BOX);
		jComboBoxADCEEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_ADCE_COMBO_BOX);
		jComboBoxEqualizationControlEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_EQUALIZATION_COMBO_BOX);
		jTextFieldEqualizationControlEyeQ = (JTextField)componentMap.get(EComponentID.EYEQ_EQUALIZATION_CONTROL_TEXT_FIELD);
		jButtonEqualizationControlEyeQ = (JButton)componentMap.get(EComponentID.EYEQ_EQUALIZATION_CONTROL_TOOL_TIP_BUTTON);
		jButtonEqualizationOneTimeAdaptionEyeQ = (JButton)componentMap.get(EComponentID.EYEQ_EQUALIZATION_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON);
		jButtonDFEOneTimeAdaptationEyeQ = (JButton)componentMap.get(EComponentID.EYEQ_DFE_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON);
		jComboBoxDFEModeEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_DFE_MODE_COMBO_BOX);
		jComboBoxDFE1stTapValueEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_DFE_1ST_TAP_VALUE_COMBO_BOX);
		jComboBoxDFE2ndTapValueEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_DFE_2ND_TAP_VALUE_COMBO_BOX);
		jComboBoxDFE3rdTapValueEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_DFE_3RD_TAP_VALUE_COMBO_BOX);
		jComboBoxDFE4thTapValueEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_DFE_4TH_TAP_VALUE_COMBO_BOX);
		jComboBoxDFE5thTapValueEyeQ = (JComboBox)componentMap.get(EComponentID.EYEQ_DFE_5TH_TAP_VALUE_COMBO_BOX);
		jTextFieldDFE1stTapValueEyeQ = (JTextField)componentMap.get(EComponentID.EYEQ_DFE_1ST_TAP_VALUE_TEXT_FIELD);
		jTextFieldDFE2ndTapValueEyeQ = (JTextField)componentMap.get(EComponentID.EYEQ_DFE_2ND_TAP_VALUE_TEXT_FIELD);
		jTextFieldDFE3rdTapValueEyeQ = (JTextField)componentMap.get(EComponentID.EYEQ_DFE_3RD_TAP_VALUE_TEXT_FIELD);
		jTextFieldDFE4thTapValueEyeQ = (JTextField)componentMap.get(EComponentID.EYEQ_DFE_4TH_TAP_VALUE_TEXT_FIELD);
		jTextFieldDFE5thTapValueEyeQ = (JTextField)componentMap.get(EComponentID.EYEQ_DFE_5TH_TAP_VALUE_TEXT_FIELD);
		jButtonAdvancedStart = (JButton)componentMap.get(EComponentID.ADVANCED_START_BUTTON);
		jButtonAdvancedStop = (JButton)componentMap.get(EComponentID.ADVANCED_STOP_BUTTON);
		jButtonAdvancedReset = (JButton)componentMap.get(EComponentID.ADVANCED_RESET_BUTTON);
		jButtonAdvancedCreateReport = (JButton)componentMap.get(EComponentID.ADVANCED_CREATE_REPORT_BUTTON);
		jCheckBoxSerialLoopbackAdvanced = (JCheckBox)componentMap.get(EComponentID.ADVANCED_SERIAL_LOOPBACK_CHECK_BOX);
		jProgressBar1 = (JProgressBar)componentMap.get(EComponentID.PROGRESS_BAR);
		progressStatusLabel = (JLabel)componentMap.get(EComponentID.PROGRESS_LABEL);

		// Makes the vertical-step and 1D EyeQ radio buttons mutually exclusive; after this method
		// the group is referenced only through the buttons' models.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioButtonEyeQVerticalStep);
		buttonGroup.add(jRadioButtonOneDEyeQMode);

	}
	
	@Override
	void initializeCallbacks(){
		
		new ComboBoxCallback(jComboBoxTestPattern, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				// Assumes every item in the test-pattern model is a DataPattern.EDataPattern.
				setTestPattern(((DataPattern.EDataPattern)selectedItem));
			}
		};
		
		new ComboBoxCallback(jComboBoxCheckerMode, this) {
			@Override
			public void call(Object selectedItem) throws Exception
			{
				// Choosing the serial bit comparator turns the channel's BER checker on; any other
				// checker mode turns it off.
				channelRx.setBERCheckerEnabled(selectedItem.equals(ECheckerMode.SERIAL_BIT_COMPARATOR));
			}
		};
		
		new CheckBoxCallback(jCheckBoxEnableWordAligner, this) {
			@Override
			public void call(boolean isSelected) throws Exception
			{
				channelRx.setWordAlignEnabled(isSelected);
			}
		};

		new ComboBoxCallback(jComboBoxDCGain, this) {
			public void call(Object selectedItem) throws Exception {
				// The selected item is unwrapped by RbcComboBoxValue.getValue to get the raw DC
				// gain.
				channelRx.setRxDCGain(RuleBasedCheckerUtil.RbcComboBoxValue.getValue(selectedItem));
			}
		};

		new ComboBoxCallback(jComboBoxADCE, this) {
			public void call(Object selectedItem) throws Exception {
				// Set adce mode first.
				if(selectedItem.equals(ETransceiverEqualizationMode.MANUAL)){
					channelRx.disableAdce();
				}else if(selectedItem.equals(ETransceiverEqualizationMode.ONE_TIME_ADAPTATION)){
					channelRx.startAdceOneTimeMode();
				}else if(selectedItem.equals(ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION)){
					channelRx.startAdceContinuousMode();
				}
				
				// Then refresh the equalizer control display.
				if(selectedItem.equals(ETransceiverEqualizationMode.MANUAL)){
					// In manual mode the equalizer value lives in the eqctrl combo; in both
					// adaptive modes it is the ADCE result shown in the text field, so the refresh
					// source depends on the new mode.
					jComboBoxEqualizationControl.setSelectedItem(channelRx.getRxEqctrl());
				}else{
					jTextFieldEqualizationControl.setText(String.valueOf(channelRx.getAdceValue()));
				}
			}
	    };

		new ButtonCallback(jButtonEqualizationOneTimeAdaption){
			public void call() throws Exception {
				// Runs another one-time adaptation and shows the ADCE value read right after it.
				channelRx.startAdceOneTimeMode();
				jTextFieldEqualizationControl.setText(String.valueOf(channelRx.getAdceValue()));
	        }
	    };

		new ComboBoxCallback(jComboBoxEqualizationControl, this) {
			public void call(Object selectedItem)  throws Exception {
				// With reconfig, the model is an IndexComboBoxModel bounded by getRxEqctrlMax, and
				// its items are cast to Integer.
				channelRx.setRxEqctrl((Integer) selectedItem);
			}
		};

		new ComboBoxCallback(jComboBoxDFEMode, this) {
			public void call(Object selectedItem) throws Exception {
				// Changes are ignored entirely when the receiver has no DFE.
				if (hasDFE) {
					// Adaptive modes: 0 = manual, 1 = adapt, 2 = one-time.
					if(eyeSweepPanel.receiverDevice.hasDfeAdaptiveMode()>0){
						// TAP_OFF and TAP_MANUAL both map to adaptive mode 0; OFF is told apart
						// from MANUAL by the enable step below.
						switch ((TransceiverDfe1stTap.ETransceiverDfe1stTap) selectedItem) {
						case TAP_OFF:
						case TAP_MANUAL:
							channelRx.setDfeAdaptiveMode(0);
							break;
						case TAP_ADAPT:
							channelRx.setDfeAdaptiveMode(1);
							break;
						case TAP_ONE_TIME:
							channelRx.setDfeAdaptiveMode(2);
							// Reselects one-time between setUpdatingGui(true) and
							// setUpdatingGui(false), so the combo keeps showing TAP_ONE_TIME while
							// the change is marked as a GUI update rather than a user choice.
							setUpdatingGui(true);
			            	jComboBoxDFEMode.setSelectedItem(selectedItem);
			                setUpdatingGui(false);
							break;
						default:
							break;
						}
					}

					// TAP_OFF disables the DFE and every other mode enables it; the current state
					// is read first so the setter runs only when the state actually changes.
					if (selectedItem.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF)) {
						if (channelRx.getDfeEnabled() == true) {
							channelRx.setDfeEnabled(false);
						}
					} else {
						if (channelRx.getDfeEnabled() == false) {
							channelRx.setDfeEnabled(true);
						}
					}
				}
			}
		};

		new ComboBoxCallback(jComboBoxDFE1stTapValue, this) {
			public void call(Object selectedItem) throws Exception {
				// Tap index 1 with the enum's integer encoding; the four callbacks below do the
				// same for taps 2 to 5 with their own enum types.
				channelRx.setDfeTapValue(1, ((TransceiverDfe1stTap.ETransceiverDfe1stTap) selectedItem).toInt());
			}
		};

		new ButtonCallback(jButtonDFEOneTimeAdaption){
			public void call() throws Exception {
				// Forces one-time adaptation and switches the DFE on if it was off, because
				// adaptation needs an enabled DFE.
				channelRx.setDfeAdaptiveMode(2);
				if (!channelRx.getDfeEnabled()) {
					channelRx.setDfeEnabled(true);
				}
	        }
	    };

		new ComboBoxCallback(jComboBoxDFE2ndTapValue, this) {
			public void call(Object selectedItem) throws Exception {
				channelRx.setDfeTapValue(2, ((TransceiverDfe2ndTap.ETransceiverDfe2ndTap) selectedItem).toInt());
			}
		};

		new ComboBoxCallback(jComboBoxDFE3rdTapValue, this) {
			public void call(Object selectedItem) throws Exception {
				channelRx.setDfeTapValue(3, ((TransceiverDfe3rdTap.ETransceiverDfe3rdTap) selectedItem).toInt());
			}
		};

		new ComboBoxCallback(jComboBoxDFE4thTapValue, this) {
			public void call(Object selectedItem) throws Exception {
				channelRx.setDfeTapValue(4, ((TransceiverDfe4thTap.ETransceiverDfe4thTap) selectedItem).toInt());
			}
		};

		new ComboBoxCallback(jComboBoxDFE5thTapValue, this) {
			public void call(Object selectedItem) throws Exception {
				channelRx.setDfeTapValue(5, ((TransceiverDfe5thTap.ETransceiverDfe5thTap) selectedItem).toInt());
			}
		};	
		
		new ComboBoxCallback(jComboBoxEyeQPhaseStep, this) {
			public void call(Object selectedItem) throws Exception {
				// The greyed Off entry exists only in BER checker mode; picking it shows a dialog
				// and restores the channel's current phase step.
				if (selectedItem.equals(DISABLED_OFF_TEXT)) {
					JOptionPane.showMessageDialog(eyeSweepPanel, "EyeQ phase step cannot be disabled in serial bit comparator mode");
					jComboBoxEyeQPhaseStep.setSelectedItem(channelRx.getPhaseStep());
				}
				else {
					// Any entry except OFF_TEXT enables the eye viewer; the enabled state is then
					// read back from the channel instead of assuming the request took effect.
					channelRx.setEyeViewerEnabled(!selectedItem.equals(OFF_TEXT));
					
					boolean isEyeViewerEnabled = channelRx.getEyeViewerEnabled();
					if (isEyeViewerEnabled)
					{
						channelRx.setPhaseStep(((Integer)selectedItem));
					}
					// Vertical-step handling needs support from both the device and the channel;
					// the vertical combo stays enabled only while the viewer is on and 1D mode is
					// off.
					if(eyeSweepPanel.receiverDevice.hasEyeQVerticalStep() && hasEyeViewerVertical){
						if (isEyeViewerEnabled) {
							channelRx.setVerticalStep((Integer) jComboBoxEyeQVerticalStep.getSelectedItem());
						}
						jComboBoxEyeQVerticalStep.setEnabled(isEyeViewerEnabled && !channelRx.get1DEyeMode());
						jRadioButtonEyeQVerticalStep.setEnabled(isEyeViewerEnabled);
						jRadioButtonOneDEyeQMode.setEnabled(isEyeViewerEnabled);
					}
				}
			}
		};	
		
		new ButtonCallback(jRadioButtonEyeQVerticalStep) {
			public void call() throws Exception {
				channelRx.set1DEyeMode(false);
			}
		};	
		
		new ButtonCallback(jRadioButtonOneDEyeQMode) {
			public void call() throws Exception {
				channelRx.set1DEyeMode(true);
			}
		};
		
		new ComboBoxCallback(jComboBoxEyeQVerticalStep, this) {
			public void call(Object selectedItem) throws Exception {
				// Reads the combo directly, which gives the same value as selectedItem.
				channelRx.setVerticalStep((Integer) jComboBoxEyeQVerticalStep.getSelectedItem());
			}
		};
		
		new ButtonCallback(jButtonEqualizationControl) {
			public void call() throws Exception {
				// Re-reads the ADCE value, which in continuous mode can change between reads.
				jTextFieldEqualizationControl.setText(String.valueOf(channelRx.getAdceValue()));
			}
		};
		
		new ButtonCallback(jButtonStart) {
			public void call() throws Exception {
				// In BER mode the channel checker is switched on first if the channel disagrees
				// with the local flag, then counting starts through the debug link when present,
				// otherwise on the channel.
				if(isBERCheckerEnabled==true){
					if(channelRx.isBERCheckerEnabled()==false){
						channelRx.setBERCheckerEnabled(true);
					}
					if(debugLink != null) {
						debugLink.startBER();
					}
					else {
						channelRx.startBERCounting();
					}
				}
				else{
					if(debugLink != null) {
						debugLink.start();
					}
					else {
						channelRx.startChecking();
					}
				}
				// Recomputes Start, Stop and Reset and the progress animation from the new running
				// state.
				updateCheckerControls();
			}
		}; 
		
		new ButtonCallback(jButtonStop) {
			public void call() throws Exception {
				if(isBERCheckerEnabled){
					// Mirrors Start: BER counting or pattern checking is stopped on the same path
					// (debug link or channel) that Start used.
					if(debugLink != null) {
						debugLink.stopBER();
					}
					else {
						channelRx.stopBERCounting();
					}
				}
				else{
					if(debugLink != null) {
						debugLink.stop();
					}
					else {
						channelRx.stopChecking();
					}
				}
				updateCheckerControls();
			}
		};
		
		new ButtonCallback(jButtonReset) {
			public void call() throws Exception {
				if(isBERCheckerEnabled){
					// Counters are reset and the labels redrawn before updateCheckerControls,
					// because Reset's enabled state depends on whether those labels read "0".
					channelRx.resetBERCounters();
					updateBERCheckerData();
				}
				else{
					channelRx.resetCounters();
					updateVerifierData();
				}
				updateCheckerControls();
			}
		};
		
		new ComboBoxCallback(testModeComboBox, this) {
			public void call(Object selectedItem) throws Exception {
				// The chosen mode affects whether Advanced Start may be enabled, since EyeQ and
				// combined need a checker.
				updateCheckerControls();
			}
		};
		
		new CheckBoxCallback(jCheckBoxSerialLoopback, this) {
			public void call(final boolean isSelected) throws Exception 
			{
				final SyncInfoRequest<Void> sync = new SyncInfoRequest<Void>();				
				// Queued on the node's executor as a MUTATOR task; the logical channel address is
				// set before the loopback mode because gxbCustom works on whichever channel was
				// last addressed.
				SystemExecutor.addTaskIfNecessary(node, new CallbackTask<Void>(TaskPriority.MUTATOR, sync)
				{
					@Override
					protected Void getRequest() throws Exception {
						gxbCustom.setLogicChannelAddr(transceiverChannelAddress);
						gxbCustom.setSerialLoopbackMode(isSelected);
						return null;
					}
				});
				updateCheckerControls();
			}
		};

		new ButtonCallback(jButtonDataRateRefresh) {
			public void call() throws Exception 
			{
				// The resulting frequency change comes back as a "frequencyRatio" event, which
				// redraws the labels.
				frequencyRatioManager.refresh();
			}
		};
		
		new ButtonCallback(jButtonPllRefclkFreqConfigure) {
			public void call() throws Exception 
			{
				frequencyRatioManager.configure();
			}
		};
		
	}
	
	@Override
	void initializeComboBoxModels(){
		// JComboBoxTestPattern
		if (!hasGenerator) {
			// Without a generator, Bypass is removed from the test-pattern choices.
			jComboBoxTestPattern.setModel(new DefaultComboBoxModel(DataPattern.EDataPattern.values()) {
				{
					removeElement(DataPattern.EDataPattern.Bypass);
				}
			});
		}

		// JComboBoxCheckerMode
		if (hasVerifier == false && hasBERChecker == false) {
			// Four cases: no checker disables the combo; BER checker only switches the channel to
			// BER mode and drops the data-pattern checker; verifier only drops the serial bit
			// comparator; both keep the full model.
			jComboBoxCheckerMode.setEnabled(false);
		} 
		else if (hasVerifier == false) {
			try {
				channelRx.setBERCheckerEnabled(true);
			} catch (Exception e) {
				SystemConsole.logWarning("Could not enable BER checker!");
			}
			jComboBoxCheckerMode.setModel(new DefaultComboBoxModel(ECheckerMode.values()) {
				{
					removeElement(ECheckerMode.DATA_PATTERN_CHECKER);
				}
			});
		} 
		else if (hasBERChecker == false) {
			jComboBoxCheckerMode.setModel(new DefaultComboBoxModel(ECheckerMode.values()) {
				{
					removeElement(ECheckerMode.SERIAL_BIT_COMPARATOR);
				}
			});
		}
		 
		if(hasReconfig){
			
			// JComboBoxEqualizationControl
			jComboBoxEqualizationControl.setModel(new IndexComboBoxModel(channelRx.getRxEqctrlMax()));
			
			// Init DFE combo boxes.
			jComboBoxDFEMode.setModel(eyeSweepPanel.receiverDevice.getDFEModeComboBoxModel());
			// default value for jComboBoxDFEMode
			jComboBoxDFEMode.setSelectedItem(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_MANUAL);
			
			// DFE tap 1 gets a device-specific model; taps 2 to 5 keep whatever models they were
			// given elsewhere.
			jComboBoxDFE1stTapValue.setModel(eyeSweepPanel.receiverDevice.getDFE1stTapValueComboBoxModel(-1));
			
			jComboBoxDCGain.setModel(RuleBasedCheckerUtil.getComboBoxModel(
					eyeSweepPanel.receiverDevice, channelRx));
		}
		else{
			// One shared single-entry N/A model; because a DefaultComboBoxModel holds the
			// selection, every combo using it shows the same item.
			DefaultComboBoxModel model = new DefaultComboBoxModel(new String[] { TransceiverStrings.NA.toString() });
			jComboBoxDCGain.setModel(model);
			jComboBoxADCE.setModel(model);
			jComboBoxEqualizationControl.setModel(model);
			jComboBoxDFE1stTapValue.setModel(model);
			jComboBoxDFE2ndTapValue.setModel(model);
			jComboBoxDFE3rdTapValue.setModel(model);
			jComboBoxDFE4thTapValue.setModel(model);
			jComboBoxDFE5thTapValue.setModel(model);
			jComboBoxEyeQPhaseStep.setModel(model);
			jComboBoxEyeQVerticalStep.setModel(model);
		}

		// Keep some property values synchronized for basic and advanced tabs
		syncProperties(jCheckBoxSerialLoopback, jCheckBoxSerialLoopbackAdvanced);
		// Each pair links a basic-tab control with its EyeQ or advanced twin.
		syncProperties(jComboBoxTestPattern, jComboBoxTestPatternEyeQ);
		syncProperties(jComboBoxCheckerMode, jComboBoxCheckerModeEyeQ);
		syncProperties(jComboBoxDCGain, jComboBoxDCGainEyeQ);
		syncProperties(jComboBoxADCE, jComboBoxADCEEyeQ);
		syncProperties(jComboBoxEqualizationControl, jComboBoxEqualizationControlEyeQ);
		syncProperties(jButtonEqualizationOneTimeAdaption, jButtonEqualizationOneTimeAdaptionEyeQ);
		syncProperties(jTextFieldEqualizationControl, jTextFieldEqualizationControlEyeQ);
		syncProperties(jButtonEqualizationControl, jButtonEqualizationControlEyeQ);
		syncProperties(jButtonDFEOneTimeAdaption, jButtonDFEOneTimeAdaptationEyeQ);
		syncProperties(jComboBoxDFEMode, jComboBoxDFEModeEyeQ);
		syncProperties(jComboBoxDFE1stTapValue, jComboBoxDFE1stTapValueEyeQ);
		syncProperties(jComboBoxDFE2ndTapValue, jComboBoxDFE2ndTapValueEyeQ);
		syncProperties(jComboBoxDFE3rdTapValue, jComboBoxDFE3rdTapValueEyeQ);
		syncProperties(jComboBoxDFE4thTapValue, jComboBoxDFE4thTapValueEyeQ);
		syncProperties(jComboBoxDFE5thTapValue, jComboBoxDFE5thTapValueEyeQ);
		syncProperties(jTextFieldDFE1stTapValue, jTextFieldDFE1stTapValueEyeQ);
		syncProperties(jTextFieldDFE2ndTapValue, jTextFieldDFE2ndTapValueEyeQ);
		syncProperties(jTextFieldDFE3rdTapValue, jTextFieldDFE3rdTapValueEyeQ);
		syncProperties(jTextFieldDFE4thTapValue, jTextFieldDFE4thTapValueEyeQ);
		syncProperties(jTextFieldDFE5thTapValue, jTextFieldDFE5thTapValueEyeQ);
		
	}
	
	@Override
	void onPropertyChange(String propertyName) {
		
		new PropertyCallback(propertyName, "name") {
			void call() throws Exception {
				jLabelReceiverChannelAlias.setText(channelRx.getName());
			}
		};
		
		new PropertyCallback(propertyName, "pattern") {
			void call() throws Exception {
				jComboBoxTestPattern.setSelectedItem(getTestPattern());
			}
		};

		new PropertyCallback(propertyName, "rxDCGain") {
			void call() throws Exception {
				// The raw gain is wrapped in RbcComboBoxValue, the same type the DC gain callback
				// unwraps, so the selection matches a model item.
				jComboBoxDCGain.setSelectedItem(new RuleBasedCheckerUtil.RbcComboBoxValue(channelRx.getRxDCGain()));
			}
		};
		
		new PropertyCallback(propertyName, "adceEnabled") {
			void call() throws Exception {
				// Selects the ADCE mode, then picks widgets: manual shows the eqctrl combo;
				// one-time shows the text field with the one-time button; continuous shows the
				// text field with the refresh button.
				if (hasADCE) {
					// When adce changes, eqctrl changes
					jComboBoxADCE.setSelectedItem(channelRx.getEqualizationMode());
					if (jComboBoxADCE.getSelectedItem().equals(ETransceiverEqualizationMode.MANUAL)) {
						jComboBoxEqualizationControl.setVisible(true);
						jTextFieldEqualizationControl.setVisible(false);
						jButtonEqualizationControl.setVisible(false);
						jButtonEqualizationOneTimeAdaption.setVisible(false);
					} 
					else {
						jComboBoxEqualizationControl.setVisible(false);
						jTextFieldEqualizationControl.setVisible(true);
						if (jComboBoxADCE.getSelectedItem().equals(ETransceiverEqualizationMode.ONE_TIME_ADAPTATION)) {
							jButtonEqualizationOneTimeAdaption.setVisible(true);
							jButtonEqualizationControl.setVisible(false);
						} 
						else if (jComboBoxADCE.getSelectedItem().equals(ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION)) {
							jButtonEqualizationOneTimeAdaption.setVisible(false);
							jButtonEqualizationControl.setVisible(true);
						}
					}
				}
			}
		};

		new PropertyCallback(propertyName, "rxEqctrl") {
			void call() throws Exception {
				// Adaptive ADCE modes display the ADCE result as text; otherwise the manual eqctrl
				// value is selected in the combo.
				if (hasADCE && channelRx.getEqualizationMode().isAdaptiveMode()) {
					jTextFieldEqualizationControl.setText(Integer.toString(channelRx.getAdceValue()));
					jTextFieldEqualizationControl.repaint();
				} 
				else {
					jComboBoxEqualizationControl.setSelectedItem(channelRx.getRxEqctrl());
					jComboBoxEqualizationControl.repaint();
				}
			}
		};

		// One refresh serves DFE enable, tap value and adaptive-mode changes, since all three
		// alter the same mode combo and tap widgets.
		new PropertyCallback(propertyName, "dfeEnabled|tapValue|dfeAdaptiveMode") {
			void call() throws Exception {
				if (hasDFE) {
					if (channelRx.getDfeEnabled()) {
						// Adaptive mode values map as 1 to TAP_ADAPT, 2 to TAP_ONE_TIME and
						// anything else to TAP_MANUAL; devices without adaptive support always
						// show manual while enabled.
						if(eyeSweepPanel.receiverDevice.hasDfeAdaptiveMode()>0){
							int adaptiveMode = channelRx.getDfeAdaptive();							
							
							// Keep one-time mode selected when the device reports manual mode
							// while one-time is chosen in the combo box.
							if(adaptiveMode == 0
									&& jComboBoxDFEMode.getSelectedItem().equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME)){
								// Example: the combo shows TAP_ONE_TIME and getDfeAdaptive()
								// returns 0; adaptiveMode becomes 2, so the combo stays on
								// one-time instead of jumping to manual.
								adaptiveMode = 2;
							}
							
							switch (adaptiveMode) {
							case 1:
								jComboBoxDFEMode.setSelectedItem(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT);
								break;

							case 2:
								jComboBoxDFEMode.setSelectedItem(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME);
								break;	

							default:
								jComboBoxDFEMode.setSelectedItem(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_MANUAL);
								break;
							}
						}
						else{
							jComboBoxDFEMode.setSelectedItem(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_MANUAL);
						}
						
					} 
					else {
						jComboBoxDFEMode.setSelectedItem(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF);
					}

					// One-time mode shows tap values as text fields; other modes show tap combos.
					// Taps 4 and 5 are touched only when the device reports five DFE taps.
					boolean isOneTime = jComboBoxDFEMode.getSelectedItem().equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME);
					jComboBoxDFE1stTapValue.setVisible(!isOneTime);
					jComboBoxDFE2ndTapValue.setVisible(!isOneTime);
					jComboBoxDFE3rdTapValue.setVisible(!isOneTime);
					if(eyeSweepPanel.receiverDevice.hasDFE(5)){
						jComboBoxDFE4thTapValue.setVisible(!isOneTime);
						jComboBoxDFE5thTapValue.setVisible(!isOneTime);
					}
					jTextFieldDFE1stTapValue.setVisible(isOneTime);
					jTextFieldDFE2ndTapValue.setVisible(isOneTime);
					jTextFieldDFE3rdTapValue.setVisible(isOneTime);
					if(eyeSweepPanel.receiverDevice.hasDFE(5)){
						jTextFieldDFE4thTapValue.setVisible(isOneTime);
						jTextFieldDFE5thTapValue.setVisible(isOneTime);
					}

					if (jComboBoxDFEMode.getSelectedItem().equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME)) {
						// Tap values are converted to their enum through valueOf and then shown as
						// text in one-time mode, or selected as the combo item otherwise.
						jTextFieldDFE1stTapValue.setText(TransceiverDfe1stTap.valueOf(
								channelRx.getDfeTapValue(1)).toString());
						jTextFieldDFE2ndTapValue.setText(TransceiverDfe2ndTap.valueOf(
								channelRx.getDfeTapValue(2)).toString());
						jTextFieldDFE3rdTapValue.setText(TransceiverDfe3rdTap.valueOf(
								channelRx.getDfeTapValue(3)).toString());
						if(eyeSweepPanel.receiverDevice.hasDFE(5)){
							jTextFieldDFE4thTapValue.setText(TransceiverDfe4thTap.valueOf(
									channelRx.getDfeTapValue(4)).toString());
							jTextFieldDFE5thTapValue.setText(TransceiverDfe5thTap.valueOf(
									channelRx.getDfeTapValue(5)).toString());
						}
					} 
					else {
						jComboBoxDFE1stTapValue.setSelectedItem(TransceiverDfe1stTap.valueOf(
								channelRx.getDfeTapValue(1)));
						jComboBoxDFE2ndTapValue.setSelectedItem(TransceiverDfe2ndTap.valueOf(
								channelRx.getDfeTapValue(2)));
						jComboBoxDFE3rdTapValue.setSelectedItem(TransceiverDfe3rdTap.valueOf(
								channelRx.getDfeTapValue(3)));
						if(eyeSweepPanel.receiverDevice.hasDFE(5)){
							jComboBoxDFE4thTapValue.setSelectedItem(TransceiverDfe4thTap.valueOf(
									channelRx.getDfeTapValue(4)));
							jComboBoxDFE5thTapValue.setSelectedItem(TransceiverDfe5thTap.valueOf(
									channelRx.getDfeTapValue(5)));
						}
					}

					// Tap combos accept edits only in manual or one-time mode; TAP_ADAPT and
					// TAP_OFF disable them.
					boolean isEnabled = jComboBoxDFEMode.getSelectedItem().equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME) ||
							jComboBoxDFEMode.getSelectedItem().equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_MANUAL);
					jComboBoxDFE1stTapValue.setEnabled(isEnabled);
					jComboBoxDFE2ndTapValue.setEnabled(isEnabled);
					jComboBoxDFE3rdTapValue.setEnabled(isEnabled);
					jComboBoxDFE4thTapValue.setEnabled(isEnabled);
					jComboBoxDFE5thTapValue.setEnabled(isEnabled);

					jButtonDFEOneTimeAdaption.setVisible(jComboBoxDFEMode.getSelectedItem().equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME));
				}
			}
		};

		new PropertyCallback(propertyName, "eyeViewerEnabled") {
			void call() throws Exception {

				// Besides the eye viewer itself, this event refreshes the BER flag, the checker
				// mode selection, the phase-step model and the active checker's counters.
				if (hasReconfig && hasEyeViewer) {
					isBERCheckerEnabled = channelRx.isBERCheckerEnabled();
					jComboBoxCheckerMode.setSelectedItem(isBERCheckerEnabled ? 
							ECheckerMode.SERIAL_BIT_COMPARATOR : ECheckerMode.DATA_PATTERN_CHECKER);
					updateEyeQPhaseStepCombo();
					if (isBERCheckerEnabled) {
						updateBERCheckerData();
					} 
					else {
						updateVerifierData();
					}
				}
			}
		};

		new PropertyCallback(propertyName, "eyeViewerEnabled|phaseStep|verticalStep") {
			void call() throws Exception {

				if (hasReconfig && hasEyeViewer) {
					boolean isEyeViewerEnabled = channelRx.getEyeViewerEnabled();
					// When the viewer is off, the literal "Off" (equal to OFF_TEXT) is selected
					// instead of a phase step.
					jComboBoxEyeQPhaseStep.setSelectedItem(isEyeViewerEnabled ? channelRx.getPhaseStep() : "Off");

					if(hasEyeViewerVertical && eyeSweepPanel.receiverDevice.hasEyeQVerticalStep() ){
						// With vertical support the radio buttons follow the channel's 1D mode;
						// without it the vertical-step button is simply selected.
						jComboBoxEyeQVerticalStep.setSelectedItem(isEyeViewerEnabled ? channelRx.getVerticalStep() :  0);

						jComboBoxEyeQVerticalStep.setEnabled(isEyeViewerEnabled && !channelRx.get1DEyeMode());
						jRadioButtonEyeQVerticalStep.setEnabled(isEyeViewerEnabled);
						jRadioButtonOneDEyeQMode.setEnabled(isEyeViewerEnabled); 
						if(channelRx.get1DEyeMode()){
							jRadioButtonOneDEyeQMode.setSelected(true);
						}
						else{
							jRadioButtonEyeQVerticalStep.setSelected(true);
						}
					}else{
						jRadioButtonEyeQVerticalStep.setSelected(true);
						jRadioButtonOneDEyeQMode.setSelected(false);
					}
				}
			}
		};	
		
		new PropertyCallback(propertyName, "wordAlignEnabled") {
			void call() throws Exception {
				jCheckBoxEnableWordAligner.setSelected(channelRx.getWordAlignEnabled());
			}
		};
		
		new PropertyCallback(propertyName, "BERStarted") {
			void call() throws Exception {
				updateBERCheckerData();
				updateRunningStatus();
				updateCheckerControls();
			}
		};
		
		new PropertyCallback(propertyName, "stopped") {
			void call() throws Exception {
				// A tooltip on the test-pattern combo blocks this re-enabling; without one, the
				// enabled state follows canSetTestPattern().
				if (jComboBoxTestPattern.getToolTipText() == null) {
					jComboBoxTestPattern.setEnabled(canSetTestPattern());
				}
				updateVerifierData();
				updateRunningStatus();
				updateCheckerControls();
			}
		};

		// Registered only when the node, the GXB interface and management support all exist, since
		// the refresh queries gxbCustom through the node's executor.
		if (node != null && gxbCustom != null && gxbManagementAble) {
			// Example: channel address 3 matches only "serialLoopbackEnabled3", so loopback
			// changes on other channels are ignored.
			new PropertyCallback(propertyName, "serialLoopbackEnabled" + String.valueOf(transceiverChannelAddress)) {
				void call() throws Exception {
					final SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();				
					SystemExecutor.addTaskIfNecessary(node, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync)
					{
						@Override
						protected Boolean getRequest() throws Exception {
							gxbCustom.setLogicChannelAddr(channelRx.getGXBChannelNumber());
							return gxbCustom.getSerialLoopbackMode();
						}
					});
					
					// The checkbox takes the mode read back by the queued task, so it shows the
					// hardware state rather than the last click.
					jCheckBoxSerialLoopback.setSelected(sync.getInfo());
				}
			};
		}
		
		new PropertyCallback(propertyName, "frequencyRatio") {
			void call() throws Exception 
			{
				frequencyRatioManager.refreshControls(jLabelDataRate, jLabelPllRefclkFreq, 
							jButtonDataRateRefresh, jButtonPllRefclkFreqConfigure);
			}
		};
	}
	
	/**
	 * The selection is saved before the model swap and restored afterwards, because setModel
	 * replaces it; the first entry becomes the greyed Off label in BER mode and the plain one
	 * otherwise.
	 */
	private void updateEyeQPhaseStepCombo() {
		
		Object selectedItem = jComboBoxEyeQPhaseStep.getSelectedItem();
		jComboBoxEyeQPhaseStep.setModel(new IndexComboBoxModel(isBERCheckerEnabled ? DISABLED_OFF_TEXT : OFF_TEXT, 31));
		jComboBoxEyeQPhaseStep.setSelectedItem(selectedItem);
	}


	/**
	 * Returns zero when no bits were counted, which avoids the ArithmeticException of dividing by
	 * zero. The division keeps five significant digits: 1 error over 3 bits gives 0.33333, and 3
	 * errors over 1,000,000 bits gives 0.000003.
	 */
	private static BigDecimal getBitErrorRate(long errorBits, long totalBits) {
		BigDecimal bitErrorRate = BigDecimal.ZERO;
		if (totalBits != 0) {
			BigDecimal e = new BigDecimal(errorBits);
			BigDecimal b = new BigDecimal(totalBits);
			bitErrorRate = e.divide(b, new MathContext(5));
		}
		return bitErrorRate;
	}

	/**
	 * Works in four steps: query lock status, read checker state, colour the alias label, then
	 * fill the two lock labels.
	 */
	protected void updateRunningStatus() {
		isChannelClosed = false;
		
		// Check rcvd_clk and rx pll locked. If locked, rx transceiver is recovered correctly, turn to green. 
		// Else turn to yellow and show not locked to inform change the analog setting.
		// The check only shown when transceiver controls are valid.
		boolean isRxDataLocked = false, isRxPllLocked = false;
		// Lock status is read only with GXB custom and management support; a failure here marks
		// the channel closed and stops the polling timer.
		if(hasGXBCustom && gxbManagementAble){
			try{
				isRxDataLocked = channelRx.is_rx_locked_to_data();
				isRxPllLocked = channelRx.is_rx_locked_to_ref();
			}catch(Exception e){
				isChannelClosed = true;
				timer.stop();
				e.printStackTrace();
			}
		}
		
		boolean isDataClockRunning = false;
		boolean isDataPatternLocked = false;
		boolean isChecking = false;
		if (!isChannelClosed) {
			if (isBERCheckerEnabled) {
				// In BER mode, clock and pattern lock are taken as true, so the alias colour
				// depends only on whether counting runs.
				isDataClockRunning = true;
				isDataPatternLocked = true;
				try {
					isChecking = channelRx.isBERCounting();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (hasVerifier) {
				try {
					isDataClockRunning = channelRx.isDataClockRunning();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					isDataPatternLocked = channelRx.isDataPatternLocked();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					isChecking = channelRx.isChecking();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Colour rules: red for a closed channel or a verifier seeing no data clock; no colour
		// without a checker or while not checking; green when checking and locked; yellow when
		// checking but not locked.
		if (isChannelClosed == true) {
			jLabelReceiverChannelAlias.setColor(Color.red);
			jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_CHANNEL_CLOSED.toString());
			disableTransceiverControls();
			disableReconfigControls();
			disableVerifierControls(false);
		} 
		else {
			if (hasVerifier && !isDataClockRunning) {
				jLabelReceiverChannelAlias.setColor(Color.red);
				jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_NO_DATA_DETECTED.toString());
				jLabelNumberOfBitsTested.setText("N/A");
				jLabelBitErrorRate.setText("N/A");
				jLabelNumberOfErrorBits.setText("N/A");
				disableVerifierControls(false);
			} 
			else if (!hasVerifier && !isBERCheckerEnabled) {
				jLabelReceiverChannelAlias.setColor(null);
				jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_NO_CHECKER.toString());
			}
			else if (!isChecking) {
				jLabelReceiverChannelAlias.setColor(null);
				jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_NOT_CHECKING.toString());
			}
			else if (isDataPatternLocked) {
				jLabelReceiverChannelAlias.setColor(Color.green);
				jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_CHECKING_AND_LOCKED.toString());
			} 
			else {
				jLabelReceiverChannelAlias.setColor(Color.yellow);
				jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_CHECKING_BUT_NOT_LOCKED.toString());
			}
		}
			
		// Update rx data locked label and pll locked label.
		if(isChannelClosed == true || !hasGXBCustom || !gxbManagementAble){
			jLabelRxDataLocked.setOpaque(false);
			jLabelRxDataLocked.setText("N/A");
			jLabelRxDataLocked.setEnabled(false);
		}else{
			if(isRxDataLocked){
				jLabelRxDataLocked.setOpaque(true);
				jLabelRxDataLocked.setBackground(Color.green);
				jLabelRxDataLocked.setText("Locked");
			}else{
				jLabelRxDataLocked.setOpaque(true);
				jLabelRxDataLocked.setBackground(Color.yellow);
				jLabelRxDataLocked.setText("Not locked");
			}
		}
		
		// The PLL label also shows N/A while data is locked, so reference-lock status appears only
		// when data lock is missing.
		if(isChannelClosed == true || !hasGXBCustom || isRxDataLocked || !gxbManagementAble){
			jLabelRxPllLocked.setOpaque(false);
			jLabelRxPllLocked.setText("N/A");
			jLabelRxPllLocked.setEnabled(false);
		}else{
			if(isRxPllLocked){
				jLabelRxPllLocked.setOpaque(true);
				jLabelRxPllLocked.setBackground(Color.green);
				jLabelRxPllLocked.setText("Locked");
				jLabelRxPllLocked.setEnabled(true);
			}else{
				jLabelRxPllLocked.setOpaque(true);
				jLabelRxPllLocked.setBackground(Color.yellow);
				jLabelRxPllLocked.setText("Not locked");
				jLabelRxPllLocked.setEnabled(true);
			}
		}
	}
	
	/**
	 * Sweeping or a closed channel leaves both states false. Otherwise the BER checker takes
	 * priority, then the verifier, and the generator is consulted only when neither gave a state.
	 * Example: no checker and a running generator gives isChecking true, so Stop is enabled.
	 */
	private void updateCheckerControls() {
		
		boolean isSweeping = getEyeSweepPanel().isSweeping();
		
		boolean isChecking = false;
		boolean canStartChecker = false;
		try {
			if (!isSweeping && !isChannelClosed) {
				if (isBERCheckerEnabled) {
					if (channelRx.isBERCounting()) {
						isChecking = true;	
					}
					else {
						canStartChecker = true;
					}
				} 
				else if (hasVerifier) {
					if (channelRx.isChecking()) {
						isChecking = true;	
					}
					else {
						canStartChecker = true;
					}
				}
				if (isChecking == false && canStartChecker == false && hasGenerator) {
					if (channelTx.isGenerating()) {
						isChecking = true;	
					}
					else {
						canStartChecker = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		updateBasicControls(isChecking, canStartChecker);
		updateProgressControls(isChecking);
		updateAdvancedControls(isChecking, canStartChecker, isSweeping);
	}

	private void updateBasicControls(boolean isChecking, boolean canStartChecker) {
		
        jButtonStart.setEnabled(canStartChecker);
        jButtonStop.setEnabled(isChecking);
        // Reset needs a checker and at least one counter label other than "0"; an "N/A" label
        // counts as non-zero.
        jButtonReset.setEnabled((isBERCheckerEnabled || hasVerifier) && (!jLabelNumberOfBitsTested.getText().equals("0") 
        		|| !jLabelNumberOfErrorBits.getText().equals("0") || !jLabelBitErrorRate.getText().equals("0")));
	}

	/**
	 * BER mode needs a generator to pick a pattern; other modes accept either a verifier or a
	 * generator.
	 */
	private boolean canSetTestPattern() {
		if (isBERCheckerEnabled) {
			if (hasGenerator) {
				return true;
			}
		}
		else if (hasVerifier || hasGenerator) {
			return true;
		}
		return false;
	}

	/**
	 * The pattern is read from the generator in BER mode, else from the verifier, else from the
	 * transmitter; it falls back to PRBS7 when there is no source or the query throws.
	 */
	private DataPattern.EDataPattern getTestPattern() {
		try {
			if (isBERCheckerEnabled) {
				if (hasGenerator) {
					return channelTx.getGenerator().getPattern();
				}
			}
			else if (hasVerifier) {
				return channelRx.getPattern();
			}
			else if (hasGenerator) {
				return channelTx.getPattern();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DataPattern.EDataPattern.PRBS7;
	}

	private void setTestPattern(DataPattern.EDataPattern pattern) {
		try {
			// A failure is only printed, so the combo keeps the chosen item either way.
			if(debugLink != null) {
				debugLink.setPattern(pattern);
			}
			else {
				channelRx.setPattern(pattern);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateProgressControls(boolean isChecking) {
		
		progressStatusLabel.setText(isChecking ? "Running" : "Stopped");
		// The 30 ms timer is created once per run; values 0 to 49 cycle, giving one sweep of the
		// bar every 50 ticks, about 1.5 s.
		if (isChecking) {
			if (progressTimer == null) {
				jProgressBar1.setMaximum(50);
				progressTimer = new Timer(30, new ActionListener() {
					@Override
                    public void actionPerformed(ActionEvent e) {
                        jProgressBar1.setValue(progress);
                        progress++;
                        if (progress == 50) {
                            progress = 0;
                        }
                    }
				});

				progressTimer.start();
			}
		} 
		else if (progressTimer != null) {
			progressTimer.stop();
			progressTimer = null;
			progress = 0;
			jProgressBar1.setValue(progress);
		}
	}
	
	/**
	 * Advanced Start is off while sweeping or checking. EyeQ and combined modes additionally need
	 * the BER checker enabled or a verifier. Example: a generator-only channel with EYEQ selected
	 * gets canStartChecker true from the generator branch and false here.
	 */
	private void updateAdvancedControls(boolean isChecking, boolean canStartChecker, boolean isSweeping) {
		
		if (isSweeping) {
			jButtonAdvancedStart.setEnabled(false);
		} 
		else if (isChecking) {
			jButtonAdvancedStart.setEnabled(false);
		
		} 
		else {
			if (canStartChecker) {
				if ((testModeComboBox.getSelectedItem().equals(ETestMode.EYEQ) || testModeComboBox.getSelectedItem().equals(ETestMode.COMBINED)) 
						&& !isBERCheckerEnabled && !hasVerifier) {
					canStartChecker = false;
				}
			}
			if (canStartChecker) {
				jButtonAdvancedStart.setEnabled(true);
			} 
			else {
				jButtonAdvancedStart.setEnabled(false);
			}
		}
		// Stop is enabled only while a sweep runs, independent of checker state.
		jButtonAdvancedStop.setEnabled(isSweeping);

		// Reset and Create Report both need sweep data in the panel.
		boolean hasData = getEyeSweepPanel().hasData();
		jButtonAdvancedReset.setEnabled(hasData);
		jButtonAdvancedCreateReport.setEnabled(hasData);

		if (isSweeping) {
			testModeComboBox.setEnabled(false);
		} 
		else {
			testModeComboBox.setEnabled(!isChannelClosed && canAutoSweepOrEyeQ);
		}

		jComboBoxTestPattern.setEnabled(canSetTestPattern() && !isChecking && !isSweeping);
		// The checker mode can change only on BER-capable channels and only while idle.
		if (hasBERChecker) {
			jComboBoxCheckerMode.setEnabled(!isChecking && !isSweeping);
		}
	}
	
	/**
	 * Polls once a second, but only while the panel is showing; counters are refreshed only while
	 * counting runs, then status and controls are recomputed.
	 */
	private void startTimer() {
		
		timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	if (getEyeSweepPanel().isShowing()) {
            		if (isBERCheckerEnabled) {
            			try {
            				if (channelRx.isBERCounting()) {
            					updateBERCheckerData();
            				}
            			} catch (Exception e1) {
            				e1.printStackTrace();
            			}
            		} 
            		else if (hasVerifier) {
            			try {
            				if (channelRx.isChecking()) {
            					updateVerifierData();
            				}
            			} catch (Exception e1) {
            				e1.printStackTrace();
            			}
            		}
            		updateRunningStatus();
                    updateCheckerControls();                    	
            	}
            }			
        });
		timer.start();
		
	}
	
	/**
	 * Computes the rate locally from the BER checker's totals; without a BER checker the labels
	 * show N/A and are disabled.
	 */
	private void updateBERCheckerData() {
		
		if (hasBERChecker) {
			try {
				ITransceiverReconfigBERChecker.ITransceiverBERCheckerData data = channelRx.getBERData();
				long totalBits = data.getTotalBitsCounted();
				long errorBits = data.getErroredBitsCounted();
				BigDecimal bitErrorRate = getBitErrorRate(errorBits, totalBits);

				jLabelNumberOfBitsTested.setText(Utility.formatBigDecimal(totalBits));
				jLabelBitErrorRate.setText(Utility.formatBigDecimal(bitErrorRate));
				jLabelNumberOfErrorBits.setText(Utility.formatBigDecimal(errorBits));
			} catch (Exception ex) {
				Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		} 
		else {
			jLabelNumberOfBitsTested.setText(TransceiverStrings.NA.toString());
			jLabelBitErrorRate.setText(TransceiverStrings.NA.toString());
			jLabelNumberOfErrorBits.setText(TransceiverStrings.NA.toString());
		}

		jLabelNumberOfBitsTested.setEnabled(hasBERChecker);
		jLabelBitErrorRate.setEnabled(hasBERChecker);
		jLabelNumberOfErrorBits.setEnabled(hasBERChecker);
	}
	
	/**
	 * Unlike the BER path, the rate arrives from the channel already formatted as a string.
	 */
	private void updateVerifierData() {
		
		if (hasVerifier) {
			try {
				jLabelNumberOfBitsTested.setText(Utility.formatBigDecimal(channelRx.getBitCount()));
				jLabelBitErrorRate.setText(channelRx.getBitErrorRate());
				jLabelNumberOfErrorBits.setText(Utility.formatBigDecimal(channelRx.getErrorCount()));
			} catch (Exception ex) {
				Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		} 
		else {
			jLabelNumberOfBitsTested.setText(TransceiverStrings.NA.toString());
			jLabelBitErrorRate.setText(TransceiverStrings.NA.toString());
			jLabelNumberOfErrorBits.setText(TransceiverStrings.NA.toString());
		}

		jLabelNumberOfBitsTested.setEnabled(hasVerifier);
		jLabelBitErrorRate.setEnabled(hasVerifier);
		jLabelNumberOfErrorBits.setEnabled(hasVerifier);
	}

	@Override
	void postInitialization() {
		
		// Transceiver controls need the GXB interface and a legal channel address; with both
		// present, only the word aligner checkbox depends on word-aligner support.
		if (hasGXBCustom && hasLegalChannelAddress) {
			if(!hasWordAligner){
				jCheckBoxEnableWordAligner.setEnabled(false);
			}
		}else{
			disableTransceiverControls();
		}
		// Serial loopback needs GXB management support.
		if(hasGXBCustom && !gxbManagementAble){
			jCheckBoxSerialLoopback.setEnabled(false);
		}
		
		if(hasReconfig){
			// Disable adce related controls.
			if(!hasADCE){
				jComboBoxADCE.setEnabled(false);
				jTextFieldEqualizationControl.setVisible(false);
				jButtonEqualizationControl.setVisible(false);
				jButtonEqualizationOneTimeAdaption.setVisible(false);
			}
			
			// Disable dfe related controls.
			if(!hasDFE){
				jComboBoxDFEMode.setEnabled(false);
				jComboBoxDFE1stTapValue.setEnabled(false);
				jComboBoxDFE2ndTapValue.setEnabled(false);
				jComboBoxDFE3rdTapValue.setEnabled(false);
				jComboBoxDFE4thTapValue.setEnabled(false);
				jComboBoxDFE5thTapValue.setEnabled(false);
				jTextFieldDFE1stTapValue.setVisible(false);
				jTextFieldDFE2ndTapValue.setVisible(false);
				jTextFieldDFE3rdTapValue.setVisible(false);
				jTextFieldDFE4thTapValue.setVisible(false);
				jTextFieldDFE5thTapValue.setVisible(false);
			}
			else{
				// Without DFE adaptive support, TAP_ADAPT is removed from the DFE mode
				// model.
				if(hasDfeAdaptive == 0){
					((DefaultComboBoxModel)jComboBoxDFEMode.getModel()).removeElement(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT);
				}
			}
		}else{
			disableReconfigControls();
		}
	        
		// Determines which test types will be enabled for Auto Sweep or EyeQ
		DefaultComboBoxModel model = (DefaultComboBoxModel) testModeComboBox.getModel();
		
		// EyeQ requires Reconfig and EyeViewer, plus vertical step support where the device has it
		if (!hasReconfig || !hasEyeViewer || ((eyeSweepPanel.receiverDevice.hasEyeQVerticalStep()) && !hasEyeViewerVertical)) {
			model.removeElement(ETestMode.EYEQ);
			model.removeElement(ETestMode.COMBINED);
		}
		
		// AutoSweep requires Reconfig - RX or TX - and a Verifier
		if (!hasVerifier || (!hasReconfig && !transmitterHasReconfig)) {
			model.removeElement(ETestMode.AUTO_SWEEP);
		}
		
		// Combined requires either a Verifier or BERChecker, and Reconfig - RX or TX
		if ((!hasVerifier && !hasBERChecker) || (!hasReconfig && !transmitterHasReconfig)) {
			model.removeElement(ETestMode.COMBINED);
		}
		
		// disable verifier controls.
        if (hasVerifier==false) {
			// Without a verifier the counter labels are disabled, and the pattern combo stays
			// usable only when a generator exists.
			disableVerifierControls(hasGenerator);
		} 
		
        // Update checker modes
        jComboBoxCheckerMode.setEnabled(hasBERChecker);
        if (hasBERChecker) {
			try {
				// If the BER state cannot be read, the local flag stays false and the combo keeps
				// its default selection.
				isBERCheckerEnabled = channelRx.isBERCheckerEnabled();
				if (isBERCheckerEnabled) {
					jComboBoxCheckerMode.setSelectedItem(ECheckerMode.SERIAL_BIT_COMPARATOR);
					updateEyeQPhaseStepCombo();
				}
			} catch (Exception ex) {
			}
		}
        
        try {
      		jLabelReceiverChannelAlias.setText(channelRx.getName());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        
        if(hasGXBCustom){
        	jLabelTransceiverChannelAddress.setText(String.valueOf(transceiverChannelAddress));
        	// An illegal address is shown in red, with a tooltip naming the address and the
        	// channel size.
        	if(!hasLegalChannelAddress){
        		jLabelTransceiverChannelAddress.setForeground(Color.red);
        		jLabelTransceiverChannelAddress.setToolTipText(String.format(
        				TransceiverMessages.getString("TransceiverGXBCustom.IllegalChannelAddr"),
        				transceiverChannelAddress, gxbCustom.getChannelSize()));
        	}
        }
        
        frequencyRatioManager.refreshControls(jLabelDataRate, jLabelPllRefclkFreq, 
				jButtonDataRateRefresh, jButtonPllRefclkFreqConfigure);
        
        if(hasReconfig){
        	jLabelReconfigChannelAddress.setText(Integer.toString(reconfigChannelAddress));
        }
        
        if(hasReconfig && hasEyeViewer){
			// The vertical-step combo needs channel support even when the eye viewer exists;
			// without reconfig and eye viewer both EyeQ combos are disabled.
			if(!hasEyeViewerVertical){
				jComboBoxEyeQVerticalStep.setEnabled(false);
			}
        }else{
			jComboBoxEyeQPhaseStep.setEnabled(false);
			jComboBoxEyeQVerticalStep.setEnabled(false);
		}
        
		// Polling starts last, after every control has its final enabled state.
		startTimer();
	}

	/**
	 * Used when the GXB interface or a legal address is missing, and again when the channel
	 * closes.
	 */
	private void disableTransceiverControls() {
		
		jLabelTransceiverChannelAddress.setEnabled(false);
        jLabelDataRate.setEnabled(false);
        jLabelPllRefclkFreq.setEnabled(false);
        jCheckBoxEnableWordAligner.setEnabled(false);
        jLabelRxPllLocked.setEnabled(false);
        jLabelRxDataLocked.setEnabled(false);
        jCheckBoxSerialLoopback.setEnabled(false);
	}

	/**
	 * Reconfig-only controls: combos are disabled, while the ADCE and one-time tap text fields and
	 * buttons are hidden instead.
	 */
	private void disableReconfigControls() {
		
		jLabelReconfigChannelAddress.setEnabled(false);
        jComboBoxDCGain.setEnabled(false);
        jComboBoxADCE.setEnabled(false);
        jComboBoxEqualizationControl.setEnabled(false);
        jTextFieldEqualizationControl.setVisible(false);
        jButtonEqualizationControl.setVisible(false);
        jButtonEqualizationOneTimeAdaption.setVisible(false);
        jComboBoxDFEMode.setEnabled(false);
        jComboBoxDFE1stTapValue.setEnabled(false);
        jComboBoxDFE2ndTapValue.setEnabled(false);
        jComboBoxDFE3rdTapValue.setEnabled(false);
        jComboBoxDFE4thTapValue.setEnabled(false);
        jComboBoxDFE5thTapValue.setEnabled(false);
        jTextFieldDFE1stTapValue.setVisible(false);
        jTextFieldDFE2ndTapValue.setVisible(false);
        jTextFieldDFE3rdTapValue.setVisible(false);
        jTextFieldDFE4thTapValue.setVisible(false);
        jTextFieldDFE5thTapValue.setVisible(false);
        jComboBoxEyeQPhaseStep.setEnabled(false);
        jComboBoxEyeQVerticalStep.setEnabled(false);
	}

	/**
	 * The argument sets whether the test-pattern combo stays usable; the counter labels are always
	 * disabled.
	 */
	private void disableVerifierControls(boolean isTestPatternEnabled) {
		
		jComboBoxTestPattern.setEnabled(isTestPatternEnabled);
        jLabelNumberOfBitsTested.setEnabled(false);
        jLabelNumberOfErrorBits.setEnabled(false);
        jLabelBitErrorRate.setEnabled(false);
	}
}
