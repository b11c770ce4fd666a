/*
 * Builds the Swing panel for testing a transceiver link. It has a Basic tab for one transmitter
 * and receiver channel, an Advanced tab for run-length limits, auto-sweep ranges and EyeQ scans,
 * and a progress bar pinned to the top-right corner. The constructor builds the whole widget tree,
 * walks it depth-first, collects each component whose exact class is in a fixed list, and pops
 * them in that order into a map keyed by EComponentID. Observer objects are then constructed with
 * this panel and the controllers and channels. Last, widgets for features the transmitter or
 * receiver family lacks are detached from the tree, but they stay in the map.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class EyeSweepPanel extends JPanel {
    /**
     * Feature set of the transmitter side. When no TX channel is passed it is a NONE family, and
     * hideComponents reads it to decide which transmitter widgets are detached.
     */
    public final TransmitterDeviceFamily transmitterDevice;
    /**
     * Feature set of the receiver side, a NONE family when no RX channel is passed. It is also
     * read while the tree is built, by the test-mode combo model and by createReportPanel, so it
     * must be assigned before initComponents runs.
     */
    public final ReceiverDeviceFamily receiverDevice;
    /**
     * Filled once by the pop sequence in getComponentMap and never changed afterwards. Entries
     * survive hideComponents, so a component looked up here may no longer have a parent or be on
     * screen.
     */
    private final Map<EComponentID,Component> componentMap;
    /**
     * Shared with the EyeQ controller when one is given, so the 3-D chart in the report panel
     * draws that controller's model. Without a controller it is a fresh model that nothing else
     * updates.
     */
    private final EyeMonitorModel chartModel;
    /**
     * May be null. isSweeping and hasData treat a null controller as not sweeping and holding no
     * data.
     */
    private final AutoSweepControllerPMAAnalog autoSweepController;
    /**
     * May be null, which skips the EyeQ and combined observers and the chart-model sharing.
     */
    private final AutoSweepControllerEyeMonitor eyeQController;
    
    private static final int DEFAULT_WIDTH = 1100;

    /**
     * Wires one link view: the tx, rx and controller arguments may each be null, and each missing
     * piece removes its widgets or observers. The order of steps is fixed by what each step reads:
     * device families before the tree, the tree before the map, the map before the observers, and
     * detaching last.
     */
    public EyeSweepPanel( ISystemConsole node, 
                          AutoSweepControllerPMAAnalog autoSweepController, 
                          AutoSweepControllerEyeMonitor eyeQController, 
                          ITransceiverDebugLink link, 
                          ITransceiverChannelTX tx, 
                          ITransceiverChannelRX rx, 
                          RunLengthController rlc, 
                          boolean isRemoveable
                        ) 
    {
        // hidemode 3 makes invisible components take no cell space and no gaps, so toggling
        // visibility from the test-mode listener collapses rows instead of leaving blank holes.
        super(new MigLayout("hidemode 3"));

        this.autoSweepController = autoSweepController;
        this.eyeQController = eyeQController;
        // With an EyeQ controller the chart model must be the controller's own, so this is chosen
        // before initComponents builds the ChartPanel3D around it.
        chartModel = (eyeQController==null) ? new EyeMonitorModel() : eyeQController.getModel();

        // A NONE family stands for an absent channel. Every hasDevice-style check in
        // hideComponents then reports no features, and all transmitter widgets are removed.
        transmitterDevice = (tx!=null) ? tx.getTransmitterDeviceFamily() : new TransmitterDeviceFamily(DeviceFamily.EDeviceFamily.NONE);
        receiverDevice = (rx!=null) ? rx.getReceiverDeviceFamily() : new ReceiverDeviceFamily(DeviceFamily.EDeviceFamily.NONE);

        // initComponents reads receiverDevice (test-mode choices, table heading) and chartModel
        // (chart panel), so both assignments above must come first.
        initComponents();
        
        // The queue holds matched components in the same parent-before-children order in which
        // initComponents added them. The pop sequence that follows depends on exactly that order.
        ArrayDeque<Component> componentQueue = getComponentQueue(this);
        componentMap = getComponentMap(componentQueue);
        
        // Built in every case, even when neither channel exists, since run-length settings do not
        // depend on TX or RX.
        new EyeSweepPanelRunLengthObserver(this, rlc);

        // Built only with a transmitter. It still receives rx, which may be null here.
        if (tx!=null) new EyeSweepPanelTransmitterObserver(this, link, tx, rx, isRemoveable);
        // The auto-sweep, EyeQ and combined observers are nested under the receiver check. Without
        // an RX channel none of them is built, even when the controllers are non-null.
        if (rx!=null) {
            new EyeSweepPanelReceiverObserver(this, node, link, tx, rx, isRemoveable);

            if (autoSweepController!=null) new EyeSweepPanelAutoSweepObserver(this, autoSweepController);
            if (eyeQController!=null)      new EyeSweepPanelEyeQObserver(this, eyeQController);

            // The combined observer and the controller link need both controllers. With only one
            // of them, each observer above runs alone.
            if (autoSweepController!=null && eyeQController!=null) {
                new EyeSweepPanelCombinedObserver(this, autoSweepController, eyeQController);
                
                // Hands the EyeQ controller to the auto-sweep controller, after the combined
                // observer has been built with both.
                autoSweepController.setEyeController(eyeQController);
            }
        }

        // Runs after every observer has been constructed against the complete tree. Components
        // detached here keep their map entries, so observers can still reach them by ID.
        hideComponents();
    }
 
    /**
     * Returns the live map rather than a copy. It includes entries for components that
     * hideComponents detached.
     */
    public Map<EComponentID,Component> getComponentMap() {
        return componentMap;
    }

    /**
     * Pairs each EComponentID with the next matched component from the depth-first walk. A put
     * consumes one component and names it. A bare pop consumes one and drops it, mostly caption
     * labels that need no ID. Adding, removing or reordering a listed-class widget in any create
     * method shifts every later ID unless this sequence changes in step. A queue that runs short
     * makes ArrayDeque.pop throw NoSuchElementException.
     */
    private static Map<EComponentID,Component> getComponentMap(ArrayDeque<Component> componentQueue) {
        Map<EComponentID,Component> componentMap = new HashMap<EComponentID,Component>();
        
        // The walk starts at this panel, a plain JPanel that is not listed, so the first match is
        // the tab pane it holds.
        componentMap.put(EComponentID.BASIC_ADVANCED_TABBED_PANE,                               componentQueue.pop());
            // linkGuiPanel is a plain JPanel and is skipped, so the next match is the Basic tab's
            // scroll pane.
            componentMap.put(EComponentID.BASIC_TAB_SCROLL_PANE,                                    componentQueue.pop());
                                                                                                    // Drops the "Test pattern:" caption that
                                                                                                    // createTestPatternPanel adds before its combo box.
                                                                                                    componentQueue.pop();
                componentMap.put(EComponentID.TEST_PATTERN_COMBO_BOX,                                   componentQueue.pop());
                componentMap.put(EComponentID.CHECKER_MODE_LABEL,                                       componentQueue.pop());
                componentMap.put(EComponentID.CHECKER_MODE_COMBO_BOX,                                   componentQueue.pop());
                // First match inside createTransmitterPanel. The next entry is the
                // AnimatedColorLabel placed beside the header. Section titles such as
                // "Transceiver" are BlueLabels, which are not listed, so they never enter the
                // queue.
                componentMap.put(EComponentID.TRANSMITTER_CHANNEL_DISPLAY_HEADER,                       componentQueue.pop());
                    componentMap.put(EComponentID.TRANSMITTER_CHANNEL_ALIAS_LABEL,                          componentQueue.pop());
                                                                                                            // Drops the "Channel address:" caption. The "N/A"
                                                                                                            // value label after it gets the address ID.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.TRANSMITTER_CHANNEL_TRANSCEIVER_CHANNEL_ADDRESS_LABEL,    componentQueue.pop());
                                                                                                            // Drops the "Data rate:" caption. The value label
                                                                                                            // and the refresh ToolTipButton follow.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.TRANSMITTER_CHANNEL_DATA_RATE_LABEL,                      componentQueue.pop());
                    componentMap.put(EComponentID.TRANSMITTER_CHANNEL_DATA_RATE_REFRESH_BUTTON,             componentQueue.pop());
                                                                                                            // Drops the "PLL refclk frequency:" caption. Its
                                                                                                            // value label and the "..." configure button follow.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.TRANSMITTER_CHANNEL_PLL_REFCLK_FREQ_LABEL,                componentQueue.pop());
                    componentMap.put(EComponentID.TRANSMITTER_CHANNEL_PLL_REFCLK_FREQ_CONFIGURE_BUTTON,     componentQueue.pop());
                                                                                                            // Drops the "TX/CMU PLL status:" caption.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.TRANSMITTER_CHANNEL_PLL_LOCKED_LABEL,                     componentQueue.pop());
                                                                                                            // Drops the second "Channel address:" caption, which
                                                                                                            // sits under the unlisted "Reconfiguration"
                                                                                                            // BlueLabel.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.TRANSMITTER_CHANNEL_RECONFIG_CHANNEL_ADDRESS_LABEL,       componentQueue.pop());
                                                                                                            // Drops the HTML VOD control caption. Only its combo
                                                                                                            // box is mapped.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.VOD_CONTROL_COMBO_BOX,                                    componentQueue.pop());
                                                                                                            // Drops the "Pre-emphasis 1st post-tap:" caption.
                                                                                                            // The pre-tap and 2nd post-tap captions after it are
                                                                                                            // mapped, because hideComponents removes them
                                                                                                            // together with their combo boxes.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.PRE_EMPHASIS_1ST_POST_TAP_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.PRE_EMPHASIS_PRE_TAP_LABEL,                               componentQueue.pop());
                    componentMap.put(EComponentID.PRE_EMPHASIS_PRE_TAP_COMBO_BOX,                           componentQueue.pop());
                    componentMap.put(EComponentID.PRE_EMPHASIS_2ND_POST_TAP_LABEL,                          componentQueue.pop());
                    componentMap.put(EComponentID.PRE_EMPHASIS_2ND_POST_TAP_COMBO_BOX,                      componentQueue.pop());
                                                                                                            // Drops the "Preamble word:" caption. The
                                                                                                            // "Generator" BlueLabel before it never entered the
                                                                                                            // queue.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.PREAMBLE_WORD_TEXT_FIELD,                                 componentQueue.pop());
                                                                                                            // Drops the "Number of preamble beats:" caption.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.NUMBER_OF_PREAMBLE_BEATS,                                 componentQueue.pop());
                    componentMap.put(EComponentID.USE_PREAMBLE_UPON_START_CHECK_BOX,                        componentQueue.pop());
                // The vertical JSeparator that createLinkPanel places between the transmitter and
                // receiver panels.
                componentMap.put(EComponentID.TRANSMITTER_CHANNEL_SEPARATOR,                            componentQueue.pop());
                // Matched components of createReceiverPanel follow the same pattern as the
                // transmitter side: the header first, then the AnimatedColorLabel beside it.
                componentMap.put(EComponentID.RECEIVER_CHANNEL_DISPLAY_HEADER,                          componentQueue.pop());
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_ALIAS_LABEL,                             componentQueue.pop());
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_TRANSCEIVER_CHANNEL_ADDRESS_LABEL,       componentQueue.pop());
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_DATA_RATE_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_DATA_RATE_REFRESH_BUTTON,                componentQueue.pop());
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_PLL_REFCLK_FREQ_LABEL,                   componentQueue.pop());
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_PLL_REFCLK_FREQ_CONFIGURE_BUTTON,        componentQueue.pop());
                    // The word-aligner check box has no caption, so it directly follows the refclk
                    // configure button.
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_ENABLE_WORD_ALIGNER_CHECK_BOX,           componentQueue.pop());
                                                                                                            // Drops the "RX CDR locked to ref clock:" caption.
                                                                                                            // The "Locked" label after it is mapped.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_RX_CDR_PLL_STATUS_LABEL,                 componentQueue.pop());
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_RX_CDR_DATA_STATUS_LABEL,                componentQueue.pop());
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.RECEIVER_CHANNEL_RECONFIG_CHANNEL_ADDRESS_LABEL,          componentQueue.pop());
                                                                                                            // Drops the "DC gain:" caption.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.DC_GAIN_COMBO_BOX,                                        componentQueue.pop());
                    // The component in this slot is the "Equalization mode:" caption, and the next
                    // slot holds its combo box. Both are removed when the receiver has no ADCE.
                    componentMap.put(EComponentID.ADCE_LABEL,                                               componentQueue.pop());
                    componentMap.put(EComponentID.ADCE_COMBO_BOX,                                           componentQueue.pop());
                    componentMap.put(EComponentID.EQUALIZATION_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON,         componentQueue.pop());
                                                                                                            // Drops the "Equalization control:" caption. The
                                                                                                            // combo box, read-only field and refresh button
                                                                                                            // follow.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.EQUALIZATION_CONTROL_COMBO_BOX,                           componentQueue.pop());
                    componentMap.put(EComponentID.EQUALIZATION_CONTROL_TEXT_FIELD,                          componentQueue.pop());
                    componentMap.put(EComponentID.EQUALIZATION_CONTROL_TOOL_TIP_BUTTON,                     componentQueue.pop());
                    componentMap.put(EComponentID.DFE_MODE_LABEL,                                           componentQueue.pop());
                    componentMap.put(EComponentID.DFE_MODE_COMBO_BOX,                                       componentQueue.pop());
                    componentMap.put(EComponentID.DFE_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON,                  componentQueue.pop());
                    // Each DFE tap contributes caption, combo box and read-only text field, in
                    // that order, for taps one to five.
                    componentMap.put(EComponentID.DFE_1ST_TAP_VALUE_LABEL,                                  componentQueue.pop());
                    componentMap.put(EComponentID.DFE_1ST_TAP_VALUE_COMBO_BOX,                              componentQueue.pop());
                    componentMap.put(EComponentID.DFE_1ST_TAP_VALUE_TEXT_FIELD,                             componentQueue.pop());
                    componentMap.put(EComponentID.DFE_2ND_TAP_VALUE_LABEL,                                  componentQueue.pop());
                    componentMap.put(EComponentID.DFE_2ND_TAP_VALUE_COMBO_BOX,                              componentQueue.pop());
                    componentMap.put(EComponentID.DFE_2ND_TAP_VALUE_TEXT_FIELD,                             componentQueue.pop());
                    componentMap.put(EComponentID.DFE_3RD_TAP_VALUE_LABEL,                                  componentQueue.pop());
                    componentMap.put(EComponentID.DFE_3RD_TAP_VALUE_COMBO_BOX,                              componentQueue.pop());
                    componentMap.put(EComponentID.DFE_3RD_TAP_VALUE_TEXT_FIELD,                             componentQueue.pop());
                    componentMap.put(EComponentID.DFE_4TH_TAP_VALUE_LABEL,                                  componentQueue.pop());
                    componentMap.put(EComponentID.DFE_4TH_TAP_VALUE_COMBO_BOX,                              componentQueue.pop());
                    componentMap.put(EComponentID.DFE_4TH_TAP_VALUE_TEXT_FIELD,                             componentQueue.pop());
                    componentMap.put(EComponentID.DFE_5TH_TAP_VALUE_LABEL,                                  componentQueue.pop());
                    componentMap.put(EComponentID.DFE_5TH_TAP_VALUE_COMBO_BOX,                              componentQueue.pop());
                    componentMap.put(EComponentID.DFE_5TH_TAP_VALUE_TEXT_FIELD,                             componentQueue.pop());
                    // The EyeQ phase-step caption and combo box come next, then the vertical-step
                    // radio, its combo box, and the 1-D mode radio.
                    componentMap.put(EComponentID.EYEQ_PHASE_STEP_LABEL,                                    componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_PHASE_STEP_COMBO_BOX,                                componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_VERTICAL_STEP_RADIO_BUTTON,                          componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_VERTICAL_STEP_COMBO_BOX,                             componentQueue.pop());
                    componentMap.put(EComponentID.ONE_D_EYEQ_MODE_RADIO_BUTTON,                             componentQueue.pop());
                                                                                                            // Drops the "Number of bits tested:" caption. The
                                                                                                            // "Checker" BlueLabel before it is not listed.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.NUMBER_OF_BITS_TESTED_LABEL,                              componentQueue.pop());
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.NUMBER_OF_ERROR_BITS_LABEL,                               componentQueue.pop());
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.BIT_ERROR_RATE_LABEL,                                     componentQueue.pop());
                // The Basic tab's bottom row comes only after the scroll pane's whole subtree,
                // because the walk finishes a container's descendants before moving to its next
                // sibling.
                componentMap.put(EComponentID.START_BUTTON,                                             componentQueue.pop());
                componentMap.put(EComponentID.STOP_BUTTON,                                              componentQueue.pop());
                componentMap.put(EComponentID.INJECT_ERROR_BUTTON,                                      componentQueue.pop());
                componentMap.put(EComponentID.RESET_BUTTON,                                             componentQueue.pop());
                componentMap.put(EComponentID.SERIAL_LOOPBACK_CHECK_BOX,                                componentQueue.pop());
                
            // The Advanced scroll pane. The headerless header that createSweepPanel adds first is
            // an anonymous DisplayHeader subclass, so its exact class is not listed and it takes
            // no slot.
            componentMap.put(EComponentID.ADVANCED_TAB_SCROLL_PANE,                          componentQueue.pop());
                                                                                                 // Drops the "Test mode:" caption of createTopPanel.
                                                                                                 // The test-mode combo box follows.
                                                                                                 componentQueue.pop();
                componentMap.put(EComponentID.ADVANCED_TEST_MODE_COMBO_BOX,                         componentQueue.pop());
                                                                                                    // Drops the "Test pattern:" caption in the Advanced
                                                                                                    // top panel.
                                                                                                    componentQueue.pop();
                componentMap.put(EComponentID.ADVANCED_TEST_PATTERN_COMBO_BOX,                      componentQueue.pop());
                                                                                                    // Drops the "Checker mode:" caption in the Advanced
                                                                                                    // top panel.
                                                                                                    componentQueue.pop();
                componentMap.put(EComponentID.ADVANCED_CHECKER_MODE_COMBO_BOX,                      componentQueue.pop());
                // The run-length header. The following entries track createRunLengthPanel one for
                // one, including the "x 1E" and "bits" labels, which get their own IDs.
                componentMap.put(EComponentID.ADVANCED_RUN_LENGTH_DISPLAY_HEADER,                   componentQueue.pop());
                    componentMap.put(EComponentID.TIME_LIMIT_CHECK_BOX,                                 componentQueue.pop());
                    componentMap.put(EComponentID.TIME_LIMIT_TEXT_FIELD,                                componentQueue.pop());
                    componentMap.put(EComponentID.TIME_LIMIT_COMBO_BOX,                                 componentQueue.pop());
                    componentMap.put(EComponentID.MAXIMUM_TESTED_BITS_CHECK_BOX,                        componentQueue.pop());
                    componentMap.put(EComponentID.MAXIMUM_TESTED_BITS_TEXT_FIELD,                       componentQueue.pop());
                    componentMap.put(EComponentID.MAXIMUM_TESTED_BITS_EXPONENT_LABEL,                   componentQueue.pop());
                    componentMap.put(EComponentID.MAXIMUM_TESTED_BITS_EXPONENT_TEXT_FIELD,              componentQueue.pop());
                    componentMap.put(EComponentID.MAXIMUM_TESTED_BITS_POSTFIX_LABEL,                    componentQueue.pop());
                    componentMap.put(EComponentID.ERROR_RATE_LIMIT_CHECK_BOX,                           componentQueue.pop());
                    componentMap.put(EComponentID.START_CHECKING_AFTER_LABEL,                           componentQueue.pop());
                    componentMap.put(EComponentID.MINIMUM_BITS_BEFORE_CHECKING_TEXT_FIELD,              componentQueue.pop());
                    componentMap.put(EComponentID.MINIMUM_BITS_BEFORE_CHECKING_EXPONENT_LABEL,          componentQueue.pop());
                    componentMap.put(EComponentID.MINIMUM_BITS_BEFORE_CHECKING_EXPONENT_TEXT_FIELD,     componentQueue.pop());
                    componentMap.put(EComponentID.MINIMUM_BITS_BEFORE_CHECKING_POSTFIX_LABEL,           componentQueue.pop());
                    componentMap.put(EComponentID.BIT_ERROR_RATE_ACHIEVES_BELOW_CHECK_BOX,              componentQueue.pop());
                    componentMap.put(EComponentID.BIT_ERROR_RATE_ACHIEVES_BELOW_TEXT_FIELD,             componentQueue.pop());
                    componentMap.put(EComponentID.BIT_ERROR_RATE_ACHIEVES_BELOW_EXPONENT_LABEL,         componentQueue.pop());
                    componentMap.put(EComponentID.BIT_ERROR_RATE_ACHIEVES_BELOW_EXPONENT_TEXT_FIELD,    componentQueue.pop());
                    componentMap.put(EComponentID.BIT_ERROR_RATE_EXCEEDS_CHECK_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.BIT_ERROR_RATE_EXCEEDS_TEXT_FIELD,                    componentQueue.pop());
                    componentMap.put(EComponentID.BIT_ERROR_RATE_EXCEEDS_EXPONENT_LABEL,                componentQueue.pop());
                    componentMap.put(EComponentID.BIT_ERROR_RATE_EXCEEDS_EXPONENT_TEXT_FIELD,           componentQueue.pop());
                // The column titles from addHeaderRow are BlueLabels and never enter the queue.
                // Each addRow therefore yields six entries: caption, minimum, maximum and interval
                // combo boxes, then the current and best labels.
                componentMap.put(EComponentID.AUTOSWEEP_TRANSMITTER_SETTINGS_DISPLAY_HEADER,        componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_VOD_CONTROL_LABEL,                          componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_VOD_CONTROL_MIN_COMBO_BOX,                  componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_VOD_CONTROL_MAX_COMBO_BOX,                  componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_VOD_CONTROL_INTERVAL_COMBO_BOX,             componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_VOD_CONTROL_CURRENT_LABEL,                  componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_VOD_CONTROL_BEST_LABEL,                     componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_LABEL,            componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_MIN_COMBO_BOX,    componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_MAX_COMBO_BOX,    componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_INTERVAL_COMBO_BOX,componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_CURRENT_LABEL,    componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_1ST_POST_TAP_BEST_LABEL,       componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_LABEL,                 componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_MIN_COMBO_BOX,         componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_MAX_COMBO_BOX,         componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_INTERVAL_COMBO_BOX,    componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_CURRENT_LABEL,         componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_BEST_LABEL,            componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_LABEL,            componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_MIN_COMBO_BOX,    componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_MAX_COMBO_BOX,    componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_INTERVAL_COMBO_BOX,componentQueue.pop());
                    // addRow creates labels for the current and best cells, so these two slots
                    // hold JLabels even though their IDs say combo box. The same holds for the
                    // other CURRENT/BEST IDs marked COMBO_BOX below.
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_CURRENT_COMBO_BOX, componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_BEST_COMBO_BOX,    componentQueue.pop());
                // Receiver-settings header. Its first two rows have no mapped caption, hence the
                // bare pops around the DC gain and equalization rows.
                componentMap.put(EComponentID.AUTOSWEEP_RECEIVER_SETTINGS_DISPLAY_HEADER,              componentQueue.pop());
                                                                                                            // Drops the "DC gain:" caption.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.AUTOSWEEP_DC_GAIN_MIN_COMBO_BOX,                          componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DC_GAIN_MAX_COMBO_BOX,                          componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DC_GAIN_INTERVAL_COMBO_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DC_GAIN_CURRENT_LABEL,                          componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DC_GAIN_BEST_LABEL,                             componentQueue.pop());
                                                                                                            // Drops the "Equalization control:" caption.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_MIN_COMBO_BOX,             componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_MAX_COMBO_BOX,             componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_INTERVAL_COMBO_BOX,        componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_CURRENT_LABEL,             componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_EQUALIZATION_CONTROL_BEST_LABEL,                componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_1ST_TAP_LABEL,                              componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_1ST_TAP_MIN_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_1ST_TAP_MAX_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_1ST_TAP_INTERVAL_COMBO_BOX,                 componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_1ST_TAP_CURRENT_COMBO_BOX,                  componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_1ST_TAP_BEST_COMBO_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_2ND_TAP_LABEL,                              componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_2ND_TAP_MIN_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_2ND_TAP_MAX_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_2ND_TAP_INTERVAL_COMBO_BOX,                 componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_2ND_TAP_CURRENT_LABEL,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_2ND_TAP_BEST_COMBO_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_3RD_TAP_LABEL,                              componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_3RD_TAP_MIN_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_3RD_TAP_MAX_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_3RD_TAP_INTERVAL_COMBO_BOX,                 componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_3RD_TAP_CURRENT_LABEL,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_3RD_TAP_BEST_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_4TH_TAP_LABEL,                              componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_4TH_TAP_MIN_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_4TH_TAP_MAX_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_4TH_TAP_INTERVAL_COMBO_BOX,                 componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_4TH_TAP_CURRENT_LABEL,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_4TH_TAP_BEST_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_5TH_TAP_LABEL,                              componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_5TH_TAP_MIN_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_5TH_TAP_MAX_COMBO_BOX,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_5TH_TAP_INTERVAL_COMBO_BOX,                 componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_5TH_TAP_CURRENT_LABEL,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_DFE_5TH_TAP_BEST_LABEL,                         componentQueue.pop());
                // Status header. addStatusHeaderRow adds only BlueLabels, and each addStatusRow
                // yields three labels: caption, current and best.
                componentMap.put(EComponentID.AUTOSWEEP_STATUS_DISPLAY_HEADER,                          componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_TESTED_BITS_LABEL,                              componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_TESTED_BITS_CURRENT_LABEL,                      componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_TESTED_BITS_BEST_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_ERRORS_LABEL,                                   componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_ERRORS_CURRENT_LABEL,                           componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_ERRORS_BEST_LABEL,                              componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_BIT_ERROR_RATE_LABEL,                           componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_BIT_ERROR_RATE_CURRENT_LABEL,                   componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_BIT_ERROR_RATE_BEST_LABEL,                      componentQueue.pop());
                                                                                                            // Drops the "Case count:" caption.
                                                                                                            componentQueue.pop();
                    componentMap.put(EComponentID.AUTOSWEEP_CASE_COUNT_CURRENT_LABEL,                       componentQueue.pop());
                    componentMap.put(EComponentID.AUTOSWEEP_CASE_COUNT_BEST_LABEL,                          componentQueue.pop());
                    
                // The headerless header before the EyeQ link panel is again an anonymous subclass
                // with no slot, so the first match is the header from createEyeQTransmitterPanel.
                componentMap.put(EComponentID.EYEQ_TRANSMITTER_SETTINGS_DISPLAY_HEADER,             componentQueue.pop());
                                                                                                        // Drops the HTML VOD control caption of the EyeQ
                                                                                                        // transmitter controls.
                                                                                                        componentQueue.pop();
                    componentMap.put(EComponentID.EYEQ_VOD_CONTROL_COMBO_BOX,                           componentQueue.pop());
                                                                                                        componentQueue.pop();
                    componentMap.put(EComponentID.EYEQ_PRE_EMPHASIS_1ST_POST_TAP_COMBO_BOX,             componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_PRE_EMPHASIS_PRE_TAP_LABEL,                      componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_PRE_EMPHASIS_PRE_TAP_COMBO_BOX,                  componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_PRE_EMPHASIS_2ND_POST_TAP_LABEL,                 componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_PRE_EMPHASIS_2ND_POST_TAP_COMBO_BOX,             componentQueue.pop());
                // The vertical separator that createEyeQLinkPanel puts between the EyeQ
                // transmitter and receiver panels.
                componentMap.put(EComponentID.EYEQ_TRANSMITTER_SETTINGS_SEPARATOR,                  componentQueue.pop());
                componentMap.put(EComponentID.EYEQ_RECEIVER_SETTINGS_DISPLAY_HEADER,                componentQueue.pop());
                                                                                                        // Drops the "DC gain:" caption of the EyeQ receiver
                                                                                                        // controls.
                                                                                                        componentQueue.pop();
                    componentMap.put(EComponentID.EYEQ_DC_GAIN_COMBO_BOX,                               componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_ADCE_LABEL,                                      componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_ADCE_COMBO_BOX,                                  componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_EQUALIZATION_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON,componentQueue.pop());
                                                                                                        // Drops the "Equalization control:" caption of the
                                                                                                        // EyeQ receiver controls.
                                                                                                        componentQueue.pop();
                    componentMap.put(EComponentID.EYEQ_EQUALIZATION_COMBO_BOX,                          componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_EQUALIZATION_CONTROL_TEXT_FIELD,                 componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_EQUALIZATION_CONTROL_TOOL_TIP_BUTTON,            componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_MODE_LABEL,                                  componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_MODE_COMBO_BOX,                              componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON,         componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_1ST_TAP_VALUE_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_1ST_TAP_VALUE_COMBO_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_1ST_TAP_VALUE_TEXT_FIELD,                    componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_2ND_TAP_VALUE_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_2ND_TAP_VALUE_COMBO_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_2ND_TAP_VALUE_TEXT_FIELD,                    componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_3RD_TAP_VALUE_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_3RD_TAP_VALUE_COMBO_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_3RD_TAP_VALUE_TEXT_FIELD,                    componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_4TH_TAP_VALUE_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_4TH_TAP_VALUE_COMBO_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_4TH_TAP_VALUE_TEXT_FIELD,                    componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_5TH_TAP_VALUE_LABEL,                         componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_5TH_TAP_VALUE_COMBO_BOX,                     componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_DFE_5TH_TAP_VALUE_TEXT_FIELD,                    componentQueue.pop());
                // The EyeQ settings header. The next pop drops the "EyeQ mode:" caption.
                componentMap.put(EComponentID.EYEQ_SETTINGS_DISPLAY_HEADER,                         componentQueue.pop());
                                                                                                        componentQueue.pop();
                    componentMap.put(EComponentID.EYEQ_MODE_COMBO_BOX,                                  componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_TARGET_BIT_ERROR_RATE_LABEL,                     componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_TARGET_VERTICAL_PHASE_STEP_RADIO_BUTTON,         componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_TARGET_BIT_ERROR_RATE_COMBO_BOX,                 componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_ONE_D_EYEQ_MODE_RADIO_BUTTON,                    componentQueue.pop());
                    // The vertical separator between the mode panel and the interval panel of
                    // createEyeQSettingsPanel.
                    componentMap.put(EComponentID.EYEQ_MODE_SEPARATOR,                                  componentQueue.pop());
                                                                                                        // Drops the "Horizontal phase step interval:"
                                                                                                        // caption.
                                                                                                        componentQueue.pop();
                    componentMap.put(EComponentID.EYEQ_HORIZONTAL_PHASE_STEP_INTERVAL_COMBO_BOX,        componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_VERTICAL_PHASE_STEP_INTERVAL_LABEL,               componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_VERTICAL_PHASE_STEP_INTERVAL_COMBO_BOX,          componentQueue.pop());
                componentMap.put(EComponentID.EYEQ_STATUS_DISPLAY_HEADER,                           componentQueue.pop());
                // Report-panel order: the chart, then the table's scroll pane, then the table
                // inside it. The JList row header is not a listed class.
                componentMap.put(EComponentID.EYEQ_CHART_PANEL,                                     componentQueue.pop());
                componentMap.put(EComponentID.EYEQ_STATUS_TABLE_SCROLL_PANE,                        componentQueue.pop());
                    componentMap.put(EComponentID.EYEQ_STATUS_TABLE,                                    componentQueue.pop());
                // The Advanced tab's bottom row, in the order initComponents adds it.
                componentMap.put(EComponentID.ADVANCED_START_BUTTON,                                componentQueue.pop());
                componentMap.put(EComponentID.ADVANCED_STOP_BUTTON,                                 componentQueue.pop());
                componentMap.put(EComponentID.ADVANCED_RESET_BUTTON,                                componentQueue.pop());
                componentMap.put(EComponentID.ADVANCED_CREATE_REPORT_BUTTON,                        componentQueue.pop());
                componentMap.put(EComponentID.ADVANCED_SERIAL_LOOPBACK_CHECK_BOX,                   componentQueue.pop());
        // progressPanel is added to this panel after the tabbed pane, so its bar and label are always
        // the last two entries.
        componentMap.put(EComponentID.PROGRESS_BAR,                             componentQueue.pop());
        componentMap.put(EComponentID.PROGRESS_LABEL,                           componentQueue.pop());
        
        return componentMap;
    }
    
    /**
     * Only removes. Each helper acts only when its flag is false, so a true flag keeps the widget
     * as built, and nothing is ever re-added. Example: a receiver where hasDFE(2) is true and
     * hasDFE(3) is false keeps the 1st and 2nd tap widgets and loses the 3rd to 5th in the Basic,
     * auto-sweep and EyeQ sections alike.
     */
    private void hideComponents() {
        // With neither device, the walk upward from the test-pattern combo box reaches
        // linkGuiPanel as the direct child of the tab pane, and the whole Basic tab is removed.
        setTabVisible           (   EComponentID.TEST_PATTERN_COMBO_BOX,                            transmitterDevice.hasDevice() 
                                                                                                    || receiverDevice.hasDevice()
                                ); 
        // Detaches the parent of the header, the panel from createTransmitterPanel, so the header
        // and all transmitter controls go together.
        setParentVisible        (   EComponentID.TRANSMITTER_CHANNEL_DISPLAY_HEADER,                transmitterDevice.hasDevice()   );
        setVisible              (   EComponentID.CHECKER_MODE_LABEL,                                receiverDevice.hasDevice()      );
        setVisible              (   EComponentID.CHECKER_MODE_COMBO_BOX,                            receiverDevice.hasDevice()      );
        setVisible              (   EComponentID.PRE_EMPHASIS_PRE_TAP_LABEL,                        transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.PRE_EMPHASIS_PRE_TAP_COMBO_BOX,                    transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.PRE_EMPHASIS_2ND_POST_TAP_LABEL,                   transmitterDevice.hasPreEmphasis2ndPostTap()        );
        setVisible              (   EComponentID.PRE_EMPHASIS_2ND_POST_TAP_COMBO_BOX,               transmitterDevice.hasPreEmphasis2ndPostTap()        );
        // The separator only divides two panels, so it is kept only when both a transmitter and a
        // receiver exist.
        setVisible              (   EComponentID.TRANSMITTER_CHANNEL_SEPARATOR,                     transmitterDevice.hasDevice()
                                                                                                    && receiverDevice.hasDevice()
                                ); 
        // When a transmitter is present, the receiver header's button is hidden. The receiver
        // header was cloned from the transmitter header in createReceiverPanel.
        setButtonVisible        (   EComponentID.RECEIVER_CHANNEL_DISPLAY_HEADER,                   !transmitterDevice.hasDevice()  );
        // Removes the whole receiver panel, header included, when there is no receiver.
        setParentVisible        (   EComponentID.RECEIVER_CHANNEL_DISPLAY_HEADER,                   receiverDevice.hasDevice()      );
        setVisible              (   EComponentID.ADCE_LABEL,                                        receiverDevice.hasADCE()        );
        setVisible              (   EComponentID.ADCE_COMBO_BOX,                                    receiverDevice.hasADCE()        );
        setVisible              (   EComponentID.EQUALIZATION_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON,  receiverDevice.hasADCE()        );
        setVisible              (   EComponentID.EQUALIZATION_CONTROL_TEXT_FIELD,                   receiverDevice.hasADCE()        );
        setVisible              (   EComponentID.EQUALIZATION_CONTROL_TOOL_TIP_BUTTON,              receiverDevice.hasADCE()        );
        setVisible              (   EComponentID.DFE_MODE_LABEL,                                    receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.DFE_MODE_COMBO_BOX,                                receiverDevice.hasDFE(1)        );
        // Kept only when hasDfeAdaptiveMode returns exactly 2. Any other return value removes the
        // button.
        setVisible              (   EComponentID.DFE_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON,           receiverDevice.hasDfeAdaptiveMode() == 2  );
        setVisible              (   EComponentID.DFE_1ST_TAP_VALUE_LABEL,                           receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.DFE_1ST_TAP_VALUE_COMBO_BOX,                       receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.DFE_1ST_TAP_VALUE_TEXT_FIELD,                      receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.DFE_2ND_TAP_VALUE_LABEL,                           receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.DFE_2ND_TAP_VALUE_COMBO_BOX,                       receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.DFE_2ND_TAP_VALUE_TEXT_FIELD,                      receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.DFE_3RD_TAP_VALUE_LABEL,                           receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.DFE_3RD_TAP_VALUE_COMBO_BOX,                       receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.DFE_3RD_TAP_VALUE_TEXT_FIELD,                      receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.DFE_4TH_TAP_VALUE_LABEL,                           receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.DFE_4TH_TAP_VALUE_COMBO_BOX,                       receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.DFE_4TH_TAP_VALUE_TEXT_FIELD,                      receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.DFE_5TH_TAP_VALUE_LABEL,                           receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.DFE_5TH_TAP_VALUE_COMBO_BOX,                       receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.DFE_5TH_TAP_VALUE_TEXT_FIELD,                      receiverDevice.hasDFE(5)        );
        // The EyeQ phase-step row needs EyeQ support. The vertical-step radio, its combo box and
        // the 1-D radio also need vertical-step support.
        setVisible              (   EComponentID.EYEQ_PHASE_STEP_LABEL,                             receiverDevice.hasEyeQ()        );
        setVisible              (   EComponentID.EYEQ_PHASE_STEP_COMBO_BOX,                         receiverDevice.hasEyeQ()        );
        setVisible              (   EComponentID.EYEQ_VERTICAL_STEP_RADIO_BUTTON,                   receiverDevice.hasEyeQVerticalStep() );
        setVisible              (   EComponentID.EYEQ_VERTICAL_STEP_COMBO_BOX,                      receiverDevice.hasEyeQVerticalStep() );
        setVisible              (   EComponentID.ONE_D_EYEQ_MODE_RADIO_BUTTON,                      receiverDevice.hasEyeQVerticalStep() );
        // Injecting errors needs a transmitter. Reset and serial loopback need a receiver.
        setVisible              (   EComponentID.INJECT_ERROR_BUTTON,                               transmitterDevice.hasDevice()   );
        setVisible              (   EComponentID.RESET_BUTTON,                                      receiverDevice.hasDevice()      );
        setVisible              (   EComponentID.SERIAL_LOOPBACK_CHECK_BOX,                         receiverDevice.hasDevice()      );
        // Without a receiver the walk from this combo box reaches sweepGuiPanel, and the whole
        // Advanced tab is removed.
        setTabVisible           (   EComponentID.ADVANCED_TEST_PATTERN_COMBO_BOX,                   receiverDevice.hasDevice()      );
        // Same button rule as the Basic receiver header, applied to the EyeQ receiver header that
        // was cloned from eyeQTransmitterHeader.
        setButtonVisible        (   EComponentID.EYEQ_RECEIVER_SETTINGS_DISPLAY_HEADER,             !transmitterDevice.hasDevice()  );
        // The auto-sweep transmitter header is removed alone. Its row widgets below are removed
        // only by their own pre-tap and 2nd post-tap checks.
        setVisible              (   EComponentID.AUTOSWEEP_TRANSMITTER_SETTINGS_DISPLAY_HEADER,     transmitterDevice.hasDevice()   );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_LABEL,              transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_MIN_COMBO_BOX,      transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_MAX_COMBO_BOX,      transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_INTERVAL_COMBO_BOX, transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_CURRENT_LABEL,      transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_PRE_TAP_BEST_LABEL,         transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_LABEL,         transmitterDevice.hasPreEmphasis2ndPostTap()        );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_MIN_COMBO_BOX, transmitterDevice.hasPreEmphasis2ndPostTap()        );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_MAX_COMBO_BOX, transmitterDevice.hasPreEmphasis2ndPostTap()        );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_INTERVAL_COMBO_BOX,transmitterDevice.hasPreEmphasis2ndPostTap()     );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_CURRENT_COMBO_BOX, transmitterDevice.hasPreEmphasis2ndPostTap()     );
        setVisible              (   EComponentID.AUTOSWEEP_PRE_EMPHASIS_2ND_POST_TAP_BEST_COMBO_BOX,    transmitterDevice.hasPreEmphasis2ndPostTap()     );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_1ST_TAP_LABEL,                       receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_1ST_TAP_MIN_COMBO_BOX,               receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_1ST_TAP_MAX_COMBO_BOX,               receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_1ST_TAP_INTERVAL_COMBO_BOX,          receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_1ST_TAP_CURRENT_COMBO_BOX,           receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_1ST_TAP_BEST_COMBO_BOX,              receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_2ND_TAP_LABEL,                       receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_2ND_TAP_MIN_COMBO_BOX,               receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_2ND_TAP_MAX_COMBO_BOX,               receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_2ND_TAP_INTERVAL_COMBO_BOX,          receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_2ND_TAP_CURRENT_LABEL,               receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_2ND_TAP_BEST_COMBO_BOX,              receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_3RD_TAP_LABEL,                       receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_3RD_TAP_MIN_COMBO_BOX,               receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_3RD_TAP_MAX_COMBO_BOX,               receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_3RD_TAP_INTERVAL_COMBO_BOX,          receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_3RD_TAP_CURRENT_LABEL,               receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_3RD_TAP_BEST_LABEL,                  receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_4TH_TAP_LABEL,                       receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_4TH_TAP_MIN_COMBO_BOX,               receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_4TH_TAP_MAX_COMBO_BOX,               receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_4TH_TAP_INTERVAL_COMBO_BOX,          receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_4TH_TAP_CURRENT_LABEL,               receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_4TH_TAP_BEST_LABEL,                  receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_5TH_TAP_LABEL,                       receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_5TH_TAP_MIN_COMBO_BOX,               receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_5TH_TAP_MAX_COMBO_BOX,               receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_5TH_TAP_INTERVAL_COMBO_BOX,          receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_5TH_TAP_CURRENT_LABEL,               receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.AUTOSWEEP_DFE_5TH_TAP_BEST_LABEL,                  receiverDevice.hasDFE(5)        );
        // Detaches the panel built by createEyeQTransmitterPanel from the EyeQ link panel. The
        // separator beside it is removed next.
        setParentVisible        (   EComponentID.EYEQ_TRANSMITTER_SETTINGS_DISPLAY_HEADER,          transmitterDevice.hasDevice()   );
        setVisible              (   EComponentID.EYEQ_PRE_EMPHASIS_PRE_TAP_LABEL,                   transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.EYEQ_PRE_EMPHASIS_PRE_TAP_COMBO_BOX,               transmitterDevice.hasPreEmphasisPreTap()            );
        setVisible              (   EComponentID.EYEQ_PRE_EMPHASIS_2ND_POST_TAP_LABEL,              transmitterDevice.hasPreEmphasis2ndPostTap()        );
        setVisible              (   EComponentID.EYEQ_PRE_EMPHASIS_2ND_POST_TAP_COMBO_BOX,          transmitterDevice.hasPreEmphasis2ndPostTap()        );
        setVisible              (   EComponentID.EYEQ_TRANSMITTER_SETTINGS_SEPARATOR,               transmitterDevice.hasDevice()   );
        setVisible              (   EComponentID.EYEQ_ADCE_LABEL,                                   receiverDevice.hasADCE()        );
        setVisible              (   EComponentID.EYEQ_ADCE_COMBO_BOX,                               receiverDevice.hasADCE()        );
        setVisible              (   EComponentID.EYEQ_EQUALIZATION_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON, receiverDevice.hasADCE()         );
        setVisible              (   EComponentID.EYEQ_EQUALIZATION_CONTROL_TEXT_FIELD,              receiverDevice.hasADCE()        );
        setVisible              (   EComponentID.EYEQ_EQUALIZATION_CONTROL_TOOL_TIP_BUTTON,         receiverDevice.hasADCE()        );
        // Same exact-value test on hasDfeAdaptiveMode as in the Basic receiver section.
        setVisible              (   EComponentID.EYEQ_DFE_ONE_TIME_ADAPTATION_TOOL_TIP_BUTTON,      receiverDevice.hasDfeAdaptiveMode() == 2  );
        setVisible              (   EComponentID.EYEQ_DFE_MODE_LABEL,                               receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.EYEQ_DFE_MODE_COMBO_BOX,                           receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.EYEQ_DFE_1ST_TAP_VALUE_LABEL,                      receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.EYEQ_DFE_1ST_TAP_VALUE_COMBO_BOX,                  receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.EYEQ_DFE_1ST_TAP_VALUE_TEXT_FIELD,                 receiverDevice.hasDFE(1)        );
        setVisible              (   EComponentID.EYEQ_DFE_2ND_TAP_VALUE_LABEL,                      receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.EYEQ_DFE_2ND_TAP_VALUE_COMBO_BOX,                  receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.EYEQ_DFE_2ND_TAP_VALUE_TEXT_FIELD,                 receiverDevice.hasDFE(2)        );
        setVisible              (   EComponentID.EYEQ_DFE_3RD_TAP_VALUE_LABEL,                      receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.EYEQ_DFE_3RD_TAP_VALUE_COMBO_BOX,                  receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.EYEQ_DFE_3RD_TAP_VALUE_TEXT_FIELD,                 receiverDevice.hasDFE(3)        );
        setVisible              (   EComponentID.EYEQ_DFE_4TH_TAP_VALUE_LABEL,                      receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.EYEQ_DFE_4TH_TAP_VALUE_COMBO_BOX,                  receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.EYEQ_DFE_4TH_TAP_VALUE_TEXT_FIELD,                 receiverDevice.hasDFE(4)        );
        setVisible              (   EComponentID.EYEQ_DFE_5TH_TAP_VALUE_LABEL,                      receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.EYEQ_DFE_5TH_TAP_VALUE_COMBO_BOX,                  receiverDevice.hasDFE(5)        );
        setVisible              (   EComponentID.EYEQ_DFE_5TH_TAP_VALUE_TEXT_FIELD,                 receiverDevice.hasDFE(5)        );
        // Without vertical-step support, the separator and the whole mode panel, reached as the
        // parent of the mode combo box, are removed.
        setVisible              (   EComponentID.EYEQ_MODE_SEPARATOR,                               receiverDevice.hasEyeQVerticalStep() );
        setParentVisible        (   EComponentID.EYEQ_MODE_COMBO_BOX,                               receiverDevice.hasEyeQVerticalStep() );
        setVisible              (   EComponentID.EYEQ_TARGET_BIT_ERROR_RATE_LABEL,                  receiverDevice.hasEyeQVerticalStep() );
        setVisible              (   EComponentID.EYEQ_TARGET_BIT_ERROR_RATE_COMBO_BOX,              receiverDevice.hasEyeQVerticalStep() );
        // After the mode panel is gone, removing these two leaves only the horizontal interval row
        // in the EyeQ settings section.
        setVisible              (   EComponentID.EYEQ_VERTICAL_PHASE_STEP_INTERVAL_LABEL,           receiverDevice.hasEyeQVerticalStep() );
        setVisible              (   EComponentID.EYEQ_VERTICAL_PHASE_STEP_INTERVAL_COMBO_BOX,      receiverDevice.hasEyeQVerticalStep() );
        // The progress bar and label stay whenever either device exists.
        setVisible              (   EComponentID.PROGRESS_BAR,                                      transmitterDevice.hasDevice() 
                                                                                                    || receiverDevice.hasDevice()
                                ); 
        setVisible              (   EComponentID.PROGRESS_LABEL,                                    transmitterDevice.hasDevice() 
                                                                                                    || receiverDevice.hasDevice()
                                ); 
    }

    /**
     * Removes from the parent instead of hiding, so the removal is permanent. Each ID must still
     * be attached when passed here, because a detached component's getParent returns null.
     */
    private void setVisible(EComponentID componentID, boolean isVisible) {
        if (!isVisible) {
            Component component = componentMap.get(componentID);
            component.getParent().remove(component);
        }
    }
    
    /**
     * Goes one level above the mapped component and detaches that container from its own parent,
     * taking every sibling with it.
     */
    private void setParentVisible(EComponentID componentID, boolean isVisible) {
        if (!isVisible) {
            Component component = componentMap.get(componentID).getParent();
            component.getParent().remove(component);
        }
    }
    
    /**
     * Walks up the ancestors, keeping child one step below parent. The first JTabbedPane found
     * loses that child, which is the whole tab. If no ancestor is a JTabbedPane, the loop ends at
     * null and nothing is removed.
     */
    private void setTabVisible(EComponentID componentID, boolean isVisible) {
        if (!isVisible) {
            Component component = componentMap.get(componentID);
            for (Component child = component, parent = component.getParent(); parent != null; child = parent, parent = parent.getParent()) {
                if (parent instanceof JTabbedPane) {
                    ((JTabbedPane)parent).remove(child);
                    break;
                }
            }
        }
    }

    /**
     * The mapped component must be a DisplayHeader; any other type makes the cast throw
     * ClassCastException.
     */
    private void setButtonVisible(EComponentID componentID, boolean isVisible) {
        if (!isVisible) {
            Component component = componentMap.get(componentID);
            ((DisplayHeader)component).hideButton();
        }
    }
    
    /**
     * Sets the order the component queue follows: Basic tab, then Advanced tab, then the progress
     * panel. It also assigns the tab and header fields that setTestMode and the test-mode listener
     * read.
     */
    private void initComponents() {
        JTabbedPane tabPane = new JTabbedPane();

        // Basic link panel
        JPanel linkGuiPanel = new JPanel(new MigLayout("hidemode 3"));
        MyScrollPane scrollPane = new MyScrollPane();
        JPanel panel = new JPanel(new MigLayout("hidemode 3"));
        panel.setBorder(BorderFactory.createEmptyBorder());
        // The test-pattern panel is added before the link panel, so its widgets come first in the
        // queue.
        panel.add(createTestPatternPanel(),"wrap");
        panel.add(createLinkPanel());
        scrollPane.setViewportView(panel);
        linkGuiPanel.add(scrollPane, "span, push, grow, wrap");
        // The size group "sg" makes the four buttons equally wide. "split" keeps the five controls
        // in one cell, and "wmin 0" lets them shrink.
        linkGuiPanel.add(new JButton("Start"),"wmin 0, sg, split");
        linkGuiPanel.add(new JButton("Stop"),"wmin 0, sg");
        linkGuiPanel.add(new JButton("Inject Error"),"wmin 0, sg");
        linkGuiPanel.add(new JButton("Reset"),"wmin 0, sg");
        linkGuiPanel.add(new JCheckBox("Serial loopback"),"wmin 0");
        tabPane.add("Basic", linkGuiPanel);
        // Kept so setTestMode can switch to this tab.
        basicPanel = linkGuiPanel;

        // Advanced link panel
        JPanel sweepGuiPanel = new JPanel(new MigLayout("hidemode 3"));
        MyScrollPane sweepScrollPane = new MyScrollPane();
        // createSweepPanel also runs createTopPanel, which creates testModeItemListener and the
        // test-mode combo box.
        JPanel mainPanel = createSweepPanel();
        sweepScrollPane.setViewportView(mainPanel);
        sweepGuiPanel.add(sweepScrollPane, "span, push, grow, wrap");
        sweepGuiPanel.add(new JButton("Start"),"wmin 0, sg, split");
        sweepGuiPanel.add(new JButton("Stop"),"wmin 0, sg");
        sweepGuiPanel.add(new JButton("Reset"),"wmin 0, sg");
        sweepGuiPanel.add(new JButton("Create Report"),"wmin 0, sg");
        sweepGuiPanel.add(new JCheckBox("Serial loopback"),"wmin 0");
        tabPane.add("Advanced", sweepGuiPanel);
        advancedPanel = sweepGuiPanel;
        
        add(tabPane, "span, push, grow, wrap");
        // tabbedPane is assigned only here, after both tabs exist.
        tabbedPane = tabPane;
        
        JPanel progressPanel = new JPanel(new MigLayout("insets 0"));
        progressPanel.add(new JProgressBar());
        progressPanel.add(new JLabel("Stopped"));
        // "pos 1al 0al" places the panel absolutely at the right edge and top, outside the grid.
        // Because it is added after the tab pane, its bar and label are the last two queue
        // entries.
        add(progressPanel, "pos 1al 0al");
        
        // The listener reads runLengthHeader, eyeQLinkPanel and other fields assigned late in
        // createSweepPanel, so it can only run after that returns. A null event is accepted
        // because the listener reads the combo box, not the event. Adding the listener does not
        // fire it for the initial first item, hence this explicit call.
        testModeItemListener.itemStateChanged(null);// makes sure display is setup correctly
    }
    
    /**
     * The walk starts at the given container itself. For this panel that is a plain JPanel, which
     * is not listed.
     */
    private static ArrayDeque<Component> getComponentQueue(Container component) {
        ArrayDeque<Component> componentQueue = new ArrayDeque<Component>();

        getComponents(component, componentQueue);

        return componentQueue;
    }

    /**
     * A HashMap with Void values, used as a set of exact classes. Because lookups use getClass,
     * subclasses do not match: anonymous DisplayHeaders from addHeader(null, ...), BlueLabels and
     * plain JPanels never enter the queue. Adding or removing a class here changes every position
     * that getComponentMap relies on.
     */
    private static final HashMap<Class,Void> matchedClassesMap = 
        new HashMap<Class,Void>()
        {{
            final Class[] matchedClasses = {    JTabbedPane.class,
                                                JSeparator.class,
                                                JLabel.class,
                                                JComboBox.class,
                                                JTextField.class,
                                                JCheckBox.class,
                                                JButton.class,
                                                JProgressBar.class,
                                                JRadioButton.class,
                                                ClickableTable.class,
                                                DisplayHeader.class,
                                                AnimatedColorLabel.class,
                                                ToolTipButton.class,
                                                ChartPanel3D.class,
                                                MyScrollPane.class
                                            };
     
            for (Class c : matchedClasses) {
                put(c, null);
            }
        }};
        
    private static void getComponents(Container component, ArrayDeque<Component> componentQueue) {
        // Exact-class test, so a component matches only if its runtime class itself appears in the
        // set.
        if (matchedClassesMap.containsKey(component.getClass())) {
            componentQueue.add(component);
        }

        // Recurses into every child, matched or not, so a component's inner children are visited
        // too and enter the queue only if their own exact class is listed. Each child is cast to
        // Container, which holds for any Swing JComponent.
        for (Component child : component.getComponents()) {
            getComponents((Container)child, componentQueue);
        }
    }

    /**
     * The fields below are set during initComponents and its helpers and are null before then.
     * setTestMode and the test-mode listener read them afterwards.
     */
    private JTabbedPane tabbedPane;
    private JPanel basicPanel;
    private JPanel advancedPanel;
    /**
     * The Advanced tab's test-mode selector. isAutoSweepCheckBoxSelected, setTestMode and the
     * listener all read its selection.
     */
    private JComboBox testModeComboBox;
    private DisplayHeader transmitterHeader;
    private DisplayHeader transmitterSettingsHeader;
    private DisplayHeader receiverSettingsHeader;
    private DisplayHeader autoSweepStatusHeader;
    private DisplayHeader eyeQStatusHeader;
    private DisplayHeader eyeQTransmitterHeader;
    private DisplayHeader eyeQSettingsHeader;
    private DisplayHeader runLengthHeader;
    private JLabel testPatternLabel;
    private JComboBox testPatternComboBox;
    private JLabel checkerModeLabel;
    private JComboBox checkerModeComboBox;
    /**
     * Created in createTopPanel and also called directly at the end of initComponents. It ignores
     * its event argument.
     */
    private ItemListener testModeItemListener;
    /**
     * The EyeQ transmitter/receiver panel. The listener shows it only in EYEQ mode.
     */
    private JPanel eyeQLinkPanel;
    
    /**
     * The Basic tab's own pattern and checker combo boxes. They are separate from the Advanced
     * fields testPatternComboBox and checkerModeComboBox, and reach observers only through the map
     * as TEST_PATTERN_COMBO_BOX and CHECKER_MODE_*.
     */
    private Component createTestPatternPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy 0, hidemode 3"));
        panel.add(createLabel("Test pattern:"));
        panel.add(new JComboBox(new String[]{"PRBS7","PRBS15","PRBS23","PRBS31"}), "sg, gapy r");
        panel.add(createLabel("Checker mode:"),"newline");
        panel.add(new JComboBox(ECheckerMode.values()), "sg, gapy r");
        return panel;
    }
    
    /**
     * The column spec gives six columns plus a pushed seventh. addRow fills columns 0 to 5:
     * caption, minimum, maximum, interval, current, best. The header rows and status rows skip
     * cells to line up with those columns. Each section stores its header in a field for the
     * test-mode listener.
     */
    private JPanel createSweepPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("hidemode 3","[][][][][][]push[]"));

        DisplayHeader header;
        JPanel panel;

        // Top panel
        header = addHeader(mainPanel, null, "wrap, span");
        {
            // createTopPanel runs first, but its listener only runs later, once the headers
            // assigned below exist.
            panel = createTopPanel();
            header.addChild(panel);
            mainPanel.add(panel, "span, wrap");
        }

        header = addHeader(mainPanel, "Run length", "wrap, span");
        {
            panel = createRunLengthPanel();
            header.addChild(panel);
            mainPanel.add(panel,    "gap para, growx, span, wrap");
        }
        
        // The listener hides this header when the mode is NEITHER.
        runLengthHeader = header;

        header = addHeader(mainPanel, "Transmitter settings", "wrap, span");
        {
            // The column-title row comes before the value rows so the titles sit above them in the
            // shared grid.
            addHeaderRow(mainPanel, header);
            addRow(mainPanel, header, "<html>V<sub>OD</sub> control:</html>");
            addRow(mainPanel, header, "Pre-emphasis 1st post-tap:");
            addRow(mainPanel, header, "Pre-emphasis pre-tap:");
            addRow(mainPanel, header, "Pre-emphasis 2nd post-tap:");
        }
        
        transmitterSettingsHeader = header;

        header = addHeader(mainPanel, "Receiver settings", "wrap, span");
        {
            addHeaderRow(mainPanel, header);
            addRow(mainPanel, header, "DC gain:");
            addRow(mainPanel, header, "Equalization control:");
            addRow(mainPanel, header, "DFE 1st post-tap:");
            addRow(mainPanel, header, "DFE 2nd post-tap:");
            addRow(mainPanel, header, "DFE 3rd post-tap:");
            addRow(mainPanel, header, "DFE 4th post-tap:");
            addRow(mainPanel, header, "DFE 5th post-tap:");                                
        }
        
        receiverSettingsHeader = header;
        
        header = addHeader(mainPanel, "Auto sweep status", "wrap, span");
        {
            addStatusHeaderRow(mainPanel, header);
            addStatusRow(mainPanel, header, "Tested bits:");                                                      
            addStatusRow(mainPanel, header, "Errors:");                                                           
            addStatusRow(mainPanel, header, "Bit error rate (BER):");
            addStatusRow(mainPanel, header, "Case count:");                                                       
        }
        
        autoSweepStatusHeader = header;

        // Another headerless, unmapped header, grouping the EyeQ link panel.
        header = addHeader(mainPanel, null, "wrap, span");
        {
            panel = createEyeQLinkPanel();
            mainPanel.add(panel, "wrap, growx");
            // Stored so the listener can show the transmitter/receiver panel in EYEQ mode and hide
            // it in every other mode.
            eyeQLinkPanel = panel;
            header.addChild(panel);
        }

        header = addHeader(mainPanel, "EyeQ settings", "wrap, span");
        {
            panel = createEyeQSettingsPanel();
            mainPanel.add(panel, "gap 0, push, span, wrap");
            header.addChild(panel);
        }
        
        eyeQSettingsHeader = header;

        header = addHeader(mainPanel, "EyeQ status", "wrap, span");
        // The report section is the only one given a maximize button.
        header.addMaximizeButton();
        {
            panel = createReportPanel();
            mainPanel.add(panel,    "gap para, grow, push, span, wrap");
            header.addChild(panel);
        }
        eyeQStatusHeader = header;

        return mainPanel;
    }

    /**
     * The transmitter panel must be built first: createEyeQReceiverPanel clones
     * eyeQTransmitterHeader, which is assigned at the end of createEyeQTransmitterPanel. "sgx"
     * gives both panels the same width.
     */
    private JPanel createEyeQLinkPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy 0, hidemode 3"));
        panel.add(createEyeQTransmitterPanel(), "sgx, top, left, growx");
        panel.add(new JSeparator(JSeparator.VERTICAL), "hmin 0, growy");
        panel.add(createEyeQReceiverPanel(), "sgx, top, left, wrap, growx");
        return panel;
    }

    /**
     * Left and right halves of the EyeQ settings, each capped at 550 px and split by a vertical
     * separator that hideComponents may remove.
     */
    JPanel createEyeQSettingsPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy 0, hidemode 3"));
        panel.add(createEyeQModePanel(), "sgx, top, left, growx, wmax 550");
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(createEyeQIntervalPanel(), "sgx, top, left, wrap, growx, wmax 550");
        return panel;
    }
    
    private JPanel createEyeQTransmitterPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy 0, hidemode 3, fillx"));
        DisplayHeader header = addHeader(panel, "Transmitter settings", "wrap");
        {
            JPanel panel_ = createEyeQTransmitterControls();
            header.addChild(panel_);
            panel.add(panel_,"top, gapx para, gapy rel, growx, wmax 550");
        }
        // Assigned here so createEyeQReceiverPanel can clone it right after.
        eyeQTransmitterHeader = header;
        return panel;
    }

    private JPanel createEyeQTransmitterControls() {
        JPanel transmitterPanel = new JPanel(new MigLayout("insets 0, hidemode 3, fillx"));
        transmitterPanel.add(new JLabel("<html>V<sub>OD</sub> control:</html>"));
        transmitterPanel.add(new JComboBox(new IndexComboBoxModel(15)),"growx, wrap");
        transmitterPanel.add(new JLabel("Pre-emphasis 1st post-tap:"));
        transmitterPanel.add(new JComboBox(new IndexComboBoxModel(31)), "growx, wrap");
        transmitterPanel.add(new JLabel("Pre-emphasis pre-tap:"));
        transmitterPanel.add(new JComboBox(new IndexComboBoxModel(31)), "growx, wrap");
        transmitterPanel.add(new JLabel("Pre-emphasis 2nd post-tap:"));
        transmitterPanel.add(new JComboBox(new IndexComboBoxModel(31)), "growx");                    
    
        return transmitterPanel;
    }

    private JPanel createEyeQReceiverPanel() {
        JPanel receiverPanel = new JPanel(new MigLayout("insets 0, gapy 0, hidemode 3, fillx"));
        DisplayHeader header = addHeader(receiverPanel, "Receiver settings", "wrap");
        {
            JPanel panel = createEyeQReceiverControls();
            header.addChild(panel);
            receiverPanel.add(panel,"top, gapx para, gapy rel, growx, wmax 550");
        }
        // Relies on eyeQTransmitterHeader being set, which holds because createEyeQLinkPanel
        // builds the transmitter panel first.
        header.clone(eyeQTransmitterHeader);
        return receiverPanel;
    }
    
    private JTextField createReadOnlyTextField() {
        JTextField textField = new JTextField();
        textField.setEditable(false);
        return textField;
    }

    /**
     * The order of listed-class widgets here must match the EYEQ_ receiver IDs in getComponentMap
     * one for one. The JLabel captions for DC gain and equalization control are the slots
     * discarded there.
     */
    private JPanel createEyeQReceiverControls() {
        JPanel receiverPanel = new JPanel(new MigLayout("insets 0, hidemode 3, fillx, nocache"));
        receiverPanel.add(new JLabel("DC gain:"));
        receiverPanel.add(new JComboBox(new IndexComboBoxModel(4)), "growx");
        receiverPanel.add(new JLabel("Equalization mode:"),"newline");
        receiverPanel.add(new JComboBox(ETransceiverEqualizationMode.allowedValues()),"growx");
        // The icon is loaded as a resource relative to this class's package, from
        // images/refresh.png.
        receiverPanel.add(new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_EQ_ONE_TIME_ADAPTATION, new ImageIcon(EyeSweepPanel.class.getResource("images/refresh.png"))));                
        receiverPanel.add(new JLabel("Equalization control:"),"newline");
        receiverPanel.add(new JComboBox(new IndexComboBoxModel(15)), "growx");
        receiverPanel.add(createReadOnlyTextField(), "growx");
        receiverPanel.add(new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_EQ_REFRESH, new ImageIcon(EyeSweepPanel.class.getResource("images/refresh.png"))));                
        receiverPanel.add(new JLabel("DFE mode:"),"newline");
        // The DFE mode choices are these four values of the 1st-tap enum, not all of its values.
        receiverPanel.add(new JComboBox(new DefaultComboBoxModel(   new Object[] {  TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF, 
                                                                                    TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_MANUAL, 
                                                                                    TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME, 
                                                                                    TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT
                                                                                }
                                                                        )
                                )        ,"growx");
        receiverPanel.add(new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_DFE_ONE_TIME_ADAPTATION, new ImageIcon(EyeSweepPanel.class.getResource("images/refresh.png"))));                
        receiverPanel.add(new JLabel("DFE 1st post-tap:"),"newline");
        receiverPanel.add(new JComboBox(new IndexComboBoxModel(15)), "growx, wrap");
        receiverPanel.add(createReadOnlyTextField(), "growx, wrap");
        receiverPanel.add(new JLabel("DFE 2nd post-tap:"));
        receiverPanel.add(new JComboBox(TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values()), "growx, wrap ");
        receiverPanel.add(createReadOnlyTextField(), "growx, wrap");
        receiverPanel.add(new JLabel("DFE 3rd post-tap:"));
        receiverPanel.add(new JComboBox(TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values()), "growx, wrap");
        receiverPanel.add(createReadOnlyTextField(), "growx, wrap");
        receiverPanel.add(new JLabel("DFE 4th post-tap:"));
        receiverPanel.add(new JComboBox(TransceiverDfe4thTap.ETransceiverDfe4thTap.values()), "growx, wrap");
        receiverPanel.add(createReadOnlyTextField(), "growx, wrap");
        receiverPanel.add(new JLabel("DFE 5th post-tap:"));
        receiverPanel.add(new JComboBox(TransceiverDfe5thTap.ETransceiverDfe5thTap.values()), "growx");
        receiverPanel.add(createReadOnlyTextField(), "growx");
        return receiverPanel;
    }

    /**
     * The transmitter side is built first, both for its map positions and because
     * createReceiverPanel clones transmitterHeader.
     */
    private JPanel createLinkPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy 0, hidemode 3"));
        panel.add(createTransmitterPanel(),"top");
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(createReceiverPanel(),"top");
        return panel;
    }

    private JPanel createReceiverPanel() {
        JPanel receiverPanel = new JPanel(new MigLayout("insets 0, hidemode 3"));
        DisplayHeader header = addHeader(receiverPanel, "Receiver channel:", "split 2");
        receiverPanel.add(new AnimatedColorLabel(),"wrap");
        {
            JPanel panel = createReceiverControls();
            header.addChild(panel);
            receiverPanel.add(panel,"top, gapx para, gapy 0, growx, wmax 550");
        }
        // Depends on transmitterHeader being set in createTransmitterPanel, which createLinkPanel
        // calls first.
        header.clone(transmitterHeader);
        return receiverPanel;
    }

    /**
     * The order of listed-class widgets here sets the RECEIVER_CHANNEL_*, ADCE, equalization, DFE,
     * EyeQ and checker IDs in getComponentMap. BlueLabel section titles do not count.
     */
    private JPanel createReceiverControls() {
        JPanel receiverPanel = new JPanel(new MigLayout("insets 0, hidemode 3, nocache"));
        receiverPanel.add(new BlueLabel("Transceiver"),"wrap");
        receiverPanel.add(new JLabel("Channel address:"),"gap para");
        receiverPanel.add(new JLabel("N/A"),"wrap");
        receiverPanel.add(new JLabel("Data rate:"),"gap para");
        receiverPanel.add(new JLabel("N/A"));
        receiverPanel.add(new ToolTipButton(TransceiverStrings.TOOLTIP_DATA_RATE_REFRESH, new ImageIcon(EyeSweepPanel.class.getResource("images/refresh.png"))),"sgx");                
        receiverPanel.add(new JLabel("PLL refclk frequency:"),", newline, gap para");
        receiverPanel.add(new JLabel("N/A"));
        receiverPanel.add(new ToolTipButton("...", TransceiverStrings.TOOLTIP_PLL_REFCLK_FREQUENCY_CONFIGURE),"sgx");
        receiverPanel.add(new JCheckBox("Enable word aligner"),"newline, gap para, wrap");
        receiverPanel.add(new JLabel("RX CDR locked to ref clock:"),"gap para");
        receiverPanel.add(new JLabel("Locked"),"wrap");
        receiverPanel.add(new JLabel("RX CDR locked to data:"),"gap para");
        receiverPanel.add(new JLabel("Locked"),"wrap");
        receiverPanel.add(new BlueLabel("Reconfiguration"),"wrap");
        receiverPanel.add(new JLabel("Channel address:"),"gap para");
        receiverPanel.add(new JLabel("N/A"),"wrap");
        receiverPanel.add(new JLabel("DC gain:"),"gap para");
        receiverPanel.add(new JComboBox(new IndexComboBoxModel(4)),"growx");
        receiverPanel.add(new JLabel("Equalization mode:"),"gap para, newline");
        receiverPanel.add(new JComboBox(ETransceiverEqualizationMode.allowedValues()),"growx");
        receiverPanel.add(new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_EQ_ONE_TIME_ADAPTATION, new ImageIcon(EyeSweepPanel.class.getResource("images/refresh.png"))));                
        receiverPanel.add(new JLabel("Equalization control:"),"gap para, newline");
        receiverPanel.add(new JComboBox(new IndexComboBoxModel(15)), "growx");
        receiverPanel.add(createReadOnlyTextField(), "growx");
        receiverPanel.add(new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_EQ_REFRESH, new ImageIcon(EyeSweepPanel.class.getResource("images/refresh.png"))));                
        receiverPanel.add(new JLabel("DFE mode:"),"gap para, newline");
        receiverPanel.add(new JComboBox(new DefaultComboBoxModel(   new Object[] {  TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF, 
                                                                                    TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_MANUAL, 
                                                                                    TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME, 
                                                                                    TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT
                                                                                }
                                                                        )
                                )        ,"growx");
        receiverPanel.add(new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_DFE_ONE_TIME_ADAPTATION, new ImageIcon(EyeSweepPanel.class.getResource("images/refresh.png"))));                
        receiverPanel.add(new JLabel("DFE 1st post-tap:"),"gap para, newline");
        receiverPanel.add(new JComboBox(new IndexComboBoxModel(15)), "growx, wrap");
        receiverPanel.add(createReadOnlyTextField(), "growx, wrap");
        receiverPanel.add(new JLabel("DFE 2nd post-tap:"),"gap para");
        receiverPanel.add(new JComboBox(TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values()), "growx, wrap");
        receiverPanel.add(createReadOnlyTextField(), "growx, wrap");
        receiverPanel.add(new JLabel("DFE 3rd post-tap:"),"gap para");
        receiverPanel.add(new JComboBox(TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values()), "growx");
        receiverPanel.add(createReadOnlyTextField(), "growx");
        receiverPanel.add(new JLabel("DFE 4th post-tap:"),"newline, gap para");
        receiverPanel.add(new JComboBox(TransceiverDfe4thTap.ETransceiverDfe4thTap.values()), "growx, wrap");
        receiverPanel.add(createReadOnlyTextField(), "growx, wrap");
        receiverPanel.add(new JLabel("DFE 5th post-tap:"),"gap para");
        receiverPanel.add(new JComboBox(TransceiverDfe5thTap.ETransceiverDfe5thTap.values()), "growx");
        receiverPanel.add(createReadOnlyTextField(), "growx");
        receiverPanel.add(new JLabel("EyeQ phase step:"),"newline, gap para");
        // An "Off" entry followed by the index range built from 31 by IndexComboBoxModel.
        receiverPanel.add(new JComboBox(new IndexComboBoxModel("Off",31)), "growx, wrap");
        receiverPanel.add(new JRadioButton("EyeQ vertical step:"),"gap para");
        receiverPanel.add(new JComboBox(new IndexComboBoxModel(-63,63)), "growx, wrap");
        receiverPanel.add(new JRadioButton("1-D EyeQ mode"),"gap para");
        receiverPanel.add(new BlueLabel("Checker"),"newline, wrap");
        receiverPanel.add(new JLabel("Number of bits tested:"),"gap para");
        receiverPanel.add(new JLabel("0"),"wrap");
        receiverPanel.add(new JLabel("Number of error bits:"),"gap para");
        receiverPanel.add(new JLabel("0"),"wrap");
        receiverPanel.add(new JLabel("Bit error rate (BER):"),"gap para");
        receiverPanel.add(new JLabel("0"));
        return receiverPanel;
    }

    private JPanel createTransmitterPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3"));
        DisplayHeader header = addHeader(panel, "Transmitter channel:", "split 2");
        panel.add(new AnimatedColorLabel(),"wrap");
        {
            JPanel panel_ = createTransmitterControls();
            header.addChild(panel_);
            panel.add(panel_,"top, gapx para, gapy 0, growx, wmax 550");
        }
        
        transmitterHeader = header;
        
        return panel;
    }

    /**
     * The order of listed-class widgets here sets the TRANSMITTER_CHANNEL_*, VOD, pre-emphasis and
     * preamble IDs in getComponentMap.
     */
    private JPanel createTransmitterControls() {
        JPanel transmitterPanel = new JPanel(new MigLayout("insets 0, hidemode 3"));
        transmitterPanel.add(new BlueLabel("Transceiver"),"wrap");
        transmitterPanel.add(new JLabel("Channel address:"),"gap para");
        transmitterPanel.add(new JLabel("N/A"),"wrap");
        transmitterPanel.add(new JLabel("Data rate:"),"gap para");
        transmitterPanel.add(new JLabel("N/A"));
        transmitterPanel.add(new ToolTipButton(TransceiverStrings.TOOLTIP_DATA_RATE_REFRESH, new ImageIcon(EyeSweepPanel.class.getResource("images/refresh.png"))),"sgx");
        transmitterPanel.add(new JLabel("PLL refclk frequency:"),"newline, gap para");
        transmitterPanel.add(new JLabel("N/A"));
        transmitterPanel.add(new ToolTipButton("...", TransceiverStrings.TOOLTIP_PLL_REFCLK_FREQUENCY_CONFIGURE),"sgx");
        transmitterPanel.add(new JLabel("TX/CMU PLL status:"),"newline, gap para");
        transmitterPanel.add(new JLabel("N/A"),"wrap");
        transmitterPanel.add(new BlueLabel("Reconfiguration"),"wrap");
        transmitterPanel.add(new JLabel("Channel address:"),"gap para");
        transmitterPanel.add(new JLabel("N/A"),"wrap");
        transmitterPanel.add(new JLabel("<html>V<sub>OD</sub> control:</html>"),"gap para");
        transmitterPanel.add(new JComboBox(new IndexComboBoxModel(15)),"growx, wrap");
        transmitterPanel.add(new JLabel("Pre-emphasis 1st post-tap:"),"gap para");
        transmitterPanel.add(new JComboBox(new IndexComboBoxModel(31)),"growx, wrap");
        transmitterPanel.add(new JLabel("Pre-emphasis pre-tap:"),"gap para");
        transmitterPanel.add(new JComboBox(new IndexComboBoxModel(31)),"growx, wrap");
        transmitterPanel.add(new JLabel("Pre-emphasis 2nd post-tap:"),"gap para");
        transmitterPanel.add(new JComboBox(new IndexComboBoxModel(31)),"growx, wrap");
        transmitterPanel.add(new BlueLabel("Generator"),"wrap");
        transmitterPanel.add(new JLabel("Preamble word:"),"gap para");
        // The preamble fields start with the text "0" and are otherwise unvalidated here.
        transmitterPanel.add(new JTextField("0"),"growx, wrap");
        transmitterPanel.add(new JLabel("Number of preamble beats:"),"gap para");
        transmitterPanel.add(new JTextField("0"),"growx, wrap");
        transmitterPanel.add(new JCheckBox("Use preamble upon start"),"gap para");
        return transmitterPanel;
    }

    /**
     * Builds the chart and the result table. The chart model and the eye-width column heading
     * depend on whether the receiver supports a vertical step.
     */
    private JPanel createReportPanel() {
        JPanel reportPanel = new JPanel(new MigLayout("insets 0, hidemode 3"));
        String eyeWidthText;
        
        chartModel.setChartMode(EChartMode.CHART_MODE_3D);

        if (!receiverDevice.hasEyeQVerticalStep()) {
            // Without vertical-step support the model is fixed to scan vertical phase step 63, and
            // the column is titled "Eye width" only.
            chartModel.setVerticalPhaseStepToScan(63);
            eyeWidthText = "Eye width";
        }
        else {
            eyeWidthText = "Eye width/height";
        }
        
        ChartPanel3D chartPanel3D = new ChartPanel3D(chartModel);
        reportPanel.add(chartPanel3D,"wrap, grow, push, height 150");
        
        // Eight columns and zero rows. Rows are added to this model outside the code shown.
        final DefaultTableModel model = new DefaultTableModel(
                                            new Object[]{    "Timestamp", 
                                                         "<html>V<sub>OD</sub></html>", 
                                                         "Pre-emphasis", 
                                                         "DC gain", 
                                                         "Equalization", 
                                                         "DFE", 
                                                         eyeWidthText, 
                                                         "Eye opening",
                                                 }, 0) 
            {
            // Every cell is read-only, so a double click does not open an editor.
            public boolean isCellEditable(int row, int column) {
                return false;
            }
                
            // A cell holding null or Integer.MIN_VALUE shows a gray N/A string instead. The row
            // sorter reads values through this method, so it compares the placeholder, not the raw
            // value.
            public Object getValueAt(int row, int column) {
                Object value = super.getValueAt(row, column);
                    
                if (value==null || value.equals(Integer.MIN_VALUE)) {
                    value = "<html><font color=gray>"+TransceiverStrings.NA+"</font></html>";
                }
                    
                return value;
            }
        };
        
        JTable table = new ClickableTable(model);

        // One comparator serves every column. It compares values token by token as integers
        // instead of as whole strings.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(model) {
            private final Comparator<Object> comparator = new Comparator<Object>() {
                // Example: "3/8" against "3/12" has no colon, so both split on slash or space into
                // [3,8] and [3,12]. The second tokens give 8 < 12, while a plain string compare
                // would put "3/12" first.
                public int compare(Object o1, Object o2) {
                    String string1 = o1.toString();
                    String string2 = o2.toString();
                    // The separator set comes from o1 only. A value with a colon, such as a
                    // timestamp, splits on dash, space and colon. Others split on slash and space.
                    String separators = (string1.indexOf(':')!=-1) ? "[- :]" : "[/ ]";
                    String[] tokens1 = string1.split(separators);
                    String[] tokens2 = string2.split(separators);
                    Integer int1;
                    Integer int2;
                    int returnValue;
                    
                    // Only the common prefix of tokens is compared, so "1 2" and "1" compare
                    // equal.
                    for (int i=0; i<tokens1.length && i<tokens2.length; i++) {
                            try { 
                                int1 = Integer.parseInt(tokens1[i]); 
                            }
                            catch (NumberFormatException e) {
                                // Any non-numeric token counts as Integer.MIN_VALUE. The N/A
                                // placeholder sorts below every number and ties with other text
                                // tokens.
                                int1 = Integer.MIN_VALUE; 
                            }
                            try {
                                int2 = Integer.parseInt(tokens2[i]);
                            }
                            catch (NumberFormatException e) { 
                                int2 = Integer.MIN_VALUE;
                            }
                            returnValue = int1.compareTo(int2);
                        
                        if (returnValue!=0) return returnValue;
                    }
                    
                    // Equal in every shared token, so the rows are treated as equal.
                    return 0;
                }
            };
        
            // Returned for every column index, so all columns get this token-wise integer
            // ordering.
            public Comparator<?> getComparator(int column) {
                return comparator;
            }
        };
        table.setRowSorter(sorter);
        
        // Row numbers shown beside the table, at least 10 rows
        JList rowHeader = new JList(new AbstractListModel() {
            // Always at least ten entries: an empty table still shows row numbers 1 to 10, and 25
            // rows show 1 to 25.
            public int getSize() { 
                int rowCount = model.getRowCount();

                return (rowCount<10) ? 10 : rowCount;
            }
            
            // Numbers are one-based: index 0 shows "1".
            public Object getElementAt(int index) { 
                return Integer.toString(index+1); 
            }
        });
        // The width is three times the table font size, for example 12 pt giving 36 px.
        rowHeader.setFixedCellWidth((int)(table.getFont().getSize2D()*3));
        // Matching the table's row height keeps each number level with its row.
        rowHeader.setFixedCellHeight(table.getRowHeight());
        rowHeader.setCellRenderer(new RowHeaderRenderer(table));

        MyScrollPane tablePanel = new MyScrollPane();

        tablePanel.setViewportView(table);
        // As the row-header view, the list scrolls vertically together with the table.
        tablePanel.setRowHeaderView(rowHeader);
        reportPanel.add(tablePanel,"growx, hmax 150");
        
        return reportPanel;
    }

    /**
     * A single label reused for every row number, styled like the table header so the numbers look
     * like header cells.
     */
    private static class RowHeaderRenderer extends JLabel implements ListCellRenderer {

        RowHeaderRenderer(JTable t) {
            // The style is copied once at construction, so later header style changes are not
            // picked up.
            final JTableHeader header = t.getTableHeader();

            setOpaque(true);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(CENTER);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }

        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
                // Shows "?" for a null value. Selection and focus are ignored, so every number
                // looks the same.
                setText((value == null) ? "?" : value.toString());
                return this;
        }
    }

    /**
     * Laid out as the EYEQ_MODE_*, target BER and 1-D radio IDs expect. The first caption is the
     * slot discarded in getComponentMap.
     */
    private JPanel createEyeQModePanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0 para 0, gapy 0, hidemode 3, fillx"));
        panel.add(new JLabel("EyeQ mode:"));
        panel.add(new JComboBox(EChartMode.values()),"growx, gaptop rel, wrap");
        panel.add(new JLabel("Target bit error rate:"));
        panel.add(new JRadioButton("Target vertical phase step:"));
        panel.add(new JComboBox(EBitErrorRate.values()), "growx, gaptop rel");
        panel.add(new JRadioButton("1-D EyeQ mode"),"newline");
        return panel;
    }
    
    private JPanel createEyeQIntervalPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0 para 0, gapy 0, hidemode 3, fillx"));
        panel.add(new JLabel("Horizontal phase step interval:"));
        // Interval choices are the powers of two from 1 to 32.
        panel.add(new JComboBox(new Integer[]{1,2,4,8,16,32}),"growx, gaptop rel, wrap");
        panel.add(new JLabel("Vertical phase step interval:"));
        panel.add(new JComboBox(new Integer[]{1,2,4,8,16,32}),"growx, gaptop rel");
        return panel;
    }

    // Top panel

    private JPanel createTopPanel() {
        // The top row of the Advanced tab: test mode, test pattern and checker mode. The pattern
        // and checker widgets go into fields so the listener can show or hide them.
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy 0, hidemode 3"));
        // Recomputes visibility from the current selection alone. JComboBox fires it twice per
        // change, once for deselect and once for select, and both calls read the new selection and
        // give the same result.
        testModeItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // NEITHER hides the run-length section and the test pattern. Every other mode
                // shows them.
                if (testModeComboBox.getSelectedItem().equals(ETestMode.NEITHER)) {
                    runLengthHeader.setVisible(false);
                    testPatternLabel.setVisible(false);
                    testPatternComboBox.setVisible(false);
                }
                else {
                    runLengthHeader.setVisible(true);
                    testPatternLabel.setVisible(true);
                    testPatternComboBox.setVisible(true);
                }
                
                // COMBINED shows the EyeQ settings and status and every auto-sweep section, but
                // hides the EyeQ transmitter/receiver panel.
                if (testModeComboBox.getSelectedItem().equals(ETestMode.COMBINED)) {
                    eyeQLinkPanel.setVisible(false);
                    eyeQSettingsHeader.setVisible(true);
                    eyeQStatusHeader.setVisible(true);
                    transmitterSettingsHeader.setVisible(true);
                    receiverSettingsHeader.setVisible(true);
                    autoSweepStatusHeader.setVisible(true);
                }
                else {
                    // EYEQ shows the EyeQ link panel, settings and status. Any other non-combined
                    // mode hides all three.
                    if (testModeComboBox.getSelectedItem().equals(ETestMode.EYEQ)) {
                        eyeQLinkPanel.setVisible(true);    
                        eyeQSettingsHeader.setVisible(true);    
                        eyeQStatusHeader.setVisible(true);
                    }
                    else {
                        eyeQLinkPanel.setVisible(false);                    
                        eyeQSettingsHeader.setVisible(false);                    
                        eyeQStatusHeader.setVisible(false);
                    }
                    
                    // Only AUTO_SWEEP, besides COMBINED, shows the sweep range and status
                    // sections.
                    if (testModeComboBox.getSelectedItem().equals(ETestMode.AUTO_SWEEP)) {
                        transmitterSettingsHeader.setVisible(true);
                        receiverSettingsHeader.setVisible(true);
                        autoSweepStatusHeader.setVisible(true);
                    }
                    else {
                        transmitterSettingsHeader.setVisible(false);
                        receiverSettingsHeader.setVisible(false);
                        autoSweepStatusHeader.setVisible(false);
                    }
                }
                
                // The checker mode row is shown only in the two modes that run EyeQ.
                if (testModeComboBox.getSelectedItem().equals(ETestMode.COMBINED) 
                    || testModeComboBox.getSelectedItem().equals(ETestMode.EYEQ)
                ) {
                    checkerModeLabel.setVisible(true);
                    checkerModeComboBox.setVisible(true);
                } 
                else {
                    checkerModeLabel.setVisible(false);
                    checkerModeComboBox.setVisible(false);
                }
            }
        };
        panel.add(createLabel("Test mode:"));
        // The anonymous model's initializer reads receiverDevice, which the constructor assigns
        // before initComponents. Without EyeQ support, EYEQ and COMBINED are never offered.
        testModeComboBox = new JComboBox<ETestMode>(new DefaultComboBoxModel(ETestMode.values()) {
            {
                if (!receiverDevice.hasEyeQ()) {
                    removeElement(ETestMode.EYEQ);
                    removeElement(ETestMode.COMBINED);
                }
            }
        });
        panel.add(testModeComboBox, "sg, gapy r, wrap");
        // Added after the model is filled, so the initial selection fires nothing and
        // initComponents calls the listener itself.
        testModeComboBox.addItemListener(testModeItemListener);
        testPatternLabel = createLabel("Test pattern:");
        panel.add(testPatternLabel);
        testPatternComboBox = new JComboBox<String>(new String[]{"PRBS7","PRBS15","PRBS23","PRBS31"});
        panel.add(testPatternComboBox, "sg, gapy r");
        checkerModeLabel = createLabel("Checker mode:");
        panel.add(checkerModeLabel,"newline");
        checkerModeComboBox = new JComboBox<ECheckerMode>(ECheckerMode.values());
        panel.add(checkerModeComboBox, "sg, gapy r");
        return panel;
    }

    /**
     * Defaults read as mantissa × 1E exponent: stop after 3.0 × 10^12 tested bits, start
     * error-rate checks after 1.0 × 10^8 bits, and stop when BER drops below 1.0 × 10^-12 or
     * exceeds 1.0 × 10^-8. Only the time limit starts checked, with the value 0.
     */
    private JPanel createRunLengthPanel() {
        JPanel runLengthPanel = new JPanel(new MigLayout("insets 0, hidemode 3"));
        runLengthPanel.add(new JCheckBox("Time limit:",true));
        runLengthPanel.add(new JTextField("0"), "sg");
        runLengthPanel.add(new JComboBox(new DefaultComboBoxModel(new String[]{"seconds","minutes","hours","days"})), "span, wrap");
        runLengthPanel.add(new JCheckBox("Maximum tested bits:"));
        runLengthPanel.add(new JTextField("3.0"), "sg");
        runLengthPanel.add(new JLabel("x 1E"));
        runLengthPanel.add(new JTextField("12"), "sg, growx");
        runLengthPanel.add(new JLabel("bits"),"wrap");
        runLengthPanel.add(new JCheckBox("Error rate limit:"),"split 2");
        runLengthPanel.add(new JLabel("Start checking after:"));
        runLengthPanel.add(new JTextField("1.0"), "sg");
        runLengthPanel.add(new JLabel("x 1E"));
        runLengthPanel.add(new JTextField("8"), "growx");
        runLengthPanel.add(new JLabel("bits"),"wrap");
        runLengthPanel.add(new JCheckBox("Bit error rate achieves below:"),"gapx para");
        runLengthPanel.add(new JTextField("1.0"), "sg");
        runLengthPanel.add(new JLabel("x 1E"));
        runLengthPanel.add(new JTextField("-12"), "growx, wrap");
        runLengthPanel.add(new JCheckBox("Bit error rate exceeds:"),"gapx para");
        runLengthPanel.add(new JTextField("1.0"), "sg");
        runLengthPanel.add(new JLabel("x 1E"));
        runLengthPanel.add(new JTextField("-8"), "growx");
        return runLengthPanel;
    }
    
    // Transmitter/Receiver settings
    
    private void addStatusRow(JPanel panel, DisplayHeader parent, String text) {
        // With "skip 3" the caption lands in column 0 and the two value labels in columns 4 and 5,
        // under "Current" and "Best". Every label is registered with the section header.
        JComponent child;
        parent.addChild(child=new JLabel(text));
        panel.add(child,"wmin 0, gap para");
        parent.addChild(child=new JLabel("N/A"));
        panel.add(child,"skip 3, wmin 0, gap para");
        parent.addChild(child=new JLabel("0E0"));
        panel.add(child,"wmin 0, gap para, wrap");

    }
    
    private void addRow(JPanel panel, DisplayHeader parent, String text) {
        // Fills columns 0 to 5 of the sweep grid and registers each cell with the section header.
        // The six listed-class widgets are the ones getComponentMap pops per row.
        JComponent child;
        parent.addChild(child=new JLabel(text));
        panel.add(child,"wmin 0, gap para");
        parent.addChild(child=new JComboBox<Integer>(new DefaultComboBoxModel(new Integer[]{1,2,3})));
        panel.add(child,"wmin 0, growx, gap para");
        parent.addChild(child=new JComboBox<Integer>(new DefaultComboBoxModel(new Integer[]{1,2,3})));
        panel.add(child,"wmin 0, growx, gap para");
        parent.addChild(child=new JComboBox<Integer>(new DefaultComboBoxModel(new Integer[]{1,2,3})));
        panel.add(child,"wmin 0, growx, gap para");
        parent.addChild(child=new JLabel("N/A"));
        panel.add(child,"wmin 0, gap para");
        parent.addChild(child=new JLabel("0"));
        panel.add(child,"wmin 0, gap para, wrap");
    }

    private void addHeaderRow(JPanel panel, DisplayHeader parent) {
        // "skip" leaves column 0 blank above the captions. "sg" gives Minimum, Maximum and
        // Interval equal widths, so the three combo boxes line up.
        JComponent child;
        parent.addChild(child=new BlueLabel("Minimum"));
        panel.add(child,"skip, wmin 0, sg, gap para");
        parent.addChild(child=new BlueLabel("Maximum"));
        panel.add(child,"wmin 0, sg, gap para");
        parent.addChild(child=new BlueLabel("Interval"));
        panel.add(child,"wmin 0, sg, gap para");
        parent.addChild(child=new BlueLabel("Current"));
        panel.add(child,"wmin 0, gap para");
        parent.addChild(child=new BlueLabel("Best"));
        panel.add(child,"wmin 0, gap para, wrap");
    }

    private void addStatusHeaderRow(JPanel panel, DisplayHeader parent) {
        // "skip 4" puts "Current" in column 4 and "Best" in column 5, matching addStatusRow.
        JComponent child;
        parent.addChild(child=new BlueLabel("Current"));
        panel.add(child,"skip 4, wmin 0, gap para");
        parent.addChild(child=new BlueLabel("Best"));
        panel.add(child,"wmin 0, gap para, wrap");
    }

    /**
     * Builds a label with the given horizontal alignment.
     */
    private JLabel createLabel(String text, int align) {
        JLabel label = new JLabel(text, align);
        return label;
    }
    
    /**
     * Leading alignment, so the label starts on the reading-start side.
     */
    private JLabel createLabel(String text) {
        return createLabel(text, JLabel.LEADING);
    }
    
    /**
     * A null title creates an empty anonymous subclass. Its runtime class is not DisplayHeader, so
     * the component walk skips it and it gets no map slot. "growx" always comes before the
     * caller's constraints.
     */
    private DisplayHeader addHeader(JPanel panel, String text, String constraints) {
        DisplayHeader header;
        
        if (text==null) {
            header = new DisplayHeader(null, panel) {};
        }
        else {
            header = new DisplayHeader(text, panel);
        }
        
        panel.add(header,"growx, "+constraints);

        return header;
    }

    /**
     * True while either controller that exists reports a sweep. With both null it is false.
     */
    public boolean isSweeping() {
        return ((autoSweepController!=null && autoSweepController.isSweeping())
                || (eyeQController!=null && eyeQController.isSweeping())
               );
    }

    /**
     * True when either controller that exists holds data. With both null it is false.
     */
    public boolean hasData() {
        return ((autoSweepController!=null && autoSweepController.hasData())
                || (eyeQController!=null && eyeQController.hasData())
               );
    }

    /**
     * True for every test mode except NEITHER, including EYEQ and COMBINED.
     */
    public boolean isAutoSweepCheckBoxSelected() {
        return !testModeComboBox.getSelectedItem().equals(ETestMode.NEITHER);
    }

    /**
     * NEITHER only switches to the Basic tab and leaves the combo box unchanged. Other modes set
     * the combo box, which fires the listener if the selection changes, then switch to the
     * Advanced tab. A mode removed from the model leaves the selection unchanged. The target tab
     * must still be present, since JTabbedPane throws IllegalArgumentException for a removed one.
     */
    public void setTestMode(ETestMode testMode) {
        if (testMode==ETestMode.NEITHER) {
            tabbedPane.setSelectedComponent(basicPanel);
        }
        else {
            testModeComboBox.setSelectedItem(testMode);
            tabbedPane.setSelectedComponent(advancedPanel);
        }
    }
}
