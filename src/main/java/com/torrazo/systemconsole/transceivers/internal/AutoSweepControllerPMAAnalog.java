package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigADCE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap.ETransceiverDfe1stTap;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;
import java.util.Iterator;
import java.util.Observable;
import java.util.zip.DataFormatException;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.TCLCommand;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap.ETransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap.ETransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap.ETransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap.ETransceiverDfe5thTap;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;

/**
 * Sweep controller for PMA analog settings. It holds min/max ranges for the five DFE taps, the
 * value under test ("Current") and the best value found so far ("Best"). Observers are notified of
 * changes to the setup.
 * <p>
 * Observable holder of the min/max bounds for a PMA analog sweep on one channel. Each setter calls
 * ExceptionIfRunning first, so a throw leaves every field unchanged. A real change marks the total
 * for recalculation and notifies observers.
 * <p>
 * Observers are notified whenever the sweep state or the recorded best settings change. The *Min
 * fields give the first test case and the *Best fields hold the best result found so far.
 * <p>
 * Observable is deprecated in current Java releases.
 * <p>
 * Holds a min, max, current and best value for each TX, RX and DFE control. Observers are notified
 * after every change to the ranges.
 * <p>
 * Sweeps the analog settings of a receiver and transmitter channel. It either steps through every
 * knob combination or, one knob at a time, picks the setting with the lowest bit error rate.
 * <p>
 * Sweep controller for the analog PMA settings. The sweep routines search
 * individual equalization and pre-emphasis settings for the lowest bit error rate.
 * <p>
 * Observers receive one notification for each interval change that actually alters a value.
 * Setting a value equal to the current one sends nothing.
 */
@SuppressWarnings("deprecation")
public class AutoSweepControllerPMAAnalog extends Observable implements ITransceiverPMAAnalogSweep {
   // These are default values that may be changed from outside methods
   // before the start of the sweep, or may be set by the sweep controller
   // during sweeping.
	// Parameter values
  // VOD Current Control
	/** Min and Max settings for the sweep */
	int vodCtrlMin = 0;
	int vodCtrlMax = 0;
  // Pre-Emphasis Pre Tap
	/**
	 * The min/max pairs start equal, so until they are set, each sweep asks the solver for a
	 * single value only.
	 */
	int preEmphPreTapMin = 0;
	int preEmphPreTapMax = 0;
  // Pre-Emphasis 1st Post Tap
	int preEmph1stPostTapMin = 0;
	int preEmph1stPostTapMax = 0;
  // Pre-Emphasis 2nd Post Tap
	int preEmph2ndPostTapMin = 0;
	int preEmph2ndPostTapMax = 0;
  // CTLE Settings
	int dcGainMin = 0;
	int dcGainMax = 0;
	// rx only
    /**
     * This is the mode passed to createInitialTestCase, so changing the default changes the first
     * case of every sweep.
     */
	ETransceiverEqualizationMode equalizationMode = ETransceiverEqualizationMode.MANUAL;
	int eqCtrlMin = 0;
	int eqCtrlMax = 0;
  // DFE 1st Tap Settings
	/**
	 * The 1st tap defaults to TAP_OFF, while the other taps default to TAP_0.
	 */
	ETransceiverDfe1stTap dfe1stTapMin = ETransceiverDfe1stTap.TAP_OFF;
	ETransceiverDfe1stTap dfe1stTapMax = ETransceiverDfe1stTap.TAP_OFF;

	private ITransceiverDebugLink debugLink = null;
	// Tranceiver channels
    /**
     * Stays null until assigned. getReceiver can return null, and getGXBCustom returns null in
     * that state.
     */
	private ITransceiverChannelRX receiver = null;
    /**
     * Stays null until assigned, so getTransmitter can return null.
     */
	private ITransceiverChannelTX transmitter = null;

   /**
    * When true, test cases come from the rule-based checker rather than from the *Min fields.
    */
  /**
   * Selects how computeTotalSweepCount counts cases. When true it uses the rule-based checker
   * solution, and when false it steps through the knob ranges.
   */
	private boolean rbcDataAvailable = false;

	private static final String TRANSCEIVER_AUTO_SWEEP_TOOL = "Transceiver Auto Sweep Tool";

	private static final int NA = Integer.MIN_VALUE;

  //The results of a rule based checker solution. AKA valid knob settings for a test-run
	private IRuleBasedCheckerReconfigAnalogSolverResult rbcTestCases;
	private Iterator<RuleBasedCheckerReconfigAnalogSettings> rbcTestCaseIterator;
	private ISystemExecutor executor;
	private SystemExecutor internalExecutor;
	private SystemExecutor reportExecutor;

	AbstractDesktopEditorTool<ISystemConsole> editorTool;
	private TableReportEditor resultTableEditor;
	private RunLengthController smartUseRlc;
  //The rule based checker solver
    /**
     * Supplies the legal values for each swept setting. Every sweep calls it once, before running
     * anything.
     */
	private RuleBasedCheckerReconfigAnalogSolver solver;
	private ReceiverDeviceFamily receiverFamily;

	private String receiverOCT;
	private TransmitterDeviceFamily transmitterFamily;
	private String transmitterOCT;
	private String dataRate;

	// Access to the reconfig interfaces
	/** ITransceiver instances */
	private ITransceiverReconfigAnalog receiverReconfig = null;
	/**
	 * A null reconfig interface means its side's controls are neither read nor written.
	 */
	private ITransceiverReconfigAnalog transmitterReconfig = null;
	private IDataPatternChecker receiverChecker;
	private IDataPatternGenerator transmitterGenerator;

	private ITransceiverGXBCustom gxbCustom = null;
	private ITransceiverReconfigEyeViewer eyeMonitor;
	/**
	 * When null, the equalization mode is not read from the device and adaptive equalization is
	 * never applied.
	 */
	private ITransceiverReconfigADCE reconfigAdce;
	private ITransceiverReconfigDFE dfe;
	// mark recalculation by setters
	/**
	 * Set whenever any range changes.
	 */
    /**
     * Every interval setter raises this when its value actually changes. Any cached combination
     * total should be treated as out of date while it is set.
     */
	/** Flag to see if any parameter is changed to recalculate total
	 * this is to avoid unnecessary recalculation */
	private boolean totalNeedsRecalculation;

	private AutoSweepControllerEyeMonitor eyeMonitorController;

   /**
    * A null test case means the next startSweep begins a fresh sweep and resets the best results.
    * Otherwise the sweep resumes from this case.
    */
	ITransceiverTestCase currentTestCase;

	private RunLengthController rlc;

	public AutoSweepControllerPMAAnalog(ITransceiverDebugLink channel, AbstractDesktopEditorTool<ISystemConsole> editor)
	{
		// Delegates with a fresh RunLengthController owned by this controller.
		this(channel, editor, new RunLengthController());
	}

	public AutoSweepControllerPMAAnalog(ITransceiverDebugLink channel, AbstractDesktopEditorTool<ISystemConsole> editor,
			RunLengthController rlc) {
		editorTool = editor;
		this.executor = editor.getModel();
		this.rlc = rlc;


		internalExecutor = new SystemExecutor("Auto Sweep");
		// A failed start is only logged. The object is still built, and later execute calls go to
		// this executor regardless.
		try {
			internalExecutor.start(false);
		} catch (Exception e) {
			SystemConsole.logSevere(e.getMessage(), e);
		}

		reportExecutor = new SystemExecutor("Report Dump");

		try {
			reportExecutor.start(false);
		} catch (Exception e) {
			SystemConsole.logSevere(e.getMessage(), e);
		}
		try {
			// In this constructor receiverFamily starts as the NONE family. It is replaced below by
			// the receiver's own family when a receiver is present.
			receiverFamily = new ReceiverDeviceFamily(DeviceFamily.EDeviceFamily.NONE);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		debugLink = channel;
		try
		{
			if (channel.hasTransceiverDebugRX()) {
				receiver = channel.getTransceiverDebugRX();
				if (receiver != null && receiver.hasRXReconfig()) {
					receiverReconfig = receiver.getRXReconfig();
					// The -1 initializers for these maximum fields run before any constructor
					// body, even though they are declared at the end of the class, so the values
					// read here are kept. They stay -1 when the receiver has no RX reconfig block.
					DC_GAIN_MAX = receiver.getRxDCGainMax();
					EQ_CTRL_MAX = receiver.getRxEqctrlMax();
				}
				if (receiver != null && receiver.hasVerifier()) {
					receiverChecker = receiver.getVerifier();
				}
				if (receiver != null && receiver.hasGXBCustom()) {
					gxbCustom = receiver.getGXBCustom();
				}
				if (receiver != null && receiver.hasEyeViewer()) {
					eyeMonitor = receiver.getEyeViewer();
				}
				if (receiver != null && receiver.hasAdce())
				{
					reconfigAdce = receiver.getAdce();
					// With an ADCE block present, the default mode becomes one-time adaptation
					// instead of MANUAL.
					equalizationMode = ETransceiverEqualizationMode.ONE_TIME_ADAPTATION;
				}
				if (receiver != null && receiver.hasDfe())
				{
					dfe = receiver.getDfe();
				}
			}

			if (channel.hasTransceiverDebugTX()) {
				transmitter = channel.getTransceiverDebugTX();
				if (transmitter != null && transmitter.hasTXReconfig())
				{
					transmitterReconfig = transmitter.getTXReconfig();
					VOD_CTRL_MAX = transmitterReconfig.getTxVodctrlMax();
					PREEMPH_TAP0_MAX = transmitterReconfig.getTxPreemphPreTapMax();
					PREEMPH_TAP1_MAX = transmitterReconfig.getTxPreemph1tMax();
					PREEMPH_TAP2_MAX = transmitterReconfig.getTxPreemph2tMax();
				}
				if (transmitter != null && transmitter.hasGenerator())
				{
					transmitterGenerator = transmitter.getGenerator();
				}
				if (transmitter != null && transmitter.hasGXBCustom())
				{
					// Stays null when the transmitter has no GXB custom block. The suffixed string
					// is passed to the solver as is.
					dataRate = String.valueOf(transmitter.getGXBCustom().getDataRateInMbps()) + " MBps";
				}
			}
		} catch (Exception e1) {
			Utilities.logSevere("AutoSweepControllerPMAAnalog constructor failure", e1);
			e1.printStackTrace();
		}


		try {
			if (receiver != null) receiverFamily = receiver.getReceiverDeviceFamily();
			if (receiver != null && receiver.hasGXBCustom()) {
				receiverOCT = receiver.getGXBCustom().getRxOct();
				receiverOCT = RuleBasedCheckerUtil.convertOCTFormat(receiverOCT, receiverFamily);
			} else {
				receiverOCT = null;
			}

			if (transmitter == null) {
				transmitterFamily = new TransmitterDeviceFamily(DeviceFamily.EDeviceFamily.NONE);
			} else {
				transmitterFamily = transmitter.getTransmitterDeviceFamily();
			}

			// When transmitter is null, the family is the NONE family built above. Any exception
			// in this block is only printed, and transmitterOCT may then stay unset.
			if (transmitterFamily.hasDevice() && transmitter.hasGXBCustom()) {
				transmitterOCT = transmitter.getGXBCustom().getTxOct();
				transmitterOCT = RuleBasedCheckerUtil.convertOCTFormat(transmitterOCT, transmitterFamily);
			} else {
				transmitterOCT = null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			solver = new RuleBasedCheckerReconfigAnalogSolver(transmitterFamily, receiverFamily, transmitterOCT, receiverOCT, dataRate);
			// rbcDataAvailable is set before the test cases exist. Generation runs on the Auto
			// Sweep executor after a 200 ms pause, so the constructor returns first and
			// rbcTestCases may still be unset. A DataFormatException from the solver constructor
			// leaves the flag false.
			if(solver != null)
			{
				rbcDataAvailable = true;
				internalExecutor.execute(new Runnable() {
					public void run() {
						try {
							Thread.sleep(200);
							GenerateRbcTestCases();
						} catch (Exception e) {
							Utilities.logSevere("AutoSweepControllerPMAAnalog constructor rbc failure", e);
							e.printStackTrace();
						}
					}
				});
			}

		} catch (DataFormatException e) {
			rbcDataAvailable = false;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AutoSweepControllerPMAAnalog(ITransceiverChannelRX channel,
			AbstractDesktopEditorTool<ISystemConsole> editor) {
		// Delegates with a fresh RunLengthController owned by this controller.
		this(channel, editor, new RunLengthController());
	}

	public AutoSweepControllerPMAAnalog(ITransceiverChannelRX channel,
			AbstractDesktopEditorTool<ISystemConsole> editor, RunLengthController rlc) {
		editorTool = editor;
		this.executor = editor.getModel();
		this.rlc = rlc;

		internalExecutor = new SystemExecutor("Auto Sweep");
		try {
			internalExecutor.start(false);
		} catch (Exception e) {
			SystemConsole.logSevere(e.getMessage(), e);
		}

		reportExecutor = new SystemExecutor("Report Dump");

		try {
			reportExecutor.start(false);
		} catch (Exception e) {
			SystemConsole.logSevere(e.getMessage(), e);
		}

		try
		{
			// A null channel jumps to the catch, which leaves every receiver field null. The next
			// block then fails on receiver as well, and that failure is only printed.
			if(channel == null) throw new NullPointerException();

			receiver = channel;
			if(receiver.hasRXReconfig())
				receiverReconfig = channel.getRXReconfig();
			if(receiver.hasVerifier())
				receiverChecker = receiver.getVerifier();
			if(receiver.hasGXBCustom())
				gxbCustom = receiver.getGXBCustom();
			if(receiver.hasEyeViewer())
				eyeMonitor = channel.getEyeViewer();
			if(receiver.hasAdce())
			{
				reconfigAdce = channel.getAdce();
				// Same default as the debug-link constructor: an ADCE block makes one-time
				// adaptation the starting mode.
				equalizationMode = ETransceiverEqualizationMode.ONE_TIME_ADAPTATION;
			}
			if(receiver.hasDfe())
				dfe = channel.getDfe();
		} catch (Exception e2) {
			Utilities.logSevere("AutoSweepControllerPMAAnalog constructor failure", e2);
			e2.printStackTrace();
		}

		try {
			receiverFamily = receiver.getReceiverDeviceFamily();
			if (receiver.hasGXBCustom()) {
				receiverOCT = receiver.getGXBCustom().getRxOct();
				receiverOCT = RuleBasedCheckerUtil.convertOCTFormat(receiverOCT, receiverFamily);
			} else {
				receiverOCT = null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// An RX-only channel always uses the NONE transmitter family, and dataRate stays null
		// because it is never set in this constructor.
		transmitterFamily = new TransmitterDeviceFamily(DeviceFamily.EDeviceFamily.NONE);
		try {
			solver = new RuleBasedCheckerReconfigAnalogSolver(transmitterFamily, receiverFamily, receiverOCT, receiverOCT, dataRate);
			if(solver != null)
			{
				rbcDataAvailable = true;
				internalExecutor.execute(new Runnable() {
							public void run() {
								try {
									Thread.sleep(200);
									GenerateRbcTestCases();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}
		} catch (DataFormatException e1) {
			rbcDataAvailable = false;
			e1.printStackTrace();
		}
	}

	public boolean hasTransmitterReconfig() {
		return transmitterReconfig != null;
	}

	public boolean hasReceiverReconfig() {
		return receiverReconfig != null;
	}

	public boolean hasReceiverReconfigDFE() {
		return dfe != null;
	}

	public boolean hasReceiverChecker() {
		return receiverChecker != null;
	}

	public RunLengthController getRunLengthController()
	{
		return rlc;
	}

	@Override
	public int getVodCtrlMin() {
		return vodCtrlMin;
	}

	@Override
	public void setVodCtrlMin(int vodCtrlMin) throws Exception {
		ExceptionIfRunning();
		// The paired bound is clamped so that min <= max always holds. For example, with min 0 and
		// max 2, setting min to 5 raises max to 5. The same rule holds for every min/max pair
		// below.
		if( this.vodCtrlMin != vodCtrlMin)
		{
			this.vodCtrlMin = vodCtrlMin;
			if(vodCtrlMax < vodCtrlMin) vodCtrlMax = vodCtrlMin;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getVodCtrlMax() {
		return vodCtrlMax;
	}

	@Override
	public void setVodCtrlMax(int vodCtrlMax) throws Exception {
		ExceptionIfRunning();
		if(this.vodCtrlMax != vodCtrlMax)
		{
			this.vodCtrlMax = vodCtrlMax;
			// Lowering max below min pulls min down with it. For example, with min 3 and max 6,
			// setting max to 1 gives min 1 and max 1.
			if(vodCtrlMin > vodCtrlMax) vodCtrlMin = vodCtrlMax;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getPreEmphPreTapMin() {
		return preEmphPreTapMin;
	}

	@Override
	public void setPreEmphPreTapMin(int preEmphPreTapMin) throws Exception {
		ExceptionIfRunning();
		if(this.preEmphPreTapMin != preEmphPreTapMin)
		{
			this.preEmphPreTapMin = preEmphPreTapMin;
			if(preEmphPreTapMax < preEmphPreTapMin) preEmphPreTapMax = preEmphPreTapMin;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getPreEmphPreTapMax() {
		return preEmphPreTapMax;
	}

	@Override
	public void setPreEmphPreTapMax(int preEmphPreTapMax) throws Exception {
		ExceptionIfRunning();
		if(this.preEmphPreTapMax != preEmphPreTapMax)
		{
			this.preEmphPreTapMax = preEmphPreTapMax;
			if(preEmphPreTapMin > preEmphPreTapMax) preEmphPreTapMin = preEmphPreTapMax;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getPreEmph1stPostTapMin() {
		return preEmph1stPostTapMin;
	}

	@Override
	public void setPreEmph1stPostTapMin(int preEmph1stPostTapMin) throws Exception {
		ExceptionIfRunning();
		if(this.preEmph1stPostTapMin != preEmph1stPostTapMin)
		{
			this.preEmph1stPostTapMin = preEmph1stPostTapMin;
			if(preEmph1stPostTapMax < preEmph1stPostTapMin) preEmph1stPostTapMax = preEmph1stPostTapMin;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getPreEmph1stPostTapMax() {
		return preEmph1stPostTapMax;
	}

	@Override
	public void setPreEmph1stPostTapMax(int preEmph1stPostTapMax) throws Exception {
		ExceptionIfRunning();
		if(this.preEmph1stPostTapMax != preEmph1stPostTapMax)
		{
			this.preEmph1stPostTapMax = preEmph1stPostTapMax;
			if(preEmph1stPostTapMin > preEmph1stPostTapMax) preEmph1stPostTapMin = preEmph1stPostTapMax;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getPreEmph2ndPostTapMin() {
		return preEmph2ndPostTapMin;
	}

	@Override
	public void setPreEmph2ndPostTapMin(int preEmph2ndPostTapMin) throws Exception {
		ExceptionIfRunning();
		if(this.preEmph2ndPostTapMin != preEmph2ndPostTapMin)
		{
			this.preEmph2ndPostTapMin = preEmph2ndPostTapMin;
			if(preEmph2ndPostTapMax < preEmph2ndPostTapMin) preEmph2ndPostTapMax = preEmph2ndPostTapMin;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getPreEmph2ndPostTapMax() {
		return preEmph2ndPostTapMax;
	}

	@Override
	public void setPreEmph2ndPostTapMax(int preEmph2ndPostTapMax) throws Exception {
		ExceptionIfRunning();
		if(this.preEmph2ndPostTapMax != preEmph2ndPostTapMax)
		{
			this.preEmph2ndPostTapMax = preEmph2ndPostTapMax;
			if(preEmph2ndPostTapMin > preEmph2ndPostTapMax) preEmph2ndPostTapMin = preEmph2ndPostTapMax;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getDcGainMin() {
		return dcGainMin;
	}

	@Override
	public void setDcGainMin(int dcGainMin) throws Exception {
		ExceptionIfRunning();
		if(this.dcGainMin != dcGainMin)
		{
			this.dcGainMin = dcGainMin;
			if(dcGainMax < this.dcGainMin) dcGainMax = dcGainMin;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getDcGainMax() {
		return dcGainMax;
	}

	@Override
	public void setDcGainMax(int dcGainMax) throws Exception {
		ExceptionIfRunning();
		if(this.dcGainMax != dcGainMax)
		{
			this.dcGainMax = dcGainMax;
			if(dcGainMin > dcGainMax) dcGainMin = dcGainMax;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public ETransceiverEqualizationMode getEqualizationMode() {
		return equalizationMode;
	}

	@Override
	public void setEqualizationMode(ETransceiverEqualizationMode equalizationMode) throws Exception {
		ExceptionIfRunning();
		if(this.equalizationMode != equalizationMode)
		{
			this.equalizationMode = equalizationMode;
			// Any mode change resets the EQ control range to 0..0. Switching to continuous
			// adaptation also turns an adaptive or one-time DFE first-tap range off.
			// setDfe1stTapMin enforces the reverse, so the two settings never coexist.
			eqCtrlMax = eqCtrlMin = 0;
			if(this.equalizationMode.equals(ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION)
					&&
					(dfe1stTapMax.equals(ETransceiverDfe1stTap.TAP_ADAPT) || dfe1stTapMax.equals(ETransceiverDfe1stTap.TAP_ONE_TIME)))
				dfe1stTapMin = dfe1stTapMax = ETransceiverDfe1stTap.TAP_OFF;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getEqCtrlMin() {
		return eqCtrlMin;
	}

	@Override
	public void setEqCtrlMin(int eqCtrlMin) throws Exception {
		ExceptionIfRunning();
		// An unchanged value still takes this branch while the mode is adaptive. Setting either EQ
		// bound therefore always leaves the mode MANUAL.
		if(this.eqCtrlMin != eqCtrlMin || this.equalizationMode.isAdaptiveMode())
		{
			this.equalizationMode = ETransceiverEqualizationMode.MANUAL;
			this.eqCtrlMin = eqCtrlMin;
			if(eqCtrlMax < eqCtrlMin) eqCtrlMax = eqCtrlMin;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getEqCtrlMax() {
		return eqCtrlMax;
	}

	@Override
	public void setEqCtrlMax(int eqCtrlMax) throws Exception {
		ExceptionIfRunning();
		if(this.eqCtrlMax != eqCtrlMax || this.equalizationMode.isAdaptiveMode())
		{
			this.equalizationMode = ETransceiverEqualizationMode.MANUAL;
			this.eqCtrlMax = eqCtrlMax;
			if(eqCtrlMin > eqCtrlMax) eqCtrlMin = eqCtrlMax;
			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public ETransceiverDfe1stTap getDfe1stTapMin()
	{
		return dfe1stTapMin;
	}

	public void setDfe1stTapMin(final ETransceiverDfe1stTap dfe1stTapMin) throws Exception
	{
		ExceptionIfRunning();
		if(this.dfe1stTapMin != dfe1stTapMin)
		{
			this.dfe1stTapMin = dfe1stTapMin;
			// Ordering comes from the enum declaration order of ETransceiverDfe1stTap, so min and
			// max follow that order.
			if(dfe1stTapMax.compareTo(dfe1stTapMin) < 0) dfe1stTapMax = dfe1stTapMin;

			// Choosing an adaptive or one-time first tap while in continuous adaptation moves the
			// mode to one-time adaptation rather than rejecting the tap.
			if(equalizationMode.equals(ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION)
					&&
					(dfe1stTapMax.equals(ETransceiverDfe1stTap.TAP_ADAPT) || dfe1stTapMax.equals(ETransceiverDfe1stTap.TAP_ONE_TIME)))
				equalizationMode = ETransceiverEqualizationMode.ONE_TIME_ADAPTATION;

			totalNeedsRecalculation = true;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public ETransceiverDfe1stTap getDfe1stTapMax()
	{
		return dfe1stTapMax;
	}

   /**
    * Tasks running on the executor store their exception here, and the calling thread rethrows it
    * once the tasks have completed.
    */
	// Exception thrown from SystemExecutor runs
	private Exception exceptionFromSysExecutor = null;

  /**
   * Wrap modulus for VOD control in findNextTestCase. The other *_MAX constants below play the
   * same role for their knob.
   */
	// Maximum values of the reconfig parameters, -1 until read from the reconfig blocks
	private int VOD_CTRL_MAX = -1;
	private int DC_GAIN_MAX = -1;
	private int EQ_CTRL_MAX = -1;
	private int PREEMPH_TAP0_MAX = -1;
	private int PREEMPH_TAP1_MAX = -1;
	private int PREEMPH_TAP2_MAX = -1;

   /**
    * These flags are volatile because other threads read them while the sweep runs.
    */
  /**
   * Read by the run loops in the sweep methods on every pass, so a change made by another thread
   * stops them at the next check.
   */
  // boolean used for checking if there is a sweep going on right now.
	/**
	 * Re-read on every loop test. Clearing it ends the current run loop, and the sweep falls
	 * through to its current best.
	 */
	/**
	 * Volatile so the running flag set by the sweep is seen by setters called from other threads.
	 */
	private volatile boolean isSweeping = false;

	/**
	 * Integer.MIN_VALUE, or null for the DFE taps, marks a value not yet set; resetSweep restores
	 * these.
	 */
	/**
	 * Integer.MIN_VALUE, like null for the DFE "Current" fields, means "not yet written". The
	 * first test case never matches it, so every control is written once.
	 */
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

	int eqCtrlCurrent = Integer.MIN_VALUE;

	int eqCtrlBest = 0;

  /**
   * Null means not yet set. setAdaptiveEqualizationMode treats null as not TAP_OFF, so its first
   * call disables DFE.
   */
	/**
	 * Null until a test case has set it, so getDfe1stTapCurrent and the other DFE "Current"
	 * getters can return null.
	 */
	TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapCurrent = null;

	TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapBest = TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF;

  // DFE 2nd Tap Settings
	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMin = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;

	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMax = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;

	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapCurrent = null;

	TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapBest = TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0;

  // DFE 3rd Tap Settings
	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMin = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;

	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMax = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;

	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapCurrent = null;

	TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapBest = TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0;

  // DFE 4th Tap Settings
	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMin = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;

	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMax = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;

	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapCurrent = null;

	TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapBest = TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0;

  // DFE 5th Tap Settings
	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMin = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;

	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMax = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;

	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapCurrent = null;

	TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapBest = TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0;

  // Results
	// results
	long testedBitsCurrent = 0;

	long testedBitsBest = 0;

	long errorsCurrent = 0;

	long errorsBest = 0;

    /**
     * The rate starts at 1, so only a case with a lower measured rate can become best.
     */
	/**
	 * Starts at 1, the highest possible rate, where every tested bit is an error.
	 */
	double bitErrorRateCurrent = 1;

   /**
    * A rate of 1.0 means no result has been recorded yet, so any measured rate replaces it.
    */
	/**
	 * Also starts at 1, so any measured case can only match or improve on it.
	 */
	double bitErrorRateBest = 1;

  // Overall sweep configuration
  // how many test cases is this sweep going to run
	int caseCountTotal = 0;

  // the number of the test case that is running
	int caseCountCurrent = 0;

	int caseCountBest = 0;

	ESweepMode sweepMode = ESweepMode.FULL;

	/**
	 * Every candidate built by the sweeps uses this pattern, whatever pattern the swept test case
	 * carries.
	 */
    /**
     * This is the pattern that createInitialTestCase puts into the first case of the sweep.
     */
	DataPattern.EDataPattern dataPattern = DataPattern.EDataPattern.PRBS7;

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
  // boolean used for aborting the sweep
	/**
	 * Checked together with isSweeping. Either flag alone stops the remaining runs of a sweep.
	 */
   private volatile boolean                  stopSignaled;
   private RuleBasedCheckerReconfigAnalogSettings
                                             currentRbcTestCase;
    /**
     * null means no eye measured yet; any measured width beats it.
     */
   /**
    * Null until an eye width has been recorded.
    */
   Integer                   eyeWidthBest           = null;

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

	/*
	 * Results of the test cases run so far
	 */
  // the results of the test cases
	/**
	 * Results of every run, keyed by test case, shared across all sweeps as a cache. Sweeps only
	 * read it, after runTestCase has had a chance to fill it.
	 */
    /**
     * volatile covers only the map reference, not the entries inside the HashMap. hasData reads
     * whichever map the field currently points to.
     */
	/**
	 * Volatile covers only the map reference, not updates to the map's contents.
	 */
	private volatile Map<ITransceiverTestCase, TestRunResults> testCases = new HashMap<ITransceiverTestCase, TestRunResults>();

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
								AutoSweepControllerPMAAnalog.this.currentTestCase = copyTestCase(AutoSweepControllerPMAAnalog.this.currentTestCase);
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
				TransceiverTestCase stepCase = null;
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
				
				
				
				// Without rule based checker data the cases are stepped from the min values.
				// Otherwise the loop ends at the last case or at the first status other than
				// FINDNEXTTESTCASE_OK.
				while((!rbcDataAvailable || (iterator != null && iterator.hasNext())) && statusCode == EInternalStatusCode.FINDNEXTTESTCASE_OK)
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
						if (stepCase == null) {
							/*
							 * Initialize Test Case from the min values
							 */
							stepCase = new TransceiverTestCase(dataPattern, 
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
							statusCode = findNextTestCase(stepCase);					
						}
						// The lookups below change the case they are given, so they get a copy
						// and the stepping goes on from the unchanged case.
						testCase = copyTestCase(stepCase);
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
    Integer eyeHeightBest = null;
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
								// While no bits have been counted, bitErrorRateCurrent is reset to 1.0
								// instead of dividing by zero.
								if(testedBitsCurrent > 0) {
									BigDecimal e = new BigDecimal(errorsCurrent);
									BigDecimal b = new BigDecimal(testedBitsCurrent);
									// Rounded to 5 significant digits, e.g. 3 errors over 7 bits
									// gives 0.42857.
									bitErrorRateCurrent = e.divide(b, new MathContext(5)).doubleValue();
								}
								else {
									bitErrorRateCurrent = 1.0;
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

    /**
     * Re-read the current values of the control parameters
     * that are available from the hardware.
     */
	public void setParametersFromDevice() {
		if (transmitter!=null) {
			if (hasTransmitterReconfig()) {
				// Determine the Transmitter controls that we are interested in
				try {vodCtrlMin 		= vodCtrlMax		= transmitter.getTxVodctrl();}						catch (Exception e) {e.printStackTrace();};
				try {preEmph1stPostTapMin	= preEmph1stPostTapMax	= transmitter.getTxPreemph1t();}				catch (Exception e) {e.printStackTrace();};
				try {preEmphPreTapMin	= preEmphPreTapMax	= transmitter.getTxPreemphPreTap();}				catch (Exception e) {e.printStackTrace();};
				try {preEmph2ndPostTapMin	= preEmph2ndPostTapMax	= transmitter.getTxPreemph2t();}				catch (Exception e) {e.printStackTrace();};
			}
		}
		
		if (receiver!=null) {
			if (hasReceiverReconfig()) {
				// Determine the Receiver controls that we are interested in
				try {dcGainMin			= dcGainMax			= receiver.getRxDCGain();}		catch (Exception e) {e.printStackTrace();};
				try {if(reconfigAdce!=null)
						equalizationMode = receiver.getEqualizationMode();
				// The eqctrl read shares a try with the mode read, so if reading the mode fails,
				// eqctrl keeps its previous range.
				eqCtrlMin =eqCtrlMax= receiver.getRxEqctrl();}		catch (Exception e) {e.printStackTrace();};
			}
		}
		
		
		try {
			// The outer try also covers the hasDfe call itself, so a failure there skips only the
			// DFE part.
			if (dfe!=null && receiver.hasDfe()) {
                try {
                    if (receiver.getDfeEnabled() == false) {
                        dfe1stTapMin = dfe1stTapMax = ETransceiverDfe1stTap.TAP_OFF;
                    } else {
                        // When adaptive DFE is active, the 1st-tap range becomes TAP_ADAPT. Taps 2
                        // to 5 are read only up to getMaxTaps, and when the DFE is disabled they
                        // keep their previous ranges.
                        if (receiver.hasDfeAdaptive() > 0 && receiver.getDfeAdaptive() > 0)
                            dfe1stTapMin = dfe1stTapMax = ETransceiverDfe1stTap.TAP_ADAPT;
                        else
                            dfe1stTapMin = dfe1stTapMax = TransceiverDfe1stTap.valueOf(receiver.getDfeTapValue(1));
                        if (dfe.getMaxTaps() >= 2)
                            dfe2ndTapMin = dfe2ndTapMax = TransceiverDfe2ndTap.valueOf(receiver.getDfeTapValue(2));
                        if (dfe.getMaxTaps() >= 3)
                            dfe3rdTapMin = dfe3rdTapMax = TransceiverDfe3rdTap.valueOf(receiver.getDfeTapValue(3));
                        if (dfe.getMaxTaps() >= 4)
                            dfe4thTapMin = dfe4thTapMax = TransceiverDfe4thTap.valueOf(receiver.getDfeTapValue(4));
                        if (dfe.getMaxTaps() >= 5)
                            dfe5thTapMin = dfe5thTapMax = TransceiverDfe5thTap.valueOf(receiver.getDfeTapValue(5));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		};
		
		// Ranges have changed, so observers are told after the flag is set.
		totalNeedsRecalculation = true;
		setChanged();
		notifyObservers();
	}
	
    /**
     * Set the range for each of the controls to the 'best' value.
     */
	public void setParametersBest() {
		if (transmitter!=null) {
			if (hasTransmitterReconfig()) {
				// Determine the Transmitter controls that we are interested in
				vodCtrlMin 			= vodCtrlMax		= vodCtrlBest;
				preEmph1stPostTapMin		= preEmph1stPostTapMax	= preEmph1stPostTapBest;
				preEmphPreTapMin		= preEmphPreTapMax	= preEmphPreTapBest;
				preEmph2ndPostTapMin		= preEmph2ndPostTapMax	= preEmph2ndPostTapBest;
			}
		}
		
		if (receiver!=null) {
			if (hasReceiverReconfig()) {
				// Determine the Receiver controls that we are interested in
				dcGainMin				= dcGainMax			= dcGainBest;
				eqCtrlMin				= eqCtrlMax			= eqCtrlBest;
			}
		}

		try {
			if (dfe!=null && receiver.hasDfe()) {
				dfe1stTapMin			= dfe1stTapMax		= dfe1stTapBest;
				// Taps 2 to 5 take their best values only when the best 1st tap is not TAP_OFF.
				// Otherwise they keep their existing ranges. Taps 2 and 3 are set without a
				// getMaxTaps check.
				if (dfe1stTapBest.equals(ETransceiverDfe1stTap.TAP_OFF) == false) {
					dfe2ndTapMin			= dfe2ndTapMax		= dfe2ndTapBest;
					dfe3rdTapMin			= dfe3rdTapMax		= dfe3rdTapBest;
					if (dfe.getMaxTaps()>=4) dfe4thTapMin		= dfe4thTapMax		= dfe4thTapBest;
					if (dfe.getMaxTaps()>=5) dfe5thTapMin		= dfe5thTapMax		= dfe5thTapBest;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		totalNeedsRecalculation = true;
		setChanged();
		notifyObservers();
	}
	
    /**
     * Increase the range of DFE controls by 1.
     */
	public void increaseRangeOfDFEControls() {
		boolean hasDFE = false;
		try {
			if (dfe!=null && receiver.hasDfe()) {
				hasDFE = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		};
		
		if (hasDFE) {
			// Each bound is stepped by one through its int value. When valueOf rejects the new
			// value, the catch keeps the old bound, so a range stops growing at the ends of its
			// enum.
			try {dfe1stTapMin	= TransceiverDfe1stTap.valueOf(String.valueOf(dfe1stTapMin.toInt()-1)); 	} catch (IllegalArgumentException e) {};
			try {dfe1stTapMax	= TransceiverDfe1stTap.valueOf(String.valueOf(dfe1stTapMax.toInt()+1)); 	} catch (IllegalArgumentException e) {};
			
			try {dfe2ndTapMin	= TransceiverDfe2ndTap.valueOf(String.valueOf(dfe2ndTapMin.toInt()-1)); 	} catch (IllegalArgumentException e) {};
			try {dfe2ndTapMax	= TransceiverDfe2ndTap.valueOf(String.valueOf(dfe2ndTapMax.toInt()+1)); 	} catch (IllegalArgumentException e) {};
			
			try {dfe3rdTapMin	= TransceiverDfe3rdTap.valueOf(String.valueOf(dfe3rdTapMin.toInt()-1)); 	} catch (IllegalArgumentException e) {};
			try {dfe3rdTapMax	= TransceiverDfe3rdTap.valueOf(String.valueOf(dfe3rdTapMax.toInt()+1)); 	} catch (IllegalArgumentException e) {};
			
			if (dfe.getMaxTaps() >= 4) {
				try {dfe4thTapMin	= TransceiverDfe4thTap.valueOf(String.valueOf(dfe4thTapMin.toInt()-1)); } catch (IllegalArgumentException e) {};
				try {dfe4thTapMax	= TransceiverDfe4thTap.valueOf(String.valueOf(dfe4thTapMax.toInt()+1)); } catch (IllegalArgumentException e) {};
			}
			
			if (dfe.getMaxTaps() >= 5) {
				try {dfe5thTapMin	= TransceiverDfe5thTap.valueOf(String.valueOf(dfe5thTapMin.toInt()-1)); } catch (IllegalArgumentException e) {};
				try {dfe5thTapMax	= TransceiverDfe5thTap.valueOf(String.valueOf(dfe5thTapMax.toInt()+1)); } catch (IllegalArgumentException e) {};
			}
		}
		
		totalNeedsRecalculation = true;
		setChanged();
		notifyObservers();
	}
	
    /**
     * Increase the range of non-DFE controls by 1.
     */
	public void increaseRangeOfNonDFEControls() {
		if (transmitter!=null) {
			if (hasTransmitterReconfig()) {
				// Plain int steps with no limit. The bounds are not clamped here and can move
				// beyond what the device accepts.
				try	{vodCtrlMin--;				vodCtrlMax++;} 		catch (Exception e) {e.printStackTrace();};
				try	{preEmph1stPostTapMin--;	preEmph1stPostTapMax++;}		catch (Exception e) {e.printStackTrace();};
				try	{preEmphPreTapMin--;		preEmphPreTapMax++;}		catch (Exception e) {e.printStackTrace();};
				try	{preEmph2ndPostTapMin--;	preEmph2ndPostTapMax++;}		catch (Exception e) {e.printStackTrace();};
			}
		}
		
		if (receiver!=null) {
			if (hasReceiverReconfig()) {
				try	{dcGainMin--;				dcGainMax++;} 		catch (Exception e) {e.printStackTrace();};
				// In adaptive mode the eqctrl range is not widened, because the value comes from
				// adaptation.
				if (equalizationMode.isAdaptiveMode() == false) {
					try	{eqCtrlMin--;				eqCtrlMax++;} 		catch (Exception e) {e.printStackTrace();};
				}
			}
		}

		totalNeedsRecalculation = true;
		setChanged();
		notifyObservers();
	}
	
    /**
     * Given a test-case, set each of the transmitter, receiver and DFE controls to
     * the proper value as determined by the test-case
     * 
     * @param testCase 					The test-case to apply to the transmitter, receiver and DFE
     * @throws Exception 				If a change to the transmitter, receiver or DFE fails
     */
	private void setParametersFromTestCase(ITransceiverTestCase testCase) throws Exception {
		// The transmitter, receiver and DFE sections run in this order. An exception from any
		// write stops the remaining controls from being applied.
		if (transmitter!=null) {
			if (hasTransmitterReconfig()) {
				// Each write goes out only if the value differs from the last one written and the
				// control exists (Max > 0). Current is updated after the set call, so if that call
				// throws, the next test case retries the write.
				if(vodCtrlCurrent != testCase.getVodCtrl() && transmitter.getTxVodctrlMax() > 0 ) { 
					transmitterReconfig.setEnableSkipWriteStatus(true);
					transmitterReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					transmitter.setTxVodctrl(testCase.getVodCtrl());
					vodCtrlCurrent = testCase.getVodCtrl(); 
				}
				if(preEmph1stPostTapCurrent != testCase.getPreemph1stPostTap() && transmitter.getTxPreemph1tMax() > 0 ) { 
					transmitterReconfig.setEnableSkipWriteStatus(true);
					transmitterReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					transmitter.setTxPreemph1t(testCase.getPreemph1stPostTap());
					preEmph1stPostTapCurrent = testCase.getPreemph1stPostTap(); 
				}
				if(preEmphPreTapCurrent != testCase.getPreemphPreTap() && transmitter.getTxPreemphPreTapMax() > 0 ) { 
					transmitterReconfig.setEnableSkipWriteStatus(true);
					transmitterReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					transmitter.setTxPreemphPreTap(testCase.getPreemphPreTap());
					preEmphPreTapCurrent = testCase.getPreemphPreTap(); 
				}
				if(preEmph2ndPostTapCurrent != testCase.getPreemph2ndPostTap() && transmitter.getTxPreemph2tMax() > 0 ) { 
					transmitterReconfig.setEnableSkipWriteStatus(true);
					transmitterReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					transmitter.setTxPreemph2t(testCase.getPreemph2ndPostTap());
					preEmph2ndPostTapCurrent = testCase.getPreemph2ndPostTap(); 
				}
			}
		}
		
		if (receiver!=null) {
			if (hasReceiverReconfig()) {
				if(dcGainCurrent != testCase.getDcGain()  && receiver.getRxDCGainMax() > 0) { 
					receiverReconfig.setEnableSkipWriteStatus(true);
					receiverReconfig.openBackdoor("Transceiver Auto Sweep Tool");
					receiver.setRxDCGain(testCase.getDcGain()); 
					dcGainCurrent = testCase.getDcGain()	; 
				}
				// Rewritten even when the value is unchanged if the last mode was adaptive, so
				// that returning to manual mode writes the register again. In adaptive mode with
				// no ADCE interface nothing is written, but equalizationMode still takes the test
				// case's mode.
				if(	eqCtrlCurrent	 != testCase.getEqCtrl() || equalizationMode.isAdaptiveMode() == true) {
					if (receiver.getRxEqctrlMax() > 0) {
						receiverReconfig.setEnableSkipWriteStatus(true);
						if (testCase.getEqualizationMode().isAdaptiveMode() == true) {
							if(reconfigAdce!=null){
								setAdaptiveEqualizationMode(testCase.getEqualizationMode());
								// In adaptive mode the adapted value is read back and stored in
								// the test case, so results record the value the hardware chose
								// rather than the requested one.
								eqCtrlCurrent = receiver.getAdceValue();
								testCase.setEqCtrl(eqCtrlCurrent);
							}
						}
						else {
							if(reconfigAdce!=null){
								reconfigAdce.openBackdoor("Transceiver Auto Sweep Tool");
								// ADCE is disabled before the manual eqctrl write.
								receiver.disableAdce();
							}
							
							receiverReconfig.openBackdoor("Transceiver Auto Sweep Tool");
							receiver.setRxEqctrl(testCase.getEqCtrl()); 
							eqCtrlCurrent = testCase.getEqCtrl()	; 
						}
						equalizationMode = testCase.getEqualizationMode();
					}
				}
			}
		}
		
		
		if (dfe!=null && receiver.hasDfe()) {
			if (testCase.getDfe1stTap()==ETransceiverDfe1stTap.TAP_OFF) {
				if (	dfe1stTapCurrent	!= testCase.getDfe1stTap() ) 	{
					dfe.openBackdoor("Transceiver Auto Sweep Tool");
					receiver.setDfeEnabled(false); 
					dfe1stTapCurrent	= ETransceiverDfe1stTap.TAP_OFF	; 
					// Clearing taps 2 to 5 to null forces them to be rewritten after the DFE is
					// enabled again.
					dfe2ndTapCurrent	= null;
					dfe3rdTapCurrent	= null;
					dfe4thTapCurrent	= null;
					dfe5thTapCurrent	= null;
				}
			}
			else {
				if (	dfe1stTapCurrent	!= testCase.getDfe1stTap() )	{
					// If DFE is currently off, set to on
					if (dfe1stTapCurrent == null || dfe1stTapCurrent==ETransceiverDfe1stTap.TAP_OFF) {
						dfe.openBackdoor("Transceiver Auto Sweep Tool");
						receiver.setDfeEnabled(true); 
					}
					dfe.openBackdoor("Transceiver Auto Sweep Tool");
					// Adaptive mode 1 is used for TAP_ADAPT, 2 for TAP_ONE_TIME and 0 for a fixed
					// 1st-tap value.
					if (dfe.hasAdaptiveMode() > 0) {
						if 		(testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ADAPT)) {
							receiver.setDfeAdaptiveMode(1);
							dfe1stTapCurrent	= ETransceiverDfe1stTap.TAP_ADAPT	; 
							dfe2ndTapCurrent	= null;
							dfe3rdTapCurrent	= null;
							dfe4thTapCurrent	= null;
							dfe5thTapCurrent	= null;
						}
						else if (testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ONE_TIME)) {
							receiver.setDfeAdaptiveMode(2);
							// In one-time mode all five taps are read back into Current without
							// checking getMaxTaps.
							dfe1stTapCurrent	= TransceiverDfe1stTap.valueOf(receiver.getDfeTapValue(1))	; 
							dfe2ndTapCurrent	= TransceiverDfe2ndTap.valueOf(receiver.getDfeTapValue(2))	; 
							dfe3rdTapCurrent	= TransceiverDfe3rdTap.valueOf(receiver.getDfeTapValue(3))	; 
							dfe4thTapCurrent	= TransceiverDfe4thTap.valueOf(receiver.getDfeTapValue(4))	; 
							dfe5thTapCurrent	= TransceiverDfe5thTap.valueOf(receiver.getDfeTapValue(5))	; 
						}
						else {
							receiver.setDfeAdaptiveMode(0);
							receiver.setDfeTapValue(1, testCase.getDfe1stTap().toInt());
							dfe1stTapCurrent = testCase.getDfe1stTap(); 
						}
					}
					else {
						receiver.setDfeTapValue(1, testCase.getDfe1stTap().toInt());
						dfe1stTapCurrent = testCase.getDfe1stTap(); 
					}
				} 
				
				// Taps 2 to 5 are written only when the 1st tap holds a fixed value. In adapt,
				// one-time or off modes they are left as they are.
				if (testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ADAPT)==false && 
					testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ONE_TIME)==false &&
					testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_OFF)==false) {
					if (	dfe2ndTapCurrent	!= testCase.getDfe2ndTap()  ) 
						{dfe.openBackdoor("Transceiver Auto Sweep Tool"); receiver.setDfeTapValue(2, testCase.getDfe2ndTap().toInt()); dfe2ndTapCurrent	= testCase.getDfe2ndTap()	; }
					if (	dfe3rdTapCurrent	!= testCase.getDfe3rdTap() ) 
						{dfe.openBackdoor("Transceiver Auto Sweep Tool"); receiver.setDfeTapValue(3, testCase.getDfe3rdTap().toInt()); dfe3rdTapCurrent	= testCase.getDfe3rdTap()	; }
					if (dfe.getMaxTaps()>=4 &&	dfe4thTapCurrent	!= testCase.getDfe4thTap() ) 
						{dfe.openBackdoor("Transceiver Auto Sweep Tool"); receiver.setDfeTapValue(4, testCase.getDfe4thTap().toInt()); dfe4thTapCurrent	= testCase.getDfe4thTap()	; }
					if (dfe.getMaxTaps()>=5 && dfe5thTapCurrent	!= testCase.getDfe5thTap() ) 
						{dfe.openBackdoor("Transceiver Auto Sweep Tool"); receiver.setDfeTapValue(5, testCase.getDfe5thTap().toInt()); dfe5thTapCurrent	= testCase.getDfe5thTap()	; }
				}
				
				// In one-time mode, read back the 1st tap value.
				if (testCase.getDfe1stTap().equals(ETransceiverDfe1stTap.TAP_ONE_TIME)) {
					receiver.getDfeTapValue(1);
				}
			}
		}
		else {
			// Without a DFE, Current is set to off and zero for taps 1 to 3 only. Taps 4 and 5
			// keep whatever they held.
			dfe1stTapCurrent	= ETransceiverDfe1stTap.TAP_OFF	;
			dfe2ndTapCurrent	= ETransceiverDfe2ndTap.TAP_0	;
			dfe3rdTapCurrent	= ETransceiverDfe3rdTap.TAP_0	;
		}
	}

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
  private volatile int totalCaseCount;
    /**
     * Every sampling interval starts at 1. The setters store any int exactly as given, including 0
     * or a negative value.
     */
  int vodCtrlInterval = 1;
  int preEmphPreTapInterval = 1;
  int preEmph1stPostTapInterval = 1;
  int preEmph2ndPostTapInterval = 1;
  int dcGainInterval = 1;
  int eqCtrlInterval = 1;
  int dfe1stTapInterval = 1;
  int dfe2ndTapInterval = 1;
  int dfe3rdTapInterval = 1;
  int dfe4thTapInterval = 1;
  int dfe5thTapInterval = 1;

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

  private TransceiverTestCase copyTestCase(ITransceiverTestCase test)
  {
    return new TransceiverTestCase(dataPattern, test.getVodCtrl(), test.getPreemph1stPostTap(),
            test.getPreemphPreTap(), test.getPreemph2ndPostTap(), test.getDcGain(), test.getEqualizationMode(),
            test.getEqCtrl(), test.getDfe1stTap(), test.getDfe2ndTap(), test.getDfe3rdTap(), test.getDfe4thTap(),
            test.getDfe5thTap(), Integer.MIN_VALUE, Integer.MIN_VALUE);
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

    /**
     * Builds the first case of a sweep, with every ranged setting at its minimum. The DFE 1st tap
     * starts at TAP_OFF and the 2nd to 5th taps start at TAP_0. Integer.MIN_VALUE fills every
     * field this case does not set, including the last two arguments.
     */
    private TransceiverTestCase createInitialTestCase() {
        TransceiverTestCase ret = null;
        if (hasTransmitterReconfig()) { // If we have pre-emphesis fields add them to
                                        // this case
            ret = new TransceiverTestCase(dataPattern, getVodCtrlMin(), getPreEmph1stPostTapMin(),
                    getPreEmphPreTapMin(), getPreEmph2ndPostTapMin(), getDcGainMin(), equalizationMode, getEqCtrlMin(),
                    TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF, TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0,
                    TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0, TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0,
                    TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0, Integer.MIN_VALUE, Integer.MIN_VALUE);
        } else // Otherwise not
        {
            // Without transmitter reconfiguration, the VOD slot and the three pre-emphasis slots
            // all get Integer.MIN_VALUE. Only the receiver-side settings then carry real starting
            // values.
            ret = new TransceiverTestCase(dataPattern, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                    Integer.MIN_VALUE, getDcGainMin(), equalizationMode, getEqCtrlMin(),
                    TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF, TransceiverDfe2ndTap.ETransceiverDfe2ndTap.TAP_0,
                    TransceiverDfe3rdTap.ETransceiverDfe3rdTap.TAP_0, TransceiverDfe4thTap.ETransceiverDfe4thTap.TAP_0,
                    TransceiverDfe5thTap.ETransceiverDfe5thTap.TAP_0, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        return ret;
    }

    /**
     * Holds the ranges and steps for the rule-based solver. Every value lives in a public field
     * that its getter returns unchanged. The int fields start at 0 and the tap enum fields start
     * at null until a caller assigns them.
     */
    class solverSpecStruct implements IRuleBasedCheckerReconfigAnalogSolverSpec {
        @Override
        public int getDcGainMax() {
            return dcGainMax;
        }

        public int dcGainMax;

        @Override
        public int getDcGainMin() {
            return dcGainMin;
        }

        public int dcGainMin;

        @Override
        public int getDcGainInterval() {
            // This reads the inner field, which hides the controller's dcGainInterval of the same
            // name. An unassigned spec therefore reports 0 here, not the controller's default of
            // 1. The same applies to every interval getter in this class.
            return dcGainInterval;
        }

        public int dcGainInterval;

        @Override
        public ETransceiverEqualizationMode getEqualizationMode() {
            // getEqualizationMode is the one getter here with no field of its own. Because this
            // inner class is not static, it returns the enclosing controller's current
            // equalizationMode, so it can change after the spec is filled in.
            return equalizationMode;
        }

        @Override
        public int getEqCtrlMax() {
            return eqCtrlMax;
        }

        public int eqCtrlMax;

        @Override
        public int getEqCtrlMin() {
            return eqCtrlMin;
        }

        public int eqCtrlMin;

        @Override
        public int getEqCtrlInterval() {
            return eqCtrlInterval;
        }

        public int eqCtrlInterval;

        @Override
        public int getPreEmph1stPostTapMax() {
            return preEmph1stPostTapMax;
        }

        public int preEmph1stPostTapMax;

        @Override
        public int getPreEmph1stPostTapMin() {
            return preEmph1stPostTapMin;
        }

        public int preEmph1stPostTapMin;

        @Override
        public int getPreEmph1stPostTapInterval() {
            return preEmph1stPostTapInterval;
        }

        public int preEmph1stPostTapInterval;

        @Override
        public int getPreEmph2ndPostTapMax() {
            return preEmph2ndPostTapMax;
        }

        public int preEmph2ndPostTapMax;

        @Override
        public int getPreEmph2ndPostTapMin() {
            return preEmph2ndPostTapMin;
        }

        public int preEmph2ndPostTapMin;

        @Override
        public int getPreEmph2ndPostTapInterval() {
            return preEmph2ndPostTapInterval;
        }

        public int preEmph2ndPostTapInterval;

        @Override
        public int getPreEmphPreTapMax() {
            return preEmphPreTapMax;
        }

        public int preEmphPreTapMax;

        @Override
        public int getPreEmphPreTapMin() {
            return preEmphPreTapMin;
        }

        public int preEmphPreTapMin;

        @Override
        public int getPreEmphPreTapInterval() {
            return preEmphPreTapInterval;
        }

        public int preEmphPreTapInterval;

        @Override
        public int getVodCtrlMax() {
            return vodCtrlMax;
        }

        public int vodCtrlMax;

        @Override
        public int getVodCtrlMin() {
            return vodCtrlMin;
        }

        public int vodCtrlMin;

        @Override
        public int getVodCtrlInterval() {
            return vodCtrlInterval;
        }

        public int vodCtrlInterval;

        @Override
        public TransceiverDfe1stTap.ETransceiverDfe1stTap getDfe1stTapMax() {
            return dfe1stTapMax;
        }

        /**
         * Stays null until assigned, so getDfe1stTapMax returns null on a spec that was never
         * filled in. The other tap Max and Min fields behave the same way.
         */
        public TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMax;

        @Override
        public TransceiverDfe1stTap.ETransceiverDfe1stTap getDfe1stTapMin() {
            return dfe1stTapMin;
        }

        public TransceiverDfe1stTap.ETransceiverDfe1stTap dfe1stTapMin;

        @Override
        public int getDfe1stTapInterval() {
            return dfe1stTapInterval;
        }

        public int dfe1stTapInterval;

        @Override
        public TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTapMax() {
            return dfe2ndTapMax;
        }

        public TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMax;

        @Override
        public TransceiverDfe2ndTap.ETransceiverDfe2ndTap getDfe2ndTapMin() {
            return dfe2ndTapMin;
        }

        public TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfe2ndTapMin;

        @Override
        public int getDfe2ndTapInterval() {
            return dfe2ndTapInterval;
        }

        public int dfe2ndTapInterval;

        @Override
        public TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTapMax() {
            return dfe3rdTapMax;
        }

        public TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMax;

        @Override
        public TransceiverDfe3rdTap.ETransceiverDfe3rdTap getDfe3rdTapMin() {
            return dfe3rdTapMin;
        }

        public TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfe3rdTapMin;

        @Override
        public int getDfe3rdTapInterval() {
            return dfe3rdTapInterval;
        }

        public int dfe3rdTapInterval;

        @Override
        public TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTapMax() {
            return dfe4thTapMax;
        }

        public TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMax;

        @Override
        public TransceiverDfe4thTap.ETransceiverDfe4thTap getDfe4thTapMin() {
            return dfe4thTapMin;
        }

        public TransceiverDfe4thTap.ETransceiverDfe4thTap dfe4thTapMin;

        @Override
        public int getDfe4thTapInterval() {
            return dfe4thTapInterval;
        }

        public int dfe4thTapInterval;

        @Override
        public TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTapMax() {
            return dfe5thTapMax;
        }

        public TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMax;

        @Override
        public TransceiverDfe5thTap.ETransceiverDfe5thTap getDfe5thTapMin() {
            return dfe5thTapMin;
        }

        public TransceiverDfe5thTap.ETransceiverDfe5thTap dfe5thTapMin;

        @Override
        public int getDfe5thTapInterval() {
            return dfe5thTapInterval;
        }

        public int dfe5thTapInterval;
    }

    /**
     * The GXB object comes from the receiver channel only. Any exception is printed and turned
     * into a null return. That includes the NullPointerException thrown while receiver is still
     * null, so callers must check for null.
     */
    public ITransceiverGXBCustom getGXBCustom() {
        try {
            return receiver.getGXBCustom();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ITransceiverChannelTX getTransmitter() {
        return transmitter;
    }

    public ITransceiverChannelRX getReceiver() {
        return receiver;
    }

    /**
     * Get the transmitter device family.<br>
     *
     * @return The transmitter device family.
     */
    @Override
    public TransmitterDeviceFamily getTransmitterDeviceFamily() {
        return transmitterFamily;
    }

    /**
     * Get the receiver device family.<br>
     *
     * @return The receiver device family.
     */
    @Override
    public ReceiverDeviceFamily getReceiverDeviceFamily() {
        return receiverFamily;
    }

    /**
     * Checks if the controller has data.
     *
     * @return True if the controller has test data.
     */
    @Override
    public boolean hasData() {
        // This is true as soon as the map holds at least one test case, whatever its results.
        return !testCases.isEmpty();
    }

    /**
     * Get the current sampling interval for the DC-gain parameter.<br>
     *
     * @return The current sampling interval for the DC-gain parameter.
     */
    @Override
    public int getDcGainInterval() {
        return dcGainInterval;
    }

    /**
     * Get the current sampling interval for the EQCTRL parameter.<br>
     *
     * @return The current sampling interval for the EQCTRL parameter.
     */
    @Override
    public int getEqCtrlInterval() {
        return eqCtrlInterval;
    }

    /**
     * Get the current sampling interval for the DFE 1st Tap parameter.<br>
     *
     * @return The current sampling interval for the DFE 1st Tap parameter.
     */
    @Override
    public int getDfe1stTapInterval() {
        return dfe1stTapInterval;
    }

    /**
     * Get the current sampling interval for the DFE 2nd Tap parameter.<br>
     *
     * @return The current sampling interval for the DFE 2nd Tap parameter.
     */
    @Override
    public int getDfe2ndTapInterval() {
        return dfe2ndTapInterval;
    }

    /**
     * Get the current sampling interval for the DFE 3rd Tap parameter.<br>
     *
     * @return The current sampling interval for the DFE 3rd Tap parameter.
     */
    @Override
    public int getDfe3rdTapInterval() {
        return dfe3rdTapInterval;
    }

    /**
     * Get the current sampling interval for the DFE 4th Tap parameter.<br>
     *
     * @return The current sampling interval for the DFE 4th Tap parameter.
     */
    @Override
    public int getDfe4thTapInterval() {
        return dfe4thTapInterval;
    }

    /**
     * Get the current sampling interval for the DFE 5th Tap parameter.<br>
     *
     * @return The current sampling interval for the DFE 5th Tap parameter.
     */
    @Override
    public int getDfe5thTapInterval() {
        return dfe5thTapInterval;
    }

    /**
     * Get the current sampling interval for the VOD Control parameter.<br>
     *
     * @return The current sampling interval for the VOD Control parameter.
     */
    @Override
    public int getVodCtrlInterval() {
        return vodCtrlInterval;
    }

    /**
     * Set the sampling interval for the VOD Control parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param vodCtrlInterval The new VOD control interval.
     */
    @Override
    public void setVodCtrlInterval(int vodCtrlInterval) throws Exception {
        // The equality check keeps a repeated value from flagging a recalculation or waking
        // observers. Writing the same interval twice therefore costs nothing.
        if (this.vodCtrlInterval != vodCtrlInterval) {
            this.vodCtrlInterval = vodCtrlInterval;
            // The flag is raised before observers run, so an observer that asks for the
            // combination count already sees the total as stale.
            totalNeedsRecalculation = true;
            // Observable only delivers notifyObservers after setChanged, and it clears the flag
            // again afterwards. Moving or dropping this call would silently suppress the
            // notification.
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Set the sampling interval for the PreEmph Pre tap parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param preemphPreTapInterval The new PreEmph Pre tap interval.
     */
    @Override
    public void setPreEmphPreTapInterval(int preemphPreTapInterval) throws Exception {
        // As with the VOD interval, an unchanged value returns early without flagging a
        // recalculation.
        if (this.preEmphPreTapInterval != preemphPreTapInterval) {
            this.preEmphPreTapInterval = preemphPreTapInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Get the current sampling interval for the PreEmph Pre Tap parameter.<br>
     *
     * @return The current sampling interval for the PreEmph Pre Tap parameter.
     */
    @Override
    public int getPreEmphPreTapInterval() {
        return preEmphPreTapInterval;
    }

    /**
     * Set the sampling interval for the PreEmph1st Post Tap parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param preemph1stPostTapInterval The new PreEmph1st Post tap interval.
     */
    @Override
    public void setPreEmph1stPostTapInterval(int preemph1stPostTapInterval) throws Exception {
        if (this.preEmph1stPostTapInterval != preemph1stPostTapInterval) {
            this.preEmph1stPostTapInterval = preemph1stPostTapInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Get the current sampling interval for the PreEmph 1st Post Tap parameter.<br>
     *
     * @return The current sampling interval for the PreEmph 1st Post Tap parameter.
     */
    @Override
    public int getPreEmph1stPostTapInterval() {
        return preEmph1stPostTapInterval;
    }

    /**
     * Set the sampling interval for the PreEmph2nd Post Tap parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param preemph2ndPostTapInterval The new PreEmph2nd Post tap interval.
     */
    @Override
    public void setPreEmph2ndPostTapInterval(int preemph2ndPostTapInterval) throws Exception {
        if (this.preEmph2ndPostTapInterval != preemph2ndPostTapInterval) {
            this.preEmph2ndPostTapInterval = preemph2ndPostTapInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Get the current sampling interval for the PreEmph 2nd Post Tap parameter.<br>
     *
     * @return The current sampling interval for the PreEmph 2nd Post Tap parameter.
     */
    @Override
    public int getPreEmph2ndPostTapInterval() {
        return preEmph2ndPostTapInterval;
    }

    /**
     * Set the sampling interval for the DC-gain parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param dcGainInterval The new DC-gain interval.
     */
    @Override
    public void setDcGainInterval(int dcGainInterval) throws Exception {
        // An unchanged DC-gain interval returns early, so no observer is notified.
        if (this.dcGainInterval != dcGainInterval) {
            this.dcGainInterval = dcGainInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Set the sampling interval for the EQCTRL parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param eqCtrlInterval The new EQCTRL interval.
     */
    @Override
    public void setEqCtrlInterval(int eqCtrlInterval) throws Exception {
        if (this.eqCtrlInterval != eqCtrlInterval) {
            this.eqCtrlInterval = eqCtrlInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Set the sampling interval for the DFE 1st Tap parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param dfe1stTapInterval The new DFE 1st Tap interval.
     */
    @Override
    public void setDfe1stTapInterval(int dfe1stTapInterval) throws Exception {
        // The DFE tap setters follow the same rule: only a real change flags a recalculation and
        // notifies observers.
        if (this.dfe1stTapInterval != dfe1stTapInterval) {
            this.dfe1stTapInterval = dfe1stTapInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Set the sampling interval for the DFE 2nd Tap parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param dfe2ndTapInterval The new DFE 2nd Tap interval.
     */
    @Override
    public void setDfe2ndTapInterval(int dfe2ndTapInterval) throws Exception {
        if (this.dfe2ndTapInterval != dfe2ndTapInterval) {
            this.dfe2ndTapInterval = dfe2ndTapInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Set the sampling interval for the DFE 3rd Tap parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param dfe3rdTapInterval The new DFE 3rd Tap interval.
     */
    @Override
    public void setDfe3rdTapInterval(int dfe3rdTapInterval) throws Exception {
        if (this.dfe3rdTapInterval != dfe3rdTapInterval) {
            this.dfe3rdTapInterval = dfe3rdTapInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Set the sampling interval for the DFE 4th Tap parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param dfe4thTapInterval The new DFE 4th Tap interval.
     */
    @Override
    public void setDfe4thTapInterval(int dfe4thTapInterval) throws Exception {
        if (this.dfe4thTapInterval != dfe4thTapInterval) {
            this.dfe4thTapInterval = dfe4thTapInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Set the sampling interval for the DFE 5th Tap parameter.<br>
     * A change marks all combinations for recalculation and notifies observers.
     *
     * @param dfe5thTapInterval The new DFE 5th Tap interval.
     */
    @Override
    public void setDfe5thTapInterval(int dfe5thTapInterval) throws Exception {
        if (this.dfe5thTapInterval != dfe5thTapInterval) {
            this.dfe5thTapInterval = dfe5thTapInterval;
            totalNeedsRecalculation = true;
            setChanged();
            notifyObservers();
        }
    }

}
