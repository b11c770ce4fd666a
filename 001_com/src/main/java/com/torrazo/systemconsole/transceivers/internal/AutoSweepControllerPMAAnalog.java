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

/**
 * Observable holder of the min/max bounds for a PMA analog sweep on one channel. Each setter calls
 * ExceptionIfRunning first, so a throw leaves every field unchanged. A real change marks the total
 * for recalculation and notifies observers.
 */
public class AutoSweepControllerPMAAnalog extends Observable implements ITransceiverPMAAnalogSweep {
	/** Min and Max settings for the sweep */
	int vodCtrlMin = 0;
	int vodCtrlMax = 0;
	int preEmphPreTapMin = 0;
	int preEmphPreTapMax = 0;
	int preEmph1stPostTapMin = 0;
	int preEmph1stPostTapMax = 0;
	int preEmph2ndPostTapMin = 0;
	int preEmph2ndPostTapMax = 0;
	int dcGainMin = 0;
	int dcGainMax = 0;
	ETransceiverEqualizationMode equalizationMode = ETransceiverEqualizationMode.MANUAL;
	int eqCtrlMin = 0;
	int eqCtrlMax = 0;
	ETransceiverDfe1stTap dfe1stTapMin = ETransceiverDfe1stTap.TAP_OFF;
	ETransceiverDfe1stTap dfe1stTapMax = ETransceiverDfe1stTap.TAP_OFF;

	private ITransceiverDebugLink debugLink = null;
	private ITransceiverChannelRX receiver = null;
	private ITransceiverChannelTX transmitter = null;

	private boolean rbcDataAvailable = false;

	private static final String TRANSCEIVER_AUTO_SWEEP_TOOL = "Transceiver Auto Sweep Tool";

	private static final int NA = Integer.MIN_VALUE;

	private IRuleBasedCheckerReconfigAnalogSolverResult rbcTestCases;
	private Iterator<RuleBasedCheckerReconfigAnalogSettings> rbcTestCaseIterator;
	private ISystemExecutor executor;
	private SystemExecutor internalExecutor;
	private SystemExecutor reportExecutor;

	AbstractDesktopEditorTool<ISystemConsole> editorTool;
	private TableReportEditor resultTableEditor;
	private RunLengthController smartUseRlc;
	private RuleBasedCheckerReconfigAnalogSolver solver;
	private ReceiverDeviceFamily receiverFamily;

	private String receiverOCT;
	private TransmitterDeviceFamily transmitterFamily;
	private String transmitterOCT;
	private String dataRate;

	/** ITransceiver instances */
	private ITransceiverReconfigAnalog receiverReconfig = null;
	private ITransceiverReconfigAnalog transmitterReconfig = null;
	private IDataPatternChecker receiverChecker;
	private IDataPatternGenerator transmitterGenerator;

	private ITransceiverGXBCustom gxbCustom = null;
	private ITransceiverReconfigEyeViewer eyeMonitor;
	private ITransceiverReconfigADCE reconfigAdce;
	private ITransceiverReconfigDFE dfe;
	/** Flag to see if any parameter is changed to recalculate total
	 * this is to avoid unnecessary recalculation */
	private boolean totalNeedsRecalculation;

	private AutoSweepControllerEyeMonitor eyeMonitorController;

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
			// In this constructor receiverFamily stays the NONE family, and the receiver OCT below
			// is converted against it.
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

	// Exception thrown from SystemExecutor runs
	private Exception exceptionFromSysExecutor = null;

	// Maximum values of the reconfig parameters, -1 until read from the reconfig blocks
	private int VOD_CTRL_MAX = -1;
	private int DC_GAIN_MAX = -1;
	private int EQ_CTRL_MAX = -1;
	private int PREEMPH_TAP0_MAX = -1;
	private int PREEMPH_TAP1_MAX = -1;
	private int PREEMPH_TAP2_MAX = -1;

}
