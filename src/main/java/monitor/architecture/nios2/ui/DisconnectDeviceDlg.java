/*
 * A dialog that stops an external process that is already running and logs the rest of its output.
 * The constructor builds and packs the layout, centres the dialog over its parent and shows it at
 * once. The dialog's close control is disabled, so the Disconnect button is the only way to
 * dismiss it. The button's handler sends the letter q to the process's standard input, copies
 * every remaining line of its standard output into the Logger, and then disposes the dialog.
 */
package monitor.architecture.nios2.ui;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

import monitor.Logger;
import monitor.project.Nios2;

public class DisconnectDeviceDlg extends JDialog {

	private JButton btnDisconnect;
	private JLabel lblDisconnect;
	private JLabel lblDisconnect1;
	private JLabel lblDisconnect2;
	private JLabel jLabel1;
	private Nios2 nios2;
	/**
	 * The process supplied by the caller; its input stream receives the quit command and its
	 * output stream is drained into the log.
	 */
	private Process curProcess;

	/** Creates new form DisconnectDeviceDlg */
	public DisconnectDeviceDlg(Frame parent, boolean modal,
			Nios2 nios2, Process curProcess) {
		super(parent, modal);
		this.nios2 = nios2;
		this.curProcess = curProcess;

		initComponents();

		// initComponents has already called pack, so getBounds returns the packed size; for a
		// parent at x=100 with width 800 and a dialog 400 wide, x = (800-400)/2+100 = 300.
		Rectangle parentRect = parent.getBounds();
		Rectangle thisRect = this.getBounds();
		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
		this.setBounds(thisRect);
		// For a modal dialog, setVisible(true) blocks until the dialog is disposed, so the
		// constructor only returns after Disconnect has been handled.
		setVisible(true);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		btnDisconnect = new JButton();
		lblDisconnect = new JLabel();
		jLabel1 = new JLabel();
		lblDisconnect1 = new JLabel();
		lblDisconnect2 = new JLabel();

		// With DO_NOTHING_ON_CLOSE the window's close control has no effect; the button handler is
		// the only path to dispose.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("OpenCore Plus Status");
		setIconImage(null);

		btnDisconnect.setText("Disconnect");
		btnDisconnect
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnDisconnectActionPerformed(evt);
					}
				});

		lblDisconnect
				.setText("OpenCore Plus feature that will not work after the hardware evaluation time expires.");

		jLabel1
				.setText("The current system file contains one or more time-limited megafunctions that support the");

		lblDisconnect1.setText("Time remaining: unlimited");

		lblDisconnect2
				.setText("Click Disconnect to stop using OpenCore Plus IP.");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The time label and the button get fixed leading gaps of 162 and 181 pixels, so their
		// positions do not follow changes to the label texts.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addGroup(
																				layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								jLabel1)
																						.addComponent(
																								lblDisconnect)
																						.addComponent(
																								lblDisconnect2)))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGap(
																				162,
																				162,
																				162)
																		.addComponent(
																				lblDisconnect1))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGap(
																				181,
																				181,
																				181)
																		.addComponent(
																				btnDisconnect)))
										.addContainerGap(-1, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addComponent(jLabel1).addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblDisconnect).addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblDisconnect2).addGap(18, 18, 18)
						.addComponent(lblDisconnect1).addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnDisconnect).addContainerGap(-1, Short.MAX_VALUE)));

		pack();
	}

	private void btnDisconnectActionPerformed(ActionEvent evt) {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(curProcess
				.getOutputStream()));
		// println adds its own line separator after the one appended here, so the process receives
		// q followed by two line breaks.
		out.println("q" + System.getProperty("line.separator"));
		out.flush();
		Logger.info("Info: Stopped using OpenCore Plus IP.");
		String s = null;

		// log any remaining output of the process
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(
				curProcess.getInputStream()));

		try {
			// readLine blocks until the process writes a line or closes its output stream, so this
			// loop, and the click handler that runs it, ends only when the process's output
			// reaches end of stream.
			while ((s = stdInput.readLine()) != null) {
				Logger.info(s);
			}
		} catch (IOException e) {
			Logger.error("Error disconnecting: (" + e + ")");
		}
		// dispose runs after the drain loop, whether it ends normally or with an IOException.
		dispose();
	}
}
