/*
 * Runs an eye-monitor sweep on a transceiver receiver. It sets the eye viewer's horizontal phase,
 * and the vertical step where the device supports one, measures the bit error rate at each point,
 * and records each result in a map and in the EyeMonitorModel. startSweep opens the link services,
 * builds an initial test case from the device state, then hands the work to an internal executor.
 * That executor runs either a plain raster sweep or a 3D search that traces the eye boundary. Both
 * paths restore the report test case, close services and clear isSweeping when they end. Most
 * device access during a sweep is queued on the console executor and followed by
 * waitForCurrentTasksToComplete, and observers are notified after every measured point.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoSweepControllerEyeMonitor extends Observable implements ITransceiverEyeMonitorSweep
 {
	/**
	 * Marks a setting that was not read from the device. It is the same Integer.MIN_VALUE sentinel
	 * the model uses to mean that no single vertical step was chosen.
	 */
	private static final int NA = Integer.MIN_VALUE;
	/**
	 * Horizontal phases run from 0 to 31. The raster ends once the phase reaches 32 minus the step
	 * size, and moveLeft and moveRight wrap inside this range.
	 */
	private static final int EYE_MONITOR_PHASE_MAX = 32;
	private static final int EYE_MONITOR_STEP_SIZE = 1;
	/**
	 * Vertical steps span -63 to +63. The raster keeps advancing a column while the tracked step
	 * is below 64 minus the vertical step size.
	 */
	private static final int EYE_MONITOR_VERTICAL_STEP_MAX = 64;
	private static final int EYE_MONITOR_VERTICAL_STEP_SIZE = 1;
	/**
	 * Set in the constructors from the receiver's capabilities. useVertical combines it with the
	 * 1D flag and the eye viewer's own hasVerticalStep.
	 */
	private boolean hasVertical = false;
	/**
	 * Tag passed to every openBackdoor call made before the sweep writes to a generator, checker,
	 * eye viewer, DFE or ADCE component.
	 */
	private static final String TRANSCEIVER_EYE_SWEEP_TOOL = "Transceiver EyeQ";
	/**
	 * Set only when openServices finishes without error, so that closeServices stops generation
	 * and checking only if this object started them. It is volatile because executor threads read
	 * it.
	 */
	private volatile boolean startedGeneratorAndChecker = false;
	/**
	 * Console executor taken from the editor model. Device reads and writes during a sweep are
	 * queued on it as tasks.
	 */
	private ISystemExecutor executor;
	/**
	 * Runs the sweep loop, so startSweep returns while points are still being measured.
	 */
	private SystemExecutor internalExecutor;
	/**
	 * Separate thread that fills result tables, so building a report does not wait behind a
	 * running sweep.
	 */
	private SystemExecutor reportExecutor;
    AbstractDesktopEditorTool<ISystemConsole> editorTool ;

	private ITransceiverReconfigEyeViewer eyeMonitor = null;
	/**
	 * Horizontal phase of the point last picked up by the raster loop, exposed through
	 * getCurrentPhaseStep.
	 */
	private int phaseStep;
	/**
	 * Vertical step tracked by the raster; findNextEyeMonitorTestCase compares this field, not the
	 * test case, against the column limit. It returns to -63 when a column finishes, and stays
	 * fixed when a single vertical step is scanned.
	 */
	private int verticalStep;
	private EyeMonitorModel eyeModel;
	
	private ITransceiverReconfigAnalog receiverReconfig = null;
	private ITransceiverReconfigAnalog transmitterReconfig = null;
	private IDataPatternChecker receiverChecker = null;
	private IDataPatternGenerator transmitterGenerator = null;
	/**
	 * True in 1D mode or when the model names one vertical step. findNextEyeMonitorTestCase then
	 * skips the column walk and advances only the phase.
	 */
	private boolean scanSingleVertical = false;

	private boolean oneDEyeQMode = false;
	private boolean berCheckerEnabled = false;

	/**
	 * Both default to 1 and are overwritten from the model's intervals whenever a fresh sweep
	 * starts.
	 */
	private int stepSize = EYE_MONITOR_STEP_SIZE;
	private int stepSizeVertical = EYE_MONITOR_VERTICAL_STEP_SIZE;
   
	public AutoSweepControllerEyeMonitor(ITransceiverDebugLink link, EyeMonitorModel model, AbstractDesktopEditorTool<ISystemConsole> editor) {
	   this(link,model, editor,new RunLengthController());
	}
	/**
	 * Resolves the receiver and transmitter from the link. A failed lookup is logged and leaves
	 * the fields null, so hasEyeMonitor tells callers whether a sweep can run at all.
	 */
	public AutoSweepControllerEyeMonitor(ITransceiverDebugLink link, EyeMonitorModel model, AbstractDesktopEditorTool<ISystemConsole> editor,  RunLengthController rlc) {
	   eyeModel = model;
	   this.editorTool=editor;
	   this.rlc = rlc;

      executor=editorTool.getModel();


		try 
		{
			// Vertical support is read only when the receiver has an eye viewer; otherwise
			// hasVertical stays false.
			if(link.getTransceiverDebugRX().hasEyeViewer())
			{
				this.hasVertical=link.getTransceiverDebugRX().hasEyeViewerVertical();
			}
		} 
		catch (Exception e2) 
		{
			e2.printStackTrace();
		}
		// Executor start failures are only logged, so the object is still constructed when an
		// executor did not start.
		this.internalExecutor = new SystemExecutor("Auto Sweep");
		try
		{
			this.internalExecutor.start(false);
		}
		catch(Exception e)
		{
			Utilities.logSevere(e.getMessage(),e);
		}
		this.debugLink = link;

		this.reportExecutor = new SystemExecutor("Report Dump");
		try {
		   this.reportExecutor.start(false);
		} catch (Exception e) {
		   SystemConsole.logSevere(e.getMessage(), e);
		}
		
		try
		{
			if(link.hasTransceiverDebugRX())
			{
				this.receiver = link.getTransceiverDebugRX();
				
				if (this.receiver == null)
					throw new TransceiverGeneralException("no receiver to run eye monitor");
				
				if (this.receiver.hasRXReconfig())
					this.receiverReconfig = this.receiver.getRXReconfig();
				if (!this.receiver.hasEyeViewer())
					throw new TransceiverGeneralException("no eye viewer ip to run eye monitor");

				this.eyeMonitor = this.receiver.getEyeViewer();
				
				// A verifier is preferred. With only a BER checker, receiverChecker stays null and
				// the BER counters are used. With neither, the throw also skips the transmitter
				// lookup below, because both share one try block.
				if (this.receiver.hasVerifier())
					this.receiverChecker = this.receiver.getVerifier();
				else if (this.receiver.hasBERChecker())
					this.receiverChecker = null;
				else
					throw new TransceiverGeneralException("no verifier to run eye monitor");
			}
			
			if(link.hasTransceiverDebugTX())
			{
				this.transmitter = link.getTransceiverDebugTX();
				
					// Transmitter reconfig and generator are optional. createInitialTestCase and
					// openServices test for them before use.
					if (this.transmitter != null && this.transmitter.hasTXReconfig())
						this.transmitterReconfig = this.transmitter.getTXReconfig();
					if (this.transmitter != null && this.transmitter.hasGenerator())
						this.transmitterGenerator = this.transmitter.getGenerator();
				
			}
			
		}
		catch(Exception e1)
		{
			Utilities.logSevere("AutoSweepControllerEyeMonitor constructor failure",e1);
			e1.printStackTrace();
		}
   }

	 /**
	  * Queries the eye viewer on every call, which is why findNextEyeMonitorTestCase wraps it in a
	  * try block and turns a failure into a TransceiverGeneralException.
	  */
	 private boolean useVertical() throws Exception {
	      return hasVertical&&!oneDEyeQMode&& eyeMonitor.hasVerticalStep();
	   }
	
	public AutoSweepControllerEyeMonitor(ITransceiverChannelRX receiver, EyeMonitorModel model, AbstractDesktopEditorTool<ISystemConsole> editor) {
	   this(receiver,model,editor,new RunLengthController());
	}
	/**
	 * Receiver-only variant with no debug link and no transmitter. openServices therefore opens
	 * and checks only the receiver, and the transmitter settings of the initial case stay NA.
	 */
	public AutoSweepControllerEyeMonitor(ITransceiverChannelRX receiver, EyeMonitorModel model, AbstractDesktopEditorTool<ISystemConsole> editor, RunLengthController rlc) {
	   eyeModel = model;
	   this.editorTool=editor;
	   executor=editorTool.getModel();
	   this.rlc = rlc;

		this.internalExecutor = new SystemExecutor("Auto Sweep");
		try
		{
			this.internalExecutor.start(false);
		}
		catch(Exception e)
		{
			Utilities.logSevere(e.getMessage(),e);
		}
		this.reportExecutor = new SystemExecutor("Report Dump");
               try {
                  this.reportExecutor.start(false);
               } catch (Exception e) {
                  SystemConsole.logSevere(e.getMessage(), e);
               }    
		
		this.receiver = receiver;
		
		try
		{
			if(this.receiver!=null)
			{
				if (this.receiver.hasRXReconfig())
					this.receiverReconfig = this.receiver.getRXReconfig();
				if (!this.receiver.hasEyeViewer())
					throw new TransceiverGeneralException("no eye viewer ip to run eye monitor");
	
				this.eyeMonitor = this.receiver.getEyeViewer();
				// Here vertical support comes from the eye viewer itself, while the link
				// constructor asks the receiver.
				this.hasVertical=this.eyeMonitor.hasVerticalStep();
				
				if (this.receiver.hasVerifier())
					this.receiverChecker = this.receiver.getVerifier();
				else if (this.receiver.hasBERChecker())
					this.receiverChecker = null;
				else
					throw new TransceiverGeneralException("no verifier to run eye monitor");
			}
			
		}
		catch(Exception e)
		{
			Utilities.logSevere("AutoSweepControllerEyeMonitor constructor failure",e);
			e.printStackTrace();
		}
   }
	
	public boolean hasEyeMonitor()
	{
		return this.eyeMonitor != null;
	}
	/**
	 * The point being measured, changed in place by both sweeps. Null means no run is in progress,
	 * so the next startSweep builds a fresh case. A stopped sweep leaves it set so that the next
	 * start resumes from it.
	 */
	private ITransceiverTestCase currentTestCase = null;
	/**
	 * Independent copy of the starting settings. It restores the device when a sweep ends and is
	 * where the report walk starts.
	 */
	private ITransceiverTestCase reportTestCase = null;
	
	private RunLengthController rlc;
	/**
	 * Results keyed by copies of each measured test case. Lookups use the mutated currentTestCase,
	 * and HashMap matches keys by equals and hashCode rather than identity.
	 */
	private volatile Map<ITransceiverTestCase, TestRunResults> testCases = new HashMap<ITransceiverTestCase, TestRunResults>();
	/**
	 * Read by loops on executor threads. stopSweep sets only stopSignaled, and each sweep clears
	 * isSweeping itself on exit.
	 */
	private volatile boolean isSweeping = false;
	private volatile boolean stopSignaled;
	
	/**
	 * Live counters for the point being measured, overwritten on every poll in runTestCase and
	 * read by observers through the getters.
	 */
	long testedBitsCurrent = 0;
	long errorsCurrent = 0;
	long errorsBest = 0;
	double bitErrorRateCurrent = 1.0;
	double bitErrorRateBest = 1.0;
	int caseCountCurrent = 0;
	int caseCountBest = 0;
	
	ESweepMode sweepMode = ESweepMode.FULL;
	public RunLengthController getRunLengthController() {
	   return rlc;
	}
	public long getTestedBitsCurrent() {
      return testedBitsCurrent;
   }
	public long getErrorsCurrent() {
      return errorsCurrent;
   }
	public double getBitErrorRateCurrent() {
      return bitErrorRateCurrent;
   }
	
	/**
	 * True between building the initial case and finishing a sweep, including after a stop. This
	 * is what lets startSweep resume instead of resetting.
	 */
	public boolean isInMiddleOfRun() {
	   return currentTestCase != null; 
	}
	
	DataPattern.EDataPattern dataPattern = DataPattern.EDataPattern.PRBS7;
	private ITransceiverDebugLink debugLink = null;
	private ITransceiverChannelRX receiver = null;
	private ITransceiverChannelTX transmitter = null;

	@Override
	public synchronized void startSweep() throws Exception {
		startSweep(null);
	}
	
	/**
	 * Derives the vertical mode from the model. In 1D mode the step is -63 and scanSingleVertical
	 * is true. With a chosen step such as 5, the step is 5 and single is true. Otherwise the step
	 * is -63 and the full column is walked.
	 */
	private synchronized void setBehaviorVariables() throws Exception
	{
		this.phaseStep = 0;
		
		if (this.receiver.isBERCheckerEnabled())
		{
			this.berCheckerEnabled = true;
		}
		else
			this.berCheckerEnabled = false;
		
		if (this.eyeModel.getOneDEyeQMode())
		{
			this.verticalStep = -63;
			this.scanSingleVertical = true;
			this.oneDEyeQMode = true;
		}
		else
		{
			if (this.eyeModel.getVerticalPhaseStepToScan()!= Integer.MIN_VALUE)
			{
				this.verticalStep = this.eyeModel.getVerticalPhaseStepToScan();
				this.scanSingleVertical = true;
				this.oneDEyeQMode = false;
			}
			else
			{
				this.verticalStep = -63;
				this.scanSingleVertical = false;
				this.oneDEyeQMode = false;
			}
		}
	}
	
	/**
	 * Throws at once if a sweep is already running. After that, every failure is logged and closes
	 * the services rather than reaching the caller.
	 */
	public synchronized void startSweep(final ITransceiverTestCase initialTestCase) throws Exception {
		if (isSweeping)
		    throw new TransceiverGeneralException("Can't call start sweep when already sweeping");
		try {
			openServices();
			
			// Builds a new initial case only when no run is pending. A resumed run keeps
			// testCases, so points already measured are skipped.
			if (currentTestCase == null)
			{
				testCases.clear();
				eyeModel.reset();
				caseCountCurrent = 0;
				
				// The initial case is read on the console executor because it queries the device.
				// An exception there leaves currentTestCase null, and the check below turns that
				// into an error.
				executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
					@Override
					public void run() {

						try {
							currentTestCase = createInitialTestCase(initialTestCase);
							// A separate copy, so the in-place changes to currentTestCase during
							// the sweep do not reach the report case.
							reportTestCase = new TransceiverTestCase(currentTestCase);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				executor.waitForCurrentTasksToComplete();
				if (currentTestCase == null)
				    throw new TransceiverGeneralException("initial test case could not be read from the device");
				
				setBehaviorVariables();
				// Step intervals are read only for a fresh run; a resumed run keeps the intervals
				// it started with.
				stepSize = eyeModel.getHorizontalPhaseStepInterval();
				stepSizeVertical = eyeModel.getVerticalPhaseStepInterval();
				
				this.setChanged();
				this.notifyObservers();
			}
			
			stopSignaled = false;
			isSweeping = true;
			this.setChanged();
			this.notifyObservers();

         // The boundary-tracing search is used only for a receiver with vertical support in 3D
         // chart mode. Everything else uses the raster.
         if (receiver.hasEyeViewerVertical() && eyeModel.getChartMode() == EChartMode.CHART_MODE_3D) {
            eyeQSmart3DSweep();
         } else {
            eyeQSweep();
         }
		} 
		catch (Exception e) {
			// Catches failures from openServices and from scheduling the sweep. Errors inside the
			// sweep threads are handled there.
			Utilities.logSevere(e.getMessage(),e);
			closeServices();
		}
	}
	
	/**
	 * Builds the initial test case, either as a copy of the given one or from the current device state.
	 */
	private TransceiverTestCase createInitialTestCase(ITransceiverTestCase initialTestCase) throws Exception {

		// With a given case, only its phase and vertical step are overwritten below. Otherwise
		// every setting is read from the device, and unread settings stay NA or at the tap-off and
		// tap-zero defaults.
		TransceiverTestCase testCase;
		if (initialTestCase != null) {
			testCase = new TransceiverTestCase(initialTestCase);
		}
		else {
			// Setup defaults based on current device state
			//

			// vod
			int vod = NA;

			// Tx preemphasis
			//
			int preEmphPre1t = NA;
			int preEmphPreTap = NA;
			int preEmphPre2t = NA;

			if (this.transmitterReconfig != null) {
				// Each pre-emphasis tap is read only when its max differs from 0xFFFFFFFF (all
				// bits set, -1 as an int); otherwise it stays NA.
				if (this.transmitter.getTxPreemph1tMax() != 0xFFFFFFFF)
					preEmphPre1t = this.transmitter.getTxPreemph1t();

				if (this.transmitter.getTxPreemphPreTapMax() != 0xFFFFFFFF)
					preEmphPreTap = this.transmitter.getTxPreemphPreTap();

				if (this.transmitter.getTxPreemph2tMax() != 0xFFFFFFFF)
					preEmphPre2t = this.transmitter.getTxPreemph2t();

				vod = this.transmitter.getTxVodctrl();
			}

			// Rx equalization
			//
			int dcGain = NA;
			ETransceiverEqualizationMode equalizationMode = ETransceiverEqualizationMode.MANUAL;
			int eq = NA;
			TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1 = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;
			TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2 = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;
			TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3 = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;
			TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4 = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;
			TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5 = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;

			if (this.receiverReconfig != null) {
				dcGain = this.receiver.getRxDCGain();
				if (this.receiver.hasAdce())
					equalizationMode = this.receiver.getEqualizationMode();

				// In adaptive equalization the ADCE value is stored as the equalizer setting; in
				// manual mode the manual equalizer control is stored.
				eq = (equalizationMode.isAdaptiveMode()) ? this.receiver.getAdceValue() : this.receiver.getRxEqctrl();

				if (this.receiverReconfig != null && this.receiver.hasDfe() && this.receiver.getDfeEnabled()) {
					// The first tap is recorded as adaptive only when the receiver both supports
					// and currently uses DFE adaptation. Taps 4 and 5 are read only when the DFE
					// reports at least four taps.
					if (this.receiver.hasDfeAdaptive() > 0 && this.receiver.getDfeAdaptive() > 0)
					{
						dfe1 = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT;
					}
					else
							dfe1 = TransceiverDfe1stTap.valueOf(this.receiver.getDfeTapValue(1));

					dfe2 = TransceiverDfe2ndTap.valueOf(this.receiver.getDfeTapValue(2));
					dfe3 = TransceiverDfe3rdTap.valueOf(this.receiver.getDfeTapValue(3));
					
					if (this.receiver.getDfe().getMaxTaps() >= 4)
					{
						dfe4 = TransceiverDfe4thTap.valueOf(this.receiver.getDfeTapValue(4));
						dfe5 = TransceiverDfe5thTap.valueOf(this.receiver.getDfeTapValue(5));
					}
				}
			}

			DataPattern.EDataPattern pattern = null;
         if(receiver.hasVerifier()){
            pattern = receiver.getPattern();
         }
			testCase = new TransceiverTestCase(pattern, vod, 
							preEmphPre1t, preEmphPreTap, preEmphPre2t, 
							dcGain, equalizationMode, eq, dfe1, dfe2, dfe3, dfe4, dfe5, 
							0, 0);
		}

		// The phase and vertical start are reset only when the receiver has a reconfig block. In
		// 1D mode the vertical becomes MIN_VALUE, with a chosen step such as 10 it becomes 10, and
		// otherwise it starts at the bottom, -63.
		if (this.receiverReconfig != null) {
			testCase.setEyeMonitorPhase(0); 

			// Setup vertical step if supported	
			//
			if (this.receiver.hasEyeViewerVertical()) {
			   int eyeViewerVertical = 0;
			   if (eyeModel.getOneDEyeQMode()) {
			      eyeViewerVertical = Integer.MIN_VALUE;
			   }else if (eyeModel.getVerticalPhaseStepToScan() != Integer.MIN_VALUE ) {
			      eyeViewerVertical = eyeModel.getVerticalPhaseStepToScan();
			   }else {
			      eyeViewerVertical = -63;
			   }
			   testCase.setEyeMonitorVerticalStep(eyeViewerVertical);
			}
		}
		return testCase;
	}

    /**
     * Raster loop on the internal executor. It measures the current point unless a result is
     * already stored, advances with findNextEyeMonitorTestCase, and repeats until the last point,
     * a stop or an error.
     */
    private void eyeQSweep()
    {
		internalExecutor.execute(new Runnable() {
			public void run() {

				boolean done = false;
				EInternalStatusCode code = EInternalStatusCode.FINDNEXTTESTCASE_OK;
				try {
					// Settings stay locked for the whole sweep and are unlocked in the finally
					// block below, after services close.
					rlc.lockSettings();
					prepStartingCondition();

					// Progress is scaled to the 32 phases, and the current value shown is the
					// phase, so vertical steps inside a column do not move the bar.
					eyeModel.setProgressBarMaxValue(EYE_MONITOR_PHASE_MAX);
					
					while (
							done != true
							&& stopSignaled != true
							&& isSweeping==true)
					{
						TestRunResults status = testCases.get(currentTestCase);
						phaseStep = currentTestCase.getEyeMonitorPhase();
						eyeModel.setProgressBarCurrentValue(phaseStep);
						
						if (
								done != true
								&& (status == null ||
								status.hasResult == false))
						{
							runTestCase(currentTestCase);
							
							AutoSweepControllerEyeMonitor.this.setChanged();
							AutoSweepControllerEyeMonitor.this.notifyObservers();
						}

						// The case advances only when a result exists. When runTestCase returned
						// early because of a stop, the loop condition ends the sweep on the same
						// point, which is measured again on resume.
						status = testCases.get(currentTestCase);
						if (
								status != null &&
								status.hasResult == true)
							try {
							code = findNextEyeMonitorTestCase(currentTestCase, false);
							} catch (TransceiverGeneralException e2) {
							code = EInternalStatusCode.FINDNEXTTESTCASE_INVALID_CONDITION_PASSED;
							e2.printStackTrace();
						}
						// Reaching the last point clears currentTestCase, so the next start is
						// fresh. Any other status except OK aborts the sweep through the catch.
						if (code == EInternalStatusCode.FINDNEXTTESTCASE_LAST_CONDITION_PASSED_CANNOT_INCREMENT)
						{
							done = true;
							currentTestCase = null;
						}	
						else if (code != EInternalStatusCode.FINDNEXTTESTCASE_OK)
						{
							throw new TransceiverGeneralException("invalid condition in Eye Monitor sweep");
						}
					}
					
					// Only a completed sweep marks the model finished; a stopped one keeps its
					// partial data and position.
					if (done == true)
						eyeModel.setFinished();
				} catch (Exception e) {
					Utilities.logSevere(e.getMessage(),e);
					e.printStackTrace();
				} finally {
					// Runs even after errors. The report case with phase -1 makes
					// setParametersFromTestCase leave the phase alone and, outside BER-checker
					// mode, turn the eye viewer off.
					try {
						executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
							@Override
							public void run() {
								try {
									reportTestCase.setEyeMonitorPhase(-1);
									setParametersFromTestCase(reportTestCase);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						executor.waitForCurrentTasksToComplete();
						closeServices();
						rlc.unlockSettings();
					} catch (Exception e) {
					Utilities.logSevere(e.getMessage(),e);
						e.printStackTrace();
					}
				}
				// Cleared only after services are closed, so a new startSweep cannot overlap the
				// shutdown of the previous run.
				AutoSweepControllerEyeMonitor.this.isSweeping = false;
				AutoSweepControllerEyeMonitor.this.setChanged();
                AutoSweepControllerEyeMonitor.this.notifyObservers();
			}
		
		});
    }

	private void eyeQSmart3DSweep() throws Exception {
		this.internalExecutor.execute(new Smart3DRunnable());
	}
    

	/**
	 * Device setup runs as a callback on the console executor. Any exception is returned as the
	 * callback's result and rethrown on this thread after the wait, so the caller sees the
	 * original error.
	 */
	private synchronized void openServices() throws Exception {
		startedGeneratorAndChecker = false;			
		if (isSweeping)
		    throw new TransceiverGeneralException("Can't call start sweep when already sweeping");
		
		if (hasEyeMonitor() == false)
		    throw new TransceiverGeneralException("Can't sweep with no eye monitor present");
		Utilities.logFine("EyeQ open service");
		SyncInfoRequest<Exception> sync = new SyncInfoRequest<Exception>();
		executor.addTask(new CallbackTask<Exception>(TaskPriority.MUTATOR, sync) {
				@Override
				protected Exception getRequest() throws Exception {
					try {
						if (debugLink != null) 
							debugLink.open();
						else 
						{
							if (receiver != null)
								receiver.open();
							if (transmitter != null)
								transmitter.open();
						}

						if (debugLink != null) 
						{
							
							// Refuses to take over a link that is already running or whose
							// checker, BER counter or generator is active. reportTestCase is
							// cleared first, so a refused start leaves no report case.
							if (debugLink.isRunning()
								|| (debugLink.getTransceiverDebugRX().hasVerifier() &&  debugLink.getTransceiverDebugRX().isChecking())
								|| (debugLink.getTransceiverDebugRX().hasBERChecker() && debugLink.getTransceiverDebugRX().isBERCounting())
								|| (debugLink.getTransceiverDebugTX().hasGenerator() && debugLink.getTransceiverDebugTX().isGenerating())
								)
							{
								reportTestCase = null;
								throw new TransceiverGeneralException("Cannot run sweep because debug link or its components are currently in use");
							}
						} 
						else {
							if (receiver == null)
							{
								reportTestCase = null;
								throw new TransceiverGeneralException("no link or receiver, invalid AutoSweepController configuration");
							}
							
							if ((receiver.hasVerifier() && receiver.isChecking())
								|| (receiver.hasBERChecker() && receiver.isBERCounting())
								)
							{
								reportTestCase = null;
								throw new TransceiverGeneralException("Cannot run sweep because receiver is currently in use");
							}
						}

						// The pattern read from the link is written back after the generator and
						// checker backdoors are opened.
						if ((debugLink != null) 
								&& (transmitter.hasGenerator() || receiver.hasVerifier())
								) {
							// Ensure appropriate test pattern.
							// The pattern may have been backdoor set to something different
							DataPattern.EDataPattern testPattern = debugLink.getPattern();
							if (transmitter.hasGenerator())
								transmitterGenerator.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
							if (receiver.hasVerifier())
								receiverChecker.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
	
							debugLink.setPattern(testPattern);
						}
						
						if ((debugLink != null) 
								&& (transmitter.hasGenerator())
								) {
							transmitterGenerator.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);				
		
							transmitter.startGeneration();
						}
						// Every reconfiguration call is preceded by its own openBackdoor,
						// including the pairs inside each branch. The BER-checker and verifier
						// paths each start counting and then clear the counters.
						if (receiver.isBERCheckerEnabled())
						{
							eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
							receiver.startBERCounting();
							eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
							receiver.resetBERCounters();
						}
						else
						{
							receiverChecker.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);				
		
							receiver.startChecking();
		
							receiverChecker.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);				
		
							receiver.resetCounters();
						}

						// For adaptive equalization the DFE is disabled while the ADCE mode is
						// started and re-enabled afterwards. An unknown adaptive mode throws, and
						// openServices fails.
						if (receiver.hasAdce())
						{
							ETransceiverEqualizationMode eqMode = receiver.getEqualizationMode();
							
							if (eqMode.isAdaptiveMode())
							{
								
								boolean isDfeEnabled = false;
								
								if (receiver.hasDfe())
									isDfeEnabled = receiver.getDfeEnabled();
								
								if (isDfeEnabled)
								{
									receiver.getDfe().openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
									receiver.setDfeEnabled(false);
								}
									
								if (eqMode.equals(ETransceiverEqualizationMode.ONE_TIME_ADAPTATION))
								{
									receiver.getAdce().openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
									receiver.startAdceOneTimeMode();
								}
								else if (eqMode.equals(ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION))
								{
									receiver.getAdce().openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
									receiver.startAdceContinuousMode();
								}
								else
									throw new TransceiverGeneralException("Unknown equalization mode: " + eqMode);
									
								receiver.isAdceRunning();
								if (isDfeEnabled)
								{									
									receiver.getDfe().openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
									
									receiver.setDfeEnabled(true);
									TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1 = TransceiverDfe1stTap.valueOf(receiver.getDfeTapValue(1));
									
									if (dfe1.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME))
									{
										receiver.getDfeTapValue(1);
									}
								}
							}
						}
					
					} catch (Exception ex) {
						return ex;
					}
					return null;
				}
			});
		// Waits for the setup task. Only a null result marks the generator and checker as started;
		// any returned exception is rethrown.
		executor.waitForCurrentTasksToComplete();
		Exception info = sync.getInfo();
		if (info == null)
			startedGeneratorAndChecker = true;
		else
			throw info;
		
	}

	/**
	 * Stops only what openServices started, then always closes the link, or the receiver and
	 * transmitter, on the console executor. Errors inside the task are logged, not thrown.
	 */
	private synchronized void closeServices() throws Exception {
		Utilities.logFine("EyeQ close service");
		executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
				@Override
				public void run() {
					try {
						// Each component is stopped only if it is still running, and each stop is
						// preceded by its backdoor.
						if (startedGeneratorAndChecker)
						{
							if (receiver != null)
							{
								if (receiver.isBERCheckerEnabled())
								{
									if (receiver.isBERCounting())
									{
										eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
										receiver.stopBERCounting();
									}
								}
								else
								{									
									if (receiver.isChecking())
									{
										receiverChecker.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
										receiver.stopChecking();
									}
								}
								
							}
							
							if (transmitter != null && transmitter.hasGenerator())
							{
								if (transmitter.isGenerating())
								{
									transmitterGenerator.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);		
									transmitter.stopGeneration();
								}
							}
						}
						
						if (debugLink != null) {
							debugLink.close();
						}
						else {
							if (receiver != null)
								receiver.close();
							if (transmitter != null)
								transmitter.close();
						}
					} catch (Exception e) {
						Utilities.logSevere(e.getMessage(),e);
						e.printStackTrace();
					}
				}
			});
		executor.waitForCurrentTasksToComplete();
	}
	
	/**
	 * Replaces the results with a clone of saved ones, so a report can be built for data this
	 * object did not measure.
	 */
	public void setTestCaseResults(ITransceiverTestCase initialTestCase, Map<ITransceiverTestCase, TestRunResults > testCaseResults){
		this.reportTestCase = initialTestCase;
		this.testCases=EyeSweepPanelEyeQObserver.cloneTestCaseResults(testCaseResults);
	}

	/**
	 * The table is filled asynchronously on the report executor, while the editor is shown at
	 * once.
	 */
	public void createResultTable(){
	   // Set up result table
	   TableReportEditor resultTableEditor = createTableReportEditor();
	   insertResult(resultTableEditor.getTableModel(),reportTestCase,testCases);
	   showTableReportEditor(resultTableEditor);
	}
	
	/**
	 * The title is "Report: " followed by the current local time in year-month-day
	 * hour:minute:second form.
	 */
	public TableReportEditor createTableReportEditor() {
	   // Set up result table
      Calendar cal = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      String name = "Report: ";
      name = name.concat(sdf.format(cal.getTime()));
      TableReportEditor resultTableEditor = new TableReportEditor(name);
      
      return resultTableEditor;
	}
	
	public TableReportEditor createTableReportEditor(String name) {
      TableReportEditor resultTableEditor = new TableReportEditor(name);
      return resultTableEditor;
   }

	/**
	 * Adds the editor to the desktop and makes it the active tool.
	 */
	public void showTableReportEditor(TableReportEditor resultTableEditor) {
	   // Display result table
      editorTool.getDesktopEditor().addTool(resultTableEditor);
      editorTool.getDesktopEditor().requestActive(resultTableEditor);
	   
	}
	
   /**
    * Walks every grid point from the initial case at step 1 with full columns, and inserts a row
    * for each point that has a stored result. The walk ends on the last point, on any status other
    * than OK, or on an exception.
    */
   public void insertResult(final TransceiverTestResultTableModel resultTableModel,
         final ITransceiverTestCase initialTestCase,
         final Map<ITransceiverTestCase, TestRunResults > testCaseResults) {
      reportExecutor.execute(new Runnable() {
         // the case results are inserted into the table from the report executor thread
         public void run() {
            TransceiverTestCase testCase = null;
            EInternalStatusCode code = EInternalStatusCode.FINDNEXTTESTCASE_OK;
            boolean done = false;

            // Works on a copy, so the walk never changes the caller's initial case.
            testCase = new TransceiverTestCase(initialTestCase);
            
            while (done != true && code == EInternalStatusCode.FINDNEXTTESTCASE_OK) {
               if (code == EInternalStatusCode.FINDNEXTTESTCASE_OK) {
                  TestRunResults testResult = testCaseResults.get(testCase); 
                  if(testResult != null){
                     resultTableModel.insertResult(testResult.date, testCase.getDataPattern(), testCase.getVodCtrl(), testCase.getPreemph1stPostTap(), testCase.getPreemphPreTap(), testCase.getPreemph2ndPostTap(), testCase.getDcGain(), testCase.getEqualizationMode(), testCase.getEqCtrl(), testCase.getDfe1stTap(), testCase.getDfe2ndTap(), testCase.getDfe3rdTap(), testCase.getDfe4thTap(), testCase.getDfe5thTap(),testCase.getEyeMonitorPhase(),testCase.getEyeMonitorVerticalStep(), testResult.testedBits, testResult.errorBits, testResult.bitErrorRate);
                  }
               }
      
               try {
                  code = findNextEyeMonitorTestCase(testCase, true);
               } catch (TransceiverGeneralException e) {
                  done = true;
                  e.printStackTrace();
               }
            }      
         }
      });
  }

	/**
	 * Advances a case in place. The vertical step moves first, and the phase moves once the column
	 * is finished. With step 1, the point (0, 62) goes to (0, 63) and then wraps to (1, -63). With
	 * phase step 4, phases run 0, 4 and so on to 28, where LAST is returned.
	 */
	private synchronized EInternalStatusCode findNextEyeMonitorTestCase(ITransceiverTestCase testCase,boolean fastResultModel) throws TransceiverGeneralException {

		int phase = 0;
		boolean vertDone = false;
		int verticalStepSize=0;
		int stepSize1=0;
		boolean singleVertical=false;

		// The report walk always uses step 1 and full columns, so it visits every point the sweep
		// could have measured, whatever intervals were used.
		if (fastResultModel)
		{
			stepSize1=1;
			verticalStepSize=1;
		   singleVertical=false;
		}
		else
		{
			stepSize1=stepSize;
			verticalStepSize=stepSizeVertical;
			singleVertical=this.scanSingleVertical;
		}
		
		// Stays invalid when the phase is below -1, which makes the raster abort.
		EInternalStatusCode code = EInternalStatusCode.FINDNEXTTESTCASE_INVALID_CONDITION_PASSED;	// invalid until proven OK
		
		if (testCase == null)
		    throw new TransceiverGeneralException("passed null test case to method");
		phase = testCase.getEyeMonitorPhase();
		
		try
		{
			if (useVertical())
			{
				if(singleVertical==false)
				{
					// The limit is 64 minus the step. With step 1 the column advances while the
					// tracked step is below 63, so its top point is 63.
					if (verticalStep!=Integer.MIN_VALUE && verticalStep<EYE_MONITOR_VERTICAL_STEP_MAX-verticalStepSize)
					{
						verticalStep=testCase.getEyeMonitorVerticalStep()+verticalStepSize;
					
						// we want to scan y first - increment vertical step size
						// if we are the max we want to reset vertical step to negative and increment horizontal step, unless that is at the end too.
						code = EInternalStatusCode.FINDNEXTTESTCASE_OK;
					}
					else
					{
						// The column is finished: the vertical step resets to the bottom and the
						// phase advance below runs.
						vertDone = true;
						verticalStep = -63;
					}
					
					testCase.setEyeMonitorVerticalStep(verticalStep);
				}
				else
				{
					// A single vertical step is rewritten each time, so every phase is measured at
					// that one height.
					vertDone = true;
					testCase.setEyeMonitorVerticalStep(verticalStep);
				}
			}
			else
				vertDone = true;
			}
		catch (Exception e)
		{
			throw new TransceiverGeneralException("vertical step advance failure");
		}

		if (vertDone)
		{
			// Phase -1, the report restore value, still advances to the step size. A phase at or
			// past the last start returns LAST.
			if (phase>= -1 && phase < EYE_MONITOR_PHASE_MAX - stepSize1)
			{
				testCase.setEyeMonitorPhase(phase + stepSize1);
				code = EInternalStatusCode.FINDNEXTTESTCASE_OK;
			}
			else if (phase >= EYE_MONITOR_PHASE_MAX - stepSize1)
			{
				code = EInternalStatusCode.FINDNEXTTESTCASE_LAST_CONDITION_PASSED_CANNOT_INCREMENT;
			}
		}
		
		return code;
	}

	/**
	 * Only raises the flag. runTestCase and the sweep loops see it at their next check, and the
	 * point in progress gets no stored result.
	 */
	@Override
	public void stopSweep() throws Exception {
		stopSignaled = true;
	}

	/**
	 * Clears all results and the pending run so that the next start is fresh. It is refused while
	 * a sweep is running.
	 */
	@Override
	public void resetSweep() throws Exception {
		if (isSweeping)
		    throw new TransceiverGeneralException("Can't call reset during sweep");
		currentTestCase = null;
		reportTestCase = null;
		caseCountCurrent = 0;
		phaseStep = 0;
		testCases.clear();
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean isSweeping() {
		return isSweeping;
	}
	/**
	 * Measures one point. It applies the settings and clears the counters, polls the counters
	 * every 100 ms until the run-length controller reports a stop, then stops the controller and
	 * stores a copy of the result.
	 */
	private void runTestCase(final ITransceiverTestCase testCase) throws Exception 
	{
		this.eyeModel.setCurrentPhaseStep(testCase.getEyeMonitorPhase());
			
		SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
		executor.addTask(new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
				@Override
				protected Boolean getRequest() throws Exception {
					rlc.startChecking();
					setParametersFromTestCase(testCase);

					if (berCheckerEnabled)
					{
						eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
						receiver.resetBERCounters();
					}
					else
					{
						receiverChecker.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
						receiver.resetCounters();
					}
					
					return true;
				}
		
			});
			
			executor.waitForCurrentTasksToComplete();
			sync.getInfo();

			// Atomic because it is set inside tasks on the console executor and read by this sweep
			// thread.
			final AtomicBoolean done = new AtomicBoolean(false);

			while (done.get() == false && isSweeping == true && stopSignaled == false)
			{
				executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
					@Override
					public void run() {
						
						try {

							// Checked again inside the task, because a stop can arrive between
							// queuing the task and running it.
							if (done.get() == false && isSweeping == true && stopSignaled == false)
							{
						
								if (berCheckerEnabled)
								{
									ITransceiverReconfigBERChecker.ITransceiverBERCheckerData data = receiver.getBERData();
									testedBitsCurrent = data.getTotalBitsCounted();
									errorsCurrent = data.getErroredBitsCounted();
								}
								else
								{
									testedBitsCurrent = receiver.getBitCount();
									errorsCurrent = receiver.getErrorCount();
								}
								// Polling ends when the run-length controller reports a stop. While
								// no bits have been counted, bitErrorRateCurrent is reset to 1.0.
								done.set(rlc.checkForStop(testedBitsCurrent, errorsCurrent));
								if (testedBitsCurrent > 0) {
									BigDecimal e = new BigDecimal(errorsCurrent);
									BigDecimal b = new BigDecimal(testedBitsCurrent);
									// Keeps 5 significant digits: 3 errors over 1,000,000 bits
									// gives 3.0000E-6.
									bitErrorRateCurrent = e.divide(b, new MathContext(5)).doubleValue();
								}
								else {
									bitErrorRateCurrent = 1.0;
								}

								setChanged();
								notifyObservers();
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});

				executor.waitForCurrentTasksToComplete();	
				// The sleep sets the polling interval and is skipped once the point is done, so
				// results are stored without delay.
				if (done.get() == false)
					Thread.sleep(100);
		}

		// The controller is stopped even when polling ended because of a stop signal.
		executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
			@Override
			public void run() {
				try {
					rlc.stopChecking();
				} catch (Exception e) {
					Utilities.logSevere(e.getMessage(),e);
					e.printStackTrace();
				}
			}
		});
		executor.waitForCurrentTasksToComplete();

		// Only a point the controller finished is stored. A stopped point leaves no entry, so it
		// is measured again on resume.
		if (done.get() == true) {
			final TestRunResults results = new TestRunResults(
					                             caseCountCurrent,
					                             testedBitsCurrent,
					                             errorsCurrent,
					                             bitErrorRateCurrent);

			// The test case is modified by the sweeper.
			// Store a copy to be used to generate the report.
			//
			final TransceiverTestCase dupliCase = new TransceiverTestCase(testCase);
				// Store the results.
				//
				reportTestCase.setDate(results.date);
				// The key is the copy, because currentTestCase is changed by the next advance.
				testCases.put(dupliCase, results);
				
				// Two-dimensional data goes into the chart at (phase, vertical); otherwise only
				// the phase is used.
				if(useVertical()){
					eyeModel.setBER(testCase.getEyeMonitorPhase(),testCase.getEyeMonitorVerticalStep(),results.bitErrorRate);
				}else{
					eyeModel.setBER(testCase.getEyeMonitorPhase(),results.bitErrorRate);
				}
			
				// Counts stored points; the value is passed as the index of the next result.
				caseCountCurrent++;

				setChanged();
				notifyObservers();
			}
		
		
	}
	
	/**
	 * Writes the phase and vertical step of a case to the receiver. Phase -1 turns the eye viewer
	 * off when the BER checker is not enabled, and a phase above 32 is rejected. The vertical step
	 * is written only when vertical support exists and 1D mode is off.
	 */
	private void setParametersFromTestCase(final ITransceiverTestCase testCase) throws Exception {
		if (eyeMonitor != null)
		{
			if (testCase.getEyeMonitorPhase() == -1)
			{
				if (!this.receiver.isBERCheckerEnabled())
				{
					eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
					receiver.setEyeViewerEnabled(false);
				}
			}
			else 
			{
				if (testCase.getEyeMonitorPhase() > EYE_MONITOR_PHASE_MAX)
					throw new TransceiverGeneralException("invalid eye monitor phase test case");
				eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
				receiver.setPhaseStep(testCase.getEyeMonitorPhase());
				if (hasVertical && !oneDEyeQMode) {
					receiver.setVerticalStep(testCase.getEyeMonitorVerticalStep());
				}
			}
		}
	}
	
	/**
	 * Runs directly on the sweep thread before the first point. It enables the eye viewer and sets
	 * 1D mode on or off; only in 2D mode is the starting phase written here.
	 */
	private void prepStartingCondition() throws Exception
	{
		if (eyeMonitor != null)
		{
			if (currentTestCase.getEyeMonitorPhase() == -1)
			{
				if (receiver.isBERCheckerEnabled())
				{
					eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
					receiver.setEyeViewerEnabled(false);
				}
			}
			else 
			{
				if (currentTestCase.getEyeMonitorPhase() > EYE_MONITOR_PHASE_MAX)
					throw new TransceiverGeneralException("invalid eye monitor phase test case");
				eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
				receiver.setEyeViewerEnabled(true);
					eyeMonitor.openBackdoor(TRANSCEIVER_EYE_SWEEP_TOOL);
				if (oneDEyeQMode)
				{
					receiver.set1DEyeMode(true);
				} 
				else 
				{
					receiver.set1DEyeMode(false);
					receiver.setPhaseStep(currentTestCase.getEyeMonitorPhase());
				}
			}
		}
	}

	/**
	 * Traces the eye instead of rastering it. It finds where the BER crosses the upper limit along
	 * y = 0, centers the chart there, then walks columns left and right following the top and
	 * bottom boundaries. Each getBer call measures a point at most once.
	 */
	protected class Smart3DRunnable implements Runnable {
		/**
		 * With no target series, the search band runs from 1e-2 down to 1e-12.
		 */
		private static final int HIGHEST_BER_EXPONENT = 2;
		private static final int LOWEST_BER_EXPONENT = 12;

		/**
		 * found is true only when both edges were seen.
		 */
		class BeginEndResult {
			final boolean found;
			final int begin;
			final int end;
			BeginEndResult(int begin, int end) {
				this.found = (begin != -1) && (end != -1);
				this.begin = begin;
				this.end = end;
			}
		}
		
		@Override
		public void run() {
			// A target series sets both limits to the same BER, so a single contour is traced.
			int seriesIndex = eyeModel.getTargetSeriesIndex();
			double berLimitUpper = 0.0;
			double berLimitLower = 0.0;
			if (seriesIndex == -1)
			{
				berLimitUpper = 1.0/(Math.pow(10,HIGHEST_BER_EXPONENT));
				berLimitLower = 1.0/(Math.pow(10,LOWEST_BER_EXPONENT));
			}
			else
			{
				berLimitUpper = 1.0/(Math.pow(10,Utility.convertSeriesIndexToBER(seriesIndex)));
				berLimitLower = berLimitUpper;
			}

			try {

				if (berLimitUpper < berLimitLower)
					throw new TransceiverGeneralException("BER limit set to invalid values");
				rlc.lockSettings();
				prepStartingCondition();
				
				// The search starts at phase 0, vertical 0, whatever the initial case held.
				currentTestCase.setEyeMonitorPhase(0);
				currentTestCase.setEyeMonitorVerticalStep(0);
				
			// set y to 0 (sweep along the x axis) and find start and stop points of 2d eye
				BeginEndResult beginEndResult = find2dEyeBeginEnd(berLimitUpper);
			// Without both crossings the search aborts through the catch below, and the model is
			// not marked finished.
			if (!beginEndResult.found)
				throw new TransceiverGeneralException("2d eye boundary not found");
				eyeModel.centerEye(beginEndResult.begin, beginEndResult.end);
				
				// starting from the first eye point, move up or down to find the boundary
				find2dEyeBoundary(beginEndResult.begin, berLimitLower, berLimitUpper);
				// Reached only on success. On a stop, getBer throws and currentTestCase is kept
				// for a resume.
				currentTestCase = null;
				eyeModel.setFinished();
			} catch (Exception e) {
				Utilities.logSevere(e.getMessage(),e);
				e.printStackTrace();
			} finally {
				try {
					// Restores the report case with the eye viewer disabled and vertical 0, then
					// closes services and unlocks settings, as the raster does.
					executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
						@Override
						public void run() {
							try {
								reportTestCase.setEyeMonitorPhase(-1);
								reportTestCase.setEyeMonitorVerticalStep(0);
								setParametersFromTestCase(reportTestCase);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					executor.waitForCurrentTasksToComplete();
					closeServices();
					rlc.unlockSettings();
				} catch (Exception e) {
					Utilities.logSevere(e.getMessage(),e);
					e.printStackTrace();
				}
			}
			
			isSweeping = false;
			setChanged();
			notifyObservers();
		}
		
		/**
		 * Scans y = 0 from phase 0, seeding the previous BER with the wrapped rightmost phase.
		 * begin is where BER drops to or below the limit and end is where it rises above it.
		 * Example with step 1 and a limit of 1e-2: BER 0.5 up to phase 9, 1e-6 from 10, 0.5 from
		 * 22 gives begin 10 and end 22.
		 */
		private BeginEndResult find2dEyeBeginEnd(double berLimitUpper) throws Exception {
			int begin=-1;
			int end=-1;
			int x=0;
			double previousBer = getBer(moveLeft(0), 0); // Check rightmost x value
			double ber=0;
			for(x=0; x<EYE_MONITOR_PHASE_MAX ; x+=stepSize)
			{
				ber = getBer(x, 0);
				if (begin == -1 && (previousBer > berLimitUpper) && (ber <= berLimitUpper))
					begin = x;
				// Each edge is recorded once. If the eye wraps past phase 31, end can be found
				// before begin.
				if (end == -1 && (previousBer <= berLimitUpper) && (ber > berLimitUpper))
					end = x;
				if((begin!=-1) && (end!=-1))
					break;
				previousBer = ber;
				
			}
			
			return new BeginEndResult(begin, end);
		}

		/**
		 * Steps up from y until BER exceeds the upper limit and returns that y, or 63 if none does
		 * below 64. Example with step 1 from 0: points 1 to 20 are open and 21 exceeds the limit,
		 * so 21 is returned.
		 */
		protected int findTop(int x,int y, double berLimitUpper) throws Exception
		{
			int ret = EYE_MONITOR_VERTICAL_STEP_MAX - 1;
			boolean done = false;
			y = moveUp(y);
			while(!done && y < EYE_MONITOR_VERTICAL_STEP_MAX)
			{
				if (getBer(x, y) > berLimitUpper)
				{
					ret = y;
					done = true;
				}
				y = moveUp(y);
			}
			
			return ret;
		}
		
		/**
		 * Mirror of findTop going down; returns -63 when no point above -64 exceeds the limit.
		 */
		protected int findBottom(int x,int y, double berLimitUpper) throws Exception 
		{
			int ret = -1 * (EYE_MONITOR_VERTICAL_STEP_MAX - 1);
			boolean done = false;
			y = moveDown(y);
			while(!done && y > (-1*EYE_MONITOR_VERTICAL_STEP_MAX))
			{
				if (getBer(x, y) > berLimitUpper)
				{
					ret = y;
					done = true;
				}
				y = moveDown(y);
					
			}
			
			return ret;
		}
		
		/**
		 * A point whose BER is more than 20% above the previous one ends a descent. After 1e-6, a
		 * value of 1.3e-6 exceeds 1.2e-6 and stops the walk.
		 */
		private final double FUDGE_FACTOR = 1.2;
		
		/**
		 * Walks down from the top while BER keeps falling within the fudge factor and stays at or
		 * above the lower limit. It returns the y where it stopped, or the bottom edge if none
		 * stops it.
		 */
		protected int findMiddleOfTopHalf(int x,int top,int bottom, double berLimitLower) throws Exception
		{
			int y;
			double previousBer = getBer(x, top); 
			
			y = moveDown(top);
			while (y > bottom)
			{
				double ber = getBer(x, y); 
				if (ber > (previousBer*FUDGE_FACTOR))
					break;
				if (ber < berLimitLower)
					break;
				previousBer = ber;
				y = moveDown(y);
			}
			
		      
			return y;
		}
		
		/**
		 * Mirror of findMiddleOfTopHalf, walking up from the bottom.
		 */
		protected int findMiddleOfBottomHalf(int x,int top,int bottom, double berLimitLower) throws Exception
		{
			int y;
			double previousBer = getBer(x, bottom); 
			
			y = moveUp(bottom);
			while (y < top)
			{
				double ber = getBer(x, y);
				if (ber > (previousBer*FUDGE_FACTOR))
					break;
				if (ber < berLimitLower)
					break;
				previousBer = ber;
				y = moveUp(y);
			}
			
		      
			return y;
		}
		
		/**
		 * Walks columns leftwards with wraparound, seeding each column's middles from the previous
		 * column. For any positive step under 32 the loop condition stays true, so the walk ends
		 * only at a break or when a stop makes getBer throw.
		 */
		protected void findLeft(int x,int topMiddle,int bottomMiddle, double berLimitLower, double berLimitUpper) throws Exception 
		{
			for(x=moveLeft(x);
					x != moveRight(x);
					x=moveLeft(x))
			{
				topMiddle = findMiddleOfTopHalf(x,topMiddle, bottomMiddle, berLimitLower);
			bottomMiddle = findMiddleOfBottomHalf(x,topMiddle,bottomMiddle, berLimitLower);
				
			// Without braces the break needs both conditions: the middles have met, and the point
			// just above the bottom middle is above the upper limit.
			if ((topMiddle - 1) <= (bottomMiddle+1))
				if (getBer(x, bottomMiddle+1) > berLimitUpper)
					break;
				
				int top = findTop(x, topMiddle, berLimitUpper);
				int bottom = findBottom(x, bottomMiddle, berLimitUpper);
				
				// top equal to bottom + 1 means the boundaries have met, and the walk stops.
				if (top == (bottom+1))
					break;
			}
		}
		
		/**
		 * Same walk as findLeft, but rightwards. Once a boundary has peaked, each middle search
		 * starts from the previous middle instead of from the boundary, provided that point is not
		 * already below the lower limit.
		 */
		protected void findRight(int x, int top, int bottom, int topMiddle, int bottomMiddle, double berLimitLower, double berLimitUpper) throws Exception 
		{
			int previousTop = top;
			int previousBottom = bottom;
			boolean foundTopPeak = false;
			boolean foundBottomPeak = false;
			
			for(x=moveRight(x);
					x != moveLeft(x);
					x=moveRight(x)) 
			{					
				if(foundTopPeak && !(getBer(x, topMiddle) < berLimitLower))
					topMiddle = findMiddleOfTopHalf(x,topMiddle, bottomMiddle, berLimitLower);
				else					
					topMiddle = findMiddleOfTopHalf(x,top, bottomMiddle, berLimitLower);
				
				if(foundBottomPeak && !(getBer(x, bottomMiddle) < berLimitLower))
					bottomMiddle = findMiddleOfBottomHalf(x,topMiddle, bottomMiddle, berLimitLower);
				else					
					bottomMiddle = findMiddleOfBottomHalf(x,topMiddle,bottom, berLimitLower);

		      if ((topMiddle - 1) <= (bottomMiddle+1))
		         if (getBer(x, bottomMiddle+1) > berLimitUpper)
		            break;

		      top = findTop(x, topMiddle, berLimitUpper);
		      bottom = findBottom(x, bottomMiddle, berLimitUpper);

		      if (top == (bottom + 1))
		         break;

		      // detect peaks of the top and bottom boundary
					
					if(foundTopPeak==false)
					{
						// Example: tops of 20, 24 and then 22 set the top peak at the third
						// column, because 22 is below 24.
						if(top<previousTop)
							foundTopPeak=true;
						else
						previousTop=top;
					}

					// The bottom peak is found the same way, when the bottom rises above its
					// previous value.
					if(foundBottomPeak==false)
					{
						if(bottom>previousBottom)
							foundBottomPeak=true;
						else
							previousBottom=bottom;
					}

		   }
		}
		
		/**
		 *  x is the x value where the first point of the eye is
		 *  
		 */
		protected void find2dEyeBoundary(int x, double berLimitLower, double berLimitUpper) throws Exception
		{
			int y = 0;
			
			int top = findTop(x, y, berLimitUpper);
				int bottom = findBottom(x, y,berLimitUpper);
				
			int topMiddle = findMiddleOfTopHalf(x,top, bottom, berLimitLower);
			int bottomMiddle = findMiddleOfBottomHalf(x,topMiddle,bottom, berLimitLower);
				
				
			// The left walk gets only the middles. The right walk also gets the first column's top
			// and bottom, to seed its peak detection.
			findLeft(x, topMiddle, bottomMiddle,berLimitLower, berLimitUpper);
			findRight(x, top, bottom, topMiddle, bottomMiddle, berLimitLower,berLimitUpper);		
		}
		
		int moveDown(int y) 
		{
			return y-stepSizeVertical;
		}
		
		int moveUp(int y) 
		{
			return y+stepSizeVertical;
		}
		
		/**
		 * Wraps below zero to the last phase of the grid: with step 4, x = 0 goes to 28.
		 */
		int moveLeft(int x) 
		{
			x = x-stepSize;
		   if(x<0) x = EYE_MONITOR_PHASE_MAX - stepSize;
			
		   return x;			
		}
		
		/**
		 * Wraps past 31 back to 0: with step 4, x = 28 goes to 0.
		 */
		int moveRight(int x) 
		{
			x = x+stepSize;
		   if(x>(EYE_MONITOR_PHASE_MAX-1)) x = 0;

		   return x;
		}
		
		/**
		 * Moves currentTestCase to (x, y), measures it only if no result is stored, and returns
		 * the BER. When stopped it throws, which unwinds the whole 3D search into run's catch.
		 */
		protected double getBer(int x, int y) throws Exception 
		{
			TestRunResults status = null;
			
			if (stopSignaled == false && isSweeping == true)
			{
				currentTestCase.setEyeMonitorPhase(x);
				currentTestCase.setEyeMonitorVerticalStep(y);

				status = testCases.get(currentTestCase);
				if (status == null ||
						status.hasResult == false)
				{
					runTestCase(currentTestCase);
					AutoSweepControllerEyeMonitor.this.setChanged();
					AutoSweepControllerEyeMonitor.this.notifyObservers();
				}
				
				status = testCases.get(currentTestCase);
			}
			
			if (status != null &&
					status.hasResult == true)
				return status.bitErrorRate;
			else // no result: the sweep was stopped
				throw new Exception("done scanning");
		}
	}

	/**
	 * The count is the phase range, 32, whatever step size is used.
	 */
	@Override
	public synchronized int getTotalSweepCount() throws Exception
	{
	   return EYE_MONITOR_PHASE_MAX;
	}

	@Override
	public int getCurrentPhaseStep()
	{
	   return this.phaseStep;
	}

	/**
	 * Any failure is printed and null is returned.
	 */
	public ITransceiverGXBCustom getGXBCustom()
	{	
		try {
			return receiver.getGXBCustom();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

   public ITransceiverChannelRX getReceiver()
   {
      return receiver;
   }

   public EyeMonitorModel getModel()
   {
      return eyeModel;
   }

   /**
    * Builds an 8-column row from the report case and hands the case and the results map to the
    * dataset object. Without a report case every column but the dataset shows NA.
    */
   public Object[] getCurrentTestCaseRowData(TransmitterDeviceFamily transmitterDevice, ReceiverDeviceFamily receiverDevice,
         EyeSweepPanelEyeQObserver.DatasetObject datasetObject) {
   
      Object[] rowData;
      if(reportTestCase!=null){
         // Devices without DFE show a gray NA; otherwise an off or adaptive first tap is shown by
         // itself, and fixed taps are joined as tap1/tap2/tap3, plus /tap4/tap5 when there are
         // more than three.
         Object dfe = "<html><font color=gray>" + TransceiverStrings.NA + "</font></html>";
         int dfeCount = receiverDevice.getDfeCount();
         if (dfeCount > 0) {              
         	dfe = reportTestCase.getDfe1stTap();
         	if (dfe.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF) || dfe.equals(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT)) {
         	} else {
               dfe = dfe + "/" +  reportTestCase.getDfe2ndTap() + "/" +  reportTestCase.getDfe3rdTap();
               if (dfeCount > 3)
                  dfe = dfe + "/" + reportTestCase.getDfe4thTap() + "/" +  reportTestCase.getDfe5thTap();                      
            }
         }
         
         // Pre-emphasis is joined the same way: a first post-tap of 3 and a pre-tap of 1 give
         // "3/1".
         Object preEmph = reportTestCase.getPreemph1stPostTap();                 
         if (transmitterDevice.hasPreEmphasisPreTap())
            preEmph = preEmph + "/" + reportTestCase.getPreemphPreTap();
         if (transmitterDevice.hasPreEmphasis2ndPostTap())
            preEmph = preEmph  + "/" + reportTestCase.getPreemph2ndPostTap();               
         
         datasetObject.setTestCase(reportTestCase);
         datasetObject.setTestCaseResults(testCases);         
         rowData = new Object[] {         
            reportTestCase.getDate(),
            reportTestCase.getVodCtrl(),
            preEmph,
            reportTestCase.getDcGain(),         
            reportTestCase.getEqCtrl(),
            dfe,              
            datasetObject,
            datasetObject.getEyeOpeningReportString()
         };         
      }else{
         rowData = new Object[] {         
            TransceiverStrings.NA,
            TransceiverStrings.NA,
            TransceiverStrings.NA,
            TransceiverStrings.NA,         
            TransceiverStrings.NA,
            TransceiverStrings.NA,
            datasetObject,
            TransceiverStrings.NA
         };
      
      }
      return rowData;
   }

	/**
	 * True once any point has a stored result, including results loaded with setTestCaseResults.
	 */
	@Override
	public boolean hasData() {
		return !testCases.isEmpty();
	}
   /**
    * Writes the case's settings directly on the calling thread, without queuing or backdoors. An
    * exception stops the remaining writes for that side only, and is printed.
    */
   public void loadSettings(ITransceiverTestCase testCase, TransmitterDeviceFamily transmitterDevice, ReceiverDeviceFamily receiverDevice) {
      if (transmitter != null) {
         try {
            transmitter.setTxVodctrl(testCase.getVodCtrl());

            transmitter.setTxPreemph1t(testCase.getPreemph1stPostTap());
            if (transmitterDevice.hasPreEmphasisPreTap())
               transmitter.setTxPreemphPreTap(testCase.getPreemphPreTap());
            if (transmitterDevice.hasPreEmphasis2ndPostTap())
               transmitter.setTxPreemph2t(testCase.getPreemph2ndPostTap());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (receiver != null) {
         try {
            receiver.setRxDCGain(testCase.getDcGain());

            receiver.setRxEqctrl(testCase.getEqCtrl());

            if (receiverDevice.getDfeCount() > 0) {
               TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTap = testCase.getDfe1stTap();

               // An off first tap disables DFE without writing any taps.
               if (dfe1stTap == TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF)
               {
                  receiver.setDfeEnabled(false);
               }
               else {
                  // Adaptive mode is set to 1 for an adaptive first tap and to 0 otherwise, only
                  // on devices that support it.
                  if (receiverDevice.hasDfeAdaptiveMode() > 0) {
            	   	if (dfe1stTap == TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT)
            	       	receiver.setDfeAdaptiveMode(1);
                  	else
                  		receiver.setDfeAdaptiveMode(0);
            	   }
            	   
                  // Fixed tap values are written only for non-adaptive DFE, and only for taps the
                  // device reports.
                  if (dfe1stTap != TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT)
                  {
		            	if (receiverDevice.hasDFE(1))
		            		receiver.setDfeTapValue(1, testCase.getDfe1stTap().toInt());
		
		            	if (receiverDevice.hasDFE(2))
		            		receiver.setDfeTapValue(2, testCase.getDfe2ndTap().toInt());
		
		            	if (receiverDevice.hasDFE(3))
		            		receiver.setDfeTapValue(3, testCase.getDfe3rdTap().toInt());
		
		            	if (receiverDevice.hasDFE(4))
		            		receiver.setDfeTapValue(4, testCase.getDfe4thTap().toInt());
		
		            	if (receiverDevice.hasDFE(5))
		            		receiver.setDfeTapValue(5, testCase.getDfe5thTap().toInt());
		            	
		            }

                  receiver.setDfeEnabled(true);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Loads the saved results, then lets the entry update the chart model, optionally centered on
    * the eye.
    */
   public void setTestCaseResults(EyeQStatusEntry statusEntry, boolean isCenterEyeMenuItemSelected) {
	   setTestCaseResults(statusEntry.getInitialTestCase(), statusEntry.getTestResults());
	   statusEntry.updateModel(eyeModel, isCenterEyeMenuItemSelected);
   } 
	
   @Override
   public TransmitterDeviceFamily getTransmitterDeviceFamily(){
      return transmitter.getTransmitterDeviceFamily();
   }
   @Override
   public ReceiverDeviceFamily getReceiverDeviceFamily(){
      return receiver.getReceiverDeviceFamily();
   }
}
