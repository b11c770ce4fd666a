package com.torrazo.systemconsole.transceivers.internal;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigADCE;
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
 * Sweeps the analog settings of a receiver and transmitter channel. It either steps through every
 * knob combination or, one knob at a time, picks the setting with the lowest bit error rate.
 */
public class AutoSweepControllerPMAAnalog extends Observable implements ITransceiverPMAAnalogSweep
{
  private IRuleBasedCheckerReconfigAnalogSolverResult rbcTestCases; //The results of a rule based checker solution. AKA valid knob settings for a test-run
  private RuleBasedCheckerReconfigAnalogSolver solver;              //The rule based checker solver

  private ITransceiverReconfigADCE reconfigAdce;
  private ITransceiverReconfigDFE dfe;
  /**
   * Wrap modulus for VOD control in findNextTestCase. The other *_MAX constants below play the
   * same role for their knob.
   */
  private int VOD_CTRL_MAX = -1;
  private int DC_GAIN_MAX = -1;
  private int EQ_CTRL_MAX = -1;
  private int PREEMPH_TAP0_MAX = -1;
  private int PREEMPH_TAP1_MAX = -1;
  private int PREEMPH_TAP2_MAX = -1;

  /**
   * Turns DFE off before starting adaptive equalization whenever dfe exists and the 1st tap is not
   * known to be TAP_OFF. eqMode must be non-null. Only ONE_TIME_ADAPTATION and
   * CONTINUOUS_ADAPTATION are accepted. Any other mode, MANUAL included, throws after DFE has
   * already been disabled.
   */
  private void setAdaptiveEqualizationMode(Object eqMode) throws Exception {
      if(dfe != null && dfe1stTapCurrent != TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF)
      {
        dfe.openBackdoor("Transceiver Auto Sweep Tool");
        this.receiver.setDfeEnabled(false);//turn off DFE
        dfe1stTapCurrent = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;//first tap is now turned off
      }

      if(eqMode.equals(ETransceiverEqualizationMode.ONE_TIME_ADAPTATION)){
          reconfigAdce.openBackdoor("Transceiver Auto Sweep Tool");
          this.receiver.startAdceOneTimeMode();
      }
      else if(eqMode.equals(ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION)){
          reconfigAdce.openBackdoor("Transceiver Auto Sweep Tool");
          this.receiver.startAdceContinuousMode();
      }
      else
        throw new TransceiverGeneralException("Unknown equalization mode: " + eqMode);

              this.receiver.isAdceRunning();// query the adaptation state after starting it
  }
  private volatile Map<ITransceiverTestCase, TestRunResults> testCases = new HashMap<ITransceiverTestCase, TestRunResults>();// the results of the test cases
  /**
   * Read by the run loops in the sweep methods on every pass, so a change made by another thread
   * stops them at the next check.
   */
  private volatile boolean isSweeping = false;				// boolean used for checking if there is a sweep going on right now.
  private volatile boolean stopSignaled;					// boolean used for aborting the sweep
  private volatile int totalCaseCount;
  private RuleBasedCheckerReconfigAnalogSettings currentRbcTestCase;

  // VOD Current Control
  int vodCtrlMin = 0;
  int vodCtrlMax = 0;
  int vodCtrlInterval = 1;
  int vodCtrlCurrent = Integer.MIN_VALUE;
  int vodCtrlBest = 0;
  
  // Pre-Emphasis Pre Tap
  int preEmphPreTapMin = 0;
  int preEmphPreTapMax = 0;
  int preEmphPreTapInterval = 1;
  int preEmphPreTapCurrent = Integer.MIN_VALUE;
  int preEmphPreTapBest = 0;
  
  // Pre-Emphasis 1st Post Tap
  int preEmph1stPostTapMin = 0;
  int preEmph1stPostTapMax = 0;
  int preEmph1stPostTapInterval = 1;
  int preEmph1stPostTapCurrent = Integer.MIN_VALUE;
  int preEmph1stPostTapBest = 0;
  
  // Pre-Emphasis 2nd Post Tap
  int preEmph2ndPostTapMin = 0;
  int preEmph2ndPostTapMax = 0;
  int preEmph2ndPostTapInterval = 1;
  int preEmph2ndPostTapCurrent = Integer.MIN_VALUE;
  int preEmph2ndPostTapBest = 0;
  
  // CTLE Settings
  int dcGainMin = 0;
  int dcGainMax = 0;
  int dcGainInterval = 1;
  int dcGainCurrent = Integer.MIN_VALUE;
  int dcGainBest = 0;

  ETransceiverEqualizationMode equalizationMode = ETransceiverEqualizationMode.MANUAL;

  int eqCtrlMin = 0;
  int eqCtrlMax = 0;
  int eqCtrlInterval = 1;
  int eqCtrlCurrent = Integer.MIN_VALUE;
  int eqCtrlBest = 0;

  // DFE 1st Tap Settings
  TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMin = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;
  TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMax = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;
  int dfe1stTapInterval = 1;
  /**
   * Null means not yet set. setAdaptiveEqualizationMode treats null as not TAP_OFF, so its first
   * call disables DFE.
   */
  TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapCurrent = null;
  TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapBest = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;

  // DFE 2nd Tap Settings
  TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMin = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;
  TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMax = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;
  int dfe2ndTapInterval = 1;
  TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapCurrent = null;
  TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapBest = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;
  
  // DFE 3rd Tap Settings
  TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMin = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;
  TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMax = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;
  int dfe3rdTapInterval = 1;
  TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapCurrent = null;
  TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapBest = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;

  // DFE 4th Tap Settings
  TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMin = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;
  TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMax = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;
  int dfe4thTapInterval = 1;
  TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapCurrent = null;
  TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapBest = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;

  // DFE 5th Tap Settings
  TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMin = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;
  TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMax = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;
  int dfe5thTapInterval = 1;
  TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapCurrent = null;
  TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapBest = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;
  
  // Results
  long testedBitsCurrent = 0;
  long testedBitsBest = 0;
  long errorsCurrent = 0;
  long errorsBest = 0;
  double bitErrorRateCurrent = 1.0;
  double bitErrorRateBest = 1.0;
  Integer eyeWidthBest = null;
  Integer eyeHeightBest = null;
  
  // Overall sweep configuration
  int caseCountTotal = 0;  // how many test cases is this sweep going to run
  int caseCountCurrent = 0;  // the number of the test case that is running
  int caseCountBest = 0;

  ESweepMode sweepMode = ESweepMode.FULL;
  
  DataPattern.EDataPattern dataPattern = DataPattern.EDataPattern.PRBS7;

  private ITransceiverDebugLink debugLink = null;
  private ITransceiverChannelRX receiver = null;
  private ITransceiverChannelTX transmitter = null;

  private boolean totalNeedsRecalculation;

  /**
   * Steps currentCase in place to the next combination, like an odometer. The DFE 5th tap is the
   * fastest digit, then the 4th, 3rd, 2nd and 1st taps, EQ control, DC gain, pre-emphasis 2nd post
   * tap, pre tap and 1st post tap, with VOD control last. A knob at its max resets to its min and
   * carries into the next knob. Returns OK after a step. Returns INVALID_CONDITION_PASSED without
   * touching the case if it fails checkValidity. Returns LAST_CONDITION_PASSED_CANNOT_INCREMENT
   * once VOD is already at its max, and by then every other knob has been reset to its min.
   */
  private EInternalStatusCode findNextTestCase(ITransceiverTestCase currentCase)
  {
    boolean done = false;
    boolean lastLimitReached = false;
    EInternalStatusCode ret = EInternalStatusCode.FINDNEXTTESTCASE_OK;
    if (!checkValidity(currentCase)) //the current parameters are not valid
    {
      done = true;
      ret = EInternalStatusCode.FINDNEXTTESTCASE_INVALID_CONDITION_PASSED;
    }
    while (!done && !lastLimitReached)
    {
      // A null 5th or 4th tap counts as being at its max, so it is reset to its min and carries.
      // The 3rd, 2nd and 1st taps must be non-null here because their ordinal is read.
      if (currentCase.getDfe5thTap() == null || currentCase.getDfe5thTap() == dfe5thTapMax)
      {
        currentCase.setDfe5thTap(dfe5thTapMin);
        if (currentCase.getDfe4thTap() == null || currentCase.getDfe4thTap() == dfe4thTapMax)
        {
          currentCase.setDfe4thTap(dfe4thTapMin);
          if (currentCase.getDfe3rdTap() == dfe3rdTapMax)
          {
            currentCase.setDfe3rdTap(dfe3rdTapMin);
            if (currentCase.getDfe2ndTap() == dfe2ndTapMax)
            {
              currentCase.setDfe2ndTap(dfe2ndTapMin);
              if (currentCase.getDfe1stTap() == dfe1stTapMax)
              {
                currentCase.setDfe1stTap(dfe1stTapMin);
                if (currentCase.getEqCtrl() == eqCtrlMax)
                {
                  currentCase.setEqCtrl(eqCtrlMin);
                  if (currentCase.getDcGain() == dcGainMax)
                  {
                    currentCase.setDcGain(dcGainMin);
                    if (currentCase.getPreemph2ndPostTap() == preEmph2ndPostTapMax)
                    {
                      currentCase.setPreemph2ndPostTap(preEmph2ndPostTapMin);
                      if (currentCase.getPreemphPreTap() == preEmphPreTapMax)
                      {
                        currentCase.setPreemphPreTap(preEmphPreTapMin);
                        if (currentCase.getPreemph1stPostTap() == preEmph1stPostTapMax)
                        {
                          currentCase.setPreemph1stPostTap(preEmph1stPostTapMin);
                          if (currentCase.getVodCtrl() == vodCtrlMax)
                          {
                            lastLimitReached = true;//Reached the last value of VOD
                          }
                          else
                          {
                            // VOD_CTRL_MAX and the other *_MAX fields are the wrap modulus for
                            // each step. They are separate from the vodCtrlMax style range bounds
                            // tested above.
                            currentCase.setVodCtrl((currentCase.getVodCtrl() + 1) % VOD_CTRL_MAX);//incrementing VOD by 1
                          }
                        }
                        else
                        {
                          currentCase.setPreemph1stPostTap((currentCase.getPreemph1stPostTap() + 1) % PREEMPH_TAP1_MAX);//incrementing preemph 1st tap by 1
                        }
                      }
                      else
                      {
                        currentCase.setPreemphPreTap((currentCase.getPreemphPreTap() + 1) % PREEMPH_TAP0_MAX);//incrementing preemph pretap by 1
                      }
                    }
                    else
                    {
                      currentCase.setPreemph2ndPostTap((currentCase.getPreemph2ndPostTap() + 1) % PREEMPH_TAP2_MAX); //incrementing preemph 2nd tap by 1
                    }
                  }
                  else
                  {
                    currentCase.setDcGain((currentCase.getDcGain() + 1) % DC_GAIN_MAX);//incrementing DC gain by 1
                  }
                }
                else
                {
                  currentCase.setEqCtrl((currentCase.getEqCtrl() + 1) % EQ_CTRL_MAX);//incrementing equalization control by 1
                }
              }
              else
              {
                // incrementing dfe1st tap by 1 if not already max
                TransceiverDfe1stTap.ETransceiverDfe1stTap tap[] = TransceiverDfe1stTap.ETransceiverDfe1stTap.values();
                // Takes the next constant by ordinal, and the modulo wraps the last constant back
                // to the first. For example, with three constants, ordinal 2 steps to 0. This
                // branch is only reached when the tap is not at its max.
                int next = currentCase.getDfe1stTap().ordinal() + 1;
                currentCase.setDfe1stTap(tap[next % TransceiverDfe1stTap.ETransceiverDfe1stTap.values().length]);
                
              }
            }
            else
            {
              // incrementing dfe2nd tap by 1 if not already max
              TransceiverDfe2ndTap.ETransceiverDfe2ndTap tap[] = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values();
              int next = currentCase.getDfe2ndTap().ordinal() + 1;
              currentCase.setDfe2ndTap(tap[next % TransceiverDfe2ndTap.ETransceiverDfe2ndTap.values().length]);
            }
          }
          else
          {
            // incrementing dfe3rd tap by 1 if not already max
            TransceiverDfe3rdTap.ETransceiverDfe3rdTap tap[] = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values();
            int next = currentCase.getDfe3rdTap().ordinal() + 1;
            currentCase.setDfe3rdTap(tap[next % TransceiverDfe3rdTap.ETransceiverDfe3rdTap.values().length]);
          }
        }
        else
        {
          // incrementing dfe4th tap by 1 if not already max
          TransceiverDfe4thTap.ETransceiverDfe4thTap tap[] = TransceiverDfe4thTap.ETransceiverDfe4thTap.values();
          int next = currentCase.getDfe4thTap().ordinal() + 1;
          currentCase.setDfe4thTap(tap[next % TransceiverDfe4thTap.ETransceiverDfe4thTap.values().length]);
        }
      }
      else
      {
        // incrementing dfe5th tap by 1 if not already max
        TransceiverDfe5thTap.ETransceiverDfe5thTap tap[] = TransceiverDfe5thTap.ETransceiverDfe5thTap.values();
        int next = currentCase.getDfe5thTap().ordinal() + 1;
        currentCase.setDfe5thTap(tap[next % TransceiverDfe5thTap.ETransceiverDfe5thTap.values().length]);
      }
      // checkValidity always returns true, so each pass of the loop ends after a single step
      // unless the last combination was reached.
      if (!lastLimitReached && checkValidity(currentCase))
      {
        done = true;
      }
    }
    if (lastLimitReached)//ran out of max values to try
    {
      ret = EInternalStatusCode.FINDNEXTTESTCASE_LAST_CONDITION_PASSED_CANNOT_INCREMENT; //we are at the last combination we can make now
    }
    return ret;
  }

  /**
   * Checks if the settings of the test case are allowed in the sweep. Currently every case is accepted.
   */
  private boolean checkValidity(ITransceiverTestCase currentCase)
  {
    return true;
  }

  @Override
  public synchronized int getTotalSweepCount() throws Exception
  {
    // The cached totalCaseCount is returned until totalNeedsRecalculation is set. Anything that
    // changes a range has to set it, or the count goes stale.
    if (totalNeedsRecalculation)
    {
      computeTotalSweepCount();
      totalNeedsRecalculation = false;
    }
    return totalCaseCount;
  }

  private synchronized void computeTotalSweepCount() throws Exception
  {
    // With rule-based checker data, the count comes from the solver's valid combinations instead
    // of from stepping the knobs.
    if (rbcDataAvailable)
    {
      GenerateRbcTestCases();
      totalCaseCount = rbcTestCases.getTotalValidCombinations();
    }
    else
    {
      // Starts at one because the all-min starting case is itself a case, and each OK step adds
      // one. For example, if only the DFE 5th tap spans three consecutive constants and every
      // other knob has min equal to max, the steps return OK, OK, then LAST, giving 3.
      int total = 1;  // at least one case to run
      ITransceiverTestCase testCase = new TransceiverTestCase(
              dataPattern, 
              vodCtrlMin, 
              preEmph1stPostTapMin, 
              preEmphPreTapMin, 
              preEmph2ndPostTapMin, 
              dcGainMin, 
              equalizationMode, eqCtrlMin, dfe1stTapMin, dfe2ndTapMin, dfe3rdTapMin, dfe4thTapMin, dfe5thTapMin, 
              Integer.MIN_VALUE, 
              Integer.MIN_VALUE);
      while (this.findNextTestCase(testCase) == EInternalStatusCode.FINDNEXTTESTCASE_OK)
      {
        ++total;
      }
      totalCaseCount = total;
    }
  }

  /**
   * Pins every knob to the test case's own value by setting min and max equal. The solver then
   * varies only the knob the caller widens afterwards.
   */
  private solverSpecStruct convertTestCaseToSolverSpecStruct(ITransceiverTestCase test){
    solverSpecStruct tempSolverSpec = new solverSpecStruct();
    tempSolverSpec.dcGainMax = test.getDcGain();
    tempSolverSpec.dcGainMin = test.getDcGain();
    tempSolverSpec.preEmph1stPostTapMax = test.getPreemph1stPostTap();
    tempSolverSpec.preEmph1stPostTapMin = test.getPreemph1stPostTap();
    tempSolverSpec.preEmphPreTapMax = test.getPreemphPreTap();
    tempSolverSpec.preEmphPreTapMin = test.getPreemphPreTap();
    tempSolverSpec.preEmph2ndPostTapMax = test.getPreemph2ndPostTap();
    tempSolverSpec.preEmph2ndPostTapMin = test.getPreemph2ndPostTap();
    tempSolverSpec.vodCtrlMax = test.getVodCtrl();
    tempSolverSpec.vodCtrlMin = test.getVodCtrl();
    tempSolverSpec.eqCtrlMax = test.getEqCtrl();
    tempSolverSpec.eqCtrlMin = test.getEqCtrl();
    tempSolverSpec.dfe1stTapMax = test.getDfe1stTap();
    tempSolverSpec.dfe1stTapMin = test.getDfe1stTap();
    tempSolverSpec.dfe2ndTapMax = test.getDfe2ndTap();
    tempSolverSpec.dfe2ndTapMin = test.getDfe2ndTap();
    tempSolverSpec.dfe3rdTapMax = test.getDfe3rdTap();
    tempSolverSpec.dfe3rdTapMin = test.getDfe3rdTap();
    tempSolverSpec.dfe4thTapMax = test.getDfe4thTap();
    tempSolverSpec.dfe4thTapMin = test.getDfe4thTap();
    tempSolverSpec.dfe5thTapMax = test.getDfe5thTap();
    tempSolverSpec.dfe5thTapMin = test.getDfe5thTap();
    return tempSolverSpec;
  }
  /**
   * Tries every DC gain the solver allows, with the other knobs held at the values in test, and
   * returns the one with the lowest bit error rate. The starting value and a BER of 1.0 are the
   * baseline. A candidate must be strictly lower to win, and ties keep the earlier one. If none
   * beats 1.0, or the solver finds no valid combination, the test's own DC gain comes back.
   */
  private int sweepDcGain(ITransceiverTestCase test) throws Exception{
    int best = test.getDcGain();
    Double bestBer = 1.0;
    // initialize the IRuleBasedCheckerReconfigAnalogSolverSpec struct
    solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);

    //use the configured range for the DC gain
    tempSolverSpec.dcGainMax = dcGainMax;
    tempSolverSpec.dcGainMin  = dcGainMin;
    
    IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = this.solver.solve(tempSolverSpec);
    
    //If we have any valid test cases, do the optimization sweep
    if(tempTestCases.getTotalValidCombinations() > 0)
    {
      //get the possible controls from the test case
      List<Integer> possible = tempTestCases.getValidDcGain();
      
      //sweep the values, measure the bit error rate
      int current;
      TestRunResults results;

      for(int i = 0; i < possible.size(); ++i)
      {
        //pick the next value
        current = possible.get(i);
        

        //create a test case for the current iteration
        TransceiverTestCase testCase = new TransceiverTestCase(
      				dataPattern, 
      				test.getVodCtrl(), 
      				test.getPreemph1stPostTap(), 
      				test.getPreemphPreTap(), 
      				test.getPreemph2ndPostTap(), 
      				test.getDcGain(), 
      				test.getEqualizationMode(),
              test.getEqCtrl(),
              test.getDfe1stTap(),
              test.getDfe2ndTap(),
              test.getDfe3rdTap(),
              test.getDfe4thTap(),
              test.getDfe5thTap(),
      				Integer.MIN_VALUE, 
      				Integer.MIN_VALUE);
        // Overwrites the DC gain that was copied from test in the constructor call above.
        testCase.setDcGain(current);

        //run the test case unless we already have a result for the test case
        results = testCases.get(testCase);
        // A case already in testCases with a result is not run again. Otherwise it is rerun until
        // a result appears or the sweep is stopped or ended.
        while((results == null || !results.hasResult) && !stopSignaled && isSweeping)
        {
          //run the test case
          runTestCase(testCase);
          results = testCases.get(testCase);
        }
        // results may still be null, or hold no result, when the loop above exits on a stop, so it
        // must only be read inside this guard.
        if(!stopSignaled && isSweeping)
        {
          //keep the setting with the lowest bit error rate
          if(results.bitErrorRate < bestBer)
          {
            best = current;
            bestBer = results.bitErrorRate;
          }
        }
      }
    }
    else
    {
      SystemConsole.logFine("no dc gain smart sweep possible");
    }
    return best;
  }
  /**
   * Same procedure as sweepDcGain, varying VOD control instead. It falls back to the test's own
   * VOD control value.
   */
  private int sweepVodCtrl(ITransceiverTestCase test) throws Exception{
    int best = test.getVodCtrl();
    Double bestBer = 1.0;
    // initialize the IRuleBasedCheckerReconfigAnalogSolverSpec struct
    solverSpecStruct tempSolverSpec = convertTestCaseToSolverSpecStruct(test);

    //use the configured range for the VOD control
    tempSolverSpec.vodCtrlMax = vodCtrlMax;
    tempSolverSpec.vodCtrlMin = vodCtrlMin;
    
    IRuleBasedCheckerReconfigAnalogSolverResult tempTestCases = this.solver.solve(tempSolverSpec);
    if(tempTestCases.getTotalValidCombinations() > 0)
    {
      //get the possible controls from the test case
      List<Integer> possible = tempTestCases.getValidVodCtrl();
      int current;
      TestRunResults results;
      for(int i = 0; i < possible.size(); ++i)
      {
        //pick the next value
        current = possible.get(i);

        //create a test case for the current iteration
        TransceiverTestCase testCase = new TransceiverTestCase(
      				dataPattern, 
      				test.getVodCtrl(), 
      				test.getPreemph1stPostTap(), 
      				test.getPreemphPreTap(), 
      				test.getPreemph2ndPostTap(), 
      				test.getDcGain(), 
      				test.getEqualizationMode(),
              test.getEqCtrl(),
              test.getDfe1stTap(),
              test.getDfe2ndTap(),
              test.getDfe3rdTap(),
              test.getDfe4thTap(),
              test.getDfe5thTap(),
      				Integer.MIN_VALUE, 
      				Integer.MIN_VALUE);
        testCase.setVodCtrl(current);

        //run the test case unless we already have a result for the test case
        results = testCases.get(testCase);
        while((results == null || !results.hasResult) && !stopSignaled && isSweeping)
        {
          //run the test case
          runTestCase(testCase);
          results = testCases.get(testCase);
        }
        if(!stopSignaled && isSweeping)
        {
          //keep the setting with the lowest bit error rate
          if(results.bitErrorRate < bestBer)
          {
            best = current;
            
            bestBer = results.bitErrorRate;
          }
        }
      }
    }
    else
    {
      SystemConsole.logFine("no vod control smart sweep possible");
    }
    return best;
  }

  /**
   * Selects how computeTotalSweepCount counts cases. When true it uses the rule-based checker
   * solution, and when false it steps through the knob ranges.
   */
  private boolean rbcDataAvailable = false;
}
