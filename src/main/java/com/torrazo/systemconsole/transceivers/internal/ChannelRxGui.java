/*
 * Shows one receive channel in a panel with Start, Stop and Reset buttons that drive the channel's
 * verification, plus a serial loopback indicator. The constructor probes the channel for a
 * verifier and a GXB custom object and swallows any failure. It then registers listeners and reads
 * the current loopback mode through SystemExecutor. That mode goes to syncWithLink(boolean), which
 * records isBlocked and then calls syncWithLink(), where isBlocked is read to decide the button
 * states. Channel property changes only refresh the buttons, while matching GXB loopback events
 * also update the panel or checkbox.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Gui that contains a ChannelRxPanel, buttons to operate transceiver
 * verification and shows whether serial loopback mode is active (GXB only).
 */
public class ChannelRxGui extends JPanel
{

    private final ISystemConsole node;
    private final TransceiverChannelRX channelRx;
    /**
     * Stays null when the channel has no GXB custom object or fetching it throws; a null value
     * means the loopback listener below is never registered.
     */
    private ITransceiverGXBCustom gxbCustom = null;
    private final boolean isRemovable;
    private final boolean hasVerifier;
    /**
     * True only for a removable channel in serial loopback; written by syncWithLink(boolean) and
     * read by syncWithLink() to disable all three buttons.
     */
    private boolean isBlocked;
    private ChannelRxPanel channelRxPanel1;
    private JButton jButtonReset;
    private JButton jButtonStart;
    private JButton jButtonStop;
    private JCheckBox jCheckBoxSerialLoopback;
    //<editor-fold defaultstate="collapsed" desc="Public interface">

    /**
     * Default constructor
     *
     * @param node Root level node to which all instruments are connected
     * @param channelRx The TransceiverChannelRX object being displayed
     * @param isRemovable Whether this channel is removable or not
     */
    public ChannelRxGui(
            ISystemConsole node,
            TransceiverChannelRX channelRx,
            boolean isRemovable)
    {
        this.node = node;
        this.channelRx = channelRx;
        this.isRemovable = isRemovable;
        // A local is used so the final hasVerifier field is assigned exactly once even when
        // hasVerifier() throws; a failure leaves it false, which keeps every button disabled.
        boolean temp = false;
        try
        {
            temp = channelRx.hasVerifier();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        this.hasVerifier = temp;
        try
        {
            // A throw from hasGXBCustom() or getGXBCustom() only prints a stack trace and leaves
            // gxbCustom null.
            if (channelRx.hasGXBCustom())
            {
                ITransceiverGXBCustom tempGXBCustom = null;
                try
                {
                    tempGXBCustom = channelRx.getGXBCustom();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                this.gxbCustom = tempGXBCustom;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Must run before setChannelRx and before any listener is added, since both need
        // channelRxPanel1 and the buttons to exist.
        initComponents();
        channelRxPanel1.setChannelRx(channelRx);



        //add event listeners
        this.channelRx.addPropertyChangeListener(new QueuedPropertyChangeListener(this)
        {
            @Override
            void queuedPropertyChange(PropertyChangeEvent evt)
            {
                // Re-evaluates only the buttons, reusing the last isBlocked; the loopback display
                // is left unchanged by channel events.
                syncWithLink();
            }
        });
        if (gxbCustom != null)
        {
            gxbCustom.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    try
                    {
                        // The property name carries the channel number, so channel 3 reacts only
                        // to "serialLoopbackEnabled3" and ignores loopback events for other
                        // channels.
                        if (evt.getPropertyName().equals(
                                "serialLoopbackEnabled"
                                + Integer.toString(channelRx.getGXBChannelNumber())))
                        {
                            // A new value that is not a Boolean, or null, throws during the cast
                            // or unboxing and ends in the SEVERE log below.
                            Boolean isSerialLoopbackMode = (Boolean) evt.getNewValue();
                            syncWithLink(isSerialLoopbackMode);
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.getLogger(ChannelTxPanel.class.getName()).log(
                                Level.SEVERE,
                                null,
                                ex);
                    }
                }
            });
        }

        // Defaults to false when the GXB has no management or the query fails, so the panel starts
        // enabled and the checkbox cleared.
        Boolean isSerialLoopbackMode = false;
        try
        {
            if (channelRx.hasGXBCustom() && channelRx.gxbHasManagement())
            {
                SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
                SystemExecutor.addTaskIfNecessary(node, new CallbackTask<Boolean>(TaskPriority.MUTATOR,
                        sync)
                {
                    @Override
                    protected Boolean getRequest() throws Exception
                    {
                        // The logical channel address is set before the read so that
                        // getSerialLoopbackMode reports this channel rather than whichever one was
                        // addressed last.
                        gxbCustom.setLogicChannelAddr(channelRx.getGXBChannelNumber());
                        return gxbCustom.getSerialLoopbackMode();
                    }
                });
                // Any exception from queuing or reading the result lands in the catch below and
                // leaves the default false.
                isSerialLoopbackMode = sync.getInfo();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Applied even after a failed query, so the buttons always get an initial state.
        syncWithLink(isSerialLoopbackMode);
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Initialize components">
    private void initComponents()
    {
        channelRxPanel1 = new ChannelRxPanel();
        jButtonStart = new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_START);
        jButtonStop = new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_STOP);
        jButtonReset = new ToolTipButton(TransceiverStrings.TOOLTIP_RECEIVER_RESET);
        jCheckBoxSerialLoopback = new JCheckBox();

        jButtonStart.setText("Start");
        jButtonStop.setText("Stop");
        jButtonReset.setText("Reset");
        jCheckBoxSerialLoopback.setText("Serial loopback");
        // The checkbox is display only and is never enabled again, not even by
        // syncWithLink(boolean).
        jCheckBoxSerialLoopback.setEnabled(false);

        jButtonStart.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButtonStartActionPerformed(evt);
            }
        });
        jButtonStop.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButtonStopActionPerformed(evt);
            }
        });
        jButtonReset.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButtonResetActionPerformed(evt);
            }
        });

        // The channel panel takes the first row and grows, and the buttons share size group sg so
        // they have equal widths. The checkbox has shrink priority 101, above the default 100, so
        // it shrinks before the buttons.
        setLayout(new MigLayout(null, "0:r[0::]0:r", "0:r[]0:r"));
        add(channelRxPanel1, "grow, push, wrap");
        add(jButtonStart, "wmin 0, split, sg");
        add(jButtonStop, "wmin 0, sg, gap 0:r");
        add(jButtonReset, "wmin 0, sg, gap 0:r");
        add(jCheckBoxSerialLoopback, "wmin button, gap 0:r, shp 101");

    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Private methods">

    private void jButtonStartActionPerformed(ActionEvent evt)
    {
        try
        {
            // Failures are only logged; the buttons are not updated here and change only when
            // syncWithLink runs.
            channelRx.startChecking();
        }
        catch (Exception ex)
        {
            Logger.getLogger(ChannelRxGui.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void jButtonStopActionPerformed(ActionEvent evt)
    {
        try
        {
            channelRx.stopChecking();
        }
        catch (Exception ex)
        {
            Logger.getLogger(ChannelRxGui.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void jButtonResetActionPerformed(ActionEvent evt)
    {
        try
        {
            this.channelRx.resetCounters();
        }
        catch (Exception ex)
        {
            Logger.getLogger(ChannelRxGui.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Applies the serial loopback state to the panel or checkbox, then
     * refreshes the buttons. The state is passed in so as to prevent
     * redundant comms.
     *
     * @param isSerialLoopbackMode Whether serial loopback is active or not
     */
    private void syncWithLink(boolean isSerialLoopbackMode)
    {
        // For example, removable and in loopback gives true; non-removable and in loopback gives
        // false, so only the checkbox shows loopback and the buttons stay usable.
        this.isBlocked = isRemovable && isSerialLoopbackMode;
        // Removable channels grey out the whole channel panel with an explanatory tooltip, while
        // non-removable ones only tick the checkbox.
        if (isRemovable)
        {
            if (isSerialLoopbackMode)
            {
                channelRxPanel1.set_enabled(false);
                channelRxPanel1.setToolTipText(TransceiverStrings.TOOLTIP_RECEIVER_DISABLED.toString());

            }
            else
            {
                channelRxPanel1.set_enabled(true);
                channelRxPanel1.setToolTipText(null);
            }
        }
        else
        {
            jCheckBoxSerialLoopback.setSelected(isSerialLoopbackMode);
        }
        // Called last so the isBlocked value just set is applied to the buttons.
        syncWithLink();
    }

    /**
     * Enables the buttons according to the verifier, the checking state and
     * whether the receiver is blocked.
     */
    private void syncWithLink()
    {
        try
        {
            // Short-circuits, so channelRx.isChecking() is never queried on a channel without a
            // verifier.
            boolean isChecking = hasVerifier && channelRx.isChecking();
            boolean tempHasVerifier = hasVerifier;
            // For example, with a verifier and no checking, blocked disables all three buttons,
            // while unblocked enables Start and Reset and disables Stop.
            if (isBlocked)
            {
                tempHasVerifier = false;
            }
            jButtonStart.setEnabled(tempHasVerifier && !isChecking);
            jButtonStop.setEnabled(tempHasVerifier && isChecking);
            jButtonReset.setEnabled(tempHasVerifier);
        }
        catch (Exception ex)
        {
            // Any failure while reading the channel disables every control rather than leaving
            // stale enabled buttons.
            jButtonStart.setEnabled(false);
            jButtonStop.setEnabled(false);
            jButtonReset.setEnabled(false);
            jCheckBoxSerialLoopback.setEnabled(false);
            Logger.getLogger(ChannelTxPanel.class.getName()).log(
                    Level.SEVERE,
                    null,
                    ex);
        }
    }
    //</editor-fold>
}
