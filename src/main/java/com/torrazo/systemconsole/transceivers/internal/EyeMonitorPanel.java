/*
 * Builds a Swing panel that runs an eye-monitor sweep for one receiver channel and shows its bit
 * error rate chart, progress and eye width. Button and combo actions go to the EyeMonitorModel,
 * which holds scan settings and chart mode, and to the AutoSweepControllerEyeMonitor, which
 * starts, stops and resets the sweep. The panel listens back to both. Property changes from the
 * model update the progress bar and eye width label, and each notification from the sweep
 * controller re-runs syncWithLink to decide which buttons are enabled. Serial loopback is read
 * from and written to the transceiver through tasks queued on SystemExecutor, and loopback changes
 * reported by the transceiver also run syncWithLink.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;

public class EyeMonitorPanel extends JPanel implements PropertyChangeListener, Observer {

    private final ISystemConsole node;
    private final EyeMonitorModel model;
    /**
     * Sweep controller; its isSweeping and getCurrentPhaseStep values decide which buttons
     * syncWithLink enables.
     */
    private final AutoSweepControllerEyeMonitor asc;
    private JCheckBoxMenuItem centerEyeMenuItem;
    /**
     * Channel this panel controls. It is written to the transceiver before each loopback read or
     * write, and appended to the property name matched by the loopback listener, so channel 3
     * matches serialLoopbackEnabled3.
     */
    private final int channelAddress;
    /**
     * When true, the loopback checkbox is disabled, and Start and Stop are blocked in syncWithLink
     * whenever loopback is shown as on.
     */
    private final boolean isRemovable;
    /**
     * Checked for null before the loopback listener is attached in customizeComponents.
     */
    private final ITransceiverGXBCustom gxbCustom;
    private final ReceiverDeviceFamily deviceFamily;

    /**
     * Creates new form EyeMonitorPanel
     */
    public EyeMonitorPanel(ISystemConsole node, EyeMonitorModel model, AutoSweepControllerEyeMonitor asc, int channelAddress, boolean isRemovable) {
        this.node = node;

        this.asc = asc;
        // The panel subscribes to the controller and the model before its components exist, so
        // notifications are expected to arrive only after construction completes.
        this.asc.addObserver(this);

        this.model = model;
        this.model.addPropertyChangeListener(this);

        this.channelAddress = channelAddress;
        this.isRemovable = isRemovable;
        this.gxbCustom = asc.getGXBCustom();

        // Decides in createMainPanel whether the vertical-step controls and the 3D chart mode are
        // built.
        this.deviceFamily = asc.getReceiverDeviceFamily();

        // Components must exist first: customizeComponents edits the chart popup and uses
        // buttonCenterEye, and syncSerialLoopbackWithLink sets the loopback checkbox.
        initComponents();
        customizeComponents();

        syncSerialLoopbackWithLink();
    }

    private void buttonCenterEyeStateChanged(ActionEvent evt) {
        // Selection is toggled by hand here. The new state is the inverse of the current one and
        // is written back to the button before the model is told.
        boolean isSelected = !buttonCenterEye.isSelected();
        buttonCenterEye.setSelected(isSelected);
        if (isSelected) {
            model.undoCenterEye();
        } else {
            model.centerEye();
        }
        // Keeps the popup item in step with the button. Because the item has an ItemListener, a
        // change in its selection also runs that listener, which calls the model and sets the
        // button again.
        centerEyeMenuItem.setSelected(isSelected);
    }

    private void buttonCreateReportActionPerformed(ActionEvent evt) {
        asc.createResultTable();
    }

    private void buttonResetActionPerformed(ActionEvent evt) {

        // The model is cleared first, then the eye width text returns to N/A, which keeps Center
        // Eye disabled in syncWithLink until a new result arrives.
        model.reset();

        eyeWidthLabel.setText(TransceiverStrings.NA.toString());

        // Sweep errors are only logged, not shown to the user; Start and Stop handle failures the
        // same way.
        try {
            asc.resetSweep();
        } catch (Exception ex) {
            Logger.getLogger(EyeMonitorPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void buttonStartActionPerformed(ActionEvent evt) {
        try {
            asc.startSweep();
        } catch (Exception ex) {
            Logger.getLogger(EyeMonitorPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void buttonStopActionPerformed(ActionEvent evt) {
        try {
            asc.stopSweep();
        } catch (Exception ex) {
            Logger.getLogger(EyeMonitorPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private JPanel createMainPanel() {

        mainPanel = new JPanel(new MigLayout("fill"));

        // Only families with a vertical eye step get the acquisition controls and 3D chart. All
        // other families are fixed to vertical step 0 in the else branch.
        if (deviceFamily.hasEyeQVerticalStep()) {

            // set model to 3D mode
            model.setChartMode(EChartMode.CHART_MODE_3D);

            // panel for Stratix V specifics
            stratixVPanel = new JPanel(new MigLayout("ins 0"));

            JLabel label;

            label = new JLabel("EyeQ mode:");
            stratixVPanel.add(label, "split 2");

            acquisitionModeCombo = new JComboBox(new String[]{"eye contour", "bathtub curve"});
            // Switching mode swaps what sits in the two dynamic panels. Eye contour shows target
            // bit error rate with a 3D chart; bathtub curve shows target vertical phase step with
            // a 2D chart and a shorter eye width caption.
            acquisitionModeCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (acquisitionModeCombo.getModel().getSelectedItem().equals("eye contour")) {
                        verticalPhaseStepIntervalLabel.setEnabled(true);
                        verticalPhaseStepIntervalCombo.setEnabled(true);
                        model.setChartMode(EChartMode.CHART_MODE_3D);
                        dynamicLabelPanel.remove(targetVerticalPhaseStepLabel);
                        dynamicLabelPanel.add(targetBitErrorRateLabel);
                        dynamicComboPanel.remove(targetVerticalPhaseStepCombo);
                        dynamicComboPanel.add(targetBitErrorRateCombo, "grow");
                        eyeWidthStaticTextLabel.setText("Eye width (horz/vert):");
                    } else {
                        // In bathtub mode the vertical interval can only be edited when all steps
                        // are scanned, matching the rule in the target step combo's own listener.
                        if (targetVerticalPhaseStepCombo.getSelectedItem() == "all") {
                            verticalPhaseStepIntervalLabel.setEnabled(true);
                            verticalPhaseStepIntervalCombo.setEnabled(true);
                        } else {
                            verticalPhaseStepIntervalLabel.setEnabled(false);
                            verticalPhaseStepIntervalCombo.setEnabled(false);
                        }
                        model.setChartMode(EChartMode.CHART_MODE_2D);
                        dynamicLabelPanel.remove(targetBitErrorRateLabel);
                        dynamicLabelPanel.add(targetVerticalPhaseStepLabel);
                        dynamicComboPanel.remove(targetBitErrorRateCombo);
                        dynamicComboPanel.add(targetVerticalPhaseStepCombo, "grow");
                        eyeWidthStaticTextLabel.setText("Eye width:");

                    }
                }
            });
            stratixVPanel.add(acquisitionModeCombo, "grow");

            JSeparator firstSeparator = new JSeparator(SwingConstants.VERTICAL);
            // Both separators span two rows so they divide the two rows of this grid.
            stratixVPanel.add(firstSeparator, "spany 2, growy");

            label = new JLabel("Horizontal phase step interval:");
            stratixVPanel.add(label, "right");

            // Interval choices are powers of two from 1 to 32; the selected Integer is passed
            // unchanged to the model.
            horizontalPhaseStepIntervalCombo = new JComboBox(new Integer[]{1, 2, 4, 8, 16, 32});
            horizontalPhaseStepIntervalCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    model.setHorizontalPhaseStepInterval((Integer) horizontalPhaseStepIntervalCombo.getSelectedItem());
                }
            });
            stratixVPanel.add(horizontalPhaseStepIntervalCombo);

            JSeparator secondSeparator = new JSeparator(SwingConstants.VERTICAL);
            stratixVPanel.add(secondSeparator, "spany 2, growy, wrap");

            targetBitErrorRateLabel = new JLabel("Target bit error rate:");
            targetVerticalPhaseStepLabel = new JLabel("Target vertical phase step:");

            // The label and the combo each sit in a wrapper panel, so the mode listener can
            // replace their content without rebuilding the surrounding layout.
            dynamicLabelPanel = new JPanel(new MigLayout("ins 0"));
            dynamicLabelPanel.add(targetBitErrorRateLabel);
            stratixVPanel.add(dynamicLabelPanel, "split 2");

            targetBitErrorRateCombo = new JComboBox(EBitErrorRate.values());
            targetBitErrorRateCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    model.setTargerBitErrorRate((EBitErrorRate) targetBitErrorRateCombo.getSelectedItem());
                }
            });

            // This combo is only placed on screen when bathtub curve mode is chosen; until then
            // the bit error rate combo occupies the slot.
            targetVerticalPhaseStepCombo = new JComboBox(new IndexComboBoxModel("all", 63));
            targetVerticalPhaseStepCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Choosing all passes Integer.MIN_VALUE to the model in place of a step
                    // number. Any other item is parsed from its text, so item 5 gives
                    // setVerticalPhaseStepToScan(5).
                    if (targetVerticalPhaseStepCombo.getSelectedItem() == "all") {
                        verticalPhaseStepIntervalLabel.setEnabled(true);
                        verticalPhaseStepIntervalCombo.setEnabled(true);
                        model.setVerticalPhaseStepToScan(Integer.MIN_VALUE);
                    } else {
                        verticalPhaseStepIntervalLabel.setEnabled(false);
                        verticalPhaseStepIntervalCombo.setEnabled(false);
                        model.setVerticalPhaseStepToScan(Integer.valueOf(targetVerticalPhaseStepCombo.getSelectedItem().toString()));
                    }
                }
            });

            dynamicComboPanel = new JPanel(new MigLayout("fill, ins 0"));
            dynamicComboPanel.add(targetBitErrorRateCombo, "grow");
            stratixVPanel.add(dynamicComboPanel, "grow");

            verticalPhaseStepIntervalLabel = new JLabel("Vertical phase step interval:");
            stratixVPanel.add(verticalPhaseStepIntervalLabel, "right");

            verticalPhaseStepIntervalCombo = new JComboBox(new Integer[]{1, 2, 4, 8, 16, 32});
            verticalPhaseStepIntervalCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    model.setVerticalPhaseStepInterval((Integer) verticalPhaseStepIntervalCombo.getSelectedItem());
                }
            });
            stratixVPanel.add(verticalPhaseStepIntervalCombo);

            // sgy puts this panel and the status panel in one vertical size group, so both rows
            // get the same height.
            mainPanel.add(stratixVPanel, "sgy");

        } else {

            // scan only vertical phase step 0
            model.setVerticalPhaseStepToScan(0);
        }

        // add progress bar
        statusPanel = new JPanel(new MigLayout("fill, nogrid, ins 0", "", ""));
        JLabel label = new JLabel("Progress:");
        statusPanel.add(label, "");
        // The range starts as 0 to 1 and is widened when the model sends PROGRESS_BAR_MAX_VALUE.
        progressBar = new JProgressBar(0, 1);
        statusPanel.add(progressBar, "wrap");

        // Display Eye width
        eyeWidthStaticTextLabel = new JLabel(deviceFamily.hasEyeQVerticalStep() ? "Eye width (horz/vert):" : "Eye width:");
        statusPanel.add(eyeWidthStaticTextLabel, "");
        eyeWidthLabel = new ChartPanel3D.EyeWidthLabel("N/A");
        statusPanel.add(eyeWidthLabel);
        mainPanel.add(statusPanel, "sgy, wrap");

        bitErrorRateChartPanel = new ChartPanel3D(model);
        bitErrorRateChartPanel.setBorder(BorderFactory.createEtchedBorder());
        bitErrorRateChartPanel.setPreferredSize(new java.awt.Dimension(614, 75));
        mainPanel.add(bitErrorRateChartPanel, "wrap, span, grow, push");

        // The chart's EyeWidth property also feeds this label directly, alongside the text that
        // propertyChange sets.
        bitErrorRateChartPanel.addPropertyChangeListener("EyeWidth", eyeWidthLabel);

        // add run length panel
        RunConditions runLengthPanel = new RunConditions(asc.getRunLengthController());
        mainPanel.add(runLengthPanel, "spanx, growx");

        return mainPanel;
    }

    private void customizeComponents() {

        // remove some unwanted JFreeChart options from the menu
        JPopupMenu chartPanelPopupMenu = ((ChartPanel) bitErrorRateChartPanel).getPopupMenu();
        // Items are removed from the highest index down, so each removal leaves the lower indices
        // unchanged; removing index 0 first would shift every later item down by one.
        chartPanelPopupMenu.remove(10);  // autoscale
        chartPanelPopupMenu.remove(9);   // autoranged axis
        chartPanelPopupMenu.remove(8);   // UNITS
        chartPanelPopupMenu.remove(7);   // FIT RATIO
        chartPanelPopupMenu.remove(6);   // ZOOM DOMAIN
        chartPanelPopupMenu.remove(5);   // ZOOM IN
        chartPanelPopupMenu.remove(4);   // ZOOM OUT
        chartPanelPopupMenu.remove(0);   // create chart -> pdf|jpeg|png   

        // add Center Eye menu item 
        centerEyeMenuItem = new JCheckBoxMenuItem("Center Eye");
        // Starts disabled; syncWithLink enables it together with buttonCenterEye.
        centerEyeMenuItem.setEnabled(false);
        chartPanelPopupMenu.add(centerEyeMenuItem);

        centerEyeMenuItem.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Selecting the item centres the eye and marks the button; deselecting undoes the
                // centring and clears the button.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    model.centerEye();
                    buttonCenterEye.setSelected(true);
                } else {
                    model.undoCenterEye();
                    buttonCenterEye.setSelected(false);
                }
            }
        });

        // set panel size
        bitErrorRateChartPanel.setSize(bitErrorRateChartPanel.getWidth(), 100);

        if (gxbCustom != null) {
            gxbCustom.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    try {
                        // what we get as EVT property name
                        String searchPattern = "serialLoopbackEnabled" + Integer.toString(channelAddress);
                        if (evt.getPropertyName().equals(searchPattern)) {
                            Boolean isSerialLoopbackMode = (Boolean) evt.getNewValue();

                            // Only a non-removable view copies the new state into its checkbox. A
                            // removable view keeps its checkbox as is, and syncWithLink reads it
                            // from there.
                            if (!isRemovable) {
                                jCheckBoxSerialLoopback.setSelected(isSerialLoopbackMode);
                            }

                            syncWithLink();
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
        }
    }

    private void initComponents() {

        // A single growing column. The first row holds the scroll pane and the second row the
        // button bar.
        setLayout(new MigLayout("", "[grow]", "[grow, fill][]"));
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(createMainPanel());
        add(scrollPane, "growx, wrap");

        buttonStart = new ToolTipButton("Start", TransceiverStrings.TOOLTIP_EYEQ_START);
        buttonStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonStartActionPerformed(evt);
            }
        });
        // sg puts every button in one size group so they share a width, and split keeps all
        // buttons and the checkbox on one row.
        add(buttonStart, "wmin 0, sg, split");

        buttonStop = new ToolTipButton("Stop", TransceiverStrings.TOOLTIP_EYEQ_STOP);
        // Stop, Reset, Center Eye and Create Report start disabled until syncWithLink enables them
        // from the sweep state.
        buttonStop.setEnabled(false);
        buttonStop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonStopActionPerformed(evt);
            }
        });
        add(buttonStop, "wmin 0, sg");

        buttonReset = new ToolTipButton("Reset", TransceiverStrings.TOOLTIP_EYEQ_RESET);
        buttonReset.setEnabled(false);
        buttonReset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonResetActionPerformed(evt);
            }
        });
        add(buttonReset, "wmin 0, sg");

        buttonCenterEye = new ToolTipButton("Center Eye", TransceiverStrings.TOOLTIP_EYEQ_CENTER_EYE);
        buttonCenterEye.setEnabled(false);
        buttonCenterEye.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonCenterEyeStateChanged(evt);
            }
        });
        add(buttonCenterEye, "wmin 0, sg");

        buttonCreateReport = new ToolTipButton("Create Report", TransceiverStrings.TOOLTIP_EYEQ_CREATE_REPORT);
        buttonCreateReport.setEnabled(false);
        buttonCreateReport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonCreateReportActionPerformed(evt);
            }
        });
        add(buttonCreateReport, "wmin 0, sg");

        jCheckBoxSerialLoopback = new JCheckBox("Serial loopback");
        // In a removable view the checkbox only shows state and cannot be changed by the user.
        if (isRemovable) {
            jCheckBoxSerialLoopback.setEnabled(false);
            jCheckBoxSerialLoopback.setToolTipText(TransceiverStrings.TOOLTIP_SERIAL_LOOPBACK_DISABLED.toString());
        } else {
            jCheckBoxSerialLoopback.setToolTipText(TransceiverStrings.TOOLTIP_SERIAL_LOOPBACK_CHECKBOX.toString());
        }
        jCheckBoxSerialLoopback.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxSerialLoopbackActionPerformed(evt);
            }
        });
        add(jCheckBoxSerialLoopback, "wmin button");
    }

    protected void jCheckBoxSerialLoopbackActionPerformed(ActionEvent evt) {
        try {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<>();
            // The write runs as a MUTATOR task on the node's executor. The channel address is set
            // first so the loopback mode applies to this panel's channel, and the checkbox state
            // is read when the task runs.
            SystemExecutor.addTaskIfNecessary(node, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    gxbCustom.setLogicChannelAddr(channelAddress);
                    gxbCustom.setSerialLoopbackMode(jCheckBoxSerialLoopback.isSelected());
                    return 1;
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(TransceiverLinkGui.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // BER_RESULT resets the eye width to N/A while results arrive. FINISHED fills in the final
        // width, keeping the old text if the model returns null, and re-centres the eye when the
        // Center Eye button is selected.
        if (evt.getPropertyName().compareTo("BER_RESULT") == 0) {
            eyeWidthLabel.setText(TransceiverStrings.NA.toString());
        } else if (evt.getPropertyName().compareTo("FINISHED") == 0) {

            String eyeWidth = model.getEyeWidthString();
            if (eyeWidth != null) {
                eyeWidthLabel.setText(eyeWidth);
            }

            // center the eye if the button is selected 
            if (buttonCenterEye.isSelected()) {
                model.centerEye();
            }
        } else if (evt.getPropertyName().compareTo("PROGRESS_BAR_MAX_VALUE") == 0) {
            // Both progress properties are cast to Integer, so the model must send Integer values
            // for them.
            progressBar.setMaximum((Integer) evt.getNewValue());
        } else if (evt.getPropertyName().compareTo("PROGRESS_BAR_CURRENT_VALUE") == 0) {
            progressBar.setValue((Integer) evt.getNewValue());
        }
    }

    private void syncSerialLoopbackWithLink() {
        // Defaults to false, so a failed query leaves the checkbox unchecked.
        Boolean isSerialLoopbackMode = false;
        try {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<>();
            SystemExecutor.addTaskIfNecessary(node, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    // The channel address is set before the read so that the mode returned belongs
                    // to this panel's channel.
                    gxbCustom.setLogicChannelAddr(channelAddress);
                    return gxbCustom.getSerialLoopbackMode();
                }
            });
            // Taken from the sync request after the task is queued; any exception from queuing or
            // reading falls through to the default.
            isSerialLoopbackMode = sync.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        jCheckBoxSerialLoopback.setSelected(isSerialLoopbackMode);
    }

    private void syncWithLink() {
        // Sweep state is read once here for the Start/Stop logic, while the branch below asks the
        // controller again.
        boolean isSweeping = asc.isSweeping();

        if (asc.isSweeping()) {
            buttonReset.setEnabled(false);
            buttonCenterEye.setEnabled(false);
            // While sweeping, Reset and Center Eye are off, but a report may be made once at least
            // one phase step is done; a current phase step of 3 enables it.
            buttonCreateReport.setEnabled(asc.getCurrentPhaseStep() > 0); // allow partial scans
        } else {
            buttonReset.setEnabled(asc.getCurrentPhaseStep() > 0);
            buttonCreateReport.setEnabled(asc.getCurrentPhaseStep() > 0);
            // Center Eye also needs an eye width result, so it stays off while the label shows
            // N/A, for example right after Reset.
            buttonCenterEye.setEnabled(asc.getCurrentPhaseStep() > 0
                    && !eyeWidthLabel.getText().equals(TransceiverStrings.NA.toString()));
        }
        // The popup item always follows the button's enabled state, so both paths to centring are
        // open or closed together.
        centerEyeMenuItem.setEnabled(buttonCenterEye.isEnabled());

        boolean isSerialLoopbackMode = jCheckBoxSerialLoopback.isSelected();
        boolean isBlocked = false;

        // Blocking applies only to removable views with loopback shown as on; non-removable views
        // always reach the Start/Stop logic below.
        if (isRemovable) {
            // A removable view's receiver in serial loopback is in use by another link.
            isBlocked = isSerialLoopbackMode;
        } else {
            // force show serial loopback
            jCheckBoxSerialLoopback.setSelected(isSerialLoopbackMode);
        }

        // When blocked, both Start and Stop are off and show the receiver-disabled tooltip.
        // Otherwise Start is available only when idle and Stop only while sweeping, each with its
        // normal tooltip.
        if (isBlocked) {
            buttonStart.setEnabled(false);
            buttonStart.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_DISABLED.toString());
            buttonStop.setEnabled(false);
            buttonStop.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_DISABLED.toString());
        } else {
            buttonStart.setEnabled(!isSweeping);
            buttonStart.setToolTipText(TransceiverStrings.TOOLTIP_EYEQ_START.toString());
            buttonStop.setEnabled(isSweeping);
            buttonStop.setToolTipText(TransceiverStrings.TOOLTIP_EYEQ_STOP.toString());
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Runs on each notification from the sweep controller, so button states follow sweep
        // start, progress and stop.
        syncWithLink();
    }

    // GUI Components
    private JButton buttonCenterEye;
    private JButton buttonCreateReport;
    private JButton buttonReset;
    private JButton buttonStart;
    private JButton buttonStop;
    /**
     * Built in createMainPanel; customizeComponents casts it to ChartPanel to edit its popup menu.
     */
    private ChartPanel3D bitErrorRateChartPanel;
    private JLabel eyeWidthStaticTextLabel;

    /**
     * Updated from the chart's EyeWidth property and from propertyChange; syncWithLink compares
     * its text with N/A.
     */
    private ChartPanel3D.EyeWidthLabel eyeWidthLabel;
    private JProgressBar progressBar;
    private javax.swing.JCheckBox jCheckBoxSerialLoopback;
    private JPanel mainPanel;
    private JPanel stratixVPanel;
    private JPanel statusPanel;
    private JComboBox acquisitionModeCombo;
    /**
     * Only one pair is on screen at a time, either target vertical phase step or target bit error
     * rate, swapped by the acquisition mode listener. Like the other vertical-step controls, these
     * stay null on families without a vertical step.
     */
    private JLabel targetVerticalPhaseStepLabel;
    private JComboBox targetVerticalPhaseStepCombo;
    private JLabel targetBitErrorRateLabel;
    private JComboBox targetBitErrorRateCombo;
    private JPanel dynamicLabelPanel;
    private JPanel dynamicComboPanel;
    private JLabel verticalPhaseStepIntervalLabel;
    private JComboBox horizontalPhaseStepIntervalCombo;
    private JComboBox verticalPhaseStepIntervalCombo;
    // End of variables declaration

}
