/*
 * Shows a transmitter channel's panel above Start, Stop and Inject Error buttons that call the
 * channel's generator controls. Whether a generator exists is probed once at construction and then
 * fixed; every channel property change, plus one call at the end of the constructor, re-runs
 * syncWithLink so the buttons follow the generating state. Failures from the channel are logged at
 * SEVERE rather than thrown to the caller.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The class used to present a GUI element for a transmitter channel
 * 
 */
public class ChannelTxGui extends JPanel {

    private final TransceiverChannelTX channelTx;
    private final boolean hasGenerator;

    /**
     * Creates new form ChannelTxGui
     */
    public ChannelTxGui(TransceiverChannelTX channelTx) {
        this.channelTx = channelTx;
        // A local default lets the final field be set once even when the probe throws; a failed
        // probe counts as no generator.
        boolean temp = false;
        try {
            temp = channelTx.hasGenerator();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.hasGenerator = temp;

        // Must precede setChannelTx, because channelTxPanel1 is created inside initComponents.
        initComponents();
        channelTxPanel1.setChannelTx(channelTx);
        
        this.channelTx.addPropertyChangeListener(new QueuedPropertyChangeListener(this) {
            @Override
            public void queuedPropertyChange(PropertyChangeEvent evt) {
                syncWithLink();
            }
        });

        // Sets the initial button states before any property change arrives.
        syncWithLink();
    }

    private void initComponents() {

        channelTxPanel1 = new ChannelTxPanel();
        jButtonStart = new ToolTipButton(TransceiverStrings.TOOLTIP_TRANSMITTER_START);
        jButtonStop = new ToolTipButton(TransceiverStrings.TOOLTIP_TRANSMITTER_STOP);
        jButtonInjectError = new ToolTipButton(TransceiverStrings.TOOLTIP_TRANSMITTER_INJECT_ERROR);

        jButtonStart.setText("Start");
        jButtonStop.setText("Stop");
        jButtonInjectError.setText("Inject Error");

        jButtonStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonStartActionPerformed(evt);
            }
        });

        jButtonStop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonStopActionPerformed(evt);
            }
        });

        jButtonInjectError.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonInjectErrorActionPerformed(evt);
            }
        });

        // The channel panel fills the first row and grows; the three buttons share the next row
        // via split and one size group (sg), and wmin 0 lets them shrink below their preferred
        // width.
        setLayout(new MigLayout(null, "0:r[0::]0:r", "0:r[]0:r"));
        add(channelTxPanel1, "grow, push, wrap");
        add(jButtonStart, "wmin 0, split, sg");
        add(jButtonStop, "wmin 0, sg, gap 0:r");
        add(jButtonInjectError, "wmin 0, sg, gap 0:r");
    }

    private void jButtonStartActionPerformed(ActionEvent evt) {
        try {
            channelTx.startGeneration();
        } catch (Exception ex) {
            // Errors are only logged, so a failed start leaves the buttons unchanged until the
            // next property change triggers a sync.
            Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void jButtonStopActionPerformed(ActionEvent evt) {
        try {
            channelTx.stopGeneration();
        } catch (Exception ex) {
            Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void jButtonInjectErrorActionPerformed(ActionEvent evt) {
        try {
            channelTx.injectError();
        } catch (Exception ex) {
            Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void syncWithLink() {
        try {
            // The start and stop button should act as a toggle
            final boolean isGenerating = isRunning();

            // Example: with an idle generator Start is enabled while Stop and Inject Error are
            // disabled; once generating this flips; with no generator all three stay disabled.
            jButtonStart.setEnabled(hasGenerator && !isGenerating);
            jButtonStop.setEnabled(hasGenerator && isGenerating);

            // Inject error button is only enabled while generating
            jButtonInjectError.setEnabled(hasGenerator && isGenerating);
        } catch (Exception ex) {
            Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Never queries the channel when hasGenerator is false.
     */
    public boolean isRunning() {
        if (hasGenerator) {
            try {
                return channelTx.isGenerating();
            } catch (Exception ex) {
                Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    /**
     * Assigned only in initComponents, which the constructor calls before any use.
     */
    private ChannelTxPanel channelTxPanel1;
    private JButton jButtonInjectError;
    private JButton jButtonStart;
    private JButton jButtonStop;
}
