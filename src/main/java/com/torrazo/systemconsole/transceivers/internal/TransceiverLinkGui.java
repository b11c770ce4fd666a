/*
 * Swing panel that controls one transceiver link: TX and RX channel panels side by side, plus
 * Start, Stop, Inject Error and Reset buttons and a serial-loopback checkbox. The constructor
 * probes the channels once for a generator, a verifier and the GXB custom service, then builds the
 * components. It subscribes to the debug link, both channels and, when the service has management,
 * the service itself, so that changes to running, generating, checking, pattern or loopback
 * resynchronize the controls. syncWithLink(boolean) applies the loopback state to the RX side and
 * the checkbox, and syncWithLink() recomputes button enabling from the live generating and
 * checking flags. Loopback hardware access runs as CallbackTasks through SystemExecutor.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class TransceiverLinkGui extends JPanel {

	private final ISystemConsole node;
	private final TransceiverDebugLink debugLink;
	private final TransceiverChannelTX channelTx;
	private final TransceiverChannelRX channelRx;
	private ITransceiverGXBCustom gxbCustom = null;
	/**
	 * When true, the loopback checkbox is disabled, and loopback mode blocks the RX-side controls.
	 */
	private final boolean isRemovable;
	private final boolean hasGenerator;
	private final boolean hasVerifier;
	/**
	 * Set by syncWithLink(boolean) when the link is removable and loopback is on. While set,
	 * syncWithLink() behaves as if there were no verifier.
	 */
	private boolean isBlocked;

	public TransceiverLinkGui(ISystemConsole node,
			TransceiverDebugLink debugLink, TransceiverChannelTX channelTx,
			TransceiverChannelRX channelRx, boolean isRemovable) {
		this.node = node;
		this.debugLink = debugLink;
		this.channelTx = channelTx;
		this.channelRx = channelRx;
		this.isRemovable = isRemovable;
		// A probe that throws only prints its stack trace and counts as absent. The final fields
		// keep each answer for the panel's lifetime.
		boolean generatorFound = false;
		try {
			generatorFound = channelTx.hasGenerator();
		} catch (Exception e) {
			e.printStackTrace();
		}
		hasGenerator = generatorFound;
		boolean verifierFound = false;
		try {
			verifierFound = channelRx.hasVerifier();
		} catch (Exception e) {
			e.printStackTrace();
		}
		hasVerifier = verifierFound;
		ITransceiverGXBCustom custom = null;
		try {
			// The service is taken from the RX channel; if it is null, loopback is never read and
			// clicks on the checkbox are undone.
			custom = channelRx.getGXBCustom();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		gxbCustom = custom;
		// Must come before the panel setters and the listeners below, because it creates the
		// panels and buttons they use.
		initComponents();
		channelTxPanel1.setChannelTx(channelTx);
		channelRxPanel1.setChannelRx(channelRx);

		this.debugLink
				.addPropertyChangeListener(new QueuedPropertyChangeListener(this) {
					@Override
					public void queuedPropertyChange(
							java.beans.PropertyChangeEvent evt) {
						// Only the link's "running" change triggers a resync; other link
						// properties are ignored here.
						if (evt.getPropertyName().equals("running")) {
							syncWithLink();
						}
					}
				});

		this.channelTx
				.addPropertyChangeListener(new QueuedPropertyChangeListener(
						this) {
					@Override
					public void queuedPropertyChange(
							java.beans.PropertyChangeEvent evt) {
						// While the user is editing the TX panel's pattern, each TX pattern change
						// is pushed to the debug link. A "generating" change only resyncs the
						// buttons; a pattern change outside editing does nothing.
						if (channelTxPanel1.isTestPatternBeingModified()
								&& evt.getPropertyName().equals("pattern")) {
							try {
								TransceiverLinkGui.this.debugLink
										.setPattern(TransceiverLinkGui.this.channelTx
												.getPattern());
							} catch (java.lang.Exception ex) {
								java.util.logging.Logger
										.getLogger(
												com.torrazo.systemconsole.transceivers.internal.ChannelTxPanel.class
														.getName()).log(
												java.util.logging.Level.SEVERE,
												null, ex);
							}
                        } else if (evt.getPropertyName().equals("generating")) {
							syncWithLink();
                        }
					}
				});

		this.channelRx
				.addPropertyChangeListener(new QueuedPropertyChangeListener(
						this) {
					@Override
					public void queuedPropertyChange(
							java.beans.PropertyChangeEvent evt) {
						// Mirrors the TX listener: RX pattern edits go to the debug link, and
						// "checking" changes resync the buttons.
						if (channelRxPanel1.isTestPatternBeingModified()
								&& evt.getPropertyName().equals("pattern")) {
							try {
								TransceiverLinkGui.this.debugLink
										.setPattern(TransceiverLinkGui.this.channelRx
												.getPattern());
							} catch (java.lang.Exception ex) {
								java.util.logging.Logger
										.getLogger(
												com.torrazo.systemconsole.transceivers.internal.ChannelTxPanel.class
														.getName()).log(
												java.util.logging.Level.SEVERE,
												null, ex);
							}
                        } else if (evt.getPropertyName().equals("checking")) {
							syncWithLink();
                        }
					}
				});

		// Listens only for "serialLoopbackEnabled" followed by this RX channel's GXB number; for
		// channel 3 that is "serialLoopbackEnabled3", so events for other channels on the same
		// service are skipped. A null new value fails on unboxing and is only logged.
		if (gxbCustom != null && gxbCustom.hasManagement())
			gxbCustom
					.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
						@Override
						public void propertyChange(java.beans.PropertyChangeEvent evt) {

							try {
								if (evt.getPropertyName().equals(
										"serialLoopbackEnabled"
                                + Integer.toString(TransceiverLinkGui.this.channelRx
                                    .getGXBChannelNumber()))) {
									Boolean isSerialLoopbackMode = (Boolean) evt
											.getNewValue();
									syncWithLink(isSerialLoopbackMode);
								}

							} catch (java.lang.Exception ex) {
								java.util.logging.Logger
										.getLogger(
												com.torrazo.systemconsole.transceivers.internal.ChannelTxPanel.class
														.getName()).log(
												java.util.logging.Level.SEVERE,
												null, ex);
							}
						}
					});

		// Loopback is assumed off unless a managed service reports otherwise.
		Boolean isSerialLoopbackMode = false;
		if (gxbCustom != null && gxbCustom.hasManagement())
			try {
				SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
				// The MUTATOR task first points the service at this RX channel's GXB number, then
				// reads loopback, since the service is addressed one channel at a time. Any
				// failure leaves the initial state false.
				SystemExecutor.addTaskIfNecessary(node,
						new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
							@Override
							protected Boolean getRequest() throws Exception {
                                gxbCustom.setLogicChannelAddr(channelRx.getGXBChannelNumber());
								return gxbCustom.getSerialLoopbackMode();
							}
						});
				isSerialLoopbackMode = sync.getInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}

		// Applies the initial loopback state to the checkbox and RX controls, then enables the
		// buttons.
		syncWithLink(isSerialLoopbackMode);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		channelTxPanel1 = new com.torrazo.systemconsole.transceivers.internal.ChannelTxPanel();
		channelRxPanel1 = new com.torrazo.systemconsole.transceivers.internal.ChannelRxPanel();
		jButtonStart = new ToolTipButton(TransceiverStrings.TOOLTIP_LINK_START);
		jButtonStop = new ToolTipButton(TransceiverStrings.TOOLTIP_LINK_STOP);
		jButtonInjectError = new ToolTipButton(
				TransceiverStrings.TOOLTIP_LINK_INJECT_ERROR);
		jButtonReset = new ToolTipButton(TransceiverStrings.TOOLTIP_LINK_RESET);
		jCheckBoxSerialLoopback = new JCheckBox();

		// Single growing column: the first row, holding the split TX and RX panels, grows, and the
		// second row holds the controls.
		setLayout(new net.miginfocom.swing.MigLayout("",
				"0:r[grow]0:r", "0:r[grow]0:r[]0:r"));

		add(channelTxPanel1, "grow, split");
		add(channelRxPanel1, "grow, gap 0:r, wrap");

		// The four buttons share the "sg" size group, so they get the same width.
		add(jButtonStart, "wmin 0, split, sg");
		add(jButtonStop, "wmin 0, gap 0:r, sg");
		add(jButtonInjectError, "wmin 0, gap 0:r, sg");
		add(jButtonReset, "wmin 0, gap 0:r, sg");
		add(jCheckBoxSerialLoopback, "wmin button, gap 0:r, shp 101");

		jButtonStart.setText("Start");
		jButtonStart
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(
							java.awt.event.ActionEvent evt) {
						jButtonStartActionPerformed(evt);
					}
				});

		jButtonStop.setText("Stop");
		jButtonStop
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(
							java.awt.event.ActionEvent evt) {
						jButtonStopActionPerformed(evt);
					}
				});

		jButtonInjectError.setText("Inject Error");
		jButtonInjectError
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(
							java.awt.event.ActionEvent evt) {
						jButtonInjectErrorActionPerformed(evt);
					}
				});

		jButtonReset.setText("Reset");
		jButtonReset
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(
							java.awt.event.ActionEvent evt) {
						jButtonResetActionPerformed(evt);
					}
				});

		jCheckBoxSerialLoopback.setText("Serial loopback");
		jCheckBoxSerialLoopback
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(
							java.awt.event.ActionEvent evt) {
						jCheckBoxSerialLoopbackActionPerformed(evt);
					}
				});
		// Removable links cannot toggle loopback from this panel.
		if (isRemovable) {
			jCheckBoxSerialLoopback.setEnabled(false);
			jCheckBoxSerialLoopback
					.setToolTipText(TransceiverStrings.TOOLTIP_SERIAL_LOOPBACK_DISABLED
							.toString());
		} else {
			jCheckBoxSerialLoopback
					.setToolTipText(TransceiverStrings.TOOLTIP_SERIAL_LOOPBACK_CHECKBOX
							.toString());
		}
	}

	private void jButtonStartActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			// A null RX panel tooltip means the RX side is not blocked; syncWithLink(true) sets
			// that tooltip on removable links. When blocked, only TX generation is started.
			if (channelRxPanel1.getToolTipText() == null) {
				if (channelTx.hasGenerator() && channelRx.hasVerifier()) {
					DataPattern.EDataPattern txPattern = channelTx.getPattern();
					DataPattern.EDataPattern rxPattern = channelRx.getPattern();
					// If the patterns differ, the idle side takes the running side's pattern, with
					// RX checked first. With TX generating pattern A and RX idle on B, RX becomes
					// A; if both are running, neither is changed.
					if (txPattern != rxPattern) {
						if (!channelRx.isChecking()) {
							channelRx.setPattern(txPattern);
                        } else if (!channelTx.isGenerating()) {
							channelTx.setPattern(rxPattern);
                        }
					}
				}
				// Only idle sides are started, so pressing Start while one side already runs
				// starts just the other.
				if (channelTx.hasGenerator() && !channelTx.isGenerating()) {
					channelTx.startGeneration();
				}
				if (channelRx.hasVerifier() && !channelRx.isChecking()) {
					channelRx.startChecking();
				}
			} else {
				channelTx.startGeneration();
			}
		} catch (java.lang.Exception ex) {
			java.util.logging.Logger.getLogger(
					com.torrazo.systemconsole.transceivers.internal.TransceiverLinkGui.class
							.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		}
	}

	private void jButtonStopActionPerformed(java.awt.event.ActionEvent evt) {
		try {
            // Unblocked, the whole debug link is stopped; blocked, only TX generation stops, since
            // RX is disabled.
            if (channelRxPanel1.getToolTipText() == null) {
                debugLink.stop();
            } else {
                channelTx.stopGeneration();
            }
		} catch (java.lang.Exception ex) {
			java.util.logging.Logger.getLogger(
					com.torrazo.systemconsole.transceivers.internal.TransceiverLinkGui.class
							.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		}
	}

	private void jButtonInjectErrorActionPerformed(
			java.awt.event.ActionEvent evt) {
		try {
			channelTx.injectError();
		} catch (java.lang.Exception ex) {
			java.util.logging.Logger.getLogger(
					com.torrazo.systemconsole.transceivers.internal.TransceiverLinkGui.class
							.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		}
	}

	private void jButtonResetActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			channelRx.resetCounters();
		} catch (java.lang.Exception ex) {
			java.util.logging.Logger.getLogger(
					com.torrazo.systemconsole.transceivers.internal.TransceiverLinkGui.class
							.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		}
	}

	private void jCheckBoxSerialLoopbackActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Without a service the click is reverted, so the checkbox keeps showing the previous
		// state.
		if (gxbCustom == null) {
			jCheckBoxSerialLoopback.setSelected(!jCheckBoxSerialLoopback.isSelected());
			return;
		}
		try {
			SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
			// The channel address is set before the write for the same reason as in the
			// constructor. The returned 1 only fills the Integer result. RX-side enabling changes
			// later, when the service fires this channel's loopback event to the constructor's
			// listener.
			SystemExecutor.addTaskIfNecessary(node, new CallbackTask<Integer>(
					TaskPriority.MUTATOR, sync) {
				@Override
				protected Integer getRequest() throws Exception {

                    gxbCustom.setLogicChannelAddr(channelRx.getGXBChannelNumber());
					gxbCustom.setSerialLoopbackMode(jCheckBoxSerialLoopback
							.isSelected());
					return 1;
				}
			});
		} catch (java.lang.Exception ex) {
			java.util.logging.Logger.getLogger(
					com.torrazo.systemconsole.transceivers.internal.TransceiverLinkGui.class
							.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		}
	}

	private void syncWithLink(boolean isSerialLoopbackMode) {
		// Computed before the syncWithLink() call at the end, which reads it.
		isBlocked = (isRemovable && isSerialLoopbackMode);
		if (isRemovable) {
			if (isSerialLoopbackMode) {
				// Disable the GUI items related to RX channel
				channelRxPanel1.set_enabled(false);
				jButtonReset.setEnabled(false);
				jButtonReset
						.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_DISABLED
								.toString());
				channelRxPanel1
						.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_DISABLED
								.toString());
			} else {
				// Enable the GUI items related to RX channel
				channelRxPanel1.set_enabled(true);
				// Reset's enabled state is left to the syncWithLink() call at the end.
				jButtonReset
						.setToolTipText(TransceiverStrings.TOOLTIP_LINK_RESET
								.toString());
				channelRxPanel1.setToolTipText(null);
			}
		}
		// The checkbox mirrors the reported loopback state.
		jCheckBoxSerialLoopback.setSelected(isSerialLoopbackMode);
		syncWithLink();
	}

	private void syncWithLink() {
		try {
			// Status is queried only for parts that exist, so absent hardware is never asked.
			boolean isGenerating = hasGenerator
					&& debugLink.getTransceiverDebugTX().isGenerating();
			boolean isChecking = hasVerifier
					&& debugLink.getTransceiverDebugRX().isChecking();
			boolean tempHasVerifier = hasVerifier;
			// Example: blocked, with the generator idle and the verifier checking. Start is
			// enabled for TX, Stop is disabled, and Reset is disabled, because the verifier is
			// treated as absent.
			if (isBlocked)
			{
				tempHasVerifier = false;
			}

			jButtonStart
					.setEnabled((hasGenerator && !isGenerating)
							|| (tempHasVerifier && !isChecking));
			jButtonStop
					.setEnabled((hasGenerator && isGenerating)
							|| (tempHasVerifier && isChecking));
			jButtonInjectError.setEnabled(hasGenerator && isGenerating);
			jButtonReset.setEnabled(tempHasVerifier);
		} catch (java.lang.Exception ex) {
			// On any failure, every control is disabled, including the loopback checkbox.
			jButtonStart.setEnabled(false);
			jButtonStop.setEnabled(false);
			jButtonInjectError.setEnabled(false);
			jButtonReset.setEnabled(false);
			jCheckBoxSerialLoopback.setEnabled(false);
			java.util.logging.Logger
					.getLogger(
							com.torrazo.systemconsole.transceivers.internal.TransceiverLinkGui.class
									.getName()).log(java.util.logging.Level.SEVERE,
							null, ex);
		}

	}

	/**
	 * Assigned in initComponents, which the constructor calls before anything reads them.
	 */
	private com.torrazo.systemconsole.transceivers.internal.ChannelRxPanel channelRxPanel1;
	private com.torrazo.systemconsole.transceivers.internal.ChannelTxPanel channelTxPanel1;
	private javax.swing.JButton jButtonInjectError;
	private javax.swing.JButton jButtonReset;
	private javax.swing.JButton jButtonStart;
	private javax.swing.JButton jButtonStop;
	private javax.swing.JCheckBox jCheckBoxSerialLoopback;
}
