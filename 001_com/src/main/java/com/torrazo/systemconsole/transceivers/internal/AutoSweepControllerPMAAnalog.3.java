package com.torrazo.systemconsole.transceivers.internal;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sweep controller for PMA analog settings. Observers are notified whenever the sweep state or the
 * recorded best settings change. The *Min fields give the first test case and the *Best fields
 * hold the best result found so far.
 */
public class AutoSweepControllerPMAAnalog
       extends Observable
    implements ITransceiverPMAAnalogSweep {

   private ISystemExecutor                   executor;
   private ITransceiverReconfigAnalog        receiverReconfig         = null;
   private IDataPatternChecker               receiverChecker;
   private IDataPatternGenerator             transmitterGenerator;
   private ITransceiverGXBCustom             gxbCustom               = null;
   private ITransceiverReconfigEyeViewer     eyeMonitor;
   /**
    * Tasks running on the executor store their exception here, and the calling thread rethrows it
    * once the tasks have completed.
    */
   private Exception                         exceptionFromSysExecutor = null;
   private AutoSweepControllerEyeMonitor     eyeMonitorController;
   /**
    * A null test case means the next startSweep begins a fresh sweep and resets the best results.
    * Otherwise the sweep resumes from this case.
    */
   ITransceiverTestCase                      currentTestCase;

   /**
    * These flags are volatile because other threads read them while the sweep runs.
    */
   private volatile boolean                  isSweeping               = false;
   private volatile boolean                  stopSignaled;
   private RuleBasedCheckerReconfigAnalogSettings
                                             currentRbcTestCase;

   // These are default values that may be changed from outside methods
   // before the start of the sweep, or may be set by the sweep controller
   // during sweeping.
   int vodCtrlMin                 = 0; 
   int vodCtrlBest                = 0; 
   int preEmphPreTapMin           = 0; 
   int preEmphPreTapBest          = 0; 
   int preEmph1stPostTapMin       = 0; 
   int preEmph1stPostTapBest      = 0; 
   int preEmph2ndPostTapMin       = 0; 
   int preEmph2ndPostTapBest      = 0; 
   int dcGainMin                  = 0; 
   int dcGainBest                 = 0; 
   ETransceiverEqualizationMode equalizationMode   = ETransceiverEqualizationMode.MANUAL; 
   int eqCtrlMin                  = 0; 
   int eqCtrlBest                 = 0; 
   TransceiverDfe1stTap.ETransceiverDfe1stTap  dfe1stTapMin   = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF; 
   TransceiverDfe1stTap.ETransceiverDfe1stTap  dfe1stTapBest  = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF; 
   TransceiverDfe2ndTap.ETransceiverDfe2ndTap  dfe2ndTapMin   = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0; 
   TransceiverDfe2ndTap.ETransceiverDfe2ndTap  dfe2ndTapBest  = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0; 
   TransceiverDfe3rdTap.ETransceiverDfe3rdTap  dfe3rdTapMin   = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0; 
   TransceiverDfe3rdTap.ETransceiverDfe3rdTap  dfe3rdTapBest  = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0; 
   TransceiverDfe4thTap.ETransceiverDfe4thTap  dfe4thTapMin   = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0; 
   TransceiverDfe4thTap.ETransceiverDfe4thTap  dfe4thTapBest  = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0; 
   TransceiverDfe5thTap.ETransceiverDfe5thTap  dfe5thTapMin   = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0; 
   TransceiverDfe5thTap.ETransceiverDfe5thTap  dfe5thTapBest  = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;
   long                      testedBitsBest         = 0;
   long                      errorsBest             = 0;
   /**
    * A rate of 1.0 means no result has been recorded yet, so any measured rate replaces it.
    */
   double                    bitErrorRateBest       = 1.0;
   /**
    * Null until an eye width has been recorded.
    */
   Integer                   eyeWidthBest           = null;
          
   int                       caseCountCurrent = 0;
   int                       caseCountBest    = 0;
   ESweepMode                sweepMode         = ESweepMode.FULL;
   DataPattern.EDataPattern  dataPattern       = DataPattern.EDataPattern.PRBS7;
   
   private ITransceiverDebugLink  debugLink   = null;
   private ITransceiverChannelRX  receiver    = null;
   private ITransceiverChannelTX  transmitter = null;
   /**
    * When true, test cases come from the rule-based checker rather than from the *Min fields.
    */
   private boolean                rbcDataAvailable = false;

   @Override
   public synchronized void startSweep() throws Exception
   {
      // A second start while sweeping is refused rather than queued.
      if (isSweeping)
      {
         throw new TransceiverGeneralException("Can't call start sweep when already sweeping");
      }
      // The flag is set on the executor thread and read here only after
      // waitForCurrentTasksToComplete, so an AtomicBoolean carries it across threads.
      final AtomicBoolean inUse = new AtomicBoolean(false);
      executor.addTask(
         new SystemTask(TaskPriority.MUTATOR)
         {
            @Override
            public void run()
            {
               if (debugLink != null)
               {
                  try
                  {
                     debugLink.open();
                     if (debugLink.isRunning())
                        inUse.set(true);
                  }
                  catch (Exception e)
                  {
                     // A failed probe counts as hardware in use, so the sweep never starts on a
                     // link whose state is unknown.
                     inUse.set(true);
                     e.printStackTrace();
                  }
                  finally
                  { 
                     // The probe closes what it opened on both the success and the failure path,
                     // which leaves openServices to open it again.
                     debugLink.close();
                  }
               }
               else
               {
                  // With no debug link and no checker, nothing is probed and the hardware is
                  // treated as free.
                  if (receiverChecker != null)
                  {
                     try
                     {
                        receiver.open();
                        if (receiver.isChecking())
                           inUse.set(true);
                     }
                     catch (Exception e)
                     {
                        inUse.set(true);
                        e.printStackTrace();
                     }
                     finally
                     { 
                        receiver.close();
                     }
                  }
               }
            }
         }
      );
      executor.waitForCurrentTasksToComplete();
      if (inUse.get())
      {
         Utilities.logWarning(TransceiverStrings.CANT_START_SWEEP_HARDWARE_IN_USE.toString());
         throw new TransceiverGeneralException(TransceiverStrings.CANT_START_SWEEP_HARDWARE_IN_USE.toString());
      }

      // The best results are reset only when a fresh sweep begins. A resumed sweep keeps them.
      if (currentTestCase == null)
      {
         if (rbcDataAvailable)
         {
            // The current rule-based case is reused unless a new one is needed.
            if (needNewRbcTestCase())
               currentRbcTestCase = getNextRbcTestCase();
            currentTestCase = translateRbcTestCase(currentRbcTestCase);
         }
         else
         {
            currentTestCase = new TransceiverTestCase(
                  dataPattern,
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
                  Integer.MIN_VALUE
            );
         }
         
         caseCountCurrent    =  0;
         // bit error rate is set to 1.0 simply for initializing the best
         // state so that anything else is a better result and is recorded
         // as such.
         bitErrorRateBest    =  1.0;
         caseCountBest       =  0;
         errorsBest          =  0;
         testedBitsBest      =  0;
         eyeWidthBest        = null;
         vodCtrlBest         =  vodCtrlMin;
         preEmph1stPostTapBest =  preEmph1stPostTapMin;
         preEmphPreTapBest     =  preEmphPreTapMin;
         preEmph2ndPostTapBest =  preEmph2ndPostTapMin;
         dcGainBest          =  dcGainMin;
         // In an adaptive equalization mode, eqCtrlMin is not a tested value, so the best is
         // recorded as 0.
         eqCtrlBest          =  (equalizationMode.isAdaptiveMode()) ? 0 : eqCtrlMin;
         // When the first DFE tap is adaptive, one-time or off, taps 2 to 5 have no fixed value
         // and their best is null. One-time adaptation also leaves the first tap's best null.
         if ((dfe1stTapMin.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT)) || 
              dfe1stTapMin.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME) ||
              dfe1stTapMin.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF))
         {
           //Adaptive mode or off DFE 1st Tap
           if(dfe1stTapMin.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME))
           {
              //One time adapt
              dfe1stTapBest       = null;
           }
           else
              dfe1stTapBest       = dfe1stTapMin;

           dfe2ndTapBest       =  null;
           dfe3rdTapBest       =  null;
           dfe4thTapBest       =  null;
           dfe5thTapBest       =  null;
         }
         else
         {
           //Non-Adaptive
         dfe1stTapBest       =  dfe1stTapMin;
         dfe2ndTapBest       =  dfe2ndTapMin;
         dfe3rdTapBest       =  dfe3rdTapMin;
         dfe4thTapBest       =  dfe4thTapMin;
         dfe5thTapBest       =  dfe5thTapMin;
         }

         // Observable only notifies after setChanged, so each notifyObservers here is paired with
         // it.
         setChanged();
         notifyObservers();
      }
      
      // The stop flag is cleared before isSweeping is published, so a reader seeing the sweep
      // running never sees a stale stop request.
      stopSignaled = false;
      isSweeping   = true;
      setChanged();
      notifyObservers();

      // Only FULL and SMART start a sweep.
      if (sweepMode == ESweepMode.FULL)
         fullSweep();
      else
      if (sweepMode == ESweepMode.SMART)
         smartSweep();
   }

   /**
    * Runs on the executor and blocks until the task completes, then rethrows any failure on the
    * calling thread.
    */
   private synchronized void openServices() throws Exception
   {
      Utilities.logFine("Sweep open service"); 
      executor.addTask(
         new SystemTask(TaskPriority.MUTATOR)
         {
            @Override
            public void run() 
            {
               try
               {
                  if (debugLink != null)
                  {
                     debugLink.open();
                     // The word aligner is switched off only when gxbCustom is set and the
                     // receiver has one. The reconfig backdoor is opened before the receiver is
                     // changed.
                     if ((gxbCustom != null) && receiver.hasWordAligner())
                     {
                        gxbCustom.openBackdoor("Transceiver Auto Sweep Tool");
                        receiverReconfig.openBackdoor("Transceiver Auto Sweep Tool");
                        receiver.setWordAlignEnabled(false);
                     }
                     if (eyeMonitor != null)
                     {
                        eyeMonitor.openBackdoor("Transceiver Auto Sweep Tool");
                        // The Eye Viewer is disabled unless the eye is being monitored.
                        if (eyeMonitorController == null)
                           receiver.setEyeViewerEnabled(false);                              
                     }
                     // When eyeMonitorController is set, this busy check is skipped, and so is
                     // starting the generator and checker below.
                     if ((eyeMonitorController == null) && (
                         debugLink.isRunning() || 
                         debugLink.getTransceiverDebugRX().isChecking() ||
                         (debugLink.getTransceiverDebugTX().hasGenerator() && debugLink.getTransceiverDebugTX().isGenerating())
                         ))
                     {
                        // Don't run sweep if the debug link or any of its components 
                        //   are currently in use.
                        throw new TransceiverGeneralException("Cannot run sweep because debug link or its components are currently in use");
                     }
                     if (
                           debugLink.getTransceiverDebugTX().hasGenerator() ||
                           debugLink.getTransceiverDebugRX().hasVerifier()
                        )
                     {
                        if (debugLink.getTransceiverDebugTX().hasGenerator())
                        {
                           // The generator is taken from the debug link's TX side on first use and
                           // kept for later calls.
                           if (transmitterGenerator == null)
                              transmitterGenerator = debugLink.getTransceiverDebugTX().getGenerator();
                           transmitterGenerator.openBackdoor("Transceiver Auto Sweep Tool");
                        }
                        if (debugLink.getTransceiverDebugRX().hasVerifier())
                        {
                           receiverChecker.openBackdoor("Transceiver Auto Sweep Tool");
                        }
                        // The pattern is set only when the link has a generator or a verifier.
                        debugLink.setPattern(dataPattern);
                     }
                     if (eyeMonitorController == null)
                     {
                        if (debugLink.getTransceiverDebugTX().hasGenerator())
                        {
                           transmitterGenerator.openBackdoor("Transceiver Auto Sweep Tool");
                           transmitter.startGeneration();
                        }
                        receiverChecker.openBackdoor("Transceiver Auto Sweep Tool");
                        receiver.startChecking();
                     }
                  }
                  else
                  {
                     // Without a debug link, a receiver is required. The transmitter is optional.
                     if (receiver == null)
                     {
                        throw new 
                           TCLCommand.UserMsgLogException(
                              "Neither transceiver receiver nor transceiver link is configured to start sweeping service"
                           );
                     }
                     receiver.open();
                     // The receiver counts as busy only if it has a verifier that is already
                     // checking.
                     if (receiver.hasVerifier() && receiver.isChecking())
                     {
                        // Don't run sweep if the receiver is currently in use.
                        throw new TransceiverGeneralException("Cannot run sweep because receiver is currently in use");
                     }
                     if ((gxbCustom != null) && receiver.hasWordAligner())
                     {
                        if (transmitterGenerator != null)
                           transmitterGenerator.openBackdoor("Transceiver Auto Sweep Tool");
                        
                        receiver.setWordAlignEnabled(false);
                     }               
                     
                     if (eyeMonitorController == null)
                     {
                        if (eyeMonitor != null)
                        {
                           eyeMonitor.openBackdoor("Transceiver Auto Sweep Tool");
                           // The Eye Viewer is disabled unless the eye is being monitored.
                           receiver.setEyeViewerEnabled(false);                              
                        }
                        // Each call that drives the checker or generator is preceded by
                        // openBackdoor with the same tag.
                        receiverChecker.openBackdoor("Transceiver Auto Sweep Tool");
                        receiver.setPattern(dataPattern);
                        receiverChecker.openBackdoor("Transceiver Auto Sweep Tool");
                        receiver.startChecking();
                        // Optionally, start generating on the transmitter
                        if (transmitter != null)
                        {
                           if (transmitter.hasGenerator())
                           {
                              // A transmitter that is already generating is treated as in use, and
                              // the sweep is refused.
                              if (transmitter.isGenerating())
                              {
                                 // Don't run sweep if the transmitter is currently in use.
                                 throw new TransceiverGeneralException("Cannot run sweep because transmitter is currently in use");
                              }
                              
                              transmitter.open();
                              transmitterGenerator.openBackdoor("Transceiver Auto Sweep Tool");
                              transmitter.setPattern(dataPattern);
                              transmitterGenerator.openBackdoor("Transceiver Auto Sweep Tool");
                              transmitter.startGeneration();
                           }
                        }
                     }
                  }
               }
               catch (Exception e)
               {
                  exceptionFromSysExecutor = e;
               }
            }
         }
      );
      executor.waitForCurrentTasksToComplete();
      if (exceptionFromSysExecutor != null)
      {
         throw exceptionFromSysExecutor;
      }
   }
   

   /**
    * Undoes openServices on the executor, blocks until the task is done, and rethrows any failure
    * from the task.
    */
   private synchronized void closeServices() throws Exception
   {
      Utilities.logFine("Sweep close service");      
      executor.addTask(
         new SystemTask(TaskPriority.MUTATOR)
         {
            @Override
            public void run() 
            {
               try
               {
                  if (debugLink != null)
                  {
                     // The debug link is stopped only while running, but it is always closed.
                     if (debugLink.isRunning())
                     {
                        receiverChecker.openBackdoor("Transceiver Auto Sweep Tool");
                        if (debugLink.getTransceiverDebugTX().hasGenerator())
                           transmitterGenerator.openBackdoor("Transceiver Auto Sweep Tool");
                        debugLink.stop();
                     }
                     debugLink.close();
                  }
                  else
                  {
                     if (receiver != null)
                     {
                        // Checking and generation are stopped only if active. The receiver and
                        // transmitter are closed either way.
                        if (receiver.hasVerifier() && receiver.isChecking())
                        {
                           receiverChecker.openBackdoor("Transceiver Auto Sweep Tool");
                           receiver.stopChecking();
                        }
                        receiver.close();
                     }
                     if (transmitter != null)
                     {
                        if (transmitter.hasGenerator() && transmitter.isGenerating())
                        {
                           transmitterGenerator.openBackdoor("Transceiver Auto Sweep Tool");
                           transmitter.stopGeneration();
                        }
                        transmitter.close();
                     }
                  }
               }
               catch (Exception e)
               {
                  exceptionFromSysExecutor = e;
               }
            }
         }
      );
      executor.waitForCurrentTasksToComplete();
      if (exceptionFromSysExecutor != null)
      {
         throw exceptionFromSysExecutor;
      }
   }
   
}
