/*
 * A titled panel for one section, with a combo box for choosing a memory device and a text field
 * for a hexadecimal start offset. Callers fill the combo with clearMemoryDevices and
 * setMemoryDevices, then choose the selection with setMemoryDevice or setDefaultMemoryDevice.
 * Every edit of the offset text and every item state change in the combo is passed on to each
 * registered SectionListener, with the panel itself as the argument. setEnabled and setToolTipText
 * also pass their values to the combo and the text field.
 */
package monitor.architecture.nios2.ui;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class SectionConfigPnl extends JPanel {
	JComboBox cbMemoryDevice;
	JLabel lblMemoryDevice;
	JLabel lblStartOffset;
	JTextField txtStartOffset;
	/**
	 * Registered listeners in order of registration; addSectionListener keeps out duplicates by
	 * equals.
	 */
	private List<SectionListener> sectionListeners;

	/** Creates new form SectionConfigPnl */
	public SectionConfigPnl() {
		initComponents();
		// The list is created after initComponents, which is possible because the combo is still
		// empty and fires no item events until items are added.
		sectionListeners = new Vector<SectionListener>();

		// The document listener is attached after initComponents has set the text to 0, so that
		// first text is not reported. A later setStartOffset usually reports twice, once for
		// removing the old text and once for inserting the new.
		txtStartOffset.getDocument().addDocumentListener(
				new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
						notifyMemoryOffsetChangedEvent();
					}

					public void removeUpdate(DocumentEvent e) {
						notifyMemoryOffsetChangedEvent();
					}

					public void insertUpdate(DocumentEvent e) {
						notifyMemoryOffsetChangedEvent();
					}
				});
	}

	public void setSectionName(String sectionName) {
		// initComponents installed a TitledBorder, which makes this cast succeed; for example
		// "text" becomes the title "text section".
		TitledBorder border = (TitledBorder) getBorder();
		border.setTitle(sectionName + " section");
	}

	public void clearMemoryDevices() {
		// Removing the items can fire item events, and each event reaches the section listeners.
		cbMemoryDevice.removeAllItems();
	}

	/**
	 * Items are appended after the existing ones, so callers clear the combo first to replace the
	 * list.
	 */
	public void setMemoryDevices(List<?> memoryDevices) {
		Iterator<?> iter = memoryDevices.iterator();
		while (iter.hasNext()) {
			cbMemoryDevice.addItem(iter.next());
		}
	}

	public void setMemoryDevice(Object memoryDevice) {
		// For a non-editable combo, an object that is not in the list leaves the selection
		// unchanged. With null, index 0 is selected, which needs at least one item in the combo.
		if (memoryDevice != null)
			cbMemoryDevice.setSelectedItem(memoryDevice);
		else
			cbMemoryDevice.setSelectedIndex(0);
	}

	public void setDefaultMemoryDevice(String defaultMemoryDevice) {

		int numberItems = cbMemoryDevice.getItemCount();
		for (int i = 0; i < numberItems; i++) {
			String currentMemory = cbMemoryDevice.getItemAt(i).toString()
					.toLowerCase();
			// A default name of two or more characters is matched, ignoring case, as a prefix of
			// each item's toString. A null name, or one of fewer than two characters, falls back
			// to the prefix onchip_mem. For example, SDRAM selects the item sdram_0. The first
			// match wins, and if no item matches the selection stays unchanged.
			if (defaultMemoryDevice != null && defaultMemoryDevice.length() > 1) {
				if (currentMemory.startsWith(defaultMemoryDevice.toLowerCase())) {
					cbMemoryDevice.setSelectedIndex(i);
					return;
				}
			} else {
				if (currentMemory.startsWith("onchip_mem")) {
					cbMemoryDevice.setSelectedIndex(i);
					return;
				}
			}
		}

	}

	/**
	 * Returns the selected memory device
	 * 
	 * @return The selected memory device
	 */
	public Object getMemoryDevice() {
		return cbMemoryDevice.getSelectedItem();
	}

	public void setStartOffset(String startOffset) {
		txtStartOffset.setText(startOffset);
	}

	public String getStartOffset() {
		return txtStartOffset.getText();
	}

	/**
	 * Sets whether or not this component is enabled.
	 */
	public void setEnabled(boolean enabled) {
		// The labels are not disabled; only the panel and its two input components change.
		super.setEnabled(enabled);
		cbMemoryDevice.setEnabled(enabled);
		txtStartOffset.setEnabled(enabled);
	}

	/**
	 * Sets the tool tip text.
	 * 
	 * @param text
	 *            New tool tip text
	 */
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		cbMemoryDevice.setToolTipText(text);
		txtStartOffset.setToolTipText(text);
	}

	public void setOffsetTextColor(Color color) {
		txtStartOffset.setForeground(color);
	}

	public void addSectionListener(SectionListener sectionListener) {
		// An instance that is already in the list is not added again.
		if (!sectionListeners.contains(sectionListener))
			sectionListeners.add(sectionListener);
	}

	private void notifyMemoryOffsetChangedEvent() {
		Iterator<SectionListener> iter = sectionListeners.iterator();
		while (iter.hasNext()) {
			SectionListener sectionListener = iter.next();
			sectionListener.onSectionStartOffsetChanged(this);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		lblMemoryDevice = new JLabel();
		cbMemoryDevice = new JComboBox();
		lblStartOffset = new JLabel();
		// The offset field is given its starting text of 0 below, before any document listener is
		// attached.
		txtStartOffset = new NumericalTextField(16, false);

		setBorder(BorderFactory
				.createTitledBorder("<section name> section"));
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent evt) {
				formFocusGained(evt);
			}
		});

		lblMemoryDevice.setText("Memory device:");

		// Item events go to cbMemoryDeviceItemStateChanged, which passes them on to the section
		// listeners.
		cbMemoryDevice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				cbMemoryDeviceItemStateChanged(evt);
			}
		});

		lblStartOffset.setText("Start offset in device (hex):");

		txtStartOffset.setText("0");

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// Both input components start at a preferred width of 146 and can grow without limit, so
		// they take up the panel's extra width.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(lblStartOffset)
								.add(lblMemoryDevice)).addPreferredGap(
						LayoutStyle.RELATED).add(
						layout.createParallelGroup(GroupLayout.LEADING).add(txtStartOffset,
								GroupLayout.DEFAULT_SIZE, 146,
								Short.MAX_VALUE).add(cbMemoryDevice, 0, 146,
								Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout.createSequentialGroup().add(
						layout.createParallelGroup(
								GroupLayout.BASELINE).add(lblMemoryDevice)
								.add(cbMemoryDevice,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED).add(
								layout.createParallelGroup(
										GroupLayout.BASELINE)
										.add(lblStartOffset).add(
												txtStartOffset,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addContainerGap(GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)));
	}

	private void cbMemoryDeviceItemStateChanged(ItemEvent evt) {
		// JComboBox sends one item event when the old item is deselected and another when the new
		// one is selected, so a single change can notify each listener twice.
		Iterator<SectionListener> iter = sectionListeners.iterator();
		while (iter.hasNext()) {
			SectionListener sectionListener = iter.next();
			sectionListener.onSectionMemoryDeviceChanged(this);
		}
	}

	private void formFocusGained(FocusEvent evt) {
		// Focus given to the panel is passed on to the offset field.
		txtStartOffset.requestFocus();
	}
}
