package com.torrazo.systemconsole.transceivers.internal;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Observable is deprecated in current Java releases.
 */
@SuppressWarnings("deprecation")
public class AutoSweepControllerPMAAnalog extends Observable implements
		ITransceiverPMAAnalogSweep {

	private SystemExecutor internalExecutor;
	private RuleBasedCheckerReconfigAnalogSolver solver;
	private RunLengthController smartUseRlc;
	private ITransceiverReconfigDFE dfe;
	private Exception exceptionFromSysExecutor = null;
	private AutoSweepControllerEyeMonitor eyeMonitorController;
	ITransceiverTestCase currentTestCase;
	private RunLengthController rlc;

	/**
	 * Volatile covers only the map reference, not updates to the map's contents.
	 */
	private volatile Map<ITransceiverTestCase, TestRunResults> testCases = new HashMap<ITransceiverTestCase, TestRunResults>();

	private volatile boolean isSweeping = false;
	private volatile boolean stopSignaled;
	private RuleBasedCheckerReconfigAnalogSettings currentRbcTestCase;
	int eqCtrlMin = 0;
	int eqCtrlMax = 0;

	ESweepMode sweepMode = ESweepMode.FULL;
	private boolean rbcDataAvailable = false;

	/*
	 * Tunes the parameters one at a time over several passes with a short run length,
	 * then sweeps the DFE taps for each valid EQ setting.
	 */
	private void smartSweep() {
		this.internalExecutor.execute(new Runnable() {
			public void run() {
				try {
					AutoSweepControllerPMAAnalog.this.exceptionFromSysExecutor = null;
					AutoSweepControllerPMAAnalog.this.openServices();
					// The user's run length controller is kept here and swapped back in the
					// finally block, so the short smart-sweep limits never outlive this sweep.
					AutoSweepControllerPMAAnalog.this.smartUseRlc = AutoSweepControllerPMAAnalog.this.rlc;
					// set smart rlc values
					AutoSweepControllerPMAAnalog.this.rlc = new RunLengthController();
					// The error rate limit is off, so each case is bounded only by the one-second
					// time limit and the tested-bits limit.
					AutoSweepControllerPMAAnalog.this.rlc.setErrorRateLimitOn(false);
					AutoSweepControllerPMAAnalog.this.rlc.setTimeLimitOn(true);
					AutoSweepControllerPMAAnalog.this.rlc.setTimeLimit(1d);
					AutoSweepControllerPMAAnalog.this.rlc.setTimeLimitUnit(ETimeUnit.SECONDS);
					AutoSweepControllerPMAAnalog.this.rlc.setMaxBitsOn(true);
					AutoSweepControllerPMAAnalog.this.rlc.setMaximumTestedBits(5d);
					AutoSweepControllerPMAAnalog.this.rlc.setMaximumTestedBitsExponent(12);
					AutoSweepControllerPMAAnalog.this.rlc.lockSettings();

					AutoSweepControllerPMAAnalog.this.currentTestCase = createInitialTestCase();

					// Each pass starts from the best values of the previous pass, since every
					// sweep result is written back into the test case before the next parameter is
					// swept.
					int numIteration = 5;

					for (int iter = 0; iter < numIteration; ++iter) {
						int smartBestDCGain = sweepDcGain(AutoSweepControllerPMAAnalog.this.currentTestCase);

						AutoSweepControllerPMAAnalog.this.currentTestCase.setDcGain(smartBestDCGain);

						// Transmitter settings are swept only when transmitter reconfiguration is
						// available; the receiver settings are always swept.
						if (hasTransmitterReconfig()) {
							int smartBestVODCtrl = sweepVodCtrl(AutoSweepControllerPMAAnalog.this.currentTestCase);

							AutoSweepControllerPMAAnalog.this.currentTestCase
									.setVodCtrl(smartBestVODCtrl);
						}
						int smartBestEQCtrl = sweepEqCtrl(AutoSweepControllerPMAAnalog.this.currentTestCase);
						AutoSweepControllerPMAAnalog.this.currentTestCase.setEqCtrl(smartBestEQCtrl);

						if (hasTransmitterReconfig()) {
							int smartBestPreemph1stPostTap = sweepPreemph1stPostTap(AutoSweepControllerPMAAnalog.this.currentTestCase);
							AutoSweepControllerPMAAnalog.this.currentTestCase
									.setPreemph1stPostTap(smartBestPreemph1stPostTap);

							int smartBestPreemphPreTap = sweepPreemphPreTap(AutoSweepControllerPMAAnalog.this.currentTestCase);
							AutoSweepControllerPMAAnalog.this.currentTestCase
									.setPreemphPreTap(smartBestPreemphPreTap);

							int smartBestPreemph2ndPostTap = sweepPreemph2ndPostTap(AutoSweepControllerPMAAnalog.this.currentTestCase);
							AutoSweepControllerPMAAnalog.this.currentTestCase
									.setPreemph2ndPostTap(smartBestPreemph2ndPostTap);

						}
					}

					IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases;

					// DFE taps are swept only when a DFE service is present, and only over the EQ
					// values the solver accepts within the configured EQ range.
					if (AutoSweepControllerPMAAnalog.this.dfe != null) {
						solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(AutoSweepControllerPMAAnalog.this.currentTestCase);
						tempSolverSpec.eqCtrlMax = AutoSweepControllerPMAAnalog.this.eqCtrlMax;
						tempSolverSpec.eqCtrlMin = AutoSweepControllerPMAAnalog.this.eqCtrlMin;
						tempTestCases = AutoSweepControllerPMAAnalog.this.solver
								.solve(tempSolverSpec);

						if (tempTestCases.getTotalValidCombinations() > 0) {
							List<Integer> possible = tempTestCases.getValidEqCtrl();

							// Each valid EQ value restarts the tap sweeps from the taps found for
							// the previous value, so the test case left afterwards holds the last
							// valid EQ value and its taps.
							for (int iter = 0; iter < possible.size(); ++iter) {
								AutoSweepControllerPMAAnalog.this.currentTestCase
										.setEqCtrl(possible.get(iter).intValue());

									TransceiverDfe1stTap.ETransceiverDfe1stTap smartBestDfe1stTap = sweepDfe1stTap(AutoSweepControllerPMAAnalog.this.currentTestCase);

									AutoSweepControllerPMAAnalog.this.currentTestCase
											.setDfe1stTap(smartBestDfe1stTap);

									TransceiverDfe2ndTap.ETransceiverDfe2ndTap smartBestDfe2ndTap = sweepDfe2ndTap(AutoSweepControllerPMAAnalog.this.currentTestCase);

									AutoSweepControllerPMAAnalog.this.currentTestCase
											.setDfe2ndTap(smartBestDfe2ndTap);

									TransceiverDfe3rdTap.ETransceiverDfe3rdTap smartBestDfe3rdTap = sweepDfe3rdTap(AutoSweepControllerPMAAnalog.this.currentTestCase);

									AutoSweepControllerPMAAnalog.this.currentTestCase
											.setDfe3rdTap(smartBestDfe3rdTap);

									TransceiverDfe4thTap.ETransceiverDfe4thTap smartBestDfe4thTap = sweepDfe4thTap(AutoSweepControllerPMAAnalog.this.currentTestCase);

									AutoSweepControllerPMAAnalog.this.currentTestCase
											.setDfe4thTap(smartBestDfe4thTap);

									TransceiverDfe5thTap.ETransceiverDfe5thTap smartBestDfe5thTap = sweepDfe5thTap(AutoSweepControllerPMAAnalog.this.currentTestCase);

									AutoSweepControllerPMAAnalog.this.currentTestCase
											.setDfe5thTap(smartBestDfe5thTap);
							}
						}
					}

				} catch (TCLCommand.UserMsgLogException e) {
					Utilities.logMsg(e);
				} catch (Exception e) {

					SystemConsole.logSevere(e.getMessage(), e);
					e.printStackTrace();
				} finally {
					try {
						closeServices();
						// The temporary controller is unlocked before the saved one is restored.
						AutoSweepControllerPMAAnalog.this.rlc.unlockSettings();
						AutoSweepControllerPMAAnalog.this.rlc = AutoSweepControllerPMAAnalog.this.smartUseRlc;
					} catch (Exception e) {

						SystemConsole.logSevere(e.getMessage(), e);
						e.printStackTrace();
					}

				}

				// Observers are told the sweep ended whether it finished, failed or was stopped.
				AutoSweepControllerPMAAnalog.this.isSweeping = false;
				setChanged();
				notifyObservers();
			}
		});
	}

	protected RuleBasedCheckerReconfigAnalogSettings getNextSmartSweepTestCase(
			RuleBasedCheckerReconfigAnalogSettings currentRbcTestCase2) {
		return null;
	}

	/*
	 * Runs the test cases one after another until no next case is left or the sweep is stopped.
	 */
	private void fullSweep() {
		this.internalExecutor.execute(new Runnable() {
			public void run() {
				boolean done = false;
				EInternalStatusCode code = EInternalStatusCode.FINDNEXTTESTCASE_OK;
				try {
					AutoSweepControllerPMAAnalog.this.exceptionFromSysExecutor = null;
					// When the eye monitor controller is set, it owns the services, so this sweep
					// neither opens nor closes them and does not lock the run length settings.
					if (AutoSweepControllerPMAAnalog.this.eyeMonitorController == null) {
						// If we aren't currently opened by the eye monitor
						// we will open services
						openServices();
						AutoSweepControllerPMAAnalog.this.rlc.lockSettings();
					}

					// Both flags are volatile so another thread can end the sweep between test
					// cases.
					while (!done && !AutoSweepControllerPMAAnalog.this.stopSignaled
							&& AutoSweepControllerPMAAnalog.this.isSweeping) {
						// Check to see if this testcase was already done
						TestRunResults status = AutoSweepControllerPMAAnalog.this.testCases
								.get(AutoSweepControllerPMAAnalog.this.currentTestCase);
						// Cases that already have a result are skipped, so a restarted sweep does
						// not repeat them.
						if (!done && ((status == null) || (status.hasResult == false))) {
							runTestCase(AutoSweepControllerPMAAnalog.this.currentTestCase);
							setChanged();
							notifyObservers();
						}
						status = AutoSweepControllerPMAAnalog.this.testCases
								.get(AutoSweepControllerPMAAnalog.this.currentTestCase);
						// The case advances only once a result exists and no stop was signalled;
						// otherwise the same case is tried again on the next pass.
						if ((status != null) && (status.hasResult)
								&& !AutoSweepControllerPMAAnalog.this.stopSignaled) {

							if (AutoSweepControllerPMAAnalog.this.rbcDataAvailable == true) {
								try {
									AutoSweepControllerPMAAnalog.this.currentRbcTestCase = getNextRbcTestCase();
									AutoSweepControllerPMAAnalog.this.currentTestCase = translateRbcTestCase(AutoSweepControllerPMAAnalog.this.currentRbcTestCase);
									code = EInternalStatusCode.FINDNEXTTESTCASE_OK;
								} catch (TransceiverGeneralException e) {
									code = EInternalStatusCode.FINDNEXTTESTCASE_LAST_CONDITION_PASSED_CANNOT_INCREMENT;
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								code = findNextTestCase(AutoSweepControllerPMAAnalog.this.currentTestCase);
							}
						}

						// Only this code ends the loop normally; any other non-OK code aborts the
						// sweep through the exception handler, which still runs the finally block.
						if (code == EInternalStatusCode.FINDNEXTTESTCASE_LAST_CONDITION_PASSED_CANNOT_INCREMENT) {
							done = true;
							continue;
						}

						else if (code != EInternalStatusCode.FINDNEXTTESTCASE_OK) {
							throw new TransceiverGeneralException("invalid condition in linear sweep");
						}
					}
				} catch (TCLCommand.UserMsgLogException e) {
					Utilities.logMsg(e);
				} catch (Exception e) {

					SystemConsole.logSevere(e.getMessage(), e);
					e.printStackTrace();
				} finally {
					try {
						if (AutoSweepControllerPMAAnalog.this.eyeMonitorController == null) {
							closeServices();
							// In other sweep modes the settings locked above stay locked after the
							// services close.
							if (AutoSweepControllerPMAAnalog.this.sweepMode == ESweepMode.FULL) {
								AutoSweepControllerPMAAnalog.this.rlc.unlockSettings();
							}
						}
					} catch (Exception e) {

						SystemConsole.logSevere(e.getMessage(), e);
						e.printStackTrace();
					}

				}
				// The start case is cleared after every full sweep, so the next sweep needs a new
				// one.
				AutoSweepControllerPMAAnalog.this.currentTestCase = null;
				AutoSweepControllerPMAAnalog.this.isSweeping = false;
				setChanged();
				notifyObservers();
			}
		});
	}

}
