package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap.ETransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap.ETransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap.ETransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap.ETransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap.ETransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;

public class AutoSweepControllerPMAAnalog extends Observable implements ITransceiverPMAAnalogSweep
{
	/*
	 * Opens a new report editor and fills it with the stored results
	 */
	public void createResultTable()
	{
		/*
		 * Find Time and Date
		 */
		Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    
	    /*
	     * Editor Name
	     */
	    String name = "Report: ";
	    name = name.concat(sdf.format(cal.getTime()));
	    
	    /*
	     * Editor object and add it to tool
	     */
		resultTableEditor = new TableReportEditor(name);
		editorTool.getDesktopEditor().addTool(resultTableEditor);
		editorTool.getDesktopEditor().requestActive(resultTableEditor);

		resultTableEditor.getTable();

		
		/*
		 * Fill the report table in the background
		 */
		reportExecutor.execute(new Runnable()
		{
			public void run()
			{
				TransceiverTestCase testCase = null;
				IRuleBasedCheckerReconfigAnalogSolverResult result = null;
				Iterator<RuleBasedCheckerReconfigAnalogSettings> iterator = null;
				EInternalStatusCode statusCode = EInternalStatusCode.FINDNEXTTESTCASE_OK;
				
				if (rbcDataAvailable) {
					// Rule based checker data is available
					try {
						result = solver.solve(AutoSweepControllerPMAAnalog.this);
					}
					catch (DataFormatException e) {
						e.printStackTrace();
					} 
					// If the solver throws, result stays null and the report gets no rows.
					iterator = (result == null ? null : result.iterator());
				}
				
				
				
				// Without rule based checker data the iterator stays null and no rows are added.
				// Otherwise the loop ends at the last case or at the first status other than
				// FINDNEXTTESTCASE_OK.
				while(iterator != null && iterator.hasNext() && statusCode == EInternalStatusCode.FINDNEXTTESTCASE_OK)
				{
					if (rbcDataAvailable) {
						/*
						 * Run from the test case list
						 */
						RuleBasedCheckerReconfigAnalogSettings rbcTestCase = iterator.next();
						try {
							testCase = translateRbcTestCase(rbcTestCase);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						if (testCase == null) {
							/*
							 * Initialize Test Case from the min values
							 */
							testCase = new TransceiverTestCase(dataPattern, 
								 vodCtrlMin, 
								 preEmph1stPostTapMin, 
								 preEmphPreTapMin, 
								 preEmph2ndPostTapMin, 
								 dcGainMin, 
								 equalizationMode,
								 eqCtrlMin, 
								 dfe1stTapMin, 
								 dfe2ndTapMin, 
								 dfe3rdTapMin, 
								 dfe4thTapMin, 
								 dfe5thTapMin, 
								 Integer.MIN_VALUE, 
								 Integer.MIN_VALUE);
						} 
						else {
							statusCode = findNextTestCase(testCase);					
						}
					}
					
					TestRunResults testResult = null;
					if(testCase != null && statusCode == EInternalStatusCode.FINDNEXTTESTCASE_OK)
					{ 
						if(testCase.getDfe1stTap() == ETransceiverDfe1stTap.TAP_ONE_TIME) {
							/*
							 * One-time DFE results are stored under the tap values read back,
							 * so search all tap combinations for a stored result
							 */
							for (ETransceiverDfe1stTap temp1stTap: EnumSet.range(ETransceiverDfe1stTap.TAP_0, ETransceiverDfe1stTap.TAP_15)) {
								// Each level stops once a match is found, so testCase keeps the
								// matching values and those are what the row below shows.
								if (testResult != null) {
									break;
								}
								testCase.setDfe1stTap(temp1stTap);
								for (ETransceiverDfe2ndTap temp2ndTap: ETransceiverDfe2ndTap.values()) {
									if (testResult != null) {
										break;
									}
									testCase.setDfe2ndTap(temp2ndTap);
									for (ETransceiverDfe3rdTap temp3rdTap: ETransceiverDfe3rdTap.values()) {
										if (testResult != null) {
											break;
										}
										testCase.setDfe3rdTap(temp3rdTap);
										for (ETransceiverDfe4thTap temp4thTap: ETransceiverDfe4thTap.values()) {
											if (testResult != null) {
												break;
											}
											testCase.setDfe4thTap(temp4thTap);
											for (ETransceiverDfe5thTap temp5thTap: ETransceiverDfe5thTap.values()) {
												if (testResult != null) {		
													break;
												}
												testCase.setDfe5thTap(temp5thTap);
												// In adaptive mode the stored key may hold any
												// eqCtrl from 0 to 15, so each is tried; in other
												// modes this loop makes a single lookup and stops.
												for (int eqCtrl = 0; eqCtrl <= 15; eqCtrl++) {
													if (testCase.getEqualizationMode().isAdaptiveMode()) {
														testCase.setEqCtrl(eqCtrl);
													}
													testResult = testCases.get(testCase);
													if (testResult != null || !testCase.getEqualizationMode().isAdaptiveMode()) {
														break;
													}
												}
											}
										}
									}
								}
							}
						}
						else if(testCase.getEqualizationMode().isAdaptiveMode()) { 									
							for (int eqCtrl = 0; eqCtrl <= 15; eqCtrl++) {
								testCase.setEqCtrl(eqCtrl);
								testResult = testCases.get(testCase);
								if (testResult != null) {
									break;
								}
							}
						}
						else 
						{
							testResult = testCases.get(testCase);
						}
					}					
					// Cases with no stored result, or one without a result, add no row.
					if(testResult != null && testResult.hasResult)
					{
						// Taps the transmitter family lacks are shown as Integer.MIN_VALUE, the
						// same value used for unset settings.
						if(!getTransmitterDeviceFamily().hasPreEmphasisPreTap())
							testCase.setPreemphPreTap(Integer.MIN_VALUE);
						if(!getTransmitterDeviceFamily().hasPreEmphasis2ndPostTap())
							testCase.setPreemph2ndPostTap(Integer.MIN_VALUE);
						
						resultTableEditor.getTableModel().insertResult(testResult.date, testCase.getDataPattern(), testCase.getVodCtrl(), testCase.getPreemph1stPostTap(), testCase.getPreemphPreTap(), testCase.getPreemph2ndPostTap(), 
							testCase.getDcGain(), testCase.getEqualizationMode(), testCase.getEqCtrl(), testCase.getDfe1stTap(), testCase.getDfe2ndTap(), testCase.getDfe3rdTap(), 
							testCase.getDfe4thTap(), testCase.getDfe5thTap(), testCase.getEyeMonitorPhase(), testCase.getEyeMonitorVerticalStep(), 
							testResult.testedBits, testResult.errorBits, testResult.bitErrorRate);
					}
				
				}
				
				
			}
		});
		
	}
	ITransceiverTestCase currentTestCase;
	
	
    private ISystemExecutor executor;
    private SystemExecutor reportExecutor;
    private RuleBasedCheckerReconfigAnalogSolver solver;
    AbstractDesktopEditorTool<ISystemConsole> editorTool;
    private TableReportEditor resultTableEditor;
    private IDataPatternChecker receiverChecker; 
    private Exception exceptionFromSysExecutor = null;
    
    private AutoSweepControllerEyeMonitor eyeMonitorController;
	
	/*
	 * Results of the test cases run so far
	 */
	private volatile Map<ITransceiverTestCase, TestRunResults> testCases = new HashMap<ITransceiverTestCase, TestRunResults>(); 
	
	private volatile boolean isSweeping = false;
	private volatile boolean stopSignaled;

	int vodCtrlMin = 0;
	/**
	 * Integer.MIN_VALUE, or null for the DFE taps, marks a value not yet set; resetSweep restores
	 * these.
	 */
	int vodCtrlCurrent = Integer.MIN_VALUE;
	int vodCtrlBest = 0;

	int preEmphPreTapMin = 0;
	int preEmphPreTapCurrent = Integer.MIN_VALUE;
	int preEmphPreTapBest = 0;

	int preEmph1stPostTapMin = 0;
	int preEmph1stPostTapCurrent = Integer.MIN_VALUE;
	int preEmph1stPostTapBest = 0;

	int preEmph2ndPostTapMin = 0;
	int preEmph2ndPostTapCurrent = Integer.MIN_VALUE;
	int preEmph2ndPostTapBest = 0;

	int dcGainMin = 0;
	int dcGainCurrent = Integer.MIN_VALUE;
	int dcGainBest = 0;

	ETransceiverEqualizationMode equalizationMode = ETransceiverEqualizationMode.MANUAL;
	int eqCtrlMin = 0;
	int eqCtrlCurrent = Integer.MIN_VALUE;
	int eqCtrlBest = 0;

	ETransceiverDfe1stTap dfe1stTapMin = ETransceiverDfe1stTap.TAP_OFF;
	ETransceiverDfe1stTap dfe1stTapCurrent = null;
	ETransceiverDfe1stTap dfe1stTapBest = ETransceiverDfe1stTap.TAP_OFF;

	ETransceiverDfe2ndTap dfe2ndTapMin = ETransceiverDfe2ndTap.TAP_0;
	ETransceiverDfe2ndTap dfe2ndTapCurrent = null;
	ETransceiverDfe2ndTap dfe2ndTapBest = ETransceiverDfe2ndTap.TAP_0;

	ETransceiverDfe3rdTap dfe3rdTapMin = ETransceiverDfe3rdTap.TAP_0;
	ETransceiverDfe3rdTap dfe3rdTapCurrent = null;
	ETransceiverDfe3rdTap dfe3rdTapBest = ETransceiverDfe3rdTap.TAP_0;

	ETransceiverDfe4thTap dfe4thTapMin = ETransceiverDfe4thTap.TAP_0;
	ETransceiverDfe4thTap dfe4thTapCurrent = null;
	ETransceiverDfe4thTap dfe4thTapBest = ETransceiverDfe4thTap.TAP_0;

	ETransceiverDfe5thTap dfe5thTapMin = ETransceiverDfe5thTap.TAP_0;
	ETransceiverDfe5thTap dfe5thTapCurrent = null;
	ETransceiverDfe5thTap dfe5thTapBest = ETransceiverDfe5thTap.TAP_0;

	long testedBitsCurrent = 0;
    long testedBitsBest = 0;
    
    long errorsCurrent = 0;
    long errorsBest = 0;
    
    /**
     * The rate starts at 1, so only a case with a lower measured rate can become best.
     */
    double bitErrorRateCurrent = 1;
    double bitErrorRateBest = 1;
	
    
    
    /**
     * null means no eye measured yet; any measured width beats it.
     */
    Integer eyeWidthBest = null;
    Integer eyeHeightBest = null;
		
	int caseCountCurrent = 0;
	int caseCountBest = 0;


	DataPattern.EDataPattern dataPattern = DataPattern.EDataPattern.PRBS7;
	private ITransceiverChannelRX receiver = null;
	private boolean totalNeedsRecalculation;
	private boolean rbcDataAvailable = false;
	private RunLengthController rlc;
	public void stopSweep() throws Exception
	{
		// This only sets the flag; runTestCase sees it at its next poll, up to about 200 ms later.
		stopSignaled = true;
	}
		
	

	public void resetSweep() throws Exception 
	{
		// Reset is refused during a sweep because it clears the results and current values that
		// runTestCase writes.
		if(isSweeping)
		{
			throw new TransceiverGeneralException("Can't call reset during sweep");
		}
		
		currentTestCase = null;
		caseCountCurrent = 0;
		totalNeedsRecalculation = true;
		getTotalSweepCount();
		
		testCases.clear();
		
		vodCtrlCurrent = Integer.MIN_VALUE;
		preEmphPreTapCurrent = Integer.MIN_VALUE;
		preEmph1stPostTapCurrent = Integer.MIN_VALUE;
		preEmph2ndPostTapCurrent = Integer.MIN_VALUE;
		dcGainCurrent = Integer.MIN_VALUE;
		eqCtrlCurrent = Integer.MIN_VALUE;
		dfe1stTapCurrent = null;
		dfe2ndTapCurrent = null;
		dfe2ndTapCurrent = null;
		dfe3rdTapCurrent = null;
		dfe4thTapCurrent = null;
		dfe5thTapCurrent = null;
		
		stopSignaled = false;
		
		// Observers are notified only after every field is reset.
		setChanged();
		notifyObservers();
	}
	
	public boolean isSweeping() 
	{
		return isSweeping;
	}
	

	/**
	 * A wider eye wins; at equal width a taller eye wins. A null current value never wins, and a
	 * null best loses to any measured value. Ties return false, so the earliest case stays best.
	 * Example: best 10/5, current 10/6 gives true; current 9/20 gives false.
	 */
	private static boolean isBetterEyeWidth(Integer eyeWidthBest, Integer eyeHeightBest, Integer eyeWidthCurrent, Integer eyeHeightCurrent) {
		boolean isBetterEyeWidth;
		if(eyeWidthCurrent == null) {
			isBetterEyeWidth = false;
		}
		else if(eyeWidthBest == null) {
			isBetterEyeWidth = true;
		}
		else if(eyeWidthCurrent.intValue() == eyeWidthBest.intValue()) {
			if(eyeHeightCurrent == null) {
				isBetterEyeWidth = false;
			}
			else if(eyeHeightBest == null) {
				isBetterEyeWidth = true;
			}
			else if(eyeHeightCurrent > eyeHeightBest) {
				isBetterEyeWidth = true;
			}
			else {
				isBetterEyeWidth = false;
			}
		}
		else if(eyeWidthCurrent > eyeWidthBest) {
			isBetterEyeWidth = true;
		}
		else {
			isBetterEyeWidth = false;
		}
		return isBetterEyeWidth;
	}
	

	private boolean runTestCase(ITransceiverTestCase testCase) throws Exception 
	{
		// Atomic because the executor tasks set these flags and this thread reads them.
		AtomicBoolean error = new AtomicBoolean(false);
				
		if (eyeMonitorController == null) {
			rlc.startChecking();
		}
		// With the eye monitor, services stay open only while the parameters are written and are
		// closed before the eye sweep starts.
		if(eyeMonitorController != null) {
			openServices();
		}
		
		
		// The parameters are written and the counters reset in one task, and the wait makes
		// measurement start only after both are done.
		executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
			
			@Override
			public void run() {
				try {
					setParametersFromTestCase(testCase);
					if (receiverChecker != null) {
						// The backdoor is opened before the counters are reset.
						receiverChecker.openBackdoor("Transceiver Auto Sweep Tool");
						receiver.resetCounters();
					}
					
					setChanged();
					notifyObservers();
				}
				catch (Exception e) {
					error.set(true);
					exceptionFromSysExecutor = e;
				}
			}
		});
		executor.waitForCurrentTasksToComplete();
		
		if(eyeMonitorController != null) {
			closeServices();
		}
		
		AtomicBoolean done = new AtomicBoolean(false);
		if (eyeMonitorController == null) {
			while(!error.get() && !done.get() && isSweeping && !stopSignaled) {
				
			
				executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
					
					@Override
					public void run() {
						try {
							// The flags are checked again inside the task because they may change
							// between queueing it and running it.
							if(!done.get() && isSweeping && !stopSignaled) {
								testedBitsCurrent = receiver.getBitCount();
								errorsCurrent = receiver.getErrorCount();
								done.set(rlc.checkForStop(testedBitsCurrent, errorsCurrent));
								// A bit count of zero ends the case instead of dividing by zero.
								if(testedBitsCurrent > 0) {
									BigDecimal e = new BigDecimal(errorsCurrent);
									BigDecimal b = new BigDecimal(testedBitsCurrent);
									// Rounded to 5 significant digits, e.g. 3 errors over 7 bits
									// gives 0.42857.
									bitErrorRateCurrent = e.divide(b, new MathContext(5)).doubleValue();
								}
								else {
									done.set(true);
								}
								setChanged();
								notifyObservers();
							}
						}
						catch (Exception e) {
							error.set(true);
							exceptionFromSysExecutor = e;
						}
					}
				});
				executor.waitForCurrentTasksToComplete();
		
				if(!done.get()) {
					Thread.sleep(200);
				}
			}
			// done is forced true here, so a case cut short by stop or by the end of the sweep is
			// still recorded unless an error occurred.
			done.set(true);
			rlc.stopChecking();
		}
		else {
			eyeMonitorController.resetSweep();
			eyeMonitorController.startSweep(currentTestCase);
			while(eyeMonitorController.isSweeping()) {
				Thread.sleep(200);
			}
			done.set(true);
		}
		
	
		if(done.get() && !error.get()) {
			TestRunResults results = new TestRunResults(caseCountCurrent, testedBitsCurrent, errorsCurrent, bitErrorRateCurrent);
			
			// tempTestCase is the same object as testCase, so the tap writes below also change the
			// caller's test case.
			ITransceiverTestCase tempTestCase = testCase;
		
			// With one-time DFE the result is stored under the tap values read back from the
			// receiver instead of TAP_ONE_TIME, which is why createResultTable searches every tap
			// combination to find it.
			if(testCase.getDfe1stTap() == ETransceiverDfe1stTap.TAP_ONE_TIME) {
				tempTestCase.setDfe1stTap(TransceiverDfe1stTap.valueOf(receiver.getDfeTapValue(1)));
				tempTestCase.setDfe2ndTap(TransceiverDfe2ndTap.valueOf(receiver.getDfeTapValue(2)));
				tempTestCase.setDfe3rdTap(TransceiverDfe3rdTap.valueOf(receiver.getDfeTapValue(3)));
				tempTestCase.setDfe4thTap(TransceiverDfe4thTap.valueOf(receiver.getDfeTapValue(4)));
				tempTestCase.setDfe5thTap(TransceiverDfe5thTap.valueOf(receiver.getDfeTapValue(5)));
				testCases.put(tempTestCase, results);
			} else {
				testCases.put(testCase, results);
			}
			
			caseCountCurrent++;
			boolean foundBest = false;
			if (eyeMonitorController != null) {
				Integer eyeWidthCurrent = eyeMonitorController.getModel().getEyeWidth();
				Integer eyeHeightCurrent = eyeMonitorController.getModel().getEyeHeight();
				if(isBetterEyeWidth(eyeWidthBest, eyeHeightBest, eyeWidthCurrent, eyeHeightCurrent)) {
					eyeWidthBest = eyeWidthCurrent;
					eyeHeightBest = eyeHeightCurrent;
					foundBest = true;
				}
			}
			else {
				// Only a strictly lower rate replaces the best, so ties keep the earlier case.
				if(testedBitsCurrent > 0 && bitErrorRateBest > bitErrorRateCurrent) {
					bitErrorRateBest = bitErrorRateCurrent;
					errorsBest = errorsCurrent;
					testedBitsBest = testedBitsCurrent;
					foundBest = true;
				}
			}
			// The best settings are copied from the current fields, not from testCase.
			if(foundBest) {
				caseCountBest = caseCountCurrent;
				vodCtrlBest = vodCtrlCurrent;
				preEmph1stPostTapBest = preEmph1stPostTapCurrent;
				preEmphPreTapBest = preEmphPreTapCurrent;
				preEmph2ndPostTapBest = preEmph2ndPostTapCurrent;
				dcGainBest = dcGainCurrent;
				eqCtrlBest = eqCtrlCurrent;
				dfe1stTapBest = dfe1stTapCurrent;
				dfe2ndTapBest = dfe2ndTapCurrent;
				dfe3rdTapBest = dfe3rdTapCurrent;
				dfe4thTapBest = dfe4thTapCurrent;
				dfe5thTapBest = dfe5thTapCurrent;
				setChanged();
				notifyObservers();
			}
		}
			
		// true means a task failed; its exception is kept in exceptionFromSysExecutor.
		return error.get();
	}

}
