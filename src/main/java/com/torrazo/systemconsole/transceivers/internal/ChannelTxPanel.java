/*
 * A scrollable Swing panel that shows one transmitter channel's transceiver details, its reconfig
 * settings (VOD and pre-emphasis taps) and its pattern-generator settings, and writes the user's
 * edits back to that channel. After construction, setChannelTx must be called to bind a channel.
 * It checks which features the channel offers, hides or disables the controls it lacks, loads the
 * combo models and current values, registers a property-change listener and starts a two-second
 * poll. User edits go from a control listener to a handler that calls a channelTx setter. Hardware
 * changes come back through property events and the timer, both of which set the shared
 * updatingGui flag so their updates are not written back.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Extends JScrollPane so the form built in initComponents sits in the viewport and can scroll when
 * the visible area is smaller than the form.
 */
public class ChannelTxPanel extends javax.swing.JScrollPane
{
	/**
	 * Set only by setChannelTx; every handler, sync method and the timer read it, so they rely on
	 * setChannelTx having run first.
	 */
	private TransceiverChannelTX channelTx;
	/**
	 * Created by startTimer at the end of setChannelTx; updateRunningStatus stops it once the
	 * channel is treated as closed.
	 */
	private Timer timer;
	/**
	 * Capability flags are filled once by setChannelTx; each stays false if its probe throws, and
	 * the panel then treats that feature as absent.
	 */
	private boolean hasGXBCustom = false;
	/**
	 * Fetched only when hasGXBCustom is true; used for the channel-address range check and to
	 * recognise the low-latency PHY case.
	 */
	private ITransceiverGXBCustom gxbCustom = null;
	private boolean hasReconfig = false;
	private boolean hasGenerator = false;
	/**
	 * Raised while code rather than the user changes controls; every control listener checks it,
	 * so programmatic selections are not sent back to the channel.
	 */
	private boolean updatingGui = false;
	/**
	 * True only while jComboBoxTestPatternActionPerformed is inside channelTx.setPattern; other
	 * code reads it through isTestPatternBeingModified.
	 */
	private boolean isTestPatternBeingModified = false;
	/**
	 * Decides whether the pre-tap and 2nd post tap rows stay visible when reconfig is present.
	 */
	private TransmitterDeviceFamily deviceFamily;
	
	/**
	 * Builds the controls only; they show placeholder text until setChannelTx binds a channel.
	 */
	public ChannelTxPanel()
	{
		initComponents();
	}
	
	/**
	 * Binds the panel to a channel and runs the whole setup sequence. Feature probes come first,
	 * because the visibility, model and sync steps below branch on them. The listener and the
	 * timer are attached last, so they only ever see a fully prepared panel. Each probe catches
	 * its own exception, so one failing query does not stop the others.
	 */
	public void setChannelTx(final TransceiverChannelTX channelTx)
	{
		this.channelTx = channelTx;

		try
		{
      // If this probe throws, hasGXBCustom stays false and the else branch below greys out the
      // transceiver rows.
      hasGXBCustom = channelTx.hasGXBCustom();
		}
		catch (Exception e1)
		{ 
			e1.printStackTrace();
		}
    
		// Extract GXBCustom module only if available, or disable transceiver controls
		if (hasGXBCustom == true) {
			try {
				gxbCustom = channelTx.getGXBCustom();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without a GXB module, the address, data-rate and refclk rows are greyed out and
			// gxbCustom stays null.
			disableTransceiverControls();
		}

		try
		{
			// Check whether a reconfig controller is present for this channel
			hasReconfig = channelTx.hasTXReconfig();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Retrieve device specific information
		deviceFamily = channelTx.getTransmitterDeviceFamily();
		// Pre-emphasis: always hide the 3rd, 4th and 5th post tap controls
		jLabel9.setVisible(false);
		// The 3rd to 5th post taps are hidden for every device; the MigLayout hidemode 3 set in
		// initComponents makes hidden rows take no space.
		jComboBoxPreEmphasis3rdPostTap.setVisible(false);
		jLabel10.setVisible(false);
		jComboBoxPreEmphasis4thPostTap.setVisible(false);
		jLabel11.setVisible(false);
		jComboBoxPreEmphasis5thPostTap.setVisible(false);
		// Hide taps the device does not support, or disable reconfig controls
		if(hasReconfig){
			
			// Only the taps the device family reports stay visible; the VOD and 1st post tap rows
			// remain in every case.
			if(!deviceFamily.hasPreEmphasisPreTap()){
				jLabel7.setVisible(false);
				jComboBoxPreEmphasisPreTap.setVisible(false);
			}

			if(!deviceFamily.hasPreEmphasis2ndPostTap()){
				jLabel8.setVisible(false);
				jComboBoxPreEmphasis2ndPostTap.setVisible(false);
			}
		} else {
			// No reconfig controller: the VOD and tap rows stay visible but disabled.
			disableReconfigControls();
		}
		try
		{
			hasGenerator = channelTx.hasGenerator();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Until this flag is cleared, setModel and setSelectedItem fire action events that the
		// listeners ignore instead of writing to the hardware.
		updatingGui = true;

		// Set model with values retrieved from the channel
		jComboBoxVodControl.setModel(new IndexComboBoxModel(channelTx.getTxVodctrlMax()));
		// Each model is sized from the channel's maximum for that setting.
		try
		{
			// These three share one try, so if one maximum getter throws, the models after it in
			// the block keep whatever they held before.
			jComboBoxPreEmphasis1stPostTap.setModel(new IndexComboBoxModel(channelTx.getTxPreemph1tMax()));
			jComboBoxPreEmphasis2ndPostTap.setModel(new IndexComboBoxModel(channelTx.getTxPreemph2tMax()));
			jComboBoxPreEmphasisPreTap.setModel(new IndexComboBoxModel(channelTx.getTxPreemphPreTapMax()));
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		
		// Sync GUI with physical hardware
		syncTransceiverSettingsWithLink();
		// Passing true loads the generator fields even if the generator is running, which a timer
		// tick would skip.
		syncGeneratorSettingsWithLink(true);
		
		// Cleared only after both syncs, so none of the initial selections reach the setters.
		updatingGui = false; // GUI is now ready to use
		
		// A generator already running when the channel is bound locks its settings until a
		// "stopped" event re-enables them.
		if (hasGenerator)
		{
			try
      {
        // If isGenerating throws, the controls keep the state left by
        // syncGeneratorSettingsWithLink.
        if (channelTx.isGenerating())
        {
          enableGeneratorControls(false);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
		}

    // Keeps the controls in step with changes reported by the channel. Each branch reads the
    // current value back from channelTx rather than using the event's new value.
    this.channelTx.addPropertyChangeListener(new QueuedPropertyChangeListener(this) {

      @Override
      public void queuedPropertyChange(PropertyChangeEvent evt)
      {
        // Set for the whole dispatch so the selections below do not trigger the control listeners
        // and write the same values back.
        updatingGui = true;
        try
        {
          // Dispatches on the property name; names with no branch, and "reverseSerialLoopback",
          // change nothing.
          if (evt.getPropertyName().equals("name"))
          {
            jLabelTransmitterChannelAlias.setText(channelTx.getName());
          }
          else if (evt.getPropertyName().equals("txVodctrl"))
          {
            // Repaint keeps the closed combo's displayed value current after a selection made from
            // code.
            jComboBoxVodControl.setSelectedItem(channelTx.getTxVodctrl());
            jComboBoxVodControl.repaint();
          }
          else if (evt.getPropertyName().equals("txPreemph1t"))
          {
            jComboBoxPreEmphasis1stPostTap.setSelectedItem(channelTx.getTxPreemph1t());
            jComboBoxPreEmphasis1stPostTap.repaint();
          }
          else if (evt.getPropertyName().equals("txPreemph2t"))
          {
            jComboBoxPreEmphasis2ndPostTap.setSelectedItem(channelTx.getTxPreemph2t());
            jComboBoxPreEmphasis2ndPostTap.repaint();
          }
          else if (evt.getPropertyName().equals("txPreemphPreTap"))
          {
            jComboBoxPreEmphasisPreTap.setSelectedItem(channelTx.getTxPreemphPreTap());
            jComboBoxPreEmphasisPreTap.repaint();
          }
          else if (evt.getPropertyName().equals("pattern"))
          {
            // updatingGui is true here, so this selection does not call setPattern again.
            jComboBoxTestPattern.setSelectedItem(channelTx.getPattern());
          }
          else if (evt.getPropertyName().equals("reverseSerialLoopback"))
          {
          }
          else if (evt.getPropertyName().equals("preambleWord"))
          {
            jTextFieldPreambleWord.setText(Long.toString(channelTx.getPreambleWord()));
          }
          else if (evt.getPropertyName().equals("numberPreambleBeats"))
          {
            jTextFieldNumberOfPreambleBeats.setText(Integer.toString(channelTx.getNumberPreambleBeats()));
          }
          else if (evt.getPropertyName().equals("usePreamble"))
          {
            jCheckBoxUsePreambleUponStart.setSelected(channelTx.getUsePreamble());
          }
          else if (evt.getPropertyName().equals("stopped"))
          {
            // The generator controls are enabled only when a generator exists and it is stopped;
            // the status label follows the same state.
            boolean isStopped = channelTx.isStopped();
            updateRunningStatus(isStopped);
            enableGeneratorControls(hasGenerator && isStopped);
          }
        }
        catch (Exception ex)
        {
          // Failures are logged and the remaining controls keep their previous values.
          Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Cleared even after an exception, since the catch does not rethrow.
        updatingGui = false;
      }
    });

		// Started last so the first tick runs against a bound channel and a registered listener.
		startTimer();
	}
  
  /**
   * Refreshes the channel-name colour and tooltip and the PLL status row. setChannelTx, the
   * "stopped" event and each timer tick reach it through syncGeneratorSettingsWithLink or the
   * listener. The name shows red if reading the PLL lock throws, green while a generator runs, and
   * no colour when it is stopped or there is no generator.
   */
  protected void updateRunningStatus(boolean isStopped)
  {
    // Both defaults hold when there is no GXB module: the PLL is reported as not locked and the
    // channel as open.
    boolean isTxPllLocked = false;
    boolean isChannelClosed = false;

    // Retrieve PLL lock status (only available with a GXB custom module)
    if (hasGXBCustom) {
      try {
        isTxPllLocked = channelTx.is_tx_pll_locked();
      } catch (Exception e) {
        // Any failure reading the PLL lock is taken to mean the channel has closed; stopping the
        // timer ends further polling.
        isChannelClosed = true;
        if (timer != null) {
          // The null check covers a failure during setChannelTx, which runs before startTimer
          // creates the timer.
          timer.stop(); // Stop timer, the channel is treated as closed
        }
        e.printStackTrace();
      }
    }

    // Show whether the channel is closed (red)
    if (isChannelClosed == true) {
      // A closed channel disables every section, including the generator controls, whatever
      // isStopped says.
      jLabelTransmitterChannelAlias.setColor(Color.red);
      jLabelTransmitterChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_CHANNEL_CLOSED.toString());
      // Only the transceiver rows, the reconfig rows and the editable generator controls are
      // disabled here; the generator labels keep their state.
      disableTransceiverControls();
      disableReconfigControls();
      enableGeneratorControls(false);
    } else if (hasGenerator) {
      // Show whether the transmission is running (green) or not (no color)
      if (isStopped) {
        jLabelTransmitterChannelAlias.setColor(null);
        jLabelTransmitterChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_TRANSMITTER_NOT_GENERATING.toString());
      } else {
        jLabelTransmitterChannelAlias.setColor(Color.green);
        jLabelTransmitterChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_TRANSMITTER_GENERATING.toString());
      }
    } else {
      jLabelTransmitterChannelAlias.setColor(null);
      jLabelTransmitterChannelAlias.setToolTipText(TransceiverStrings.TOOLTIP_STATUS_TRANSMITTER_NO_GENERATOR.toString());
    }
    // Show whether the tx pll locked (green), unlocked (yellow) or N/A (grey)
    if ((isChannelClosed == false) && (hasGXBCustom == true)) {
      // A low-latency PHY reports no PLL state, so the row is greyed out with N/A even though the
      // module exists.
      if (gxbCustom instanceof TransceiverGXBLowLatency) {
        jLabel17.setEnabled(false);
        jLabelTxPllLocked.setOpaque(false);
        jLabelTxPllLocked.setText("N/A");
        jLabelTxPllLocked.setToolTipText("PLL status not available for low latency phy");
        jLabelTxPllLocked.setEnabled(false);
      } else if (isTxPllLocked == true) {
        // The background colour only shows because initComponents made this label opaque.
        jLabelTxPllLocked.setBackground(Color.green);
        jLabelTxPllLocked.setText("PLL locked");
      } else {
        jLabelTxPllLocked.setBackground(Color.yellow);
        jLabelTxPllLocked.setText("PLL not locked");
      }
    } else {
      // Reached when there is no GXB module or the channel is closed: opacity is turned off so no
      // stale colour remains behind the N/A.
      jLabel17.setEnabled(false);
      jLabelTxPllLocked.setOpaque(false);
      jLabelTxPllLocked.setText("N/A");
      jLabelTxPllLocked.setEnabled(false);
    }
  }
	
	/**
	 * Creates every control, sets placeholder text and fixed models, wires the listeners and lays
	 * out the form as a heading row plus Transceiver, Reconfig and Generator sections. Because it
	 * runs from the constructor, channelTx is not yet set.
	 */
	private void initComponents() {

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
		// AnimatedColorLabel is used for the channel name because updateRunningStatus calls its
		// setColor.
		jLabelTransmitterChannelAlias = new AnimatedColorLabel();
		jLabelTransceiverChannelAddress = new javax.swing.JLabel();
		jLabelReconfigChannelAddress = new javax.swing.JLabel();
		jLabelDataRate = new javax.swing.JLabel();
		jLabelPllRefclkFreq = new javax.swing.JLabel();
		jComboBoxVodControl = new javax.swing.JComboBox<Integer>();
		jComboBoxPreEmphasis1stPostTap = new javax.swing.JComboBox<Integer>();
		jComboBoxPreEmphasis2ndPostTap = new javax.swing.JComboBox<Integer>();
		jComboBoxPreEmphasisPreTap = new javax.swing.JComboBox<Integer>();
		jComboBoxPreEmphasis3rdPostTap = new javax.swing.JComboBox<Integer>();
		jComboBoxPreEmphasis4thPostTap = new javax.swing.JComboBox<Integer>();
		jComboBoxPreEmphasis5thPostTap = new javax.swing.JComboBox<Integer>();
		jComboBoxTestPattern = new javax.swing.JComboBox<DataPattern.EDataPattern>();
		jComboBoxReverseSerialLoopback = new javax.swing.JComboBox<String>();
		jTextFieldPreambleWord = new javax.swing.JTextField();
		jTextFieldNumberOfPreambleBeats = new javax.swing.JTextField();
		jCheckBoxUsePreambleUponStart = new javax.swing.JCheckBox();
		jLabelTxPllLocked = new javax.swing.JLabel();
		jLabel1.setText("Transmitter channel:");
		jLabel1_5.setText("Channel address:");
		jLabel2.setText("Channel address:");
		jLabel3.setText("Data rate:");
		jLabel4.setText("PLL refclk freq:");
		jLabel5.setText("VOD control:");
		jLabel6.setText("Pre-emphasis 1st post tap:");
		jLabel7.setText("Pre-emphasis pre-tap:");
		jLabel8.setText("Pre-emphasis 2nd post tap:");
		jLabel9.setText("Pre-emphasis 3rd post tap:");
		jLabel10.setText("Pre-emphasis 4th post tap:");
		jLabel11.setText("Pre-emphasis 5th post tap:");
		jLabel12.setText("Test pattern:");
		jLabel13.setText("Reverse serial loopback:");
		jLabel14.setText("Preamble word:");
		jLabel15.setText("Number of preable beats:");
		jLabel16.setText("Use preamble upon start:");
		jLabel17.setText("TX/CMU PLL status:");
		jLabelTransmitterChannelAlias.setText("N/A");
		jLabelTransceiverChannelAddress.setText("N/A");
		jLabelReconfigChannelAddress.setText("N/A");
		jLabelDataRate.setText("N/A");
		jLabelPllRefclkFreq.setText("N/A");
		try
		{
			// These models depend on channelTx; setChannelTx assigns them again once a channel is
			// bound, and those are the models the user sees.
			jComboBoxVodControl.setModel(new IndexComboBoxModel(channelTx.getTxVodctrlMax()));
			jComboBoxPreEmphasis1stPostTap.setModel(new IndexComboBoxModel(channelTx.getTxPreemph1tMax()));
			jComboBoxPreEmphasis2ndPostTap.setModel(new IndexComboBoxModel(channelTx.getTxPreemph2tMax()));
			jComboBoxPreEmphasisPreTap.setModel(new IndexComboBoxModel(channelTx.getTxPreemphPreTapMax()));
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		// The hidden 3rd to 5th post taps get a single-entry model, and their handlers do nothing.
		jComboBoxPreEmphasis3rdPostTap.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "0" }));
		jComboBoxPreEmphasis4thPostTap.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "0" }));
		jComboBoxPreEmphasis5thPostTap.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "0" }));
		// Every data-pattern value is offered, in enum declaration order.
		jComboBoxTestPattern.setModel(new javax.swing.DefaultComboBoxModel<DataPattern.EDataPattern>(DataPattern.EDataPattern.values()));
		// syncTransceiverSettingsWithLink hides this row, and its handler does nothing.
		jComboBoxReverseSerialLoopback.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "off", "pre-CDR", "post-CDR" }));
		jTextFieldPreambleWord.setText("N/A");
		jTextFieldNumberOfPreambleBeats.setText("N/A");
		jLabelTxPllLocked.setText("N/A");
		// Opaque so that updateRunningStatus can show the PLL state through the background colour.
		jLabelTxPllLocked.setOpaque(true);

		// Every listener below forwards to its handler only when updatingGui is false, so only
		// user actions reach the channel.
		jComboBoxVodControl.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jComboBoxVodControlActionPerformed(evt);
        }
			}
		});
		jComboBoxPreEmphasis1stPostTap.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jComboBoxPreEmphasis1stPostTapActionPerformed(evt);
        }
			}
		});
		jComboBoxPreEmphasis2ndPostTap.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jComboBoxPreEmphasis2ndPostTapActionPerformed(evt);
        }
			}
		});
		jComboBoxPreEmphasisPreTap.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
        if (!updatingGui)
        {
          jComboBoxPreEmphasisPreTapActionPerformed(evt);
        }
			}
		});
		jComboBoxPreEmphasis3rdPostTap.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jComboBoxPreEmphasis3rdPostTapActionPerformed(evt);
        }
			}
		});
		jComboBoxPreEmphasis4thPostTap.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jComboBoxPreEmphasis4thPostTapActionPerformed(evt);
        }
			}
		});
		jComboBoxPreEmphasis5thPostTap.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jComboBoxPreEmphasis5thPostTapActionPerformed(evt);
        }
			}
		});
		jComboBoxTestPattern.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jComboBoxTestPatternActionPerformed(evt);
        }
			}
		});
		jComboBoxReverseSerialLoopback.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
        if (!updatingGui)
        {
          jComboBoxReverseSerialLoopbackActionPerformed(evt);
        }
			}
		});
		// Enter commits the preamble word; the focus listener below also commits on leaving the
		// field, so the value is sent even without Enter.
		jTextFieldPreambleWord.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jTextFieldPreambleWordActionPerformed();
        }
			}
		});
		// The focus-loss commit parses and sends the field text again, even if it was already
		// committed with Enter.
		jTextFieldPreambleWord.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(java.awt.event.FocusEvent e)
      {
        if (!updatingGui)
        {
          jTextFieldPreambleWordActionPerformed();
        }
			}
		});
		jTextFieldNumberOfPreambleBeats.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
        if (!updatingGui)
        {
          jTextFieldNumberOfPreambleBeatsActionPerformed();
        }
			}
		});
		jTextFieldNumberOfPreambleBeats.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(java.awt.event.FocusEvent e)
      {
        if (!updatingGui)
        {
          jTextFieldNumberOfPreambleBeatsActionPerformed();
        }
			}
		});
		jCheckBoxUsePreambleUponStart.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        if (!updatingGui)
        {
          jCheckBoxUsePreambleUponStartActionPerformed(evt);
        }
			}
		});

		//
		// Create layout manager and add components
		//

		mainPanel.setLayout(new MigLayout("hidemode 3, wrap 2",
				"0:r[button::, shp 0]0:r[button::]0[]0", "0:r[]0:r[sg]0:r"));

		// The heading shares its full-width row with the channel name. The layout wraps every two
		// components, so each label pairs with the value or control added after it.
		addHeadingToLayout(mainPanel, jLabel1);
		addExtendedComponentToLayout(mainPanel, jLabelTransmitterChannelAlias);

		// Section separators span both columns, so they do not shift the label/control pairing.
		addSeparator(mainPanel, "Transceiver");

		addStaticTextToLayout(mainPanel, jLabel1_5);
		addExtendedComponentToLayout(mainPanel, jLabelTransceiverChannelAddress);
		addStaticTextToLayout(mainPanel, jLabel3);
		addExtendedComponentToLayout(mainPanel, jLabelDataRate);
		addStaticTextToLayout(mainPanel, jLabel4);
		addExtendedComponentToLayout(mainPanel, jLabelPllRefclkFreq);
		addStaticTextToLayout(mainPanel, jLabel17);
		addExtendedComponentToLayout(mainPanel, jLabelTxPllLocked);

		addSeparator(mainPanel, "Reconfig");

		addStaticTextToLayout(mainPanel, jLabel2);
		addExtendedComponentToLayout(mainPanel, jLabelReconfigChannelAddress);
		addStaticTextToLayout(mainPanel, jLabel5);
		addComponentToLayout(mainPanel, jComboBoxVodControl);
		addStaticTextToLayout(mainPanel, jLabel6);
		addComponentToLayout(mainPanel, jComboBoxPreEmphasis1stPostTap);
		addStaticTextToLayout(mainPanel, jLabel7);
		addComponentToLayout(mainPanel, jComboBoxPreEmphasisPreTap);
		addStaticTextToLayout(mainPanel, jLabel8);
		addComponentToLayout(mainPanel, jComboBoxPreEmphasis2ndPostTap);
		addStaticTextToLayout(mainPanel, jLabel9);
		addComponentToLayout(mainPanel, jComboBoxPreEmphasis3rdPostTap);
		addStaticTextToLayout(mainPanel, jLabel10);
		addComponentToLayout(mainPanel, jComboBoxPreEmphasis4thPostTap);
		addStaticTextToLayout(mainPanel, jLabel11);
		addComponentToLayout(mainPanel, jComboBoxPreEmphasis5thPostTap);

		addSeparator(mainPanel, "Generator");
		
		addStaticTextToLayout(mainPanel, jLabel12);
		addComponentToLayout(mainPanel, jComboBoxTestPattern);
		addStaticTextToLayout(mainPanel, jLabel13);
		addComponentToLayout(mainPanel, jComboBoxReverseSerialLoopback);
		addStaticTextToLayout(mainPanel, jLabel14);
		addComponentToLayout(mainPanel, jTextFieldPreambleWord);
		addStaticTextToLayout(mainPanel, jLabel15);
		addComponentToLayout(mainPanel, jTextFieldNumberOfPreambleBeats);
		addStaticTextToLayout(mainPanel, jLabel16);
		addComponentToLayout(mainPanel, jCheckBoxUsePreambleUponStart);
		// The preferred size is pinned to the minimum, so the scroll pane sizes its view to the
		// smallest form the layout allows.
		mainPanel.setPreferredSize(mainPanel.getMinimumSize());
		// Makes the form the scroll pane's content; without this nothing built above is shown.
		setViewportView(mainPanel);
  }
  

	/**
	 * Defaults to leading alignment, which follows the component orientation instead of a fixed
	 * left.
	 */
	private JLabel createLabel(String text)
	{
		return createLabel(text, javax.swing.SwingConstants.LEADING);
	}
	
	/**
	 * The align value is a SwingConstants horizontal alignment passed straight to the JLabel
	 * constructor.
	 */
	private JLabel createLabel(String text, int align)
	{
		JLabel label = new JLabel(text, align);
		return label;
	}
	
	/**
	 * Blue used only for the section titles created by addSeparator.
	 */
	static final java.awt.Color LABEL_COLOR = new java.awt.Color(0, 70, 213);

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
	private javax.swing.JLabel jLabelTxPllLocked;
	private javax.swing.JCheckBox jCheckBoxUsePreambleUponStart;
	private javax.swing.JComboBox jComboBoxPreEmphasis1stPostTap;
	private javax.swing.JComboBox jComboBoxPreEmphasis2ndPostTap;
	private javax.swing.JComboBox jComboBoxPreEmphasis3rdPostTap;
	private javax.swing.JComboBox jComboBoxPreEmphasis4thPostTap;
	private javax.swing.JComboBox jComboBoxPreEmphasis5thPostTap;
	private javax.swing.JComboBox jComboBoxPreEmphasisPreTap;
	private javax.swing.JComboBox jComboBoxTestPattern;
	private javax.swing.JComboBox jComboBoxReverseSerialLoopback;
	private javax.swing.JComboBox jComboBoxVodControl;
	private javax.swing.JLabel jLabelDataRate;
	private javax.swing.JLabel jLabelPllRefclkFreq;
	private javax.swing.JLabel jLabelTransceiverChannelAddress;
	private javax.swing.JLabel jLabelReconfigChannelAddress;
	/**
	 * Declared with its own type, not JLabel, so setColor is available for the running and closed
	 * status.
	 */
	private AnimatedColorLabel jLabelTransmitterChannelAlias;
	private javax.swing.JTextField jTextFieldNumberOfPreambleBeats;
	private javax.swing.JTextField jTextFieldPreambleWord;
	private javax.swing.JPanel mainPanel;

	/**
	 * Puts a section title and a horizontal rule in one cell that spans both columns. "split 2"
	 * divides the cell, and growx stretches the rule across the remaining width.
	 */
	private void addSeparator(javax.swing.JPanel panel, String text)
	{
		JLabel l = createLabel(text);
		l.setForeground(LABEL_COLOR);
		// span 2 takes a whole row, so the next label starts the following row at the first
		// column.
		panel.add(l, "gapbottom 1, span 2, split 2, aligny center");
		panel.add(new javax.swing.JSeparator(), "gapleft rel, growx");
	}

	/**
	 * Adds a bold heading label to the passed panel
	 */
	private void addHeadingToLayout(javax.swing.JPanel panel,
			javax.swing.JLabel label)
	{
		// Keeps the current size and only switches the style to bold.
		label.setFont(label.getFont().deriveFont(
				java.awt.Font.BOLD,
				label.getFont().getSize()));
		// span with split 2 lets the next component, the channel name, share this full-width row.
		panel.add(label, "wmin 0, span, split 2");
	}

	private void addStaticTextToLayout(javax.swing.JPanel panel,
			javax.swing.JLabel label)
	{
		// gap para adds paragraph-sized spacing before each label, indenting the rows under their
		// section title.
		panel.add(label, "wmin 0, gap para");
	}
	
	private void addExtendedComponentToLayout(javax.swing.JPanel panel, java.awt.Component component)
	{
		// span makes the value fill the rest of the row, which is wider than the shared size of
		// the editable controls; hmin p/2 lets its height shrink to half the preferred height.
		panel.add(component, "wmin 0, hmin p/2, span, gap para");
	}
	
	private void addComponentToLayout(javax.swing.JPanel panel, java.awt.Component component)
	{
		// sg puts all editable controls into one size group so they share one width.
		panel.add(component, "wmin 0, hmin p/2, sg, gap para");
	}

	/**
	 * Writes the selected VOD value; the cast expects the model to hold Integer items. On failure
	 * the error is logged and the combo keeps the user's choice, even though the hardware did not
	 * take it.
	 */
	private void jComboBoxVodControlActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{
			// The same pattern of select, cast, set and log follows in the three pre-emphasis
			// handlers below.
			channelTx.setTxVodctrl((Integer) jComboBoxVodControl.getSelectedItem());
		}
		catch(Exception ex)
		{
			Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private void jComboBoxPreEmphasis1stPostTapActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{
			channelTx.setTxPreemph1t((Integer)jComboBoxPreEmphasis1stPostTap.getSelectedItem());
		}
		catch(Exception ex)
		{
			Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}                                     

	private void jComboBoxPreEmphasisPreTapActionPerformed(java.awt.event.ActionEvent evt) {                                     
		try
		{
			channelTx.setTxPreemphPreTap((Integer)jComboBoxPreEmphasisPreTap.getSelectedItem());
		}
		catch(Exception ex)
		{
			Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}                                    

	private void jComboBoxPreEmphasis2ndPostTapActionPerformed(java.awt.event.ActionEvent evt) {                                     
		try
		{
			channelTx.setTxPreemph2t((Integer)jComboBoxPreEmphasis2ndPostTap.getSelectedItem());
		}
		catch(Exception ex)
		{
			Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}                                    

	/**
	 * Brackets the setPattern call with isTestPatternBeingModified, so code that reacts during
	 * that call can tell the change came from this combo.
	 */
	private void jComboBoxTestPatternActionPerformed(java.awt.event.ActionEvent evt) {
		// Set before the try and cleared after the catch, so the flag is reset whether setPattern
		// succeeds or throws.
		isTestPatternBeingModified = true;
		try
		{
			channelTx.setPattern((DataPattern.EDataPattern)jComboBoxTestPattern.getSelectedItem());
		}
		catch(Exception ex)
		{
			Logger.getLogger(ChannelTxPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Runs after the catch as well, so an exception from setPattern cannot leave the flag set.
		isTestPatternBeingModified = false;
	}

  /**
   * Intentionally empty: the loopback control is hidden, and no selection of it is sent anywhere.
   */
  private void jComboBoxReverseSerialLoopbackActionPerformed(java.awt.event.ActionEvent evt)
  {
  }

  /**
   * Commits the preamble-word field; it is called on Enter and on focus loss when updatingGui is
   * false.
   */
  private void jTextFieldPreambleWordActionPerformed()
  {
    // The text is parsed as decimal; text that is not a number makes Long.valueOf throw
    // NumberFormatException before anything reaches the channel.
    long preambleWord = Long.valueOf(jTextFieldPreambleWord.getText());
    // The accepted range is 0 to 0xFFFFFFFFFF. An out-of-range value only triggers a message
    // showing the entered and masked hex values: for example, 1099511627777 (0x10000000001) shows
    // 10000000001 and 1, and -1 shows ffffffffffffffff and ffffffffff.
    if ((preambleWord < 0) || (preambleWord > 0xFFFFFFFFFFL)) {
      Utilities.promptMsgDialogBox(new UserMsgPromptException(String.format(TransceiverMessages.getString("DataPatternGenerator.PreambleTrunc"),
              Long.toHexString(preambleWord),
              Long.toHexString(preambleWord & 0xFFFFFFFFFFL))));
    }
    // The value passed here is the parsed one, not the masked value shown in the message.
    try {
      channelTx.setPreambleWord(preambleWord);
    } catch (Exception ex) {
      Logger.getLogger(ChannelTxPanel.class.getName()).log(
              Level.SEVERE,
              null,
              ex);
    }
  }

  /**
   * Commits the preamble-beat count, clamping it to 1..255 before it is sent.
   */
  private void jTextFieldNumberOfPreambleBeatsActionPerformed()
  {
    // Parsed as decimal; text that is not a number throws NumberFormatException here, and nothing
    // is sent.
    int numberOfPreambleBeats = Integer.valueOf(jTextFieldNumberOfPreambleBeats.getText());
    // Out-of-range counts are reported and then clamped: 0 or -5 becomes 1, and 300 becomes 255,
    // while 8 passes unchanged. The field text is not rewritten.
    if (numberOfPreambleBeats < 1) {
      Utilities.promptMsgDialogBox(new UserMsgPromptException(
              TransceiverMessages.getString("DataPatternGenerator.BeatsMinErr")));
      numberOfPreambleBeats = 1;
    } else if (numberOfPreambleBeats > 255) {
      Utilities.promptMsgDialogBox(new UserMsgPromptException(
              TransceiverMessages.getString("DataPatternGenerator.BeatsMaxErr")));
      numberOfPreambleBeats = 255;
    }
    try {
      channelTx.setNumberPreambleBeats(numberOfPreambleBeats);
    } catch (Exception ex) {
      Logger.getLogger(ChannelTxPanel.class.getName()).log(
              Level.SEVERE,
              null,
              ex);
    }
  }

  /**
   * Sends the checkbox state straight to the channel; failures are only logged, and the box keeps
   * its new state.
   */
  private void jCheckBoxUsePreambleUponStartActionPerformed(java.awt.event.ActionEvent evt)
  {
    try {
      channelTx.setUsePreamble(jCheckBoxUsePreambleUponStart.isSelected());
    } catch (Exception ex) {
      Logger.getLogger(ChannelTxPanel.class.getName()).log(
              Level.SEVERE,
              null,
              ex);
    }
  }

  /**
   * The 3rd to 5th post tap handlers are empty; setChannelTx hides those controls.
   */
  private void jComboBoxPreEmphasis3rdPostTapActionPerformed(java.awt.event.ActionEvent evt)
  {
  }

  private void jComboBoxPreEmphasis4thPostTapActionPerformed(java.awt.event.ActionEvent evt)
  {
  }

  private void jComboBoxPreEmphasis5thPostTapActionPerformed(java.awt.event.ActionEvent evt)
  {
  }

  /**
   * Loads the name, the GXB address, rate and refclk, and the reconfig values from the channel. It
   * runs once, from setChannelTx, while updatingGui is true, so the selections below do not fire
   * writes.
   */
  private void syncTransceiverSettingsWithLink()
  {
    // reverse serial loopback is not supported - hide control 
    jLabel13.setVisible(false);
    // Hidden in every case, whatever the channel reports.
    jComboBoxReverseSerialLoopback.setVisible(false);
    try {
      // A single try covers every read, so the first getter that throws skips all later fields,
      // which then keep their N/A text or previous values.
      jLabelTransmitterChannelAlias.setText(channelTx.getName());
      if (hasGXBCustom) {
        // Set GXB custom related information - disable controls if illegal
        jLabelTransceiverChannelAddress.setText(Integer.toString(channelTx.getGXBChannelNumber()));
        // The data rate and refclk frequency are shown as the strings the frequency ratio manager
        // returns.
        jLabelDataRate.setText(channelTx.getFrequencyRatioManager().getDataRate());
        jLabelPllRefclkFreq.setText(channelTx.getFrequencyRatioManager().getPllRefClkFreq());
        // The valid address range is 0 to channelSize*4-1. With a channel size of 2, for example,
        // 0..7 pass, while 8 or -1 turn the address red, add a tooltip and grey out the
        // transceiver rows.
        if ((channelTx.getGXBChannelNumber() >= gxbCustom.getChannelSize() * 4)
                || (channelTx.getGXBChannelNumber() < 0)) {
          jLabelTransceiverChannelAddress.setForeground(Color.red);
          jLabelTransceiverChannelAddress.setToolTipText(
                  String.format(TransceiverMessages.getString(
                  "TransceiverGXBCustom.IllegalChannelAddr"),
                  channelTx.getLogicalChannelNumber(),
                  gxbCustom.getChannelSize()));
          // Greys out the rows but keeps going, so the reconfig values below are still loaded.
          disableTransceiverControls();
        }
      }
      // Set reconfig controller related information if available
      if (hasReconfig) {
        // The reconfig address shown is the logical channel number, not the GXB one shown above.
        jLabelReconfigChannelAddress.setText(Integer.toString(channelTx.getLogicalChannelNumber()));
        // VOD is chosen by position in the model, while the taps below are chosen by matching
        // value.
        jComboBoxVodControl.setSelectedIndex(channelTx.getTxVodctrl());
        jComboBoxPreEmphasis1stPostTap.setSelectedItem(channelTx.getTxPreemph1t());
        jComboBoxPreEmphasis2ndPostTap.setSelectedItem(channelTx.getTxPreemph2t());
        jComboBoxPreEmphasisPreTap.setSelectedItem(channelTx.getTxPreemphPreTap());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Greys out the transceiver information rows; they are labels only, so the change is visual.
   */
  private void disableTransceiverControls()
  {
    jLabel1_5.setEnabled(false);
    jLabelTransceiverChannelAddress.setEnabled(false);
    jLabel3.setEnabled(false);
    jLabelDataRate.setEnabled(false);
    jLabel4.setEnabled(false);
    jLabelPllRefclkFreq.setEnabled(false);
  }

  /**
   * Disables the reconfig address and the VOD, pre-tap, 1st and 2nd post tap combos, so the user
   * cannot send reconfig writes.
   */
  private void disableReconfigControls()
  {
    jLabel2.setEnabled(false);
    jLabelReconfigChannelAddress.setEnabled(false);
    jLabel5.setEnabled(false);
    jComboBoxVodControl.setEnabled(false);
    jLabel6.setEnabled(false);
    jComboBoxPreEmphasis1stPostTap.setEnabled(false);
    jLabel7.setEnabled(false);
    jComboBoxPreEmphasis2ndPostTap.setEnabled(false);
    jLabel8.setEnabled(false);
    jComboBoxPreEmphasisPreTap.setEnabled(false);
  }

  // Sync controls in GUI with current settings of the associated generator
  private void syncGeneratorSettingsWithLink(boolean initialize)
  {
    // Set generator related information if generator is present
    if (hasGenerator) {
      // Syncs the generator fields from the channel; it runs once with initialize true from
      // setChannelTx and on every timer tick with false. The default true means a failed isStopped
      // read is reported as stopped.
      boolean isStopped = true;
      try {
        // When the generator is running and this is a timer tick, the fields are left alone
        // because the controls are locked and show the settings in use.
        isStopped = channelTx.isStopped();
        // Only perform update if the generator is stopped or on initialization
        if (isStopped == true || initialize == true) {
          jComboBoxTestPattern.setSelectedItem(channelTx.getPattern());
          // A field that has focus is skipped, so a poll does not overwrite text the user is
          // typing.
          if (jTextFieldPreambleWord.hasFocus() == false) {
            jTextFieldPreambleWord.setText(Long.toString(channelTx.getPreambleWord()));
          }
          if (jTextFieldNumberOfPreambleBeats.hasFocus() == false) {
            jTextFieldNumberOfPreambleBeats.setText(Integer.toString(channelTx.getNumberPreambleBeats()));
          }
          jCheckBoxUsePreambleUponStart.setSelected(channelTx.getUsePreamble());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Runs even when reading the generator failed, so the PLL and closed-channel checks happen
      // on every tick.
      updateRunningStatus(isStopped);
    } else // Disable controls otherwise
    {
      // Without a generator the generator labels are greyed out as well; the hidden loopback label
      // is left as it is.
      jLabel12.setEnabled(false);
      jLabel14.setEnabled(false);
      jLabel15.setEnabled(false);
      jLabel16.setEnabled(false);
      // This disables the editable generator controls, which stay disabled because every later
      // enable requires hasGenerator.
      enableGeneratorControls(false);
      // Passing true selects the no-generator tooltip and still refreshes the PLL row.
      updateRunningStatus(true);
    }
  }

  /**
   * Changes only the four editable generator controls; their labels are handled in
   * syncGeneratorSettingsWithLink.
   */
  private void enableGeneratorControls(boolean enable)
  {
    jComboBoxTestPattern.setEnabled(enable);
    jTextFieldPreambleWord.setEnabled(enable);
    jTextFieldNumberOfPreambleBeats.setEnabled(enable);
    jCheckBoxUsePreambleUponStart.setEnabled(enable);
  }

  /**
   * Creates the two-second poll that keeps the generator and PLL status current after
   * setChannelTx.
   */
  private void startTimer()
  {
    // javax.swing.Timer fires on the event dispatch thread, so the tick can update the controls
    // directly.
    timer = new Timer(2000, new ActionListener() {
      // Sync GUI with hardware every 2000ms = 2s - only while the panel is showing

      public void actionPerformed(ActionEvent e)
      {
        // Ticks while the panel is not on screen skip all hardware reads, but the timer keeps
        // running.
        if (ChannelTxPanel.this.isShowing() == true) {
          // Raised around the sync so any control changed by the poll does not write its value
          // back.
          updatingGui = true;
          syncGeneratorSettingsWithLink(false);
          updatingGui = false;
        }
      }
    });
    // Runs until updateRunningStatus stops it after a failed PLL read.
    timer.start();
  }

  /**
   * Reports whether the test-pattern combo is in the middle of writing a pattern to the channel.
   */
  public boolean isTestPatternBeingModified()
  {
    return isTestPatternBeingModified;
  }
}
