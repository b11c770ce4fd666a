/*
 * A dialog that downloads the hardware programming (SOF) file named in the project's system
 * configuration, or opens the project settings dialog so a different file can be chosen. updateUI
 * reads the configured file name and sets the text field and button states from it. It runs once
 * at construction and again after the settings dialog closes. The constructor centres the dialog
 * over its parent, uses the packed size as the minimum size, and fixes the height through a resize
 * listener. Callers must call showDialog to display it.
 */
package monitor.architecture.nios2.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import monitor.Globals;
import monitor.project.Nios2;
import monitor.ui.EventNames;

public class DownloadSystemDlg extends JDialog {

	private JButton btnClose;
	private JButton btnDownload;
	private JButton btnSOF;
	private JLabel lblSOF;
	private JPanel pnlSOF;
	private JTextField txtSOF;
	/**
	 * Kept as the owner frame for the project settings dialog opened by btnSOF.
	 */
	private Frame myParent;
	private Nios2 nios2;

	/** Creates new form DownloadSystemDlg */
	public DownloadSystemDlg(Frame parent, boolean modal, Nios2 nios2) {
		super(parent, modal);
		myParent = parent;
		this.nios2 = nios2;
		initComponents();

		// The dialog is centred from its packed size, e.g. parent x=0 width 1000 and dialog width
		// 500 gives x = (1000-500)/2 = 250.
		Rectangle parentRect = parent.getBounds();
		Rectangle thisRect = this.getBounds();
		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
		this.setBounds(thisRect);
		// The packed size becomes the minimum, and the resize listener below enforces it.
		setMinimumSize(thisRect.getSize());
		// On every resize the width is raised to at least the minimum and the height is always
		// reset to the minimum. For example, with a minimum of 450x200, a drag to 300x500 becomes
		// 450x200, so the dialog can only grow wider.
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(
					ComponentEvent componentEvent) {
				Dimension newSize = componentEvent.getComponent().getSize();
				Dimension minSize = componentEvent.getComponent()
						.getMinimumSize();
				if (newSize.width < minSize.width)
					newSize.width = minSize.width;
				newSize.height = minSize.height;
				componentEvent.getComponent().setSize(newSize);
			}
		});
		// updateUI needs the components that initComponents has created, so it must run after
		// initComponents.
		updateUI();
	}

	/** Shows the dialog */
	public void showDialog() {
		this.setVisible(true);
	}

	/**
	 * A null or empty configured name switches the field to a red placeholder message and disables
	 * Download. A non-empty name is shown in black and enables it.
	 */
	private void updateUI() {
		String sofFileName = nios2.getSystemConfig().getSOFFileName();
		if (sofFileName != null && sofFileName.length() > 0) {
			txtSOF.setForeground(Color.BLACK);
			txtSOF.setText(sofFileName);
			btnSOF.setText("Specify Different File...");
			btnSOF.setMnemonic('S');
			btnDownload.setEnabled(true);
		} else {
			txtSOF.setForeground(Color.RED);
			txtSOF.setText("No SOF file specified!");
			btnSOF.setText("Specify File...");
			btnSOF.setMnemonic('S');
			btnDownload.setEnabled(false);
		}
		// The file button is enabled only when the system config has no sample system title.
		btnSOF.setEnabled(nios2.getSystemConfig().getSampleSystemTitle() == null);
		// Putting the caret at the end of the text scrolls a long path so that its file name end
		// is visible.
		txtSOF.setCaretPosition(txtSOF.getText().length());
	}

	private void initComponents() {
		btnClose = new JButton();
		pnlSOF = new JPanel();
		lblSOF = new JLabel();
		txtSOF = new JTextField();
		btnSOF = new JButton();
		btnDownload = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Download System");
		btnClose.setMnemonic('C');
		btnClose.setText("Close");
		btnClose
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnCloseActionPerformed(evt);
					}
				});

		pnlSOF.setBorder(BorderFactory.createEtchedBorder());
		lblSOF
				.setText("Download the following hardware programming (SOF) file:");

		txtSOF.setEditable(false);

		btnSOF.setText("Specify File...");
		btnSOF
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnSOFActionPerformed(evt);
					}
				});

		btnDownload.setMnemonic('D');
		btnDownload.setText("Download");
		btnDownload
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnDownloadActionPerformed(evt);
					}
				});

		GroupLayout pnlSOFLayout = new GroupLayout(pnlSOF);
		pnlSOF.setLayout(pnlSOFLayout);
		// The text field's preferred width is 332 with no maximum, so it takes up any extra width
		// when the dialog is widened.
		pnlSOFLayout
				.setHorizontalGroup(pnlSOFLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								pnlSOFLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												pnlSOFLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																txtSOF,
																GroupLayout.DEFAULT_SIZE,
																332,
																Short.MAX_VALUE)
														.addGroup(
																pnlSOFLayout
																		.createSequentialGroup()
																		.addComponent(
																				btnSOF)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnDownload))
														.addComponent(lblSOF))
										.addContainerGap()));

		// Links the two buttons so both get the width of the wider one.
		pnlSOFLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] { btnDownload, btnSOF });

		pnlSOFLayout
				.setVerticalGroup(pnlSOFLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								pnlSOFLayout
										.createSequentialGroup()
										.addGap(8, 8, 8).addComponent(lblSOF)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												txtSOF,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												pnlSOFLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(btnSOF)
														.addComponent(
																btnDownload))
										.addContainerGap(-1,
												Short.MAX_VALUE)));

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(
												pnlSOF,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(-1, Short.MAX_VALUE))
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								layout
										.createSequentialGroup()
										.addContainerGap(307, Short.MAX_VALUE)
										.addComponent(btnClose)
										.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(pnlSOF, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(btnClose).addContainerGap()));

		pack();
	}

	private void btnDownloadActionPerformed(ActionEvent evt) {
		// The name is read from the text field. When Download is enabled, updateUI has filled the
		// field with the configured file name.
		String SOFFileName = txtSOF.getText();
		if (SOFFileName == null || SOFFileName.length() < 1) {
			JOptionPane.showMessageDialog(
					this,
					"No hardware programming (SOF) file is defined for this system.",
					"Download System - Error", JOptionPane.ERROR_MESSAGE);
		} else {
			// The cable check runs before the cursor is changed, so the early return leaves the
			// cursor as it was.
			if (!nios2.checkCable()) {
				JOptionPane
				.showMessageDialog(
						this,
						"Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.",
						"Download System - Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The current cursor is saved so it can be restored after the blocking download call,
			// in both the success and the failure case.
			Cursor curCursor = getCursor();
			setCursor(Globals.gUIManager.getWaitCursor());
			// The file name and the literal "jtag" are passed straight to the nios2 object, which
			// reports success as a boolean.
			if (nios2.downloadSOFFile(SOFFileName, "jtag")) {
				// On success the dialog is disposed before the success message is shown, so the
				// message appears after the dialog has closed.
				dispose();
				JOptionPane
						.showMessageDialog(this,
								"The system has been successfully downloaded onto the board!",
								"Download System - Success",
								JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane
						.showMessageDialog(
								this,
								"Error: the system could not be successfully downloaded onto the board!\nCheck the Info & Errors Window in the Monitor Program for more information.",
								"Download System - Error",
								JOptionPane.ERROR_MESSAGE);
			}
			setCursor(curCursor);
		}
	}

	private void btnCloseActionPerformed(ActionEvent evt) {
		dispose();
	}

	private void btnSOFActionPerformed(ActionEvent evt) {
		// Opens the project settings dialog as a modal dialog, passing EVENT_CONFIG_SYSTEM;
		// showDialog returns the button the user chose.
		ProjectSettingsDlg dialog = new ProjectSettingsDlg(myParent, true,
				nios2, EventNames.EVENT_CONFIG_SYSTEM);
		if (dialog.showDialog() == ProjectSettingsDlg.DlgAction.OK) {
			// The session is cleared only when the user pressed OK and the nios2 object reports
			// that the configuration changed.
			if (nios2.hasConfigChanged())
				nios2.clearSession();
		}
		// The fields are refreshed after the settings dialog closes, whether it returned OK or
		// not.
		updateUI();
	}

}
