/*
 * Keeps a Swing transmitter panel in step with one transmitter channel, in both directions. User
 * edits on combo boxes, text fields, a check box and buttons are forwarded to the channel through
 * callbacks, while property change events are mapped back onto the same widgets. Capability flags
 * read once in preInitialization decide which controls get models and values and which are
 * disabled. A one-second Swing timer polls the channel to refresh the status color, tooltip and
 * PLL label. The VOD and pre-emphasis boxes form a cascade in which each choice rebuilds the
 * allowed values of the next tap.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern.EDataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.internal.RuleBasedCheckerUtil.RbcComboBoxValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * This class observes the transmitter object and update the transmitter panels
 * accordingly.
 */

public class EyeSweepPanelTransmitterObserver extends EyeSweepPanelObserver {

	/**
	 * Optional debug link; whenever it is non-null, the pattern box and the start and stop buttons
	 * no longer drive the channel, and updateGeneratorControls leaves their enabled state alone.
	 */
	private ITransceiverDebugLink debugLink;
	private ITransceiverChannelTX channelTx;
	private FrequencyRatioManager frequencyRatioManager;
	/**
	 * Set by each status poll in updateRunningStatus and read by updateGeneratorControls, so the
	 * generator controls follow the outcome of the latest poll; it only turns true when the PLL
	 * lock query throws.
	 */
	private boolean isChannelClosed = false;
	/**
	 * The capability flags and addresses below are filled once in preInitialization. Each keeps
	 * its default (false, null or 0) if its query throws, and the GXB details also keep it when
	 * hasGXBCustom is false.
	 */
	private boolean hasGXBCustom = false;
	private boolean gxbHasManagement = false;
	private ITransceiverGXBCustom gxbCustom = null;
	private boolean hasReconfig = false;
	private boolean hasGenerator = false;
	private int transceiverChannelAddress = 0;
	private int reconfigChannelAddress = 0;
	/**
	 * Created in postInitialization by startTimer and ticks every 1000 ms.
	 */
	private Timer timer;

	// GUI components
	private JComboBox jComboBoxTestPattern;
	private JComboBox jComboBoxCheckerMode;
	private AnimatedColorLabel jLabelTransmitterChannelAlias;
	private JLabel jLabelTransceiverChannelAddress;
	private JLabel jLabelDataRate;
	private JButton jButtonDataRateRefresh;
	private JLabel jLabelPllRefclkFreq;
	private JButton jButtonPllRefclkFreqConfigure;
	private JLabel jLabelTxPllLocked;
	private JLabel jLabelReconfigChannelAddress;
	private JComboBox jComboBoxVodControl;
	private JComboBox jComboBoxPreEmphasis1stPostTap;
	private JComboBox jComboBoxPreEmphasisPreTap;
	private JComboBox jComboBoxPreEmphasis2ndPostTap;
	private JComboBox jComboBoxVodControlEyeQ;
	private JComboBox jComboBoxPreEmphasis1stPostTapEyeQ;
	private JComboBox jComboBoxPreEmphasisPreTapEyeQ;
	private JComboBox jComboBoxPreEmphasis2ndPostTapEyeQ;
	private JTextField jTextFieldPreambleWord;
	private JTextField jTextFieldNumberOfPreambleBeats;
	private JCheckBox jCheckBoxUsePreambleUponStart;
	private JButton jButtonStart;
	private JButton jButtonInjectError;
	private JButton jButtonStop;

	public EyeSweepPanelTransmitterObserver(EyeSweepPanel eyeSweepPanel, ITransceiverDebugLink debugLink, ITransceiverChannelTX channelTx,
			ITransceiverChannelRX correspondingRxChannel, boolean isRemovable) {
		super(eyeSweepPanel);
		this.debugLink = debugLink;
		this.channelTx = channelTx;
		// The frequency ratio manager is taken from the channel and this observer is registered on
		// it before initialize(); the channel itself is registered later, in preInitialization.
		this.frequencyRatioManager = this.channelTx.getFrequencyRatioManager();
		this.frequencyRatioManager.addPropertyChangeListener(this);
		initialize();
	}

	@Override
	void initializeMemberVariables(Map<EComponentID, Component> compsMap) {
		// Each widget is looked up by its component ID and cast to its expected type; an entry of
		// another type makes the cast throw ClassCastException, while a missing entry leaves the
		// field null.
		jComboBoxTestPattern = (JComboBox) compsMap.get(EComponentID.TEST_PATTERN_COMBO_BOX);
		jComboBoxCheckerMode = (JComboBox) compsMap.get(EComponentID.CHECKER_MODE_COMBO_BOX);
		jLabelTransmitterChannelAlias = (AnimatedColorLabel) compsMap.get(EComponentID.TRANSMITTER_CHANNEL_ALIAS_LABEL);
		jLabelTransceiverChannelAddress = (JLabel) compsMap.get(EComponentID.TRANSMITTER_CHANNEL_TRANSCEIVER_CHANNEL_ADDRESS_LABEL);
		jLabelDataRate = (JLabel) compsMap.get(EComponentID.TRANSMITTER_CHANNEL_DATA_RATE_LABEL);
		jButtonDataRateRefresh = (JButton) compsMap.get(EComponentID.TRANSMITTER_CHANNEL_DATA_RATE_REFRESH_BUTTON);
		jLabelPllRefclkFreq = (JLabel) compsMap.get(EComponentID.TRANSMITTER_CHANNEL_PLL_REFCLK_FREQ_LABEL);
		jButtonPllRefclkFreqConfigure = (JButton) compsMap.get(EComponentID.TRANSMITTER_CHANNEL_PLL_REFCLK_FREQ_CONFIGURE_BUTTON);
		jLabelTxPllLocked = (JLabel) compsMap.get(EComponentID.TRANSMITTER_CHANNEL_PLL_LOCKED_LABEL);
		jLabelReconfigChannelAddress = (JLabel) compsMap.get(EComponentID.TRANSMITTER_CHANNEL_RECONFIG_CHANNEL_ADDRESS_LABEL);
		jComboBoxVodControl = (JComboBox) compsMap.get(EComponentID.VOD_CONTROL_COMBO_BOX);
		jComboBoxPreEmphasis1stPostTap = (JComboBox) compsMap.get(EComponentID.PRE_EMPHASIS_1ST_POST_TAP_COMBO_BOX);
		jComboBoxPreEmphasisPreTap = (JComboBox) compsMap.get(EComponentID.PRE_EMPHASIS_PRE_TAP_COMBO_BOX);
		jComboBoxPreEmphasis2ndPostTap = (JComboBox) compsMap.get(EComponentID.PRE_EMPHASIS_2ND_POST_TAP_COMBO_BOX);
		jTextFieldPreambleWord = (JTextField) compsMap.get(EComponentID.PREAMBLE_WORD_TEXT_FIELD);
		jTextFieldNumberOfPreambleBeats = (JTextField) compsMap.get(EComponentID.NUMBER_OF_PREAMBLE_BEATS);
		jCheckBoxUsePreambleUponStart = (JCheckBox) compsMap.get(EComponentID.USE_PREAMBLE_UPON_START_CHECK_BOX);
		jButtonStart = (JButton) compsMap.get(EComponentID.START_BUTTON);
		jButtonStop = (JButton) compsMap.get(EComponentID.STOP_BUTTON);
		jButtonInjectError = (JButton) compsMap.get(EComponentID.INJECT_ERROR_BUTTON);
		jComboBoxVodControlEyeQ = (JComboBox) compsMap.get(EComponentID.EYEQ_VOD_CONTROL_COMBO_BOX);
		jComboBoxPreEmphasis1stPostTapEyeQ = (JComboBox) compsMap.get(EComponentID.EYEQ_PRE_EMPHASIS_1ST_POST_TAP_COMBO_BOX);
		jComboBoxPreEmphasisPreTapEyeQ = (JComboBox) compsMap.get(EComponentID.EYEQ_PRE_EMPHASIS_PRE_TAP_COMBO_BOX);
		jComboBoxPreEmphasis2ndPostTapEyeQ = (JComboBox) compsMap.get(EComponentID.EYEQ_PRE_EMPHASIS_2ND_POST_TAP_COMBO_BOX);
	}

	@Override
	void initializeCallbacks() {

		// Only a panel with no debug link sends the chosen pattern to the channel; with a debug
		// link the selection stays local to the box.
		new ComboBoxCallback(jComboBoxTestPattern, this) {
			@Override
			public void call(Object newValue) throws Exception {
				if (debugLink == null) {
					channelTx.setPattern((EDataPattern) newValue);
				}
			}
		};
		// The VOD and tap boxes hold RbcComboBoxValue entries, so each setter receives the value
		// extracted by RbcComboBoxValue.getValue rather than the raw list item.
		new ComboBoxCallback(jComboBoxVodControl, this) {
			@Override
			public void call(Object newValue) throws Exception {
				channelTx.setTxVodctrl(RbcComboBoxValue.getValue(newValue));
			}
		};

		new ComboBoxCallback(jComboBoxPreEmphasis1stPostTap, this) {
			@Override
			public void call(Object newValue) throws Exception {
				channelTx.setTxPreemph1t(RbcComboBoxValue.getValue(newValue));
			}
		};

		new ComboBoxCallback(jComboBoxPreEmphasisPreTap, this) {
			@Override
			public void call(Object newValue) throws Exception {
				channelTx.setTxPreemphPreTap(RbcComboBoxValue.getValue(newValue));
			}
		};

		new ComboBoxCallback(jComboBoxPreEmphasis2ndPostTap, this) {
			@Override
			public void call(Object newValue) throws Exception {
				channelTx.setTxPreemph2t(RbcComboBoxValue.getValue(newValue));
			}
		};

		new TextFieldCallback(jTextFieldPreambleWord, this) {
			@Override
			public void call(String newValue) throws Exception {
				// The text is parsed as a decimal long, for example "255" becomes 255; a
				// non-numeric or empty entry throws NumberFormatException out of call.
				channelTx.setPreambleWord((new Long(newValue)).longValue());
			}
		};

		new TextFieldCallback(jTextFieldNumberOfPreambleBeats, this) {
			@Override
			public void call(String newValue) throws Exception {
				// Parsed as a decimal int in the same way; text beyond the int range also throws
				// NumberFormatException.
				channelTx.setNumberPreambleBeats((new Integer(newValue)).intValue());
			}
		};

		new CheckBoxCallback(jCheckBoxUsePreambleUponStart, this) {
			@Override
			public void call(boolean newValue) throws Exception {
				channelTx.setUsePreamble(newValue);
			}
		};

		// With a debug link, the start and stop buttons only refresh control states through
		// updateGeneratorControls and do not start or stop generation.
		new ButtonCallback(jButtonStart) {
			@Override
			public void call() throws Exception {
				if (debugLink == null) {
					channelTx.startGeneration();
				}
				updateGeneratorControls();
			}
		};

		new ButtonCallback(jButtonStop) {
			@Override
			public void call() throws Exception {
				if (debugLink == null) {
					channelTx.stopGeneration();
				}
				updateGeneratorControls();
			}
		};

		// Injects an error whether or not a debug link is set; updateGeneratorControls enables
		// this button only while generating with the data pattern checker selected.
		new ButtonCallback(jButtonInjectError) {
			@Override
			public void call() throws Exception {
				channelTx.injectError();
			}
		};

		// Both frequency buttons delegate to the frequency ratio manager; the labels are redrawn
		// by refreshControls, which runs once in postInitialization and on each frequencyRatio
		// property change.
		new ButtonCallback(jButtonDataRateRefresh) {
			@Override
			public void call() throws Exception {
				frequencyRatioManager.refresh();
			}
		};

		new ButtonCallback(jButtonPllRefclkFreqConfigure) {
			@Override
			public void call() throws Exception {
				frequencyRatioManager.configure();
			}
		};

	}

	/**
	 * Update pre-emphasis 1st post tap combo box model based on selected VOD
	 */
	protected void updatePreEmphasis1stPostTapComboBoxModelWithRBC() {
		// The selection is kept by value: after the model is replaced, the previously selected
		// entry is selected again if the new model holds it.
		Object preEmphasis1stPostTapSelectedItem = jComboBoxPreEmphasis1stPostTap.getSelectedItem();
		// The VOD value, converted to text, is the only constraint handed to getComboBoxModel for
		// this tap; the two other tap arguments are null.
		String vodSelectedItem = RbcComboBoxValue.getValue(jComboBoxVodControl.getSelectedItem()).toString();
		jComboBoxPreEmphasis1stPostTap.setModel(RuleBasedCheckerUtil.getComboBoxModel(eyeSweepPanel.transmitterDevice, channelTx, vodSelectedItem,
				null, null));
		jComboBoxPreEmphasis1stPostTap.setSelectedItem(preEmphasis1stPostTapSelectedItem);
		// Rebuilding this tap changes what the next taps may hold, so the cascade continues to the
		// pre tap and from there to the 2nd post tap.
		updatePreEmphasisPreTapComboBoxModelWithRBC();
	}

	/**
	 * Update pre-emphasis pre tap combo box model based on selected VOD and
	 * 1st post tap
	 */
	protected void updatePreEmphasisPreTapComboBoxModelWithRBC() {
		// Devices without a pre tap return here, which also skips the 2nd post tap rebuild that
		// this method would otherwise trigger.
		if (!eyeSweepPanel.transmitterDevice.hasPreEmphasisPreTap())
			return;

		// Unlike the 1st post tap, the pre tap selection is restored by position: if index 2 was
		// selected before, index 2 of the rebuilt model is selected afterwards, whatever value it
		// now holds.
		Integer preEmphasisPreTapSelectedIndex = jComboBoxPreEmphasisPreTap.getSelectedIndex();
		String vodSelectedItem = RbcComboBoxValue.getValue(jComboBoxVodControl.getSelectedItem()).toString();
		String t1SelectedItem = RbcComboBoxValue.getValue(jComboBoxPreEmphasis1stPostTap.getSelectedItem()).toString();
		jComboBoxPreEmphasisPreTap.setModel(RuleBasedCheckerUtil.getComboBoxModel(eyeSweepPanel.transmitterDevice, channelTx, vodSelectedItem,
				t1SelectedItem, null));
		jComboBoxPreEmphasisPreTap.setSelectedIndex(preEmphasisPreTapSelectedIndex);
		updatePreEmphasis2ndPostTapComboBoxModelWithRBC();
	}

	/**
	 * Update pre-emphasis 2nd post tap combo box model based on selected VOD,
	 * 1st post tap and pre tap
	 */
	protected void updatePreEmphasis2ndPostTapComboBoxModelWithRBC() {
		// Devices without a 2nd post tap leave that box unchanged.
		if (!eyeSweepPanel.transmitterDevice.hasPreEmphasis2ndPostTap())
			return;

		Integer preEmphasis2ndPostTapSelectedIndex = jComboBoxPreEmphasis2ndPostTap.getSelectedIndex();
		String vodSelectedItem = RbcComboBoxValue.getValue(jComboBoxVodControl.getSelectedItem()).toString();
		String t1SelectedItem = RbcComboBoxValue.getValue(jComboBoxPreEmphasis1stPostTap.getSelectedItem()).toString();
		// The pre tap constraint is passed as the magnitude of its value, so a pre tap of -3 is
		// sent as "3"; VOD and 1st post tap are passed as their text unchanged.
		String t0SelectedItem = Math.abs((RbcComboBoxValue.getValue(jComboBoxPreEmphasisPreTap.getSelectedItem())).intValue()) + "";
		jComboBoxPreEmphasis2ndPostTap.setModel(RuleBasedCheckerUtil.getComboBoxModel(eyeSweepPanel.transmitterDevice, channelTx, vodSelectedItem,
				t1SelectedItem, t0SelectedItem));
		// The 2nd post tap selection is restored by index in the same way as the pre tap.
		jComboBoxPreEmphasis2ndPostTap.setSelectedIndex(preEmphasis2ndPostTapSelectedIndex);
	}

	@Override
	void initializeComboBoxModels() {
		// The anonymous model's instance initializer starts from every EDataPattern and drops
		// Bypass unless a generator exists and reports bypass as enabled. hasGenerator must
		// already be set by preInitialization, or Bypass is removed.
		jComboBoxTestPattern.setModel(new DefaultComboBoxModel(EDataPattern.values()) {
			{
				boolean isGeneratorBypassEnabled = false;
				try {
					if (hasGenerator) {
						if (channelTx.getGenerator().isBypassEnabled()) {
							isGeneratorBypassEnabled = true;
						}
					}
				} catch (Exception e1) {
					// A failing bypass query is printed and treated as bypass disabled.
					e1.printStackTrace();
				}
				// Offer Bypass only when the generator supports it
				if (!isGeneratorBypassEnabled)
					removeElement(EDataPattern.Bypass);
			}
		});

		// With reconfiguration, the VOD box gets its unconstrained rule based model and the tap
		// boxes are rebuilt from it through the cascade.
		if (hasReconfig) {
			jComboBoxVodControl.setModel(RuleBasedCheckerUtil.getComboBoxModel(eyeSweepPanel.transmitterDevice, channelTx, null, null, null));
			updatePreEmphasis1stPostTapComboBoxModelWithRBC();
		} else {
			// Without reconfiguration, all four boxes share a single model holding only the NA
			// entry; since Swing keeps the selection in the model, the four boxes show the same
			// item.
			DefaultComboBoxModel model = new DefaultComboBoxModel(new String[] { TransceiverStrings.NA.toString() });
			jComboBoxVodControl.setModel(model);
			jComboBoxPreEmphasis1stPostTap.setModel(model);
			jComboBoxPreEmphasisPreTap.setModel(model);
			jComboBoxPreEmphasis2ndPostTap.setModel(model);
		}

		// Each main box is paired with its EyeQ counterpart through syncProperties after the
		// models are set, in both the reconfiguration and NA cases.
		syncProperties(jComboBoxVodControl, jComboBoxVodControlEyeQ);
		syncProperties(jComboBoxPreEmphasis1stPostTap, jComboBoxPreEmphasis1stPostTapEyeQ);
		syncProperties(jComboBoxPreEmphasisPreTap, jComboBoxPreEmphasisPreTapEyeQ);
		syncProperties(jComboBoxPreEmphasis2ndPostTap, jComboBoxPreEmphasis2ndPostTapEyeQ);
	}

	@Override
	void onPropertyChange(String property) {
		// Each PropertyCallback below is handed the changed property name together with one
		// property key, and its call() refreshes the matching widget from the channel's current
		// value.
		final String constPropertyName = property;

		new PropertyCallback(constPropertyName, "name") {
			@Override
			void call() throws Exception {
				jLabelTransmitterChannelAlias.setText(channelTx.getName());
			}
		};

		new PropertyCallback(constPropertyName, "pattern") {
			@Override
			void call() throws Exception {
				jComboBoxTestPattern.setSelectedItem(channelTx.getPattern());
			}
		};

		new PropertyCallback(constPropertyName, "txVodctrl") {
			@Override
			void call() throws Exception {
				// The VOD value is applied as a list position rather than as an item, so a VOD of
				// 3 selects the fourth entry; the tap models are then rebuilt for the new VOD.
				jComboBoxVodControl.setSelectedIndex(channelTx.getTxVodctrl());
				updatePreEmphasis1stPostTapComboBoxModelWithRBC();
			}
		};

		new PropertyCallback(constPropertyName, "txPreemph1t") {
			@Override
			void call() throws Exception {
				// Tap values are selected by wrapping them in RbcComboBoxValue, so finding the
				// entry relies on that type's equals; each change then rebuilds the taps after it.
				jComboBoxPreEmphasis1stPostTap.setSelectedItem(new RbcComboBoxValue(channelTx.getTxPreemph1t()));
				updatePreEmphasisPreTapComboBoxModelWithRBC();
			}
		};

		new PropertyCallback(constPropertyName, "txPreemphPreTap") {
			@Override
			void call() throws Exception {
				jComboBoxPreEmphasisPreTap.setSelectedItem(new RbcComboBoxValue(channelTx.getTxPreemphPreTap()));
				updatePreEmphasis2ndPostTapComboBoxModelWithRBC();
			}
		};

		new PropertyCallback(constPropertyName, "txPreemph2t") {
			@Override
			void call() throws Exception {
				jComboBoxPreEmphasis2ndPostTap.setSelectedItem(new RbcComboBoxValue(channelTx.getTxPreemph2t()));
			}
		};

		new PropertyCallback(constPropertyName, "preambleWord") {
			@Override
			void call() throws Exception {
				// The preamble word is shown as a decimal string, the same form the text field
				// callback parses back.
				jTextFieldPreambleWord.setText((Long.toString(channelTx.getPreambleWord())).toString());
			}
		};

		new PropertyCallback(constPropertyName, "numberPreambleBeats") {
			@Override
			void call() throws Exception {
				jTextFieldNumberOfPreambleBeats.setText(Integer.toString(channelTx.getNumberPreambleBeats()));
			}
		};

		new PropertyCallback(constPropertyName, "usePreamble") {
			@Override
			void call() throws Exception {
				jCheckBoxUsePreambleUponStart.setSelected(channelTx.getUsePreamble());
			}
		};

		new PropertyCallback(constPropertyName, "stopped") {
			@Override
			void call() throws Exception {
				// The status is refreshed first because updateGeneratorControls reads the
				// isChannelClosed flag that updateRunningStatus sets.
				updateRunningStatus();
				updateGeneratorControls();
			}
		};

		new PropertyCallback(constPropertyName, "frequencyRatio") {
			@Override
			void call() throws Exception {
				frequencyRatioManager.refreshControls(jLabelDataRate, jLabelPllRefclkFreq, jButtonDataRateRefresh, jButtonPllRefclkFreqConfigure);
			}
		};

	}

	/**
	 * Updates the running status of the transmitter, based on the transmitter
	 * tooltip legend. Also updates the status of TX pll.
	 */
	private void updateRunningStatus() {
		// The flag is reset on every poll, so a channel counted as closed is treated as open again
		// once the PLL query succeeds.
		isChannelClosed = false;
		boolean isTXPllLocked = false;
		// Only channels with GXB custom and management are probed; for any other channel the lock
		// query is skipped, the channel counts as open and isTXPllLocked stays false.
		if (hasGXBCustom && gxbHasManagement) {
			try {
				isTXPllLocked = channelTx.is_tx_pll_locked();
			} catch (Exception e) {
				// A throwing lock query is the only signal for a closed channel, and it also
				// suppresses the generator query below.
				isChannelClosed = true;
			}
		}

		boolean isGenerating = false;
		if (!isChannelClosed) {
			if (hasGenerator) {
				try {
					isGenerating = channelTx.isGenerating();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Update tooltip legend
		if (isChannelClosed) {
			// A closed channel paints the alias red and disables the transceiver, reconfiguration
			// and generator controls.
			jLabelTransmitterChannelAlias.setColor(Color.red);
			jLabelTransmitterChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_CHANNEL_CLOSED.toString());
			disableTransceiverControls();
			disableReconfigControls();
			disableGeneratorControls();
		} else {
			// When open, the color is green only while the generator reports generating; otherwise
			// the color is cleared and the tooltip tells whether the generator is idle or absent.
			if (hasGenerator) {
				if (isGenerating) {
					jLabelTransmitterChannelAlias.setColor(Color.green);
					jLabelTransmitterChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_TRANSMITTER_GENERATING.toString());
				} else {
					// Not generating: clear the animation color
					jLabelTransmitterChannelAlias.setColor(null);
					jLabelTransmitterChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_TRANSMITTER_NOT_GENERATING.toString());

				}
			} else {
				jLabelTransmitterChannelAlias.setColor(null);
				jLabelTransmitterChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_TRANSMITTER_NO_GENERATOR.toString());
			}
		}

		// The PLL label shows N/A when the channel is closed or lacks GXB custom, and also for low
		// latency and native PHY objects; only other GXB custom types show a green locked or
		// yellow not locked background.
		if (isChannelClosed || !hasGXBCustom) {
			jLabelTxPllLocked.setOpaque(false);
			jLabelTxPllLocked.setText("N/A");
			jLabelTxPllLocked.setEnabled(false);
		} else {
			if (gxbCustom instanceof TransceiverGXBLowLatency) {
				jLabelTxPllLocked.setOpaque(false);
				jLabelTxPllLocked.setText("N/A");
				jLabelTxPllLocked.setToolTipText("PLL status not available for low latency phy");
				jLabelTxPllLocked.setEnabled(false);
			} else if (gxbCustom instanceof TransceiverGXBNative) {
				jLabelTxPllLocked.setOpaque(false);
				jLabelTxPllLocked.setText("N/A");
				jLabelTxPllLocked.setToolTipText("PLL status not available for native phy");
				jLabelTxPllLocked.setEnabled(false);
			}
			else {
				if (isTXPllLocked) {
					jLabelTxPllLocked.setOpaque(true);
					jLabelTxPllLocked.setBackground(Color.green);
					jLabelTxPllLocked.setText("PLL locked");
				} else {
					jLabelTxPllLocked.setOpaque(true);
					jLabelTxPllLocked.setBackground(Color.yellow);
					jLabelTxPllLocked.setText("PLL not locked");
				}
			}
		}

	}

	/**
	 * Updates the generator controls (start, stop, etc) by enabling/disabling
	 * the buttons, etc.
	 */
	private void updateGeneratorControls() {
		// Two exclusive states are derived: isStopped when the generator answers not generating,
		// isGenerating when it answers generating. Sweeping, a closed channel, no generator or a
		// failing query leave both false, which disables the controls set below.
		boolean isEyeSweeping = getEyeSweepPanel().isSweeping();
		boolean isStopped = false;
		boolean isGenerating = false;
		if (!isEyeSweeping)
			if (!isChannelClosed)
				if (hasGenerator)
					try {
						if (channelTx.isGenerating())
							isGenerating = true;
						else
							isStopped = true;
					} catch (Exception e1) {
						e1.printStackTrace();
					}

		jTextFieldPreambleWord.setEnabled(isStopped);
		jTextFieldNumberOfPreambleBeats.setEnabled(isStopped);
		jCheckBoxUsePreambleUponStart.setEnabled(isStopped);
		// With a debug link the pattern box and the start and stop buttons keep whatever state
		// they had.
		if (debugLink == null) {
			jComboBoxTestPattern.setEnabled(isStopped);
			jButtonStart.setEnabled(isStopped);
			jButtonStop.setEnabled(isGenerating);
		}
		// Error injection needs both a running generator and the data pattern checker selected in
		// the checker mode box.
		jButtonInjectError.setEnabled(isGenerating && jComboBoxCheckerMode.getSelectedItem().equals(ECheckerMode.DATA_PATTERN_CHECKER));

	}

	@Override
	void preInitialization() {
		// Registering on the channel before the queries below means property changes fired during
		// them already reach onPropertyChange.
		channelTx.addPropertyChangeListener(this);

		// Every capability query has its own try block, so one failure only leaves its own value
		// at the default and the remaining queries still run.
		try {
			hasGXBCustom = channelTx.hasGXBCustom();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Management support, the GXB object and the transceiver channel address are queried only
		// when GXB custom is present.
		if (hasGXBCustom) {
			try {
				gxbHasManagement = channelTx.gxbHasManagement();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				gxbCustom = channelTx.getGXBCustom();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				transceiverChannelAddress = channelTx.getGXBChannelNumber();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			hasReconfig = channelTx.hasTXReconfig();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The logical channel number shown as the reconfiguration address is read only when TX
		// reconfiguration exists.
		if (hasReconfig) {
			try {
				reconfigChannelAddress = channelTx.getLogicalChannelNumber();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			hasGenerator = channelTx.hasGenerator();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	void postInitialization() {

		// Labels get the addresses read in preInitialization; a missing capability disables its
		// control group instead.
		if (hasGXBCustom) {
			jLabelTransceiverChannelAddress.setText(String.valueOf(transceiverChannelAddress));
		}

		else {
			disableTransceiverControls();
		}

		// The data rate and reference clock controls are refreshed once here, and afterwards only
		// on frequencyRatio changes.
		frequencyRatioManager.refreshControls(jLabelDataRate, jLabelPllRefclkFreq, jButtonDataRateRefresh, jButtonPllRefclkFreqConfigure);

		if (hasReconfig) {
			jLabelReconfigChannelAddress.setText(Integer.toString(reconfigChannelAddress));
		}

		else {
			disableReconfigControls();
		}

		if (!hasGenerator) {
			disableGeneratorControls();
		}

		// Polling starts last, after the controls have their initial state.
		startTimer();
	}

	private void disableTransceiverControls() {
		jLabelTransceiverChannelAddress.setEnabled(false);
		jLabelDataRate.setEnabled(false);
		jLabelPllRefclkFreq.setEnabled(false);
	}

	private void disableReconfigControls() {
		jLabelReconfigChannelAddress.setEnabled(false);
		jComboBoxVodControl.setEnabled(false);
		jComboBoxPreEmphasis1stPostTap.setEnabled(false);
		jComboBoxPreEmphasis2ndPostTap.setEnabled(false);
		jComboBoxPreEmphasisPreTap.setEnabled(false);
	}

	private void disableGeneratorControls() {
		// With a debug link the pattern box is left alone, matching updateGeneratorControls.
		if (debugLink == null)
			jComboBoxTestPattern.setEnabled(false);
		jTextFieldPreambleWord.setEnabled(false);
		jTextFieldNumberOfPreambleBeats.setEnabled(false);
		jCheckBoxUsePreambleUponStart.setEnabled(false);
	}

	private void startTimer() {
		// A javax.swing.Timer fires its listener on the Swing event thread, so updateRunningStatus
		// can update widgets directly; each tick is 1000 ms apart.
		timer = new Timer(

		1000,

		new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only refresh the status while the panel is showing
				if (getEyeSweepPanel().isShowing()) {
					updateRunningStatus();
				}
			}

		});

		timer.start();

	}
}
