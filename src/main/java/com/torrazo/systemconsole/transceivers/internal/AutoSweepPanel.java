/*
 * Builds a Swing grid for an automatic sweep: each transmitter and receiver setting gets a row
 * where the user bounds its range and sees its current and best values, followed by bit-error
 * results and a progress bar. Every row registers a refresher closure in a shared list, and
 * refresh replays them all from the controller's state. The constructor builds all rows, refreshes
 * once and only then subscribes as an observer, so any notification finds the refresher list
 * complete.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap.ETransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap.ETransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap.ETransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap.ETransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap.ETransceiverDfe5thTap;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Sweep ranges and results of the classic auto sweep view: for each control a minimum and maximum
 * box, its current and best value; then the result counters and the progress. Selections go to the
 * controller, and every controller notification reloads the panel.
 */
class AutoSweepPanel extends JPanel implements Observer {
	/**
	 * Sentinel for "no value": a getter returning Integer.MIN_VALUE is shown as the NA text by
	 * text(), exactly like null.
	 */
	private static final int NA = Integer.MIN_VALUE;

	/**
	 * Like a Consumer, but it may throw checked exceptions, which lets the controller setters be
	 * used as lambdas inside ComboBoxCallback.call.
	 */
	private interface Setter {
		void set(Object value) throws Exception;
	}

	private final AutoSweepControllerPMAAnalog asc;
	private final GuiUpdater guiUpdater = new GuiUpdater();
	private final List<Runnable> refreshers = new ArrayList<Runnable>();
	private final JProgressBar progressBar = new JProgressBar();
	private final JLabel progressLabel = new JLabel();

	AutoSweepPanel(AutoSweepControllerPMAAnalog controller) {
		asc = controller;
		setLayout(new MigLayout("", "[][grow, fill][grow, fill][right][right]"));
		add(new JLabel("Control"));
		add(new JLabel("Minimum"));
		add(new JLabel("Maximum"));
		add(new JLabel("Current"));
		add(new JLabel("Best"), "wrap");

		// These flags decide whether each group of rows offers real choices; when a group is
		// missing, its maxima stay 0 and getTransmitter or getReceiver is never called.
		boolean tx = asc.hasTransmitterReconfig();
		boolean rx = asc.hasReceiverReconfig();
		boolean dfe = asc.hasReceiverReconfigDFE();
		int vodMax = tx ? asc.getTransmitter().getTxVodctrlMax() : 0;
		int preTapMax = tx ? asc.getTransmitter().getTxPreemphPreTapMax() : 0;
		int post1Max = tx ? asc.getTransmitter().getTxPreemph1tMax() : 0;
		int post2Max = tx ? asc.getTransmitter().getTxPreemph2tMax() : 0;
		int dcGainMax = rx ? asc.getReceiver().getRxDCGainMax() : 0;
		int eqMax = rx ? asc.getReceiver().getRxEqctrlMax() : 0;

		// Ranges are inclusive: VOD, 1st post-tap, DC gain and equalization run from 0 to their
		// maximum, while pre-tap and 2nd post-tap are symmetric, so a maximum of 3 gives the seven
		// items -3 to 3.
		addRow("VOD control", tx, range(0, vodMax), v -> asc.setVodCtrlMin((Integer) v), v -> asc.setVodCtrlMax((Integer) v),
				asc::getVodCtrlMin, asc::getVodCtrlMax, asc::getVodCtrlCurrent, asc::getVodCtrlBest);
		addRow("Pre-emphasis pre-tap", tx, range(-preTapMax, preTapMax), v -> asc.setPreEmphPreTapMin((Integer) v),
				v -> asc.setPreEmphPreTapMax((Integer) v), asc::getPreEmphPreTapMin, asc::getPreEmphPreTapMax,
				asc::getPreEmphPreTapCurrent, asc::getPreEmphPreTapBest);
		addRow("Pre-emphasis 1st post-tap", tx, range(0, post1Max), v -> asc.setPreEmph1stPostTapMin((Integer) v),
				v -> asc.setPreEmph1stPostTapMax((Integer) v), asc::getPreEmph1stPostTapMin, asc::getPreEmph1stPostTapMax,
				asc::getPreEmph1stPostTapCurrent, asc::getPreEmph1stPostTapBest);
		addRow("Pre-emphasis 2nd post-tap", tx, range(-post2Max, post2Max), v -> asc.setPreEmph2ndPostTapMin((Integer) v),
				v -> asc.setPreEmph2ndPostTapMax((Integer) v), asc::getPreEmph2ndPostTapMin, asc::getPreEmph2ndPostTapMax,
				asc::getPreEmph2ndPostTapCurrent, asc::getPreEmph2ndPostTapBest);
		addRow("DC gain", rx, range(0, dcGainMax), v -> asc.setDcGainMin((Integer) v), v -> asc.setDcGainMax((Integer) v),
				asc::getDcGainMin, asc::getDcGainMax, asc::getDcGainCurrent, asc::getDcGainBest);
		addRow("Equalization control", rx, range(0, eqMax), v -> asc.setEqCtrlMin((Integer) v), v -> asc.setEqCtrlMax((Integer) v),
				asc::getEqCtrlMin, asc::getEqCtrlMax, asc::getEqCtrlCurrent, asc::getEqCtrlBest);
		// DFE rows offer every enum constant as a choice instead of an integer range, and their
		// setters cast the selection back to that enum.
		addRow("DFE 1st tap", dfe, ETransceiverDfe1stTap.values(), v -> asc.setDfe1stTapMin((ETransceiverDfe1stTap) v),
				v -> asc.setDfe1stTapMax((ETransceiverDfe1stTap) v), asc::getDfe1stTapMin, asc::getDfe1stTapMax,
				asc::getDfe1stTapCurrent, asc::getDfe1stTapBest);
		addRow("DFE 2nd tap", dfe, ETransceiverDfe2ndTap.values(), v -> asc.setDfe2ndTapMin((ETransceiverDfe2ndTap) v),
				v -> asc.setDfe2ndTapMax((ETransceiverDfe2ndTap) v), asc::getDfe2ndTapMin, asc::getDfe2ndTapMax,
				asc::getDfe2ndTapCurrent, asc::getDfe2ndTapBest);
		addRow("DFE 3rd tap", dfe, ETransceiverDfe3rdTap.values(), v -> asc.setDfe3rdTapMin((ETransceiverDfe3rdTap) v),
				v -> asc.setDfe3rdTapMax((ETransceiverDfe3rdTap) v), asc::getDfe3rdTapMin, asc::getDfe3rdTapMax,
				asc::getDfe3rdTapCurrent, asc::getDfe3rdTapBest);
		addRow("DFE 4th tap", dfe, ETransceiverDfe4thTap.values(), v -> asc.setDfe4thTapMin((ETransceiverDfe4thTap) v),
				v -> asc.setDfe4thTapMax((ETransceiverDfe4thTap) v), asc::getDfe4thTapMin, asc::getDfe4thTapMax,
				asc::getDfe4thTapCurrent, asc::getDfe4thTapBest);
		addRow("DFE 5th tap", dfe, ETransceiverDfe5thTap.values(), v -> asc.setDfe5thTapMin((ETransceiverDfe5thTap) v),
				v -> asc.setDfe5thTapMax((ETransceiverDfe5thTap) v), asc::getDfe5thTapMin, asc::getDfe5thTapMax,
				asc::getDfe5thTapCurrent, asc::getDfe5thTapBest);

		// Result rows have no minimum or maximum boxes and show preformatted strings instead of
		// raw values.
		addResult("Tested bits", () -> Utility.formatBigDecimal(asc.getTestedBitsCurrent()),
				() -> Utility.formatBigDecimal(asc.getTestedBitsBest()));
		addResult("Errors", () -> Utility.formatBigDecimal(asc.getErrorsCurrent()),
				() -> Utility.formatBigDecimal(asc.getErrorsBest()));
		addResult("Bit error rate", () -> Utility.formatBigDecimal(asc.getBitErrorRateCurrent()),
				() -> Utility.formatBigDecimal(asc.getBitErrorRateBest()));
		// The current case is shown one-based: a count of 4 with a total of 10 reads "5/10".
		addResult("Test case", () -> (asc.getCaseCountCurrent() + 1) + "/" + caseTotal(),
				() -> Integer.toString(asc.getCaseCountBest()));
		add(progressLabel);
		// Spans the remaining columns so the bar fills the row after its status label.
		add(progressBar, "span, growx, wrap");

		refresh();
		asc.addObserver(this);
	}

	/**
	 * Returns every integer from first to last inclusive, so the array length is last - first + 1;
	 * range(-2, 2) gives -2, -1, 0, 1, 2 and range(0, 0) gives just 0.
	 */
	private static Integer[] range(int first, int last) {
		Integer[] values = new Integer[last - first + 1];
		for (int i = 0; i < values.length; i++) {
			values[i] = first + i;
		}
		return values;
	}

	/**
	 * Maps both null and the NA sentinel to the NA display string; any other value uses its own
	 * toString.
	 */
	private static String text(Object value) {
		return (value == null || Integer.valueOf(NA).equals(value)) ? TransceiverStrings.NA.toString() : value.toString();
	}

	/**
	 * In smart mode the total is a fixed display string instead of a number; otherwise a failure
	 * to read the count prints the stack trace and shows "0".
	 */
	private String caseTotal() {
		if (asc.getSweepMode() == ESweepMode.SMART) {
			return TransceiverStrings.SMART_SWEEP_CASE_COUNT.toString();
		}
		try {
			return Integer.toString(asc.getTotalSweepCount());
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	private void addRow(String name, final boolean available, Object[] values, final Setter setMin, final Setter setMax,
			final Supplier<Object> min, final Supplier<Object> max, final Supplier<Object> current, final Supplier<Object> best) {
		// An unavailable row gets a single NA item in both boxes, and its refresher never changes
		// the selection.
		Object[] items = available ? values : new Object[] { TransceiverStrings.NA };
		final JComboBox minBox = new JComboBox(new DefaultComboBoxModel(items));
		final JComboBox maxBox = new JComboBox(new DefaultComboBoxModel(items));
		final JLabel currentLabel = new JLabel();
		final JLabel bestLabel = new JLabel();
		// call receives the selected item and hands it to the setter, whose lambda casts it to
		// Integer or to the tap enum, matching the item type passed in values.
		new ComboBoxCallback(minBox, guiUpdater) {
			@Override
			void call(Object s) throws Exception {
				setMin.set(s);
			}
		};
		new ComboBoxCallback(maxBox, guiUpdater) {
			@Override
			void call(Object s) throws Exception {
				setMax.set(s);
			}
		};
		add(new JLabel(name));
		add(minBox);
		add(maxBox);
		add(currentLabel);
		add(bestLabel, "wrap");
		// Available rows reload both selections from the controller; boxes are disabled during a
		// sweep, and the current value is shown only while sweeping, otherwise NA.
		refreshers.add(() -> {
			if (available) {
				minBox.setSelectedItem(min.get());
				maxBox.setSelectedItem(max.get());
			}
			minBox.setEnabled(available && !asc.isSweeping());
			maxBox.setEnabled(available && !asc.isSweeping());
			currentLabel.setText(text(available && asc.isSweeping() ? current.get() : null));
			bestLabel.setText(text(available ? best.get() : null));
		});
	}

	private void addResult(String name, final Supplier<String> current, final Supplier<String> best) {
		final JLabel currentLabel = new JLabel();
		final JLabel bestLabel = new JLabel();
		add(new JLabel(name));
		// "skip 2" leaves the minimum and maximum cells empty so the current and best labels line
		// up under their headers.
		add(currentLabel, "skip 2");
		add(bestLabel, "wrap");
		refreshers.add(() -> {
			currentLabel.setText(asc.isSweeping() ? current.get() : TransceiverStrings.NA.toString());
			bestLabel.setText(best.get());
		});
	}

	/**
	 * The GuiUpdater updating flag is set while all refreshers run and is cleared in finally, so
	 * it is reset even if a controller getter throws.
	 */
	private void refresh() {
		guiUpdater.setUpdatingGui(true);
		try {
			for (Runnable r : refreshers) {
				r.run();
			}
			progressLabel.setText((asc.isSweeping() ? TransceiverStrings.RUNNING : TransceiverStrings.STOPPED).toString());
			// The maximum is set before the value because the bar clamps its value to the current
			// maximum; in the opposite order, a value above the old maximum would be cut short.
			progressBar.setMaximum(asc.getCaseCountTotal());
			progressBar.setValue(asc.getCaseCountCurrent());
		} finally {
			guiUpdater.setUpdatingGui(false);
		}
	}

	/**
	 * Notifications may come from any thread, so the refresh is queued on the Swing event thread;
	 * the observable and the argument are ignored.
	 */
	@Override
	public void update(Observable o, Object arg) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}
}
