package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import java.util.Iterator;
import java.util.Observable;

/**
 * Sweep controller for PMA analog settings. It holds min/max ranges for the five DFE taps, the
 * value under test ("Current") and the best value found so far ("Best"). Observers are notified of
 * changes to the setup.
 */
public class AutoSweepControllerPMAAnalog extends Observable implements ITransceiverPMAAnalogSweep {
	private IRuleBasedCheckerReconfigAnalogSolverResult rbcTestCases;
	private Iterator<RuleBasedCheckerReconfigAnalogSettings> rbcTestCaseIterator;
	private RuleBasedCheckerReconfigAnalogSolver solver;
	private RunLengthController rlc;

	/**
	 * Volatile so the running flag set by the sweep is seen by setters called from other threads.
	 */
	private volatile boolean isSweeping = false;

	// tx and rx values
	int vodCtrlCurrent = Integer.MIN_VALUE;

	int vodCtrlBest = 0;

	/**
	 * Integer.MIN_VALUE is also what translateRbcTestCase passes for settings that are not
	 * reconfigured, so it reads as "no value yet" rather than a real setting.
	 */
	int preEmphPreTapCurrent = Integer.MIN_VALUE;

	int preEmphPreTapBest = 0;

	int preEmph1stPostTapCurrent = Integer.MIN_VALUE;

	int preEmph1stPostTapBest = 0;

	int preEmph2ndPostTapCurrent = Integer.MIN_VALUE;

	int preEmph2ndPostTapBest = 0;

	int dcGainCurrent = Integer.MIN_VALUE;

	int dcGainBest = 0;

	// rx only
	ETransceiverEqualizationMode equalizationMode = ETransceiverEqualizationMode.MANUAL;

	int eqCtrlCurrent = Integer.MIN_VALUE;

	int eqCtrlBest = 0;

	TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMin = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;

	TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMax = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;

	/**
	 * Null until a test case has set it, so getDfe1stTapCurrent and the other DFE "Current"
	 * getters can return null.
	 */
	TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapCurrent = null;

	TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapBest = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;

	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMin = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;

	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMax = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;

	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapCurrent = null;

	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapBest = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;

	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMin = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;

	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMax = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;

	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapCurrent = null;

	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapBest = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;

	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMin = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;

	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMax = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;

	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapCurrent = null;

	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapBest = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;

	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMin = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;

	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMax = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;

	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapCurrent = null;

	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapBest = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;

	// results
	long testedBitsCurrent = 0;

	long testedBitsBest = 0;

	long errorsCurrent = 0;

	long errorsBest = 0;

	/**
	 * Starts at 1, the highest possible rate, where every tested bit is an error.
	 */
	double bitErrorRateCurrent = 1;

	/**
	 * Also starts at 1, so any measured case can only match or improve on it.
	 */
	double bitErrorRateBest = 1;

	int caseCountTotal = 0;

	int caseCountCurrent = 0;

	int caseCountBest = 0;

	ESweepMode sweepMode = ESweepMode.FULL;

	DataPattern.EDataPattern dataPattern = DataPattern.EDataPattern.PRBS7;

	// mark recalculation by setters
	private boolean totalNeedsRecalculation;

	/**
	 * Sets the maximum value for the first DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the minimum is greater than the set
	 * maximum, set the minimum value to the maximum value.
	 * 
	 * @param dfe1stTapMax
	 *            the maximum value for the first DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe1stTapMax(TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMax) throws Exception {
		// Checked first, so a call made during a sweep changes nothing.
		ExceptionIfRunning();
		// Enum constants are compared by identity. Setting the value it already has does nothing:
		// no recalculation flag and no notification.
		if (this.dfe1stTapMax != dfe1stTapMax) {
			this.dfe1stTapMax = dfe1stTapMax;
			// Keeps min <= max: lowering the max below the current min pulls the min down to the
			// same value.
			if (this.dfe1stTapMax.compareTo(dfe1stTapMin) < 0) {
				dfe1stTapMin = dfe1stTapMax;
			}

			// While in continuous adaptation, choosing TAP_ADAPT or TAP_ONE_TIME as the max
			// switches the mode to one-time adaptation. Other modes are left as they are.
			if (equalizationMode.equals(ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION)
					&& (this.dfe1stTapMax.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT) || this.dfe1stTapMax
							.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME))) {
				equalizationMode = ETransceiverEqualizationMode.ONE_TIME_ADAPTATION;
			}

			// Set only when a DFE range bound actually changes. Sweep mode and data pattern
			// changes leave it alone.
			totalNeedsRecalculation = true;
			// setChanged must come before notifyObservers, or Observable sends nothing.
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTapMin() {
		return dfe2ndTapMin;
	}

	/**
	 * Sets the minimum value for the second DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the maximum is less than the set
	 * minimum, set the maximum value to the minimum value.
	 * 
	 * @param dfe2ndTapMin
	 *            the minimum value for the second DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe2ndTapMin(TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMin) throws Exception {
		ExceptionIfRunning();
		if (!(this.dfe2ndTapMin == dfe2ndTapMin)) {
			this.dfe2ndTapMin = dfe2ndTapMin;
			// Enum compareTo follows declaration order, so the sweep bounds depend on the order of
			// the constants. Reordering them changes which values lie inside a range.
			if (dfe2ndTapMax.compareTo(dfe2ndTapMin) < 0) {
				dfe2ndTapMax = dfe2ndTapMin;
			}
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTapMax() {
		return dfe2ndTapMax;
	}

	/**
	 * Sets the maximum value for the second DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the minimum is greater than the set
	 * maximum, set the minimum value to the maximum value.
	 * 
	 * @param dfe2ndTapMax
	 *            the maximum value for the second DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe2ndTapMax(TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMax) throws Exception {
		ExceptionIfRunning();
		if (this.dfe2ndTapMax != dfe2ndTapMax) {
			this.dfe2ndTapMax = dfe2ndTapMax;
			if (this.dfe2ndTapMax.compareTo(dfe2ndTapMin) < 0) {
				dfe2ndTapMin = dfe2ndTapMax;
			}
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTapMin() {
		return dfe3rdTapMin;
	}

	/**
	 * Sets the minimum value for the third DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the maximum is less than the set
	 * minimum, set the maximum value to the minimum value.
	 * 
	 * @param dfe3rdTapMin
	 *            the minimum value for the third DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe3rdTapMin(TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMin) throws Exception {
		ExceptionIfRunning();
		if (this.dfe3rdTapMin != dfe3rdTapMin) {
			this.dfe3rdTapMin = dfe3rdTapMin;
			if (dfe3rdTapMax.compareTo(dfe3rdTapMin) < 0) {
				dfe3rdTapMax = dfe3rdTapMin;
			}
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTapMax() {

		return dfe3rdTapMax;
	}

	/**
	 * Sets the maximum value for the third DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the minimum is greater than the set
	 * maximum, set the minimum value to the maximum value.
	 * 
	 * @param dfe3rdTapMax
	 *            the maximum value for the third DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe3rdTapMax(TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMax) throws Exception {
		ExceptionIfRunning();
		if (this.dfe3rdTapMax != dfe3rdTapMax) {
			this.dfe3rdTapMax = dfe3rdTapMax;
			if (this.dfe3rdTapMax.compareTo(dfe3rdTapMin) < 0) {
				dfe3rdTapMin = dfe3rdTapMax;
			}
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTapMin() {
		return dfe4thTapMin;
	}

	/**
	 * Sets the minimum value for the fourth DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the maximum is less than the set
	 * minimum, set the maximum value to the minimum value.
	 * 
	 * @param dfe4thTapMin
	 *            the minimum value for the fourth DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe4thTapMin(TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMin) throws Exception {
		ExceptionIfRunning();
		if (this.dfe4thTapMin != dfe4thTapMin) {
			this.dfe4thTapMin = dfe4thTapMin;
			if (dfe4thTapMax.compareTo(dfe4thTapMin) < 0) {
				dfe4thTapMax = dfe4thTapMin;
			}
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTapMax() {
		return dfe4thTapMax;
	}

	/**
	 * Sets the maximum value for the fourth DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the minimum is greater than the set
	 * maximum, set the minimum value to the maximum value.
	 * 
	 * @param dfe4thTapMax
	 *            the maximum value for the fourth DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe4thTapMax(TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMax) throws Exception {
		ExceptionIfRunning();
		if (this.dfe4thTapMax != dfe4thTapMax) {
			this.dfe4thTapMax = dfe4thTapMax;
			if (this.dfe4thTapMax.compareTo(dfe4thTapMin) < 0) {
				dfe4thTapMin = dfe4thTapMax;
			}
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTapMin() {
		return dfe5thTapMin;
	}

	/**
	 * Sets the minimum value for the fifth DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the maximum is less than the set
	 * minimum, set the maximum value to the minimum value.
	 * 
	 * @param dfe5thTapMin
	 *            the minimum value for the fifth DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe5thTapMin(TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMin) throws Exception {
		ExceptionIfRunning();
		if (this.dfe5thTapMin != dfe5thTapMin) {
			this.dfe5thTapMin = dfe5thTapMin;
			if (dfe5thTapMax.compareTo(dfe5thTapMin) < 0) {
				dfe5thTapMax = dfe5thTapMin;
			}
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTapMax() {
		return dfe5thTapMax;
	}

	/**
	 * Sets the maximum value for the fifth DFE TAP to sweep over, and notifies
	 * observers on change. In the case that the minimum is greater than the set
	 * maximum, set the minimum value to the maximum value.
	 * 
	 * @param dfe5thTapMax
	 *            the maximum value for the fifth DFE TAP to sweep over
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	public void setDfe5thTapMax(TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMax) throws Exception {
		ExceptionIfRunning();
		if (this.dfe5thTapMax != dfe5thTapMax) {
			this.dfe5thTapMax = dfe5thTapMax;
			if (this.dfe5thTapMax.compareTo(dfe5thTapMin) < 0) {
				dfe5thTapMin = dfe5thTapMax;
			}
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getVodCtrlCurrent() {
		return vodCtrlCurrent;
	}

	@Override
	public int getVodCtrlBest() {
		return vodCtrlBest;
	}

	@Override
	public int getPreEmphPreTapCurrent() {
		return preEmphPreTapCurrent;
	}

	@Override
	public int getPreEmphPreTapBest() {
		return preEmphPreTapBest;
	}

	@Override
	public int getPreEmph1stPostTapCurrent() {
		return preEmph1stPostTapCurrent;
	}

	@Override
	public int getPreEmph1stPostTapBest() {
		return preEmph1stPostTapBest;
	}

	@Override
	public int getPreEmph2ndPostTapCurrent() {
		return preEmph2ndPostTapCurrent;
	}

	@Override
	public int getPreEmph2ndPostTapBest() {
		return preEmph2ndPostTapBest;
	}

	@Override
	public int getDcGainCurrent() {
		return dcGainCurrent;
	}

	@Override
	public int getDcGainBest() {
		return dcGainBest;
	}

	@Override
	public int getEqCtrlCurrent() {
		return eqCtrlCurrent;
	}

	@Override
	public int getEqCtrlBest() {
		return eqCtrlBest;
	}

	/**
	 * Returns null until the first case has run.
	 */
	public TransceiverDfe1stTap.ETransceiverDfe1stTap getDfe1stTapCurrent() {
		return dfe1stTapCurrent;
	}

	public TransceiverDfe1stTap.ETransceiverDfe1stTap getDfe1stTapBest() {
		return dfe1stTapBest;
	}

	public TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTapCurrent() {
		return dfe2ndTapCurrent;
	}

	public TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTapBest() {
		return dfe2ndTapBest;
	}

	public TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTapCurrent() {
		return dfe3rdTapCurrent;
	}

	public TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTapBest() {
		return dfe3rdTapBest;
	}

	public TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTapCurrent() {
		return dfe4thTapCurrent;
	}

	public TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTapBest() {
		return dfe4thTapBest;
	}

	public TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTapCurrent() {
		return dfe5thTapCurrent;
	}

	public TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTapBest() {
		return dfe5thTapBest;
	}

	@Override
	public long getTestedBitsCurrent() {
		return testedBitsCurrent;
	}

	@Override
	public long getTestedBitsBest() {
		return testedBitsBest;
	}

	@Override
	public long getErrorsCurrent() {
		return errorsCurrent;
	}

	@Override
	public long getErrorsBest() {
		return errorsBest;
	}

	@Override
	public double getBitErrorRateCurrent() {
		return bitErrorRateCurrent;
	}

	@Override
	public double getBitErrorRateBest() {
		return bitErrorRateBest;
	}

	@Override
	public int getCaseCountTotal() {
		return caseCountTotal;
	}

	@Override
	public int getCaseCountCurrent() {
		return caseCountCurrent;
	}

	@Override
	public int getCaseCountBest() {
		return caseCountBest;
	}

	/**
	 * Sets the sweep mode to sweep over, locks or unlocks the run length
	 * settings accordingly, and notifies observers.
	 * 
	 * @param sweepMode
	 *            the sweep mode to set
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	@Override
	public void setSweepMode(final ESweepMode sweepMode) throws Exception {
		ExceptionIfRunning();
		this.sweepMode = sweepMode;
		setChanged();

		// FULL frees the run length settings and every other mode locks them. This needs rlc to be
		// assigned before any call. Observers are notified only after the lock state matches the
		// mode, and they are notified even when the mode did not change.
		if (this.sweepMode == ESweepMode.FULL) {
			rlc.unlockSettings();
		} else {
			rlc.lockSettings();
		}

		notifyObservers();
	}

	/***
	 * Returns the set sweep mode.
	 * 
	 * @return the set sweep mode.
	 */
	@Override
	public ESweepMode getSweepMode() {
		return sweepMode;
	}

	/**
	 * Sets the data pattern to sweep over, and marks this object as changed.
	 * 
	 * @param dataPattern
	 *            the data pattern to set
	 * @throws Exception
	 *             if a sweep is in progress
	 */
	@Override
	public void setDataPattern(final DataPattern.EDataPattern dataPattern) throws Exception {
		// Only marks the object as changed. Observers hear of the new pattern at the next
		// notifyObservers call, and the case total is not flagged for recalculation.
		ExceptionIfRunning();
		this.dataPattern = dataPattern;
		setChanged();
	}

	/***
	 * Returns the set data pattern.
	 * 
	 * @return the set data pattern.
	 */
	@Override
	public DataPattern.EDataPattern getDataPattern() {
		return this.dataPattern;
	}

	/**
	 * Guard used by every setter that changes the sweep setup. It throws
	 * TransceiverGeneralException while a sweep is in progress.
	 */
	private void ExceptionIfRunning() throws Exception {
		if (isSweeping) {
			throw new TransceiverGeneralException("This method cannot be called while the sweep is running");
		}
	}

	private void GenerateRbcTestCases() throws Exception {
		// Locked on this, so the solver reads a consistent set of ranges and the result and its
		// iterator are replaced together. A new iterator always starts again at the first case.
		synchronized (this) {
			rbcTestCases = solver.solve(this);
			rbcTestCaseIterator = rbcTestCases.iterator();
		}
	}

	/**
	 * Throws rather than returning null when the cases run out. GenerateRbcTestCases must have run
	 * first so the iterator exists.
	 */
	private RuleBasedCheckerReconfigAnalogSettings getNextRbcTestCase() throws Exception {
		if (!rbcTestCaseIterator.hasNext()) {
			throw new TransceiverGeneralException("no more test cases");
		}
		return rbcTestCaseIterator.next();
	}

	private TransceiverTestCase translateRbcTestCase(final RuleBasedCheckerReconfigAnalogSettings settings)
			throws Exception {
		// A null case is reported as a TransceiverGeneralException, not left to fail later when
		// its fields are read.
		if (settings == null) {
			throw new TransceiverGeneralException("null rbc test case given");
		}

		TransceiverTestCase ret = null;

		// figure out whether we have transmitter reconfiguration
		if (hasTransmitterReconfig()) {
			// The constructor takes the first post tap before the pre tap, the reverse of the
			// field order here; keep this argument order in step with TransceiverTestCase. The
			// last two arguments are always Integer.MIN_VALUE.
			ret = new TransceiverTestCase(this.dataPattern, settings.vodCtrl, settings.preemph1stPostTap,
					settings.preemphPreTap, settings.preEmph2ndPostTap, settings.dcGain, settings.equalizationMode,
					settings.eqCtrl, settings.dfeTap1, settings.dfeTap2, settings.dfeTap3, settings.dfeTap4,
					settings.dfeTap5, Integer.MIN_VALUE, Integer.MIN_VALUE);
		} else {
			// Without transmitter reconfiguration, VOD and the three pre-emphasis values are
			// passed as Integer.MIN_VALUE. Only DC gain and the receiver settings come from the
			// solver case.
			ret = new TransceiverTestCase(this.dataPattern, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
					Integer.MIN_VALUE, settings.dcGain, settings.equalizationMode, settings.eqCtrl, settings.dfeTap1,
					settings.dfeTap2, settings.dfeTap3, settings.dfeTap4, settings.dfeTap5, Integer.MIN_VALUE,
					Integer.MIN_VALUE);
		}

		return ret;
	}

	/**
	 * True while no stop is signaled. After a stop, it stays true only if an eye monitor is
	 * attached and not in the middle of a run. For example, a stop with the eye monitor mid-run
	 * gives false, and a stop with no eye monitor also gives false.
	 */
	private boolean needNewRbcTestCase() {
		boolean ret = !stopSignaled;
		if (eyeMonitorController != null) {
			ret = ret || !eyeMonitorController.isInMiddleOfRun();
		}
		return ret;
	}

	/**
	 * Sets the eye monitor controller to be called.
	 * 
	 * @param controller
	 *            controller to be called
	 */
	public void setEyeController(final AutoSweepControllerEyeMonitor controller) {
		// Null is allowed: needNewRbcTestCase then decides from the stop signal alone.
		this.eyeMonitorController = controller;
	}
}
