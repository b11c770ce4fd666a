/*
 * Swing scroll panel that shows one receiver channel's settings and checker results, and writes
 * user edits back to that channel. The constructor builds every control with defaults.
 * setChannelRx then probes the channel's capabilities into boolean flags, hides or disables the
 * controls that the channel or its device family lacks, and calls syncWithLink to load current
 * values. After that, data moves both ways: control handlers push selections to the channel, while
 * a property-change listener and a one-second Swing timer pull channel state back into the
 * controls. The shared updatingGui flag is raised around every pull, so the control listeners do
 * not echo those programmatic changes back to the channel.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.Timer;

/**
 * Extends JScrollPane and installs mainPanel as its viewport view, so the whole form scrolls as
 * one piece when the panel is given less room than the form needs.
 */
public class ChannelRxPanel extends JScrollPane {
    /**
     * The channel bound by setChannelRx, and null until then. Every handler, the property listener
     * and the timer dereference it, so setChannelRx must run before any user interaction.
     */
    private ITransceiverChannelRX channelRx;

    /**
     * This flag indicates whether the RX channel has a checker.
     */
    private boolean hasVerifier = false;

    // begin: flags used internally by this class

    private boolean hasGXBCustom = false;
    /**
     * Fetched only when hasGXBCustom is true. It is read for the channel-count bound in
     * setChannelRx and for the illegal-address tooltip in syncWithLink, and both reads sit behind
     * hasGXBCustom.
     */
    private ITransceiverGXBCustom gxbCustom = null;
    /**
     * Gates the whole Reconfig section: syncWithLink fills in DC gain, equalization, DFE and EyeQ
     * only when this is true, and set_enabled re-enables them only under it.
     */
    private boolean hasReconfig = false;
    /**
     * True only when the GXB channel number lies in the range 0 to channelSize * 4 - 1. For
     * example, a channel size of 6 makes 0 to 23 legal and 24 illegal. When false, syncWithLink
     * marks the address red and set_enabled leaves the transceiver and reconfig controls
     * untouched.
     */
    private boolean hasLegalChannelAddress = false;
    /**
     * hasADCE, hasDFE and hasEyeViewer are probed only inside the hasReconfig branch of
     * setChannelRx, so each stays false on channels without RX reconfig.
     */
    private boolean hasADCE = false;
    private boolean hasDFE = false;
    private boolean hasEyeViewer = false;
    /**
     * Probed only when the channel has a GXB custom block. Otherwise it stays false, and the
     * word-aligner check box is never filled or re-enabled.
     */
    private boolean hasWordAligner = false;

    /**
     * Raised while the panel writes channel state into its own controls: during the initial sync,
     * property events and timer ticks. Programmatic selections on a JComboBox fire its
     * ActionListeners, and each listener built in initComponents skips its handler while this is
     * true, so values just read from the channel are not written straight back to it.
     */
    private boolean updatingGui = false;

    // End: flags used internally by this class

    private boolean isTestPatternBeingModified = false;

    /**
     * Per-family capabilities: DFE tap count, adaptive DFE support, EyeQ, vertical step and ADCE.
     * They decide which reconfig rows are visible and how DFE combo indices map to tap values. The
     * field is set in setChannelRx and read later by the property listener, syncWithLink and the
     * DFE handlers.
     */
    private ReceiverDeviceFamily deviceFamily;

    // Periodically refreshes the checker status; created by startTimer().
    private Timer timer;

    /**
     * Creates new form ChannelRxPanel
     */
    public ChannelRxPanel() {
        // Only builds the controls. The panel shows N/A placeholders and has no timer until
        // setChannelRx is called.
        initComponents();
    }

    /**
     * This method must be called after the constructor. The method binds a GUI
     * to the specified RX channel. It also adds listeners to the RX channel's
     * attributes so that any changes in those attributes are reflected in the
     * GUI.
     *
     * @param channelRx
     *            The channel to which this GUI is bound.
     */

    public void setChannelRx(ITransceiverChannelRX channelRx) {
        // Each capability probe below sits in its own try block, so a probe that throws leaves
        // only its flag at the default false, and the remaining probes still run.
        this.channelRx = channelRx;

        try {
            hasGXBCustom = channelRx.hasGXBCustom();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Without a GXB custom block, gxbCustom stays null and hasWordAligner stays false, and the
        // transceiver section is greyed out at once.
        if (hasGXBCustom) {
            try {
                gxbCustom = channelRx.getGXBCustom();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                hasWordAligner = channelRx.hasWordAligner();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            disableTransceiverControls();
        }

        try {
            // The hasGXBCustom test comes first, so the && short-circuit never reads gxbCustom
            // when no GXB block was reported. Any exception in this check, including one from
            // getGXBChannelNumber, leaves hasLegalChannelAddress false.
            if (hasGXBCustom && channelRx.getGXBChannelNumber() >= 0 && channelRx.getGXBChannelNumber() < gxbCustom.getChannelSize() * 4) {
                hasLegalChannelAddress = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            hasReconfig = channelRx.hasRXReconfig();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The family is needed both for the visibility choices just below and later by the
        // property listener, syncWithLink and the DFE handlers.
        deviceFamily = channelRx.getReceiverDeviceFamily();

        if (hasReconfig) {
            try {
                hasADCE = channelRx.hasAdce();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                hasDFE = channelRx.hasDfe();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                hasEyeViewer = channelRx.hasEyeViewer();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A family with no DFE hides the first three tap rows here. Rows 4 and 5 are hidden
            // separately below for families with fewer than four taps, so a zero-tap family hides
            // all five. Because the layout uses hidemode 3, hidden rows take no space.
            if (deviceFamily.getDfeCount() == 0) {
                jLabel8.setVisible(false);
                jComboBoxDFE1stTapValue.setVisible(false);
                jLabel9.setVisible(false);
                jComboBoxDFE2ndTapValue.setVisible(false);
                jLabel10.setVisible(false);
                jComboBoxDFE3rdTapValue.setVisible(false);
            }

            if (!deviceFamily.hasEyeQ()) {
                jLabel13.setVisible(false);
                jComboBoxEyeQPhaseStep.setVisible(false);
            }

            // The DC gain and equalization combos get their real ranges from the channel's maxima
            // here, replacing the placeholder IndexComboBoxModel(1) installed by initComponents.
            jComboBoxDCGain.setModel(new IndexComboBoxModel(this.channelRx
                    .getRxDCGainMax()));
            jComboBoxEqualizationControl.setModel(new IndexComboBoxModel(
                    this.channelRx.getRxEqctrlMax()));

            if (!deviceFamily.hasADCE()) {
                jLabel6.setVisible(false);
                jComboBoxADCE.setVisible(false);
            }

            if (deviceFamily.getDfeCount() < 4) {
                jLabel11.setVisible(false);
                jComboBoxDFE4thTapValue.setVisible(false);
                jLabel12.setVisible(false);
                jComboBoxDFE5thTapValue.setVisible(false);
            }

            if (!deviceFamily.hasEyeQVerticalStep()) {
                jLabel14.setVisible(false);
                jComboBoxEyeQVerticalStep.setVisible(false);
            }

            // The first-tap model comes from the device family and replaces the enum-based model
            // from initComponents. syncWithLink later casts this model to DefaultComboBoxModel
            // when the family has no adaptive DFE.
            jComboBoxDFE1stTapValue.setModel(deviceFamily
                    .getDFE1stTapValueComboBoxModel(1));
        } else {
            // Without RX reconfig the whole Reconfig section is greyed out, and set_enabled never
            // touches it again.
            disableReconfigControls();
        }

        try {
            hasVerifier = channelRx.hasVerifier();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!hasVerifier) {
            disableVerifierControls();
        }
        // The initial sync runs with updatingGui raised, so the selections it makes do not fire
        // handlers that would write the same values back to the channel. syncWithLink also starts
        // the refresh timer.
        updatingGui = true;
        syncWithLink();
        updatingGui = false;

        // The listener is added only after the first sync, so it handles later changes. Each event
        // re-reads the named property from the channel instead of using the event's old or new
        // value, and updatingGui stays raised for the whole update.
        this.channelRx
                .addPropertyChangeListener(new QueuedPropertyChangeListener(
                        this) {

                    @Override
                    public void queuedPropertyChange(
                            PropertyChangeEvent evt) {
                        updatingGui = true;
                        try {
                            if (evt.getPropertyName().equals("name")) {
                                jLabelReceiverChannelAlias.setText(channelRx
                                        .getName());
                            } else if (evt.getPropertyName()
                                    .equals("rxDCGain")) {
                                jComboBoxDCGain
                                        .setSelectedItem(channelRx
                                                .getRxDCGain());
                                jComboBoxDCGain.repaint();
                            } else if (evt.getPropertyName()
                                    .equals("rxADCE")) {
                                // Mirrors the visibility rule in jComboBoxADCEActionPerformed.
                                // Manual mode shows the equalization combo. Either adaptive mode
                                // shows the read-only text field and its refresh button instead.
                                if (hasADCE) {
                                    jComboBoxADCE
                                            .setSelectedItem(channelRx
                                                    .getEqualizationMode());
                                    if (jComboBoxADCE
                                            .getSelectedItem()
                                            .equals(ETransceiverEqualizationMode.MANUAL)) {
                                        jComboBoxEqualizationControl
                                                .setVisible(true);
                                        jTextFieldEqualizationControl
                                                .setVisible(false);
                                        jButtonEqualizationControl
                                                .setVisible(false);
                                    } else {
                                        jComboBoxEqualizationControl
                                                .setVisible(false);
                                        jTextFieldEqualizationControl
                                                .setVisible(true);
                                        jButtonEqualizationControl
                                                .setVisible(true);
                                    }
                                }
                            } else if (evt.getPropertyName().equals(
                                    "rxEqctrl")) {
                                // In an adaptive mode, the value shown is the adapted ADCE value
                                // in the text field. In manual mode it is the rxEqctrl setting in
                                // the combo, so only the visible control is updated.
                                if (hasADCE) {
                                    if (channelRx.getEqualizationMode()
                                            .isAdaptiveMode()) {
                                        jTextFieldEqualizationControl
                                                .setText(Integer
                                                        .toString(channelRx
                                                                .getAdceValue()));
                                        jTextFieldEqualizationControl
                                                .repaint();
                                    } else {
                                        jComboBoxEqualizationControl
                                                .setSelectedItem(channelRx
                                                        .getRxEqctrl());
                                        jComboBoxEqualizationControl
                                                .repaint();
                                    }
                                }
                            } else if (evt.getPropertyName().equals(
                                    "dfeEnabled")
                                    || evt.getPropertyName().equals(
                                            "tapValue")) {
                                if (hasDFE) {
                                    if (channelRx.getDfeEnabled()) {
                                        // First-tap index mapping on families with adaptive DFE:
                                        // index 0 is off, 1 is adaptive, and a tap value v sits at
                                        // index v + 2, so v = 3 is index 5. In adaptive mode taps
                                        // 2 to 5 are greyed, because the channel picks them.
                                        if (deviceFamily.hasDfeAdaptiveMode() > 0) {

                                            if (channelRx.getDfeAdaptive() == 1) {
                                                jComboBoxDFE2ndTapValue
                                                        .setEnabled(false);
                                                jComboBoxDFE3rdTapValue
                                                        .setEnabled(false);
                                                jComboBoxDFE4thTapValue
                                                        .setEnabled(false);
                                                jComboBoxDFE5thTapValue
                                                        .setEnabled(false);
                                                jComboBoxDFE1stTapValue
                                                        .setSelectedIndex(1);
                                            } else {
                                                jComboBoxDFE2ndTapValue
                                                        .setEnabled(true);
                                                jComboBoxDFE3rdTapValue
                                                        .setEnabled(true);
                                                jComboBoxDFE4thTapValue
                                                        .setEnabled(true);
                                                jComboBoxDFE5thTapValue
                                                        .setEnabled(true);
                                                jComboBoxDFE1stTapValue
                                                        .setSelectedIndex(channelRx
                                                                .getDfeTapValue(1) + 2);
                                            }
                                            // Taps 2 to 4 use an offset of 7 and tap 5 an offset
                                            // of 3, the inverse of the subtractions in the tap
                                            // handlers. For example, tap 2 at -7 is index 0 and
                                            // tap 2 at 0 is index 7, while tap 5 at -3 is index 0.
                                            jComboBoxDFE2ndTapValue
                                                    .setSelectedIndex(channelRx
                                                            .getDfeTapValue(2) + 7);
                                            jComboBoxDFE3rdTapValue
                                                    .setSelectedIndex(channelRx
                                                            .getDfeTapValue(3) + 7);
                                            jComboBoxDFE4thTapValue
                                                    .setSelectedIndex(channelRx
                                                            .getDfeTapValue(4) + 7);
                                            jComboBoxDFE5thTapValue
                                                    .setSelectedIndex(channelRx
                                                            .getDfeTapValue(5) + 3);

                                        } else {
                                            // Without adaptive DFE, syncWithLink has removed the
                                            // TAP_ADAPT entry, so the first tap's offset drops to
                                            // 1: value v is index v + 1, and index 0 still means
                                            // off. Only taps 2 and 3 are refreshed on this path.
                                            jComboBoxDFE2ndTapValue
                                                    .setEnabled(true);
                                            jComboBoxDFE3rdTapValue
                                                    .setEnabled(true);
                                            jComboBoxDFE4thTapValue
                                                    .setEnabled(true);
                                            jComboBoxDFE5thTapValue
                                                    .setEnabled(true);
                                            jComboBoxDFE1stTapValue
                                                    .setSelectedIndex(channelRx
                                                            .getDfeTapValue(1) + 1);
                                            jComboBoxDFE2ndTapValue
                                                    .setSelectedIndex(channelRx
                                                            .getDfeTapValue(2) + 7);
                                            jComboBoxDFE3rdTapValue
                                                    .setSelectedIndex(channelRx
                                                            .getDfeTapValue(3) + 7);
                                        }
                                    } else {
                                        // DFE off shows index 0 on the first tap. The other taps
                                        // are greyed but keep their last selection, so switching
                                        // DFE back on shows those values again.
                                        jComboBoxDFE2ndTapValue
                                                .setEnabled(false);
                                        jComboBoxDFE3rdTapValue
                                                .setEnabled(false);
                                        jComboBoxDFE4thTapValue
                                                .setEnabled(false);
                                        jComboBoxDFE5thTapValue
                                                .setEnabled(false);
                                        jComboBoxDFE1stTapValue.setSelectedIndex(0);
                                    }
                                }
                            } else if (evt.getPropertyName().equals(
                                    "eyeViewerEnabled")) {
                                // Matches what the phase-step handler does for a user change. With
                                // the eye viewer on, both steps are loaded and the vertical step
                                // is unlocked. With it off, the phase step shows index 0 and the
                                // vertical step is reset to 0 and locked.
                                if (channelRx.getEyeViewerEnabled()) {
                                    jComboBoxEyeQPhaseStep
                                            .setSelectedItem(channelRx
                                                    .getPhaseStep());
                                    // an IndexComboBoxModel is used here so
                                    // this method returns a java.lang.Integer
                                    jComboBoxEyeQVerticalStep
                                            .setSelectedItem(channelRx
                                                    .getVerticalStep());
                                    jComboBoxEyeQVerticalStep.setEnabled(true);
                                } else {
                                    jComboBoxEyeQPhaseStep.setSelectedIndex(0);
                                    jComboBoxEyeQVerticalStep
                                            .setSelectedItem(0);
                                    jComboBoxEyeQVerticalStep.setEnabled(false);

                                }
                                jComboBoxEyeQPhaseStep.repaint();
                                jComboBoxEyeQVerticalStep.repaint();
                            } else if (evt.getPropertyName().equals(
                                    "phaseStep")) {
                                // an IndexComboBoxModel is used here
                                jComboBoxEyeQPhaseStep.setSelectedItem(channelRx
                                        .getPhaseStep());
                                jComboBoxEyeQPhaseStep.repaint();
                            } else if (evt.getPropertyName().equals(
                                    "verticalStep")) {
                                // an IndexComboBoxModel is used here
                                jComboBoxEyeQVerticalStep
                                        .setSelectedItem(channelRx
                                                .getVerticalStep());
                                jComboBoxEyeQVerticalStep.repaint();
                            } else if (evt.getPropertyName().equals(
                                    "wordAlignEnabled")) {
                                jCheckBoxEnableWordAligner.setSelected(channelRx
                                        .getWordAlignEnabled());
                            } else if (evt.getPropertyName().equals(
                                    "pattern")) {
                                jComboBoxTestPattern.setSelectedItem(channelRx
                                        .getPattern());
                            } else if (evt.getPropertyName().equals(
                                    "stopped")) {
                                // The stop state is read before the counters, so it is known even
                                // if a counter query throws. The catch path calls
                                // updateRunningStatus(false), and the later call with the real
                                // state still runs, so that call decides the final status.
                                boolean isStopped = channelRx.isStopped();
                                try {
                                    // These methods are dependent on isStopped
                                    jLabelNumberOfBitsTested
                                            .setText(Utility
                                                    .formatBigDecimal(channelRx
                                                            .getBitCount()));
                                    jLabelBitErrorRate.setText(channelRx
                                            .getBitErrorRate());
                                    jLabelNumberOfErrorBits
                                            .setText(Utility
                                                    .formatBigDecimal(channelRx
                                                            .getErrorCount()));

                                    // set_enabled(false) puts the disabled tooltip on this combo
                                    // and set_enabled(true) clears it. A null tooltip therefore
                                    // means the panel has not been disabled, and only then may the
                                    // stop state decide whether the pattern can be changed. While
                                    // the checker runs, the pattern is locked.
                                    if (jComboBoxTestPattern.getToolTipText() == null) {
                                        jComboBoxTestPattern
                                                .setEnabled(hasVerifier
                                                        && isStopped);
                                    }
                                } catch (Exception e) {
                                    updateRunningStatus(false);
                                }
                                updateRunningStatus(isStopped);
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(ChannelTxPanel.class.getName())
                                    .log(Level.SEVERE, null, ex);
                        }
                        updatingGui = false;
                    }
                });

    }

    /**
     * This method changes the color of the label next to the RX channel alias.
     * The following shows the meaning of each color:
     * <ul>
     * <li>Red: The channel is closed or no data is available on RX channel</li>
     * <li>Yellow: Data is being checked but is not locked</li>
     * <li>Green: Data is being checked and is locked</li>
     * <li>None: Data is not being checked</li>
     * </ul>
     *
     * @param isStopped
     */
    protected void updateRunningStatus(boolean isStopped) {
        // Pattern lock is queried only when a checker exists. If the query throws, the value stays
        // false, which a running checker shows as checking but not locked.
        boolean isDataPatternLocked = false;
        if (hasVerifier) {
            try {
                isDataPatternLocked = channelRx.isDataPatternLocked();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        boolean isChannelClosed = false;

        boolean isRxDataLocked = false;
        boolean isRxPllLocked = false;
        // The two CDR lock queries also serve as a liveness probe. If either throws, the channel
        // is treated as closed, the refresh timer is stopped so polling ends, and every control is
        // then disabled through set_enabled(false).
        if (hasGXBCustom) {
            try {
                // These methods are dependent on isChannelClosed
                isRxDataLocked = channelRx.is_rx_locked_to_data();
                isRxPllLocked = channelRx.is_rx_locked_to_ref();
            } catch (Exception e) {
                isChannelClosed = true;
                if (timer != null) {
                    timer.stop();
                }
                e.printStackTrace();
            }
        }

        // Defaults to running, so channels without reconfig or a checker, and channels whose clock
        // query throws, never show the no-data state.
        boolean isDataClockRunning = true;
        try {
            if (!isChannelClosed && channelRx.hasRXReconfig()) {
                if (channelRx.hasVerifier()) {
                    try {
                        isDataClockRunning =
                                channelRx.isDataClockRunning();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Status precedence: closed channel, then no data clock, then checker state (not checking;
        // checking and locked; checking but not locked), then no checker. For example, an open
        // channel with a running clock and a running checker that is not locked shows yellow. The
        // no-data case also blanks the counters to N/A and locks the pattern combo.
        if (isChannelClosed) {
            jLabelReceiverChannelAlias.setColor(Color.red);
            jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_CHANNEL_CLOSED.toString());
            set_enabled(false);
        } else if (!isDataClockRunning) {
            jLabelReceiverChannelAlias.setColor(Color.red);
            jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_NO_DATA_DETECTED.toString());
            jLabelNumberOfBitsTested.setText("N/A");
            jLabelBitErrorRate.setText("N/A");
            jLabelNumberOfErrorBits.setText("N/A");
            jComboBoxTestPattern.setEnabled(false);
        } else if (hasVerifier) {
            if (isStopped) {
                jLabelReceiverChannelAlias.setColor(null);
                jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_NOT_CHECKING.toString());
            } else {
                if (isDataPatternLocked) {
                    jLabelReceiverChannelAlias.setColor(Color.green);
                    jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_CHECKING_AND_LOCKED.toString());
                } else {
                    jLabelReceiverChannelAlias.setColor(Color.yellow);
                    jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_CHECKING_BUT_NOT_LOCKED.toString());
                }
            }
        } else {
            jLabelReceiverChannelAlias.setColor(null);
            jLabelReceiverChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_RECEIVER_NO_CHECKER.toString());
        }

        // Each CDR label shows N/A and is greyed whenever the GXB block is missing or the channel
        // is closed. Otherwise it shows green for locked or yellow for not locked; the colour is
        // visible because initComponents made these labels opaque.
        if (isChannelClosed || !hasGXBCustom) {
            jLabelRxDataLocked.setOpaque(false);
            jLabelRxDataLocked.setText("N/A");
            jLabelRxDataLocked.setEnabled(false);
        } else {
            if (isRxDataLocked) {
                jLabelRxDataLocked.setBackground(Color.green);
                jLabelRxDataLocked.setText("PLL locked");
            } else {
                jLabelRxDataLocked.setBackground(Color.yellow);
                jLabelRxDataLocked.setText("PLL not locked");
            }
        }

        if (isChannelClosed || !hasGXBCustom) {
            jLabelRxPllLocked.setOpaque(false);
            jLabelRxPllLocked.setText("N/A");
            jLabelRxPllLocked.setEnabled(false);
        } else {
            if (isRxPllLocked) {
                jLabelRxPllLocked.setBackground(Color.green);
                jLabelRxPllLocked.setText("PLL locked");
            } else {
                jLabelRxPllLocked.setBackground(Color.yellow);
                jLabelRxPllLocked.setText("PLL not locked");
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Only constructs widgets, sets defaults and lays them out. Nothing here talks to a
        // channel, which is why several combos get placeholder models that setChannelRx replaces
        // later.
        mainPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel1_5 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
        jLabel17 = new javax.swing.JLabel();
        jLabel18 = new javax.swing.JLabel();
        jLabel19 = new javax.swing.JLabel();
        jLabel20 = new javax.swing.JLabel();
        jLabel21 = new javax.swing.JLabel();
        jLabelReceiverChannelAlias = new AnimatedColorLabel();
        jLabelTransceiverChannelAddress = new javax.swing.JLabel();
        jLabelReconfigChannelAddress = new javax.swing.JLabel();
        jLabelDataRate = new javax.swing.JLabel();
        jLabelPllRefclkFreq = new javax.swing.JLabel();
        jComboBoxDCGain = new javax.swing.JComboBox();
        jComboBoxADCE = new javax.swing.JComboBox();
        jComboBoxEqualizationControl = new javax.swing.JComboBox();
        jTextFieldEqualizationControl = new javax.swing.JTextField();
        // The refresh button's icon is loaded as a class resource from an images folder beside
        // this class.
        jButtonEqualizationControl = new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_EQ_REFRESH, new javax.swing.ImageIcon(ChannelRxPanel.class.getResource("images/refresh.png")));
        jComboBoxDFE1stTapValue = new javax.swing.JComboBox();
        jComboBoxDFE2ndTapValue = new javax.swing.JComboBox();
        jComboBoxDFE3rdTapValue = new javax.swing.JComboBox();
        jComboBoxDFE4thTapValue = new javax.swing.JComboBox();
        jComboBoxDFE5thTapValue = new javax.swing.JComboBox();
        jComboBoxEyeQPhaseStep = new javax.swing.JComboBox();
        jComboBoxEyeQVerticalStep = new javax.swing.JComboBox();
        jCheckBoxEnableWordAligner = new javax.swing.JCheckBox();
        jComboBoxTestPattern = new javax.swing.JComboBox();
        jLabelNumberOfBitsTested = new javax.swing.JLabel();
        jLabelNumberOfErrorBits = new javax.swing.JLabel();
        jLabelBitErrorRate = new javax.swing.JLabel();
        jLabelRxPllLocked = new javax.swing.JLabel();
        jLabelRxDataLocked = new javax.swing.JLabel();

        jLabel1.setText("Receiver channel:");

        jLabel1_5.setText("Channel address:");

        jLabel2.setText("Channel address:");

        jLabel3.setText("Data rate:");

        jLabel4.setText("PLL refclk freq:");

        jLabel5.setText("DC gain:");

        jLabel6.setText("AEQ mode:");
        jLabel6.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_ADCE.toString());

        jLabel7.setText("Equalization control:");

        jLabel8.setText("DFE 1st tap value:");

        jLabel9.setText("DFE 2nd tap value:");

        jLabel10.setText("DFE 3rd tap value:");

        jLabel11.setText("DFE 4th tap value:");

        jLabel12.setText("DFE 5th tap value:");

        jLabel13.setText("EyeQ phase step:");

        jLabel14.setText("EyeQ vertical step:");

        jLabel15.setText("Enable word aligner:");

        jLabel16.setText("Test pattern:");

        jLabel17.setText("Number of bits tested:");

        jLabel18.setText("Number of error bits:");

        jLabel19.setText("Bit error rate (BER):");

        jLabel20.setText("RX CDR PLL status:");

        jLabel21.setText("RX CDR data status:");

        jComboBoxDCGain.setModel(new IndexComboBoxModel(1));

        // The ADCE combo holds ETransceiverEqualizationMode values, which its handler compares
        // against MANUAL, ONE_TIME_ADAPTATION and CONTINUOUS_ADAPTATION.
        jComboBoxADCE.setModel(new javax.swing.DefaultComboBoxModel(ETransceiverEqualizationMode.allowedValues()));

        // The text field only displays the adapted equalization value, and it stays hidden until
        // an adaptive mode is selected.
        jTextFieldEqualizationControl.setEditable(false);
        jTextFieldEqualizationControl.setVisible(false);

        jButtonEqualizationControl.setVisible(false);

        jComboBoxEqualizationControl.setModel(new IndexComboBoxModel(1));

        // The DFE tap combos list their tap enums in declaration order, so a handler turns a
        // selected index into a tap value by subtracting a fixed offset per tap.
        jComboBoxDFE1stTapValue.setModel(new javax.swing.DefaultComboBoxModel(TransceiverDfe1stTap.ETransceiverDfe1stTap.values()));

        jComboBoxDFE2ndTapValue.setModel(new javax.swing.DefaultComboBoxModel(TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values()));
        // Taps 2 to 5 start disabled because DFE is treated as off until syncWithLink or a user
        // choice on the first tap enables them.
        jComboBoxDFE2ndTapValue.setEnabled(false);

        jComboBoxDFE3rdTapValue.setModel(new javax.swing.DefaultComboBoxModel(TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values()));
        jComboBoxDFE3rdTapValue.setEnabled(false);

        jComboBoxDFE4thTapValue.setEnabled(false);

        jComboBoxDFE5thTapValue.setEnabled(false);

        jComboBoxDFE4thTapValue.setModel(new javax.swing.DefaultComboBoxModel(TransceiverDfe4thTap.ETransceiverDfe4thTap.values()));

        jComboBoxDFE5thTapValue.setModel(new javax.swing.DefaultComboBoxModel(TransceiverDfe5thTap.ETransceiverDfe5thTap.values()));

        jComboBoxTestPattern.setModel(new javax.swing.DefaultComboBoxModel(DataPattern
                .EDataPattern.values()));

        // The first entry is labelled Off. syncWithLink selects index phaseStep + 1, so index 0
        // stands for the eye viewer being off, and the phase-step handler treats any index above 0
        // as on.
        jComboBoxEyeQPhaseStep.setModel(new IndexComboBoxModel("Off", 31));

        // The index equals the value here, since syncWithLink selects getVerticalStep() directly
        // as an index. The combo starts disabled until the eye viewer is on.
        jComboBoxEyeQVerticalStep.setModel(new IndexComboBoxModel(63));
        jComboBoxEyeQVerticalStep.setEnabled(false);

        jLabelTransceiverChannelAddress.setText("N/A");

        jLabelReconfigChannelAddress.setText("N/A");

        jLabelDataRate.setText("N/A");

        jLabelPllRefclkFreq.setText("N/A");

        jLabelNumberOfBitsTested.setText("N/A");

        jLabelNumberOfErrorBits.setText("N/A");

        jLabelBitErrorRate.setText("N/A");

        jLabelRxPllLocked.setText("N/A");

        jLabelRxDataLocked.setText("N/A");

        // Opaque so the green and yellow backgrounds set by updateRunningStatus are actually
        // painted.
        jLabelRxPllLocked.setOpaque(true);

        jLabelRxDataLocked.setOpaque(true);

        // Every control listener below goes through the same updatingGui guard, so only user
        // actions reach the ActionPerformed handlers that write to the channel.
        jComboBoxDCGain.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxDCGainActionPerformed(evt);
            }
        });

        jComboBoxADCE.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxADCEActionPerformed(evt);
            }
        });

        jButtonEqualizationControl.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jButtonEqualizationControlActionPerformed(evt);
            }
        });

        jComboBoxEqualizationControl.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxEqualizationControlActionPerformed(evt);
            }
        });

        jComboBoxDFE1stTapValue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxDFE1stTapValueActionPerformed(evt);
            }
        });

        jComboBoxDFE2ndTapValue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxDFE2ndTapValueActionPerformed(evt);
            }
        });

        jComboBoxDFE3rdTapValue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxDFE3rdTapValueActionPerformed(evt);
            }
        });

        jComboBoxDFE4thTapValue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxDFE4thTapValueActionPerformed(evt);
            }
        });

        jComboBoxDFE5thTapValue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxDFE5thTapValueActionPerformed(evt);
            }
        });

        jComboBoxEyeQPhaseStep.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxEyeQPhaseStepActionPerformed();
            }
        });

        jComboBoxEyeQVerticalStep.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxEyeQVerticalStepActionPerformed();
            }
        });

        jCheckBoxEnableWordAligner.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jCheckBoxEnableWordAlignerActionPerformed(evt);
            }
        });

        jComboBoxTestPattern.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (!updatingGui)
                    jComboBoxTestPatternActionPerformed(evt);
            }
        });

        // In MigLayout, hidemode 3 makes invisible components take no space, so rows hidden in
        // setChannelRx collapse. wrap 2 places a label and its value on each row.
        mainPanel.setLayout(new net.miginfocom.swing.MigLayout("hidemode 3, wrap 2", "0:r[button::, shp 0]0:r[button::]0[shp 101]0", "0:r[]0:r[sg]0:r"));

        // The heading and the channel alias share the first row; the alias label's colour and
        // tooltip carry the running status.
        addHeadingToLayout(mainPanel, jLabel1);
        addExtendedComponentToLayout(mainPanel, jLabelReceiverChannelAlias);

        addSeparator(mainPanel, "Transceiver");
        addStaticTextToLayout(mainPanel, jLabel1_5);
        addExtendedComponentToLayout(mainPanel, jLabelTransceiverChannelAddress);
        addStaticTextToLayout(mainPanel, jLabel3);
        addExtendedComponentToLayout(mainPanel, jLabelDataRate);

        addStaticTextToLayout(mainPanel, jLabel4);
        addExtendedComponentToLayout(mainPanel, jLabelPllRefclkFreq);

        addStaticTextToLayout(mainPanel, jLabel15);
        addComponentToLayout(mainPanel, jCheckBoxEnableWordAligner);

        addStaticTextToLayout(mainPanel, jLabel20);
        addExtendedComponentToLayout(mainPanel, jLabelRxPllLocked);

        addStaticTextToLayout(mainPanel, jLabel21);
        addExtendedComponentToLayout(mainPanel, jLabelRxDataLocked);

        addSeparator(mainPanel, "Reconfig");
        addStaticTextToLayout(mainPanel, jLabel2);
        addExtendedComponentToLayout(mainPanel, jLabelReconfigChannelAddress);

        addStaticTextToLayout(mainPanel, jLabel5);
        addComponentToLayout(mainPanel, jComboBoxDCGain);

        addStaticTextToLayout(mainPanel, jLabel6);
        addComponentToLayout(mainPanel, jComboBoxADCE);
        addStaticTextToLayout(mainPanel, jLabel7);
        addComponentToLayout(mainPanel, jComboBoxEqualizationControl);
        // The text field and refresh button share one cell through split. Only one of the
        // equalization combo or this field-and-button pair is visible at a time, and both
        // visibility rules flip them together.
        mainPanel.add(jTextFieldEqualizationControl, "wmin 0, hmin p/2, growx, split, gap para");
        mainPanel.add(jButtonEqualizationControl, "hmin 0, gapleft 0, wrap");

        addStaticTextToLayout(mainPanel, jLabel8);
        addComponentToLayout(mainPanel, jComboBoxDFE1stTapValue);
        addStaticTextToLayout(mainPanel, jLabel9);
        addComponentToLayout(mainPanel, jComboBoxDFE2ndTapValue);
        addStaticTextToLayout(mainPanel, jLabel10);
        addComponentToLayout(mainPanel, jComboBoxDFE3rdTapValue);
        addStaticTextToLayout(mainPanel, jLabel11);
        addComponentToLayout(mainPanel, jComboBoxDFE4thTapValue);
        addStaticTextToLayout(mainPanel, jLabel12);
        addComponentToLayout(mainPanel, jComboBoxDFE5thTapValue);

        addStaticTextToLayout(mainPanel, jLabel13);
        addComponentToLayout(mainPanel, jComboBoxEyeQPhaseStep);
        addStaticTextToLayout(mainPanel, jLabel14);
        addComponentToLayout(mainPanel, jComboBoxEyeQVerticalStep);

        addSeparator(mainPanel, "Checker");
        addStaticTextToLayout(mainPanel, jLabel16);
        addComponentToLayout(mainPanel, jComboBoxTestPattern);

        addStaticTextToLayout(mainPanel, jLabel17);
        addComponentToLayout(mainPanel, jLabelNumberOfBitsTested);

        addStaticTextToLayout(mainPanel, jLabel18);
        addComponentToLayout(mainPanel, jLabelNumberOfErrorBits);

        addStaticTextToLayout(mainPanel, jLabel19);
        addComponentToLayout(mainPanel, jLabelBitErrorRate);

        // Pinning the preferred size to the minimum makes the scroll pane scroll once its viewport
        // is smaller than the form's minimum size.
        this.mainPanel
                .setPreferredSize(this.mainPanel.getMinimumSize());
        this.setViewportView(mainPanel);

    }

    /**
     * Leading-aligned label, used for the section titles created by addSeparator.
     */
    private JLabel createLabel(String text) {
        return createLabel(text, JLabel.LEADING);
    }

    private JLabel createLabel(String text, int align) {
        return new JLabel(text, align);
    }

    /**
     * Foreground colour for the section titles drawn by addSeparator.
     */
    final static Color LABEL_COLOR = new Color(0, 70, 213);

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel1_5;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabelRxPllLocked;
    private javax.swing.JLabel jLabelRxDataLocked;
    private javax.swing.JCheckBox jCheckBoxEnableWordAligner;
    private javax.swing.JComboBox jComboBoxDCGain;
    private javax.swing.JComboBox jComboBoxDFE1stTapValue;
    private javax.swing.JComboBox jComboBoxDFE2ndTapValue;
    private javax.swing.JComboBox jComboBoxDFE3rdTapValue;
    private javax.swing.JComboBox jComboBoxDFE4thTapValue;
    private javax.swing.JComboBox jComboBoxDFE5thTapValue;
    private javax.swing.JComboBox jComboBoxADCE;
    private javax.swing.JComboBox jComboBoxEqualizationControl;
    private javax.swing.JTextField jTextFieldEqualizationControl;
    private javax.swing.JButton jButtonEqualizationControl;
    private javax.swing.JComboBox jComboBoxTestPattern;
    private javax.swing.JComboBox jComboBoxEyeQPhaseStep;
    private javax.swing.JComboBox jComboBoxEyeQVerticalStep;
    private javax.swing.JLabel jLabelBitErrorRate;
    private javax.swing.JLabel jLabelDataRate;
    private javax.swing.JLabel jLabelPllRefclkFreq;
    private javax.swing.JLabel jLabelTransceiverChannelAddress;
    private javax.swing.JLabel jLabelReconfigChannelAddress;
    private javax.swing.JLabel jLabelNumberOfBitsTested;
    private javax.swing.JLabel jLabelNumberOfErrorBits;
    private AnimatedColorLabel jLabelReceiverChannelAlias;
    private javax.swing.JPanel mainPanel;

    /**
     * Puts a coloured title and a horizontal separator on one row spanning both columns, with the
     * separator growing to fill the rest of the row.
     */
    private void addSeparator(JPanel panel, String text) {
        JLabel l = createLabel(text);
        l.setForeground(LABEL_COLOR);
        panel.add(l, "gapbottom 1, span 2, split 2, aligny center");
        panel.add(new JSeparator(), "gapleft rel, growx");
    }

    /**
     * Bolds the label at its current size. span with split 2 lets the next component, the channel
     * alias, sit on the same row.
     */
    private void addHeadingToLayout(JPanel panel, JLabel label) {
        label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD,
                label.getFont().getSize()));
        panel.add(label, "wmin 0, span, split 2");
    }

    /**
     * Labels go in the first column with paragraph spacing.
     */
    private void addStaticTextToLayout(JPanel panel, JLabel label) {
        panel.add(label, "wmin 0, gap para");
    }

    /**
     * The value spans the rest of the row, for read-only text that may be wider than the combos.
     */
    private void addExtendedComponentToLayout(JPanel panel, Component component) {
        panel.add(component, "wmin 0, hmin p/2, span, gap para");
    }

    /**
     * sg puts every value placed here into one size group, so the combos and counters share a
     * width.
     */
    private void addComponentToLayout(JPanel panel, Component component) {
        panel.add(component, "wmin 0, hmin p/2, sg, gap para");
    }

    /**
     * The Integer cast relies on the IndexComboBoxModel installed in setChannelRx holding Integer
     * items. Failures from the cast or the channel are logged, and the combo keeps the user's
     * choice.
     */
    private void jComboBoxDCGainActionPerformed(ActionEvent evt) {
        try {
            channelRx.setRxDCGain(
                    (Integer) jComboBoxDCGain.getSelectedItem());
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    /**
     * Switching to manual stops adaptation. Switching to either adaptive mode first stops any
     * adaptation already running, so one-time and continuous adaptation are never started on top
     * of each other. The visibility changes happen before the channel calls, so they hold even if
     * a call throws.
     */
    private void jComboBoxADCEActionPerformed(ActionEvent evt) {
        try {
            if (jComboBoxADCE.getSelectedItem().equals(ETransceiverEqualizationMode.MANUAL)) {
                jComboBoxEqualizationControl.setVisible(true);
                jTextFieldEqualizationControl.setVisible(false);
                jButtonEqualizationControl.setVisible(false);
                channelRx.disableAdce();
            } else if (jComboBoxADCE.getSelectedItem().equals(ETransceiverEqualizationMode.ONE_TIME_ADAPTATION)) {
                jComboBoxEqualizationControl.setVisible(false);
                jTextFieldEqualizationControl.setVisible(true);
                jButtonEqualizationControl.setVisible(true);
                if (channelRx.getEqualizationMode().isAdaptiveMode()) {
                    channelRx.disableAdce();
                }
                channelRx.startAdceOneTimeMode();
            } else if (jComboBoxADCE.getSelectedItem().equals(ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION)) {
                jComboBoxEqualizationControl.setVisible(false);
                jTextFieldEqualizationControl.setVisible(true);
                jButtonEqualizationControl.setVisible(true);
                if (channelRx.getEqualizationMode().isAdaptiveMode()) {
                    channelRx.disableAdce();
                }
                channelRx.startAdceContinuousMode();
            }
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * Reads the current adapted value on demand; in adaptive mode the panel otherwise updates it
     * only when an rxEqctrl property event arrives.
     */
    private void jButtonEqualizationControlActionPerformed(ActionEvent evt) {
        try {
            jTextFieldEqualizationControl.setText(String
                    .valueOf(channelRx.getAdceValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jComboBoxEqualizationControlActionPerformed(ActionEvent evt) {
        try {
            channelRx.setRxEqctrl((Integer) jComboBoxEqualizationControl.getSelectedItem());
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * Index 0 turns DFE off, and clears adaptive mode first where the family supports it. With
     * adaptive DFE, index 1 selects adaptive mode and greys taps 2 to 5, and any higher index sets
     * tap 1 to index - 2, so index 5 writes 3. Without adaptive DFE the entry has been removed, so
     * tap 1 is index - 1. DFE is enabled after the tap or mode is set.
     */
    private void jComboBoxDFE1stTapValueActionPerformed(ActionEvent evt) {
        int selectedIndex = jComboBoxDFE1stTapValue.getSelectedIndex();
        try {
            if (selectedIndex == 0) {
                jComboBoxDFE2ndTapValue.setEnabled(false);
                jComboBoxDFE3rdTapValue.setEnabled(false);
                jComboBoxDFE4thTapValue.setEnabled(false);
                jComboBoxDFE5thTapValue.setEnabled(false);
                if (deviceFamily.hasDfeAdaptiveMode() > 0) {
                    channelRx.setDfeAdaptiveMode(0);
                }
                channelRx.setDfeEnabled(false);
            } else {
                if (deviceFamily.hasDfeAdaptiveMode() > 0) {
                    if (selectedIndex == 1) {
                        jComboBoxDFE2ndTapValue.setEnabled(false);
                        jComboBoxDFE3rdTapValue.setEnabled(false);
                        jComboBoxDFE4thTapValue.setEnabled(false);
                        jComboBoxDFE5thTapValue.setEnabled(false);

                        channelRx.setDfeAdaptiveMode(1);
                    } else {
                        jComboBoxDFE2ndTapValue.setEnabled(true);
                        jComboBoxDFE3rdTapValue.setEnabled(true);
                        jComboBoxDFE4thTapValue.setEnabled(true);
                        jComboBoxDFE5thTapValue.setEnabled(true);
                        channelRx.setDfeAdaptiveMode(0);
                        channelRx.setDfeTapValue(1,
                                jComboBoxDFE1stTapValue.getSelectedIndex() - 2);
                    }
                } else {
                    jComboBoxDFE2ndTapValue.setEnabled(true);
                    jComboBoxDFE3rdTapValue.setEnabled(true);
                    jComboBoxDFE4thTapValue.setEnabled(true);
                    jComboBoxDFE5thTapValue.setEnabled(true);
                    channelRx.setDfeTapValue(1,
                            jComboBoxDFE1stTapValue.getSelectedIndex() - 1);
                }
                channelRx.setDfeEnabled(true);
            }
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * Tap 2 is the selected index minus 7, so index 3 writes -4 and index 7 writes 0.
     */
    private void jComboBoxDFE2ndTapValueActionPerformed(ActionEvent evt) {
        try {
            channelRx.setDfeTapValue(2,
                    jComboBoxDFE2ndTapValue.getSelectedIndex() - 7);
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * Same offset of 7 as tap 2: index 10 writes 3.
     */
    private void jComboBoxDFE3rdTapValueActionPerformed(ActionEvent evt) {
        try {
            channelRx.setDfeTapValue(3,
                    jComboBoxDFE3rdTapValue.getSelectedIndex() - 7);
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * Same offset of 7 as taps 2 and 3.
     */
    private void jComboBoxDFE4thTapValueActionPerformed(ActionEvent evt) {
        try {
            channelRx.setDfeTapValue(4,
                    jComboBoxDFE4thTapValue.getSelectedIndex() - 7);
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * Tap 5 uses an offset of 3, so index 0 writes -3 and index 3 writes 0.
     */
    private void jComboBoxDFE5thTapValueActionPerformed(ActionEvent evt) {
        try {
            channelRx.setDfeTapValue(5,
                    jComboBoxDFE5thTapValue.getSelectedIndex() - 3);
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * Any index above 0 requests the eye viewer on. The state is then read back, so the rest of
     * the method follows what the channel actually accepted; if a call throws, the requested state
     * is kept. updatingGui is not raised here, so the vertical-step selections below are not
     * filtered by the listeners' guard.
     */
    private void jComboBoxEyeQPhaseStepActionPerformed() {
        boolean isEyeQPhaseStepEnabled =
                jComboBoxEyeQPhaseStep.getSelectedIndex() > 0;
        try {
            channelRx.setEyeViewerEnabled(isEyeQPhaseStepEnabled);
            isEyeQPhaseStepEnabled = channelRx.getEyeViewerEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isEyeQPhaseStepEnabled) {
            int value =
                    Integer.valueOf(jComboBoxEyeQPhaseStep.getSelectedItem().toString());

            // The item text is parsed as an integer and kept within 0 to 31. An out-of-range value
            // shows a message and is clamped, so 40 becomes 31 and -2 becomes 0.
            if ((value < 0) || (value >= 32)) {
                Utilities.promptMsgDialogBox(new UserMsgPromptException(
                        TransceiverMessages
                                .getString("TransceiverReconfigEyeViewer.InvalidValueSpecified")));
                if (value < 0) {
                    value = 0;
                } else {
                    value = 31;
                }
            }

            try {
                channelRx.setPhaseStep(value);
            } catch (Exception ex) {
                Logger.getLogger(ChannelRxPanel.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
        }
        // The vertical step is usable only while the eye viewer is on. Turning the viewer off
        // resets the vertical step to 0 and locks it.
        if (isEyeQPhaseStepEnabled) {
            try {
                jComboBoxEyeQVerticalStep.setSelectedItem(channelRx.getVerticalStep());
            } catch (Exception e) {
                e.printStackTrace();
            }
            jComboBoxEyeQVerticalStep.setEnabled(true);
        } else {
            jComboBoxEyeQVerticalStep.setSelectedItem(0);
            jComboBoxEyeQVerticalStep.setEnabled(false);
        }
    }

    /**
     * The item text is parsed as an integer and kept within 0 to 63. An out-of-range value shows a
     * message and is clamped, so 70 becomes 63.
     */
    private void jComboBoxEyeQVerticalStepActionPerformed() {
        int value =
                Integer.valueOf(jComboBoxEyeQVerticalStep.getSelectedItem().toString());
        if ((value < 0) || (value >= 64)) {
            Utilities.promptMsgDialogBox(new UserMsgPromptException(
                    TransceiverMessages
                            .getString("TransceiverReconfigEyeViewer.InvalidValueSpecified")));
            if (value < 0) {
                value = 0;
            } else {
                value = 63;
            }
        }
        try {
            channelRx.setVerticalStep(value);
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * The check box state is written to the channel as is; a failure is logged and the box keeps
     * the user's state.
     */
    private void jCheckBoxEnableWordAlignerActionPerformed(ActionEvent evt) {
        try {
            channelRx.setWordAlignEnabled(jCheckBoxEnableWordAligner.isSelected());
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * The flag is true only while setPattern runs. The exception is caught inside, so the flag is
     * always cleared afterwards and callers polling isTestPatternBeingModified never see it stuck.
     */
    private void jComboBoxTestPatternActionPerformed(ActionEvent evt) {
        isTestPatternBeingModified = true;
        try {
            channelRx.setPattern((DataPattern.EDataPattern) jComboBoxTestPattern
                    .getSelectedItem());
        } catch (Exception ex) {
            Logger.getLogger(ChannelRxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }

        isTestPatternBeingModified = false;
    }

    /**
     * Make the transceiver channel info for all labels gray and disables the
     * word alignment controls.
     */
    private void disableTransceiverControls() {
        // Greys the controls with setEnabled alone, without the disabled tooltip that set_enabled
        // adds.
        jLabel1_5.setEnabled(false);
        jLabelTransceiverChannelAddress.setEnabled(false);
        jLabel3.setEnabled(false);
        jLabelDataRate.setEnabled(false);
        jLabel4.setEnabled(false);
        jLabelPllRefclkFreq.setEnabled(false);
        jLabel15.setEnabled(false);
        jCheckBoxEnableWordAligner.setEnabled(false);
        jLabel20.setEnabled(false);
        jLabelRxPllLocked.setEnabled(false);
        jLabel21.setEnabled(false);
        jLabelRxDataLocked.setEnabled(false);
    }

    /**
     * Greys every reconfig row. The equalization text field and refresh button are hidden rather
     * than disabled, since they appear only in adaptive mode.
     */
    private void disableReconfigControls() {
        jLabel2.setEnabled(false);
        jLabelReconfigChannelAddress.setEnabled(false);

        jLabel5.setEnabled(false);
        jComboBoxDCGain.setEnabled(false);
        jLabel6.setEnabled(false);
        jComboBoxADCE.setEnabled(false);
        jLabel7.setEnabled(false);
        jComboBoxEqualizationControl.setEnabled(false);
        jTextFieldEqualizationControl.setVisible(false);
        jButtonEqualizationControl.setVisible(false);

        jLabel8.setEnabled(false);
        jComboBoxDFE1stTapValue.setEnabled(false);
        jLabel9.setEnabled(false);
        jComboBoxDFE2ndTapValue.setEnabled(false);
        jLabel10.setEnabled(false);
        jComboBoxDFE3rdTapValue.setEnabled(false);

        jLabel11.setEnabled(false);
        jComboBoxDFE4thTapValue.setEnabled(false);
        jLabel12.setEnabled(false);
        jComboBoxDFE5thTapValue.setEnabled(false);

        jLabel13.setEnabled(false);
        jComboBoxEyeQPhaseStep.setEnabled(false);
        jLabel14.setEnabled(false);
        jComboBoxEyeQVerticalStep.setEnabled(false);
    }

    /**
     * Greys the checker section when the channel has no checker; updateRunningStatus then reports
     * the no-checker status.
     */
    private void disableVerifierControls() {
        jLabel16.setEnabled(false);
        jComboBoxTestPattern.setEnabled(false);
        jLabel17.setEnabled(false);
        jLabelNumberOfBitsTested.setEnabled(false);
        jLabel18.setEnabled(false);
        jLabelNumberOfErrorBits.setEnabled(false);
        jLabel19.setEnabled(false);
        jLabelBitErrorRate.setEnabled(false);
    }

    /**
     * This method queries the underlying RX channel for all its attributes and
     * populates them into the GUI components.
     */
    private void syncWithLink() {
        // The whole sync shares one try block. An exception stops the remaining steps, including
        // startTimer, and is only logged.
        try {
            jLabelReceiverChannelAlias.setText(channelRx.getName());
            if (hasGXBCustom) {
                jLabelTransceiverChannelAddress.setText(Integer
                        .toString(channelRx.getGXBChannelNumber()));
                jLabelDataRate.setText(channelRx.getFrequencyRatioManager()
                        .getDataRate());
                jLabelPllRefclkFreq.setText(channelRx
                        .getFrequencyRatioManager().getPllRefClkFreq());
                // An illegal address is shown in red, with a tooltip formatted from the channel
                // number and channel size, and the transceiver section is greyed out.
                if (!hasLegalChannelAddress) {
                    jLabelTransceiverChannelAddress
                            .setForeground(Color.red);
                    jLabelTransceiverChannelAddress
                            .setToolTipText(String.format(
                                    TransceiverMessages
                                            .getString("TransceiverGXBCustom.IllegalChannelAddr"),
                                    channelRx.getGXBChannelNumber(),
                                    gxbCustom.getChannelSize()));
                    disableTransceiverControls();
                } else {
                    if (hasWordAligner) {
                        jCheckBoxEnableWordAligner.setSelected(channelRx
                                .getWordAlignEnabled());
                    } else {
                        jCheckBoxEnableWordAligner.setEnabled(false);
                    }
                }
            }
            if (hasReconfig) {
                jLabelReconfigChannelAddress.setText(Integer
                        .toString(channelRx.getLogicalChannelNumber()));
                jComboBoxDCGain.setSelectedItem(channelRx.getRxDCGain());

                // Without ADCE the mode is treated as manual, so the ADCE combo shows MANUAL and
                // the manual equalization combo is the visible one.
                ETransceiverEqualizationMode eqMode = hasADCE ? channelRx
                        .getEqualizationMode()
                        : ETransceiverEqualizationMode.MANUAL;
                boolean isAdaptiveMode = eqMode.isAdaptiveMode();

                jComboBoxADCE.setSelectedItem(eqMode);

                jComboBoxEqualizationControl.setVisible(!isAdaptiveMode);
                jTextFieldEqualizationControl.setVisible(isAdaptiveMode);
                jButtonEqualizationControl.setVisible(isAdaptiveMode);
                if (isAdaptiveMode) {
                    jTextFieldEqualizationControl.setText(Integer
                            .toString(channelRx.getAdceValue()));
                } else {
                    jComboBoxEqualizationControl.setSelectedItem(channelRx
                            .getRxEqctrl());
                }
                jComboBoxEqualizationControl.setSelectedItem(channelRx
                        .getRxEqctrl());

                if (hasDFE) {
                    // Same first-tap mapping as the property listener for families with adaptive
                    // DFE: 0 off, 1 adaptive, tap value v at index v + 2.
                    if (deviceFamily.hasDfeAdaptiveMode() == 1) {
                        if (channelRx.getDfeEnabled()) {
                            if (channelRx.getDfeAdaptive() > 0) {
                                jComboBoxDFE2ndTapValue.setEnabled(false);
                                jComboBoxDFE3rdTapValue.setEnabled(false);
                                jComboBoxDFE4thTapValue.setEnabled(false);
                                jComboBoxDFE5thTapValue.setEnabled(false);

                                jComboBoxDFE1stTapValue.setSelectedIndex(1);
                            } else {
                                jComboBoxDFE2ndTapValue.setEnabled(true);
                                jComboBoxDFE3rdTapValue.setEnabled(true);
                                jComboBoxDFE4thTapValue.setEnabled(true);
                                jComboBoxDFE5thTapValue.setEnabled(true);

                                jComboBoxDFE1stTapValue.setSelectedIndex(channelRx
                                        .getDfeTapValue(1) + 2);
                            }
                        } else {
                            jComboBoxDFE2ndTapValue.setEnabled(false);
                            jComboBoxDFE3rdTapValue.setEnabled(false);
                            jComboBoxDFE4thTapValue.setEnabled(false);
                            jComboBoxDFE5thTapValue.setEnabled(false);
                            jComboBoxDFE1stTapValue.setSelectedIndex(0);
                        }

                        jComboBoxDFE2ndTapValue.setSelectedIndex(channelRx
                                .getDfeTapValue(2) + 7);
                        jComboBoxDFE3rdTapValue.setSelectedIndex(channelRx
                                .getDfeTapValue(3) + 7);
                        jComboBoxDFE4thTapValue.setSelectedIndex(channelRx
                                .getDfeTapValue(4) + 7);
                        jComboBoxDFE5thTapValue.setSelectedIndex(channelRx
                                .getDfeTapValue(5) + 3);
                    } else {
                        // Removing TAP_ADAPT shifts every later first-tap entry down by one, which
                        // is why this branch, the listener and the first-tap handler all use an
                        // offset of 1 for such families.
                        DefaultComboBoxModel model = (DefaultComboBoxModel)
                                jComboBoxDFE1stTapValue.getModel();
                        model.removeElement(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT);
                        if (channelRx.getDfeEnabled()) {
                            jComboBoxDFE2ndTapValue.setEnabled(true);
                            jComboBoxDFE3rdTapValue.setEnabled(true);
                            jComboBoxDFE4thTapValue.setEnabled(true);
                            jComboBoxDFE5thTapValue.setEnabled(true);

                            jComboBoxDFE1stTapValue.setSelectedIndex(channelRx
                                    .getDfeTapValue(1) + 1);
                        } else {
                            jComboBoxDFE2ndTapValue.setEnabled(false);
                            jComboBoxDFE3rdTapValue.setEnabled(false);
                            jComboBoxDFE4thTapValue.setEnabled(false);
                            jComboBoxDFE5thTapValue.setEnabled(false);
                            jComboBoxDFE1stTapValue.setSelectedIndex(0);
                        }
                        jComboBoxDFE2ndTapValue.setSelectedIndex(channelRx
                                .getDfeTapValue(2) + 7);
                        jComboBoxDFE3rdTapValue.setSelectedIndex(channelRx
                                .getDfeTapValue(3) + 7);
                    }
                } else {
                    jComboBoxDFE1stTapValue.setEnabled(false);
                    jComboBoxDFE2ndTapValue.setEnabled(false);
                    jComboBoxDFE3rdTapValue.setEnabled(false);
                }
                // A phase step n is shown at index n + 1 because index 0 is the Off entry; the
                // vertical step index equals its value.
                if (hasEyeViewer) {
                    if (channelRx.getEyeViewerEnabled()) {
                        jComboBoxEyeQPhaseStep.setSelectedIndex(channelRx
                                .getPhaseStep() + 1);
                        jComboBoxEyeQVerticalStep.setSelectedIndex(channelRx
                                .getVerticalStep());
                        jComboBoxEyeQVerticalStep.setEnabled(true);
                    } else {
                        jComboBoxEyeQPhaseStep.setSelectedIndex(0);
                        jComboBoxEyeQVerticalStep.setEnabled(false);
                        jComboBoxEyeQVerticalStep.setSelectedIndex(0);
                    }
                } else {
                    jComboBoxEyeQPhaseStep.setSelectedIndex(0);
                    jComboBoxEyeQPhaseStep.setEnabled(false);
                    jComboBoxEyeQVerticalStep.setSelectedIndex(0);
                    jComboBoxEyeQVerticalStep.setEnabled(false);
                }
            }
            // The test pattern can be changed only while the checker is stopped.
            if (hasVerifier) {
                boolean isStopped = channelRx.isStopped();
                jComboBoxTestPattern.setSelectedItem(channelRx.getPattern());
                jComboBoxTestPattern.setEnabled(isStopped);
                try {
                    jLabelNumberOfBitsTested.setText(Utility
                            .formatBigDecimal(channelRx.getBitCount()));
                    jLabelBitErrorRate.setText(channelRx.getBitErrorRate());
                    jLabelNumberOfErrorBits.setText(Utility
                            .formatBigDecimal(channelRx.getErrorCount()));
                } catch (Exception e) {
                    // If a counter query fails the status is first shown as stopped, and the call
                    // below with the real stop state then replaces it.
                    updateRunningStatus(true);
                }
                updateRunningStatus(isStopped);
            }
            // Polling starts only after a successful sync, so the timer never runs for a panel
            // that has not been bound to a channel.
            startTimer();
        } catch (Exception ex) {
            Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * This method starts a timer that periodically queries the underlying RX
     * channel to display its check status while the panel is showing.
     */
    private void startTimer() {
        // Each call creates a new timer and stores it in the field. Ticks do nothing while the
        // panel is not showing, and addNotify and removeNotify start and stop the timer as the
        // panel joins or leaves a displayed hierarchy.
        this.timer = new Timer(1000, // every 1 seconds
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (isShowing()) {
                            // Raised for the same reason as in the property listener: the refresh
                            // must not fire handlers that write back to the channel.
                            updatingGui = true;
                            if (hasVerifier) {
                                try {
                                    jLabelNumberOfBitsTested
                                            .setText(Utility
                                                    .formatBigDecimal(channelRx
                                                            .getBitCount()));
                                    jLabelBitErrorRate.setText(channelRx
                                            .getBitErrorRate());
                                    jLabelNumberOfErrorBits
                                            .setText(Utility
                                                    .formatBigDecimal(channelRx
                                                            .getErrorCount()));
                                    boolean isStopped = channelRx.isStopped();
                                    updateRunningStatus(isStopped);
                                } catch (Exception ex) {
                                    Logger.getLogger(
                                            ChannelTxPanel.class.getName())
                                            .log(Level.SEVERE, null, ex);
                                    // A failing poll is logged and the channel is shown as
                                    // stopped; updateRunningStatus may then find the channel
                                    // closed and stop this timer.
                                    updateRunningStatus(true);
                                }
                            } else {
                                // Without a checker only the closed, no-data and CDR lock states
                                // can change, so the status is refreshed as if stopped.
                                updateRunningStatus(true);
                            }
                            updatingGui = false;
                        }
                    }
                });

        this.timer.start();
    }

    /**
     * Restarts polling when the panel is shown again; the timer is null until syncWithLink has
     * run.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (timer != null) {
            timer.start();
        }
    }

    @Override
    public void removeNotify() {
        // The timer is stopped before the superclass call so no tick runs for a panel that is
        // being removed.
        if (timer != null) {
            timer.stop();
        }
        super.removeNotify();
    }

    /**
     * Enables or disables every control the channel supports, leaving the rest in the state
     * setChannelRx gave them. Transceiver and reconfig controls are touched only when the channel
     * address is legal, while the pattern combo depends only on the checker.
     */
    public void set_enabled(boolean b) {
        if (hasLegalChannelAddress) {
            if (hasGXBCustom && hasWordAligner) {
                set_enabled(jCheckBoxEnableWordAligner, b);
            }
            if (hasReconfig) {
                set_enabled(jComboBoxDCGain, b);
                if (hasADCE) {
                    set_enabled(jComboBoxADCE, b);
                    set_enabled(jTextFieldEqualizationControl, b);
                    set_enabled(jButtonEqualizationControl, b);
                }
                set_enabled(jComboBoxEqualizationControl, b);
                if (hasDFE) {
                    // Taps 2 to 5 are enabled only when the first tap is not set to off (index 0),
                    // as well as when b is true.
                    boolean isEnabled = jComboBoxDFE1stTapValue.getSelectedIndex() > 0;
                    set_enabled(jComboBoxDFE1stTapValue, b);
                    set_enabled(jComboBoxDFE2ndTapValue, b && isEnabled);
                    set_enabled(jComboBoxDFE3rdTapValue, b && isEnabled);
                    set_enabled(jComboBoxDFE4thTapValue, b && isEnabled);
                    set_enabled(jComboBoxDFE5thTapValue, b && isEnabled);
                }
                if (hasEyeViewer) {
                    set_enabled(jComboBoxEyeQPhaseStep, b);
                    // The vertical step is enabled only when b is true and the phase step is not
                    // Off, matching the rule used by the eye-viewer handlers.
                    set_enabled(jComboBoxEyeQVerticalStep, b && jComboBoxEyeQPhaseStep.getSelectedIndex() > 0);
                }
            }
        }
        if (hasVerifier) {
            set_enabled(jComboBoxTestPattern, b);
        }
    }

    /**
     * Besides greying the control, this sets or clears the disabled tooltip. The property listener
     * reads that tooltip on the pattern combo to tell whether the panel has been disabled.
     */
    private void set_enabled(JComponent c, boolean b) {
        if (b) {
            c.setToolTipText(null);
        } else {
            c.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_DISABLED.toString());
        }
        c.setEnabled(b);
    }

    /**
     * True only during jComboBoxTestPatternActionPerformed's call to setPattern.
     */
    public boolean isTestPatternBeingModified() {
        return isTestPatternBeingModified;
    }
}
