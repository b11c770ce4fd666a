package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Sweep controller for the analog PMA settings. The sweep routines search
 * individual equalization and pre-emphasis settings for the lowest bit error rate.
 */
public class AutoSweepControllerPMAAnalog extends Observable implements ITransceiverPMAAnalogSweep {
	
    /**
     * Supplies the legal values for each swept setting. Every sweep calls it once, before running
     * anything.
     */
    private RuleBasedCheckerReconfigAnalogSolver solver;
    
	/**
	 * Results of every run, keyed by test case, shared across all sweeps as a cache. Sweeps only
	 * read it, after runTestCase has had a chance to fill it.
	 */
	private volatile Map<ITransceiverTestCase, TestRunResults> testCases = new HashMap<>();
	/**
	 * Re-read on every loop test. Clearing it ends the current run loop, and the sweep falls
	 * through to its current best.
	 */
	private volatile boolean isSweeping = false;
	/**
	 * Checked together with isSweeping. Either flag alone stops the remaining runs of a sweep.
	 */
	private volatile boolean stopSignaled;
	
	/**
	 * The min/max pairs start equal, so until they are set, each sweep asks the solver for a
	 * single value only.
	 */
	int preEmphPreTapMin = 0;
	int preEmphPreTapMax = 0;
	int preEmph1stPostTapMin = 0;
	int preEmph1stPostTapMax = 0;
	int preEmph2ndPostTapMin = 0;
	int preEmph2ndPostTapMax = 0;
	int eqCtrlMin = 0;
	int eqCtrlMax = 0;
	/**
	 * The 1st tap defaults to TAP_OFF, while the other taps default to TAP_0.
	 */
	TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMin = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;
	TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMax = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;
	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMin = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;
	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMax = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;
	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMin = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;
	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMax = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;
	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMin = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;
	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMax = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;
	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMin = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;
	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMax = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;
	/**
	 * Every candidate built by the sweeps uses this pattern, whatever pattern the swept test case
	 * carries.
	 */
	DataPattern.EDataPattern dataPattern = DataPattern.EDataPattern.PRBS7;
		
// Smart Sweeps
		
	private int sweepEqCtrl(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
        int best = test.getEqCtrl();
        // Rates start at 1.0 and only a strictly lower rate wins. If every run reports 1.0, or the
        // sweep is stopped first, the current value from test is returned. Equal rates keep the
        // earlier value in the solver's list. Example: rates 1e-6, 1e-6, 1e-9 pick the third
        // value, and rates 1e-6, 1e-6 pick the first.
        Double bestBer = 1.0;
        // The spec starts from test, and only the eqCtrl bounds are replaced with this
        // controller's configured range. The solver's valid list decides which values get run.
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        tempSolverSpec.eqCtrlMax = eqCtrlMax;
        tempSolverSpec.eqCtrlMin = eqCtrlMin;
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        // With no valid combination, nothing is run and the current value from test is returned
        // unchanged.
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<Integer> possible = tempTestCases.getValidEqCtrl();
            // Values are tried in the order the solver lists them, and that order settles ties.
            for (int i = 0; i < possible.size(); i++){
            	int current = possible.get(i);
            	// The candidate copies every setting of test except the data pattern, which comes
            	// from this controller. Only the swept field is then overwritten. The last two
            	// arguments are always Integer.MIN_VALUE, so cached results from these sweeps
            	// carry those same values.
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setEqCtrl(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	// Re-runs the candidate until the map holds a finished result, or until the sweep
            	// is stopped or no longer running. A result already in the map from an earlier
            	// sweep is reused without running the hardware again. That lookup only hits when
            	// TransceiverTestCase compares equal by its settings. If runTestCase never stores
            	// a finished result and the flags never change, this loop does not end.
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                // When the loop above ended because of a stop, results can be null or unfinished,
                // so it is only read while the sweep is still live. After a stop, the remaining
                // candidates are still iterated, but each one is skipped without running.
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                    if(results.bitErrorRate<bestBer)
                    {
                        best=current;
                        bestBer=results.bitErrorRate;
                    }
                }
        		//end testcase loop
            }
        }
        else{
        	// Logged at fine level only, so a skipped sweep is otherwise silent to the caller.
        	SystemConsole.logFine("no Eq control smart sweep possible");
        }
        // This value is either the best value that ran or the starting value from test, and it is
        // never a value that failed to run.
        return best;         
	}
	
	private TransceiverDfe1stTap.ETransceiverDfe1stTap sweepDfe1stTap(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
        TransceiverDfe1stTap.ETransceiverDfe1stTap best = test.getDfe1stTap();
        // Same rule as the other sweeps: only a rate strictly below 1.0 replaces the current tap.
        Double bestBer = 1.0;
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        tempSolverSpec.dfe1stTapMax = dfe1stTapMax;
        // A TAP_OFF minimum is replaced by TAP_0 before solving, unlike the other tap sweeps,
        // which pass their minimum through unchanged.
        tempSolverSpec.dfe1stTapMin = dfe1stTapMin;
        //correct temp spec if needed
        if (tempSolverSpec.dfe1stTapMin==TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF) tempSolverSpec.dfe1stTapMin=TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_0;
        
        // Solving happens after the minimum adjustment, so the valid list reflects the adjusted
        // range.
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<TransceiverDfe1stTap.ETransceiverDfe1stTap> possible = tempTestCases.getValidDfe1stTap();
            for (int i = 0; i < possible.size(); i++){
            	TransceiverDfe1stTap.ETransceiverDfe1stTap current = possible.get(i);
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setDfe1stTap(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	// Same run-until-result loop as the other sweeps, and it ends only on a stored
            	// result, a stop, or the end of sweeping.
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                // Skips the comparison after a stop, since results may still be null here.
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                    if(results.bitErrorRate<bestBer)
                    {
                        best=current;
                        bestBer=results.bitErrorRate;
                    }
                }
        		//end testcase loop
            }
        }
        else{
        	SystemConsole.logFine("no Dfe 1st Tap smart sweep possible");
        }
        return best;         
	}
	
	private TransceiverDfe2ndTap.ETransceiverDfe2ndTap sweepDfe2ndTap(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
        TransceiverDfe2ndTap.ETransceiverDfe2ndTap best = test.getDfe2ndTap();
        Double bestBer = 1.0;
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        tempSolverSpec.dfe2ndTapMax = dfe2ndTapMax;
        // The 2nd tap range is passed to the solver unchanged, including its TAP_0 default.
        tempSolverSpec.dfe2ndTapMin = dfe2ndTapMin;
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<TransceiverDfe2ndTap.ETransceiverDfe2ndTap> possible = tempTestCases.getValidDfe2ndTap();
            for (int i = 0; i < possible.size(); i++){
            	TransceiverDfe2ndTap.ETransceiverDfe2ndTap current = possible.get(i);
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setDfe2ndTap(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                    if(results.bitErrorRate<bestBer)
                    {
                        best=current;
                        bestBer=results.bitErrorRate;
                    }
                }
        		//end testcase loop
            }
        }
        else{
        	SystemConsole.logFine("no Dfe 2nd Tap smart sweep possible");
        }
        return best;         
	}
		
	private TransceiverDfe3rdTap.ETransceiverDfe3rdTap sweepDfe3rdTap(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
        TransceiverDfe3rdTap.ETransceiverDfe3rdTap best = test.getDfe3rdTap();
        Double bestBer = 1.0;
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        tempSolverSpec.dfe3rdTapMax = dfe3rdTapMax;
        // The 3rd tap range is passed to the solver unchanged, including its TAP_0 default.
        tempSolverSpec.dfe3rdTapMin = dfe3rdTapMin;
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<TransceiverDfe3rdTap.ETransceiverDfe3rdTap> possible = tempTestCases.getValidDfe3rdTap();
            for (int i = 0; i < possible.size(); i++){
            	TransceiverDfe3rdTap.ETransceiverDfe3rdTap current = possible.get(i);
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setDfe3rdTap(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                    if(results.bitErrorRate<bestBer)
                    {
                        best=current;
                        bestBer=results.bitErrorRate;
                    }
                }
        		//end testcase loop
            }
        }
        else{
        	SystemConsole.logFine("no Dfe 3rd Tap smart sweep possible");
        }
        return best;         
	}
	
	private TransceiverDfe4thTap.ETransceiverDfe4thTap sweepDfe4thTap(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
        TransceiverDfe4thTap.ETransceiverDfe4thTap best = test.getDfe4thTap();
        Double bestBer = 1.0;
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        tempSolverSpec.dfe4thTapMax = dfe4thTapMax;
        // The 4th tap range is passed to the solver unchanged, including its TAP_0 default.
        tempSolverSpec.dfe4thTapMin = dfe4thTapMin;
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<TransceiverDfe4thTap.ETransceiverDfe4thTap> possible = tempTestCases.getValidDfe4thTap();
            for (int i = 0; i < possible.size(); i++){
            	TransceiverDfe4thTap.ETransceiverDfe4thTap current = possible.get(i);
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setDfe4thTap(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                    if(results.bitErrorRate<bestBer)
                    {
                        best=current;
                        bestBer=results.bitErrorRate;
                    }
                }
        		//end testcase loop
            }
        }
        else{
        	SystemConsole.logFine("no Dfe 4th Tap smart sweep possible");
        }
        return best;         
	}
	
	private TransceiverDfe5thTap.ETransceiverDfe5thTap sweepDfe5thTap(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
        TransceiverDfe5thTap.ETransceiverDfe5thTap best = test.getDfe5thTap();
        Double bestBer = 1.0;
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        tempSolverSpec.dfe5thTapMax = dfe5thTapMax;
        // The 5th tap range is passed to the solver unchanged, including its TAP_0 default.
        tempSolverSpec.dfe5thTapMin = dfe5thTapMin;
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<TransceiverDfe5thTap.ETransceiverDfe5thTap> possible = tempTestCases.getValidDfe5thTap();
            for (int i = 0; i < possible.size(); i++){
            	TransceiverDfe5thTap.ETransceiverDfe5thTap current = possible.get(i);
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setDfe5thTap(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                    if(results.bitErrorRate<bestBer)
                    {
                        best=current;
                        bestBer=results.bitErrorRate;
                    }
                }
        		//end testcase loop
            }
        }
        else{
        	SystemConsole.logFine("no Dfe 5th Tap smart sweep possible");
        }
        return best;         
	}
	
	private int sweepPreemph1stPostTap(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
        int best = test.getPreemph1stPostTap();
        Double bestBer = 1.0;
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        // Only the 1st post tap bounds change, and every other field keeps the value derived from
        // test.
        tempSolverSpec.preEmph1stPostTapMax = preEmph1stPostTapMax;
        tempSolverSpec.preEmph1stPostTapMin = preEmph1stPostTapMin;
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<Integer> possible = tempTestCases.getValidPreEmph1stPostTap();
            for (int i = 0; i < possible.size(); i++){
            	int current = possible.get(i);
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setPreemph1stPostTap(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	// A cached finished result skips the run entirely.
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                    if(results.bitErrorRate<bestBer)
                    {
                        best=current;
                        bestBer=results.bitErrorRate;
                    }
                }
        		//end testcase loop
            }
        }
        else{
        	SystemConsole.logFine("no preemph 1st post tap smart sweep possible");
        }
        return best;         
	}
	
	private int sweepPreemphPreTap(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
        int best = test.getPreemphPreTap();
        Double bestBer = 1.0;
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        // Only the pre tap bounds change, and every other field keeps the value derived from test.
        tempSolverSpec.preEmphPreTapMax = preEmphPreTapMax;
        tempSolverSpec.preEmphPreTapMin = preEmphPreTapMin;
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<Integer> possible = tempTestCases.getValidPreEmphPreTap();
            for (int i = 0; i < possible.size(); i++){
            	int current = possible.get(i);
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setPreemphPreTap(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                    if(results.bitErrorRate<bestBer)
                    {
                        best=current;
                        bestBer=results.bitErrorRate;
                    }
                }
        		//end testcase loop
            }
        }
        else{
        	SystemConsole.logFine("no preemph pre tap smart sweep possible");
        }
        return best;         
	}
	
	private int sweepPreemph2ndPostTap(ITransceiverTestCase test) throws Exception{
        //try every legal value and keep the one with the lowest bit error rate
		int best = test.getPreemph2ndPostTap();
        Double bestBer = 1.0;
        solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);
        // Only the 2nd post tap bounds change, and every other field keeps the value derived from
        // test.
        tempSolverSpec.preEmph2ndPostTapMax = preEmph2ndPostTapMax;
        tempSolverSpec.preEmph2ndPostTapMin = preEmph2ndPostTapMin;
        IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = solver.solve(tempSolverSpec);
        if (tempTestCases.getTotalValidCombinations() > 0){
        	List<Integer> possible = tempTestCases.getValidPreEmph2ndPostTap();
            for (int i = 0; i < possible.size(); i++){
            	int current = possible.get(i);
            	TransceiverTestCase testCase = new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
                        test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(),test.getEqualizationMode(),
                        test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
                        test.getDfe5thTap(),Integer.MIN_VALUE,Integer.MIN_VALUE);
            	testCase.setPreemph2ndPostTap(current);
            	TestRunResults results;
            	//run the testcase (whole while section, if it's already run results!=null
            	results=testCases.get(testCase);
            	while((results==null||!results.hasResult)&&!stopSignaled&&isSweeping){
                    runTestCase(testCase);
                    results = testCases.get(testCase);
                }
                // Results are only compared while the sweep is live, because a stop can leave them
                // null.
                if (!stopSignaled&&isSweeping){
                    //check for better bit error rate
                	if(results.bitErrorRate<bestBer)
                	{
                		best=current;
                		bestBer=results.bitErrorRate;
                	}
                }
        		//end testcase loop
            }
        }
        else{
        	SystemConsole.logFine("no preemph 2nd post tap smart sweep possible");
        }
        return best;         
	}

	
}
