/*
 * Computes a live data rate and PLL reference clock frequency for one transceiver from a ratio
 * measured by the provider and the management clock settings. It shows them in Swing labels and
 * tooltips, falling back to the design values when no measurement is available. The constructor
 * fetches the GXB custom object. When it gets one, it copies its management clock state, computes
 * the values and listens for "customManagementClockRate", which re-copies the state and
 * recomputes. Each refresh fires "frequencyRatio" to this object's own listeners, so a view can
 * then call refreshControls. configure lets the user pick the default or a custom management clock
 * in a dialog and writes the edited state back to the GXB object.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public class FrequencyRatioManager implements PropertyChangeListener {

	/**
	 * Label and markup fragments used to build the display strings and the two-row tooltip tables
	 * below.
	 */
	static String SPECIFIED_TEXT = "Specified in design: ";
	static String CALCULATED_TEXT = "Calculated from device: ";
	static String HTML_BEGIN_TEXT = "<html>";
	static String HTML_END_TEXT = "</html>";
	static String TABLE_BEGIN_TEXT = "<table>";
	static String TABLE_END_TEXT = "</table>";
	static String ROW_BEGIN_TEXT = "<tr>";
	static String ROW_END_TEXT = "</tr>";
	static String DATA_BEGIN_TEXT = "<td>";
	static String DATA_END_TEXT = "</td>";
	static String NEWLINE_TEXT = "<br>";
	static String SPACE_TEXT = " ";
	static String MBPS_TEXT = "Mbps";
	static String MANAGEMENT_CLOCK_LABEL_TEXT = "Management clock: ";
	static String DIALOG_TITLE = "Specify Management Clock";
	static String DEFAULT_CLOCK_TEXT = "100";
	static String DEFAULT_RADIO_TEXT = "Default:";
	static String CUSTOM_RADIO_TEXT = "Custom:";
	static String NA_TEXT = "N/A";

	private IFrequencyRatioProvider frequencyRatioProvider;
	private ITransceiverGXBCustom gxbCustom;
	/**
	 * Null means there is no device-derived value, and the getters then show the design value from
	 * state instead.
	 */
	private Double calculatedDataRate = null;
	private Double calculatedPllFreq = null;
	/**
	 * Carries the "frequencyRatio" event that refresh fires to listeners added through
	 * addPropertyChangeListener.
	 */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this); 
	/**
	 * Local copy of the GXB management clock settings: propertyChange replaces it with a fresh
	 * copy, while configure edits it in place before pushing it back.
	 */
	private ManagementClockState state;
	
	FrequencyRatioManager(IFrequencyRatioProvider f) {
		frequencyRatioProvider = f;
		
		// Any failure to get the GXB object counts as absent, and every display getter then
		// returns N/A (or 0.0 for the numeric data rate).
		try { gxbCustom = f.getGXBCustom(); } catch (Exception e) { gxbCustom = null; }
		if(gxbCustom != null) {
			// The state must exist before refresh, because refresh reads the clock, serialization
			// factor, data rate and PLL frequency from it.
			state = new ManagementClockState(gxbCustom.getManagementClockState());
			refresh();
			// Registered only after the first refresh, so later device-side changes to the clock
			// rate recompute through propertyChange.
			gxbCustom.addPropertyChangeListener(this);
		} else {
			state = new ManagementClockState();
		}
	}
	
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }
	
	public void refresh() {
		try {
			double calculatedRatio = frequencyRatioProvider.calculateRatio();
			// Example: management clock 100, ratio 0.5 and serialization factor 20 give a
			// calculated data rate of 100 * 0.5 * 20 = 1000.
			calculatedDataRate = state.getManagementClock() * calculatedRatio * state.getSerializationFactor();
			// Scales the design PLL frequency by the same factor as the data rate. Example:
			// calculated 1000, design rate 2000 and design PLL 125 give 1000 / 2000 * 125 = 62.5.
			// A design rate of zero yields infinity or NaN in double arithmetic rather than an
			// exception.
			calculatedPllFreq = (calculatedDataRate / state.getDataRate()) * state.getPllFreq();
		} catch (Exception e) {
			calculatedDataRate = null;
			calculatedPllFreq = null;
		}
        // The old and new values always differ, so PropertyChangeSupport never suppresses the
        // event and listeners hear about every refresh.
        pcs.firePropertyChange("frequencyRatio",true,false);
	}
	
	public String getPllRefClkFreq() {
		if(gxbCustom == null) {
			return NA_TEXT;
		}
		// Uses the calculated value when present, else the design value; the unit comes from
		// EClockUnit.MHZ_UNIT.
		double f = calculatedPllFreq != null ? calculatedPllFreq : state.getPllFreq();
		return Utility.formatDouble(f) + SPACE_TEXT + EClockUnit.MHZ_UNIT;
	}
	
	public String getDataRate() {
		if(gxbCustom == null) {
			return NA_TEXT;
		}
		return Utility.formatDouble(getDataRateValue()) + SPACE_TEXT + MBPS_TEXT;
	}
	
	/**
	 * Numeric form of getDataRate, with the same fallback; returns 0.0 when there is no GXB
	 * object.
	 */
	public double getDataRateValue() {
		if(gxbCustom == null) {
			return 0.0;
		}
		double d = calculatedDataRate != null ? calculatedDataRate : state.getDataRate();
		return d;
	}
	
	private String getPllRefClkFreqTooltipText() {
		if(gxbCustom == null) {
			return NA_TEXT;
		}
		String returnValue;
		// With a calculated value, the tooltip is a two-row HTML table of the design and
		// calculated numbers; otherwise it is the design number alone.
		if(calculatedPllFreq!=null) {
			returnValue = createHtmlTable(SPECIFIED_TEXT,String.valueOf(state.getPllFreq()),CALCULATED_TEXT,String.valueOf(calculatedPllFreq));
		} else {
			returnValue = String.valueOf(state.getPllFreq());
		}
		return returnValue;
	}
	
	private String getDataRateTooltipText() {
		if(gxbCustom == null) {
			return NA_TEXT;
		}
		String returnValue;
		if(calculatedDataRate!=null) {
			returnValue = createHtmlTable(SPECIFIED_TEXT,String.valueOf(state.getDataRate()),CALCULATED_TEXT,String.valueOf(calculatedDataRate));
		} else {
			returnValue = String.valueOf(state.getDataRate());
		}
		return returnValue;
	}
	
	/**
	 * Builds <html><table> with two rows of two cells. The leading <html> makes Swing render the
	 * tooltip as HTML, and the cell texts are inserted without escaping.
	 */
	private static String createHtmlTable(
			String row1Column1,
			String row1Column2,
			String row2Column1,
			String row2Column2) {
		String returnValue = HTML_BEGIN_TEXT;
		returnValue += TABLE_BEGIN_TEXT;
		returnValue += ROW_BEGIN_TEXT;
		returnValue += DATA_BEGIN_TEXT;
		returnValue += row1Column1;
		returnValue += DATA_END_TEXT;
		returnValue += DATA_BEGIN_TEXT;
		returnValue += row1Column2;
		returnValue += DATA_END_TEXT;
		returnValue += ROW_END_TEXT;
		returnValue += ROW_BEGIN_TEXT;
		returnValue += DATA_BEGIN_TEXT;
		returnValue += row2Column1;
		returnValue += DATA_END_TEXT;
		returnValue += DATA_BEGIN_TEXT;
		returnValue += row2Column2;
		returnValue += DATA_END_TEXT;
		returnValue += ROW_END_TEXT;
		returnValue += TABLE_END_TEXT;
		returnValue += HTML_END_TEXT;
		return returnValue;
	}

	/**
	 * refresh sets both values or clears both, so in practice this tracks whether the last refresh
	 * succeeded.
	 */
	public boolean hasFrequencyRatio() {
		return calculatedPllFreq != null && calculatedDataRate != null;
	}
	
	/**
	 * Shows a modal OK/Cancel dialog for choosing the default management clock or a custom value
	 * with a unit, and saves the choice only on OK.
	 */
	public void configure() {
		//create our custom panel
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("nogrid, fillx"));
		
		JRadioButton defaultRadio = new JRadioButton(DEFAULT_RADIO_TEXT);
		// "sgy" puts the rows' components in one vertical size group so the radio, label, field
		// and combo share a height.
		panel.add(defaultRadio, "sgy");
		final JLabel defaultClockLabel = new JLabel(state.getDefaultManagementClock());
		panel.add(defaultClockLabel, "wrap, sgy, wmin button, growx");
		
		JRadioButton customRadio = new JRadioButton(CUSTOM_RADIO_TEXT);
		panel.add(customRadio, "sgy");
		
		final JTextField edit = new JTextField(state.getCustomManagementClock());
		panel.add(edit, "sgy, wmin button, growx");
		
		final JComboBox combo = new JComboBox(EClockUnit.values());
		// The unit is selected before the item listener is added, so this initial selection does
		// not convert the field's text.
		combo.setSelectedItem(state.getCustomManagementClockUnit());
		panel.add(combo, "sgy, wrap, growx 0");
		
		final ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(defaultRadio);
		buttonGroup.add(customRadio);
		
		defaultRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				defaultClockLabel.setEnabled(true);
				edit.setEnabled(false);
				combo.setEnabled(false);
			}
		});
		
		customRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				defaultClockLabel.setEnabled(false);
				edit.setEnabled(true);
				combo.setEnabled(true);
			}
		});
		
		combo.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A selection change also fires a DESELECTED event for the old item; reacting only
				// to SELECTED converts the text once per change.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					((EClockUnit)combo.getSelectedItem()).convert(edit);
				}				
			}
		});
		
		// doClick, unlike setSelected, runs the action listeners, so the enabled state of the
		// label, field and combo matches the stored choice before the dialog opens.
		if(state.isDefault()) {
			defaultRadio.doClick();
		} else {
			customRadio.doClick();
		}
		
		// A null parent places the dialog independently of any frame, and the call blocks until
		// the user closes it.
		int selection = JOptionPane.showConfirmDialog(null, panel, DIALOG_TITLE, JOptionPane.OK_CANCEL_OPTION);
		// Cancel or closing the window leaves state and the GXB object untouched.
		if(selection == JOptionPane.OK_OPTION) {
			state.setCustomManagementClock(edit.getText(), (EClockUnit)combo.getSelectedItem(), defaultRadio.isSelected());
			gxbCustom.setManagementClockState(state);
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Other property names are ignored; this one triggers a fresh copy of the state and a
		// recompute.
		if(evt.getPropertyName().equals("customManagementClockRate")) {
			state = new ManagementClockState(gxbCustom.getManagementClockState());
			refresh();
		}		
	}
	
	/**
	 * Disables the button and overlays a 0–10 progress bar on the label. A 50 ms timer adds one
	 * per tick, and on the tick that finds the maximum it removes the bar, re-enables the button
	 * and stops itself, about eleven ticks or 550 ms in all.
	 */
	private static void doProgressAnimation(final JLabel label, final JButton button) {
		button.setEnabled(false);
		final JProgressBar progress = new JProgressBar(0, 10);
		label.setLayout(new MigLayout("fill, insets 0"));
		label.add(progress, "grow");
		label.revalidate();
		label.repaint();
		final Timer timer = new Timer(50, null);
		timer.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				int value = progress.getValue();
				if(value == progress.getMaximum()) {
					label.remove(progress);
					// Restores the label to no layout manager once the bar is gone.
					label.setLayout(null);
					label.revalidate();
					label.repaint();
					button.setEnabled(true);
					timer.stop();
				} else {
					progress.setValue(progress.getValue()+1);
				}				
			}
		});
		timer.start();		
	}

	/**
	 * Sets both labels' text and tooltips from the current values. It animates each label with its
	 * button when a calculated ratio exists, otherwise it hides both buttons; nothing here shows
	 * them again.
	 */
	public void refreshControls(JLabel jLabelDataRate, JLabel jLabelPllRefclkFreq,
			JButton jButtonDataRateRefresh,
			JButton jButtonPllRefclkFreqConfigure) {		
		jLabelDataRate.setText(getDataRate());
		jLabelPllRefclkFreq.setText(getPllRefClkFreq());
		jLabelDataRate.setToolTipText(getDataRateTooltipText());
		jLabelPllRefclkFreq.setToolTipText(getPllRefClkFreqTooltipText());
		if(hasFrequencyRatio()) {
			doProgressAnimation(jLabelDataRate, jButtonDataRateRefresh);
			doProgressAnimation(jLabelPllRefclkFreq, jButtonPllRefclkFreqConfigure);
		} else {
			jButtonDataRateRefresh.setVisible(false);
			jButtonPllRefclkFreqConfigure.setVisible(false);
		}
	}	
}
