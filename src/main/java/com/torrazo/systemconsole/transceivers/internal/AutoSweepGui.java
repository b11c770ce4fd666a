/*
 * A Swing panel for one transceiver channel's auto sweep. It lets the user pick the sweep mode and
 * data pattern, start, stop and reset the sweep, build a result table, and toggle serial loopback.
 * User actions are passed to the AutoSweepControllerPMAAnalog, and the panel observes that
 * controller: each notification re-runs syncWithLink, which refreshes selections and enabled
 * states from the controller. Serial loopback is read from and written to the hardware through
 * tasks queued on SystemExecutor. A property listener on the custom GXB interface re-syncs the
 * panel when this channel's loopback property changes.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * Display a single channel auto sweep tab in the GUI.
 * <p/>
 * Provides functionality to start, stop, reset the test and generate a report. Also provides mechanism to change test
 * modes and data patterns.
 */
public class AutoSweepGui extends JPanel implements Observer {

	private final ISystemConsole node;
	/**
	 * Taken from the controller and may be null; if so, the loopback read and the property
	 * listener are both skipped.
	 */
	private ITransceiverGXBCustom gxbCustom = null;
	private final int channelAddress;
	/**
	 * When true, the loopback checkbox is disabled and is never shown selected; hardware loopback
	 * on this channel blocks sweeping instead, through isBlocked.
	 */
	private boolean isRemovable;
	/**
	 * Set by syncSerialLoopbackWithLink: true only for a removable view whose channel reports
	 * loopback enabled; syncWithLink then disables both start and stop.
	 */
	private boolean isBlocked;
	private AutoSweepControllerPMAAnalog asc;
	private AutoSweepPanel autoSweepPanel;
	private JRadioButton fullAutoSweepRadioButton;
	private JCheckBox jCheckBoxSerialLoopback;
	private JPanel mainPanel;
	private JScrollPane jScrollPane;
	private JButton reportButton;
	private JButton resetButton;
	private RunLengthController rlc;
	private RunConditions runConditions;
	private JRadioButton smartAutoSweepRadioButton;
	private JButton startButton;
	private JButton stopButton;
	private ButtonGroup testModeButtonGroup;
	private JLabel testModeLabel;
	private JComboBox testPatternComboBox;
	private JLabel testPatternLabel;

	/**
	 * Order matters. initComponents needs asc, because it reads the run-length controller from it.
	 * The widgets must exist before the sync calls touch them. The loopback read must set
	 * isBlocked before syncWithLink applies it. Only after that is the panel registered as an
	 * observer.
	 */
	public AutoSweepGui(final ISystemConsole node, final AutoSweepControllerPMAAnalog controller, int channelAddress,
			boolean isRemovable) {
		this.node = node;
		this.asc = controller;
		this.channelAddress = channelAddress;
		this.isRemovable = isRemovable;
		this.gxbCustom = asc.getGXBCustom();
		initComponents();

		// Initialise pattern generator combobox.
        DefaultComboBoxModel model = new DefaultComboBoxModel(DataPattern.EDataPattern.values());
		// Replaces the placeholder string items set in initComponents; the pattern handler casts
		// the selection to EDataPattern, so it relies on this model.
		testPatternComboBox.setModel(model);

		// Runs before syncWithLink so that the start and stop buttons are enabled against the
		// hardware's loopback state, not against the default isBlocked of false.
		syncSerialLoopbackWithLink();
		syncWithLink();
		asc.addObserver(this);

		if (gxbCustom != null) {
			gxbCustom.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					try {
						// The property name carries the channel number as a suffix, so a panel for
						// channel 3 reacts only to "serialLoopbackEnabled3"; events for other
						// channels are ignored.
						if (evt.getPropertyName().equals(
								"serialLoopbackEnabled" + Integer.toString(AutoSweepGui.this.channelAddress))) {
							final Boolean isSerialLoopbackMode = (Boolean) evt.getNewValue();
                            // Only non-removable views mirror the new value; removable views keep
                            // the checkbox cleared.
                            if (!AutoSweepGui.this.isRemovable)
                                jCheckBoxSerialLoopback.setSelected(isSerialLoopbackMode);
							syncWithLink();
						}
					} catch (Exception ex) {
						// Failures are logged under the ChannelTxPanel logger name, not under this
						// class's name.
						Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE,
								null, ex);
					}
				}
			});
		}
	}


    /**
	 * Synchronises serial loopback mode with FPGA state.
	 */
	private void syncSerialLoopbackWithLink() {
        // Without management access, the method returns and leaves isBlocked and the checkbox
        // unchanged.
        if (gxbCustom != null && gxbCustom.hasManagement())	{
            Boolean isSerialLoopbackMode = false;

            // The hardware is queried for removable and non-removable views alike.
            {
                try {
                    // The callback's result is delivered through sync and read below by getInfo.
                    SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
                    SystemExecutor.addTaskIfNecessary(node,
                            new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                                @Override
                                protected Boolean getRequest() throws Exception {
                                    // Selects this panel's channel inside the same task, right
                                    // before the read, so the query targets the right channel.
                                    gxbCustom.setLogicChannelAddr(channelAddress);
                                    return gxbCustom.getSerialLoopbackMode();
                                }
                            });
                    // If queuing or reading throws, isSerialLoopbackMode stays false: the view is
                    // unblocked and the checkbox is cleared.
                    isSerialLoopbackMode = sync.getInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Example: a removable view with loopback on gives isBlocked true and a cleared
            // checkbox; a non-removable view with loopback on gives isBlocked false and a selected
            // checkbox.
            isBlocked = isRemovable && isSerialLoopbackMode;
            jCheckBoxSerialLoopback.setSelected(!isRemovable && isSerialLoopbackMode);
        }
	}


    /**
	 * Synchronises user-interface with the model, in order to provide, an accurate up-to-date
	 * representation of the model state.
	 */
	public void syncWithLink() {

		// If the mode is neither FULL nor SMART, this call selects no radio button and the
		// previous selection stays.
		if (asc.getSweepMode() == ESweepMode.FULL)
			fullAutoSweepRadioButton.setSelected(true);
		else if (asc.getSweepMode() == ESweepMode.SMART)
			smartAutoSweepRadioButton.setSelected(true);

		// If this item differs from the current one, Swing fires item events, so the pattern
		// listener writes the same value back to the controller.
		testPatternComboBox.setSelectedItem(asc.getDataPattern());

		boolean isSweeping = asc.isSweeping();

		/* Lock test mode and pattern selection while sweeping */
		testPatternComboBox.setEnabled(!isSweeping);
		fullAutoSweepRadioButton.setEnabled(!isSweeping);
		smartAutoSweepRadioButton.setEnabled(!isSweeping);

		boolean hasData = asc.hasData();
		/* Enable/disable reset and report buttons */
		resetButton.setEnabled(!isSweeping && hasData);
		reportButton.setEnabled(hasData);

		// disable start/stop sweep while the receiver is blocked
		if (isBlocked) {
			// isBlocked overrides the sweeping state: both buttons are off and show the
			// receiver-disabled tooltip.
			startButton.setEnabled(false);
			startButton.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_DISABLED.toString());
			stopButton.setEnabled(false);
			stopButton.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_DISABLED.toString());
		} else {
			startButton.setEnabled(!isSweeping);
			startButton.setToolTipText(TransceiverStrings.TOOLTIP_AUTO_SWEEP_START.toString());
			stopButton.setEnabled(isSweeping);
			stopButton.setToolTipText(TransceiverStrings.TOOLTIP_AUTO_SWEEP_STOP.toString());
		}
	}


	/**
	 * Queried by the editor's close prompt to decide whether to ask for confirmation.
	 */
	public boolean isRunning() {
		return asc.isSweeping();
	}


    /**
     * Builds and wires every widget and lays out a scrolled area (mode and pattern, run
     * conditions, sweep panel) above a row of buttons. asc must already be set, because the run
     * conditions and sweep panel are built from it.
     */
    @SuppressWarnings("unchecked")
	private void initComponents() {
		
		mainPanel = new JPanel();
		jScrollPane = new JScrollPane();
		testModeLabel = new JLabel();
		testModeButtonGroup = new ButtonGroup();
		smartAutoSweepRadioButton = new JRadioButton();
		fullAutoSweepRadioButton = new JRadioButton();
		testPatternLabel = new JLabel();
		testPatternComboBox = new JComboBox();
		rlc = asc.getRunLengthController();
		runConditions = new RunConditions(rlc);
		autoSweepPanel = new AutoSweepPanel(asc);
		startButton = new ToolTipButton(TransceiverStrings.TOOLTIP_AUTO_SWEEP_START);
		stopButton = new ToolTipButton(TransceiverStrings.TOOLTIP_AUTO_SWEEP_STOP);
		resetButton = new ToolTipButton(TransceiverStrings.TOOLTIP_AUTO_SWEEP_RESET);
		reportButton = new ToolTipButton(TransceiverStrings.TOOLTIP_AUTO_SWEEP_CREATE_REPORT);
		jCheckBoxSerialLoopback = new JCheckBox();

		testModeLabel.setText("Test mode:");

		testModeButtonGroup.add(smartAutoSweepRadioButton);
		smartAutoSweepRadioButton.setText("Smart auto sweep");
		smartAutoSweepRadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				smartAutoSweepRadioButtonActionPerformed(evt);
			}
		});
		
		testModeButtonGroup.add(fullAutoSweepRadioButton);
		fullAutoSweepRadioButton.setText("Full auto sweep");
		fullAutoSweepRadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				fullAutoSweepRadioButtonActionPerformed(evt);
			}
		});
		
		testPatternLabel.setText("Test pattern:");
		// Placeholder items, replaced by the constructor with the EDataPattern values.
		testPatternComboBox.setModel(new DefaultComboBoxModel( new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		// The handler does not check the event's state change, so one selection change delivers
		// both the deselect and the select events to it.
		testPatternComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				testPatternComboBoxItemStateChanged(evt);
			}
		});
		
		startButton.setText("Start");
		startButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				startButtonActionPerformed(evt);
			}
		});
		
		stopButton.setText("Stop");
		stopButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				stopButtonActionPerformed(evt);
			}
		});
		
		resetButton.setText("Reset");
		resetButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				resetButtonActionPerformed(evt);
			}
		});
		
		reportButton.setText("Create Report");
		reportButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				reportButtonActionPerformed(evt);
			}
		});
		
		jCheckBoxSerialLoopback.setText("Serial loopback");
		jCheckBoxSerialLoopback.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBoxSerialLoopbackActionPerformed(evt);
			}
		});
		// Removable views cannot toggle loopback from here; the checkbox is disabled and its
		// tooltip explains why.
		if (isRemovable) {
			jCheckBoxSerialLoopback.setEnabled(false);
			jCheckBoxSerialLoopback.setToolTipText(TransceiverStrings.TOOLTIP_SERIAL_LOOPBACK_DISABLED.toString());
		} else {
			jCheckBoxSerialLoopback.setToolTipText(TransceiverStrings.TOOLTIP_SERIAL_LOOPBACK_CHECKBOX.toString());
		}

		// One growing column; the first row, holding the scroll pane, takes spare height, and the
		// second holds the buttons.
		setLayout(new MigLayout("", "[grow]", "[grow, fill][]"));
		
		mainPanel.setLayout(new MigLayout("", "[][][grow, fill]"));
		
		JPanel testModePanel = new JPanel(new MigLayout());
		testModePanel.add(testModeLabel);
		testModePanel.add(smartAutoSweepRadioButton, "wrap");
		// "cell 1 1" places full sweep directly below smart sweep, in the column after the label.
		testModePanel.add(fullAutoSweepRadioButton, "cell 1 1, wrap");
		testModePanel.add(testPatternLabel, "split, spanx");
		testModePanel.add(testPatternComboBox, "growx");
		
		mainPanel.add(testModePanel);
		mainPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		mainPanel.add(runConditions, "span, growx, wrap");
		mainPanel.add(new JSeparator(JSeparator.HORIZONTAL), "growx, spanx");
		mainPanel.add(autoSweepPanel, "spanx");
		
		jScrollPane.setViewportView(mainPanel);
		
		add(jScrollPane, "growx, wrap");
		// "sg" puts the four buttons in one size group so they share a width; "split" keeps them
		// and the checkbox on a single row.
		add(startButton, "wmin 0, sg, split");
		add(stopButton, "wmin 0, sg");
		add(resetButton, "wmin 0, sg");
		add(reportButton, "wmin 0, sg");
		add(jCheckBoxSerialLoopback, "wmin button");
	}


    // <editor-fold defaultstate="collapsed" desc="Action Listeners">
    private void startButtonActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			// Errors are logged, not rethrown; this handler does not refresh the buttons itself,
			// which happens through update or the loopback listener.
			asc.startSweep();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(
					Level.WARNING,
					"Start auto sweep: " + e.getMessage(),
					e);
		}
	}


	private void stopButtonActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			asc.stopSweep();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core")
					.log(Level.WARNING,
							"Stop auto sweep: " + e.getMessage(),
							e);
		}
	}


	private void resetButtonActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			asc.resetSweep();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(
					Level.WARNING,
					"Reset auto sweep: " + e.getMessage(),
					e);
		}
	}


	private void jCheckBoxSerialLoopbackActionPerformed(
			java.awt.event.ActionEvent evt) {
		try {
			SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
			// The task writes the checkbox state to this channel at mutator priority; its returned
			// 1 and sync are not read afterwards.
			SystemExecutor.addTaskIfNecessary(node, new CallbackTask<Integer>(TaskPriority.MUTATOR,
					sync) {
				@Override
				protected Integer getRequest() throws Exception {
					gxbCustom.setLogicChannelAddr(channelAddress);
					// The checkbox is read when the task runs, not when the click happened.
					gxbCustom.setSerialLoopbackMode(jCheckBoxSerialLoopback.isSelected());
					return 1;
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(
					Level.WARNING,
					"Toggle serial loopback: " + ex.getMessage(),
					ex);
		}
	}


	private void smartAutoSweepRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			asc.setSweepMode(ESweepMode.SMART);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core")
					.log(Level.WARNING, "Smart auto sweep: " + e.getMessage(),
							e);
		}
	}


	private void fullAutoSweepRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			asc.setSweepMode(ESweepMode.FULL);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(
					Level.WARNING,
					"Full auto sweep: " + e.getMessage(),
					e);
		}
	}


	private void testPatternComboBoxItemStateChanged(ItemEvent evt) {
        // The cast holds only once the constructor has installed the EDataPattern model.
        DataPattern.EDataPattern value = (DataPattern.EDataPattern) testPatternComboBox.getSelectedItem();

		try {
			asc.setDataPattern(value);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(
					Level.WARNING,
					"Test pattern: " + e.getMessage(),
					e);
		}
	}


	private void reportButtonActionPerformed(java.awt.event.ActionEvent evt) {
		asc.createResultTable();
	}
    // </editor-fold>


	@Override
	public void update(Observable arg0, Object arg1) {
		syncWithLink();
	}

}
