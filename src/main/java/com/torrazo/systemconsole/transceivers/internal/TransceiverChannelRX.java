/*
 * Drives the receive side of one transceiver channel: analog gain and equalization, the eye viewer
 * with its BER counter, DFE taps, adaptive equalization, the word aligner and lock status, and a
 * pattern checker with its counters and frequency counter. Each helper component is found from a
 * path parameter of the node and then cached. openService resolves them all, requires a logical
 * channel address and then opens what it found; closeService closes them again. Most reconfig,
 * eye-viewer, DFE, ADCE and GXB accesses are queued on the node's executor, set the channel
 * address and wait for the answer. Getters refresh cached fields, setters write them and notify
 * listeners, and checker samples feed a three-slot history from which getRuntimeData derives
 * per-period BER figures.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigADCE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import com.torrazo.ui.introspection.Polled;
import com.torrazo.ui.introspection.PropertyAttributes;
import com.torrazo.ui.introspection.PropertyForm;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.math.MathContext;

import org.jdesktop.application.Action;

/**
 * Receive side of one transceiver channel. Helper components are found lazily through SOPC path
 * parameters and cached. Each hardware access runs as a task on the node's executor while the
 * caller waits for the result.
 */
@PropertyForm(propertyNames = { "name", "logicalChannelNumber", "rxDCGain", "rxEqctrl", "eyeViewerEnabled", "phaseStep",
        "wordAlignEnabled", "pattern", "dataPatternLocked",
        "bitCount", "errorCount", "bitErrorRate",
        "checking" }, actionNames = { "Start", "Stop" })
public class TransceiverChannelRX extends ChannelServiceWithSimpleWriteLock implements
        ITransceiverChannelRX {

    // Protected, so subclasses can read the alias directly. setName replaces it only with a
    // non-empty value, so once set it is never null or empty.
    protected String name = "TransceiverChannelRXdefault";
    // Logical channel address from the logical_channel_address parameter, or -1 until read. Almost
    // every reconfig, eye-viewer, DFE and ADCE task writes it into the component before the
    // access, and most of those accessors refuse to run while it is negative. openService fills it
    // and fails when it stays -1.
    private int channelNumber = -1;
    // Address used only for the GXB custom component. It comes from its own gxb_channel_address
    // parameter, so it can differ from the logical address used by the reconfig components.
    private int gxbChannelNumber = -1;

    // Component references stay null until their lookup succeeds, and a found reference is reused
    // on later calls. The has* methods set one back to null when its lookup, or the address check
    // that follows it, throws, so the next call searches again.
    private ITransceiverReconfigAnalog reconfigAnalog = null;
    private IDataPatternChecker verifier = null;
    private ITransceiverReconfigEyeViewer eyeViewer = null;
    private ITransceiverReconfigDFE dfe = null;
    private ITransceiverReconfigADCE adce = null;
    private ITransceiverGXBCustom gxbCustom = null;
    // Unlike the other references this is a node, not a component interface. setChannelType and
    // getChannelType use its path as part of the registry key.
    private ISystemNode reconfig = null;

    // Setters and the check actions fire events; the getters only refresh their caches.
    private final PropertyChangeSupport pcs= new PropertyChangeSupport(this);
    // -1 marks values not yet read from the hardware.
    private int dcgain = -1;
    private int eqctrl = -1;
    // Cached eye-viewer operating mode. setEyeViewerEnabled and setBERCheckerEnabled both derive
    // the mode they write from this value, so a cache that differs from the hardware changes what
    // they send.
    private EEyeQOperatingMode eyeViewerEnabled=EEyeQOperatingMode.OFF;
    // setPhaseStep compares new values against this cache, so a first set to any non-negative step
    // always writes to the hardware.
    private int eyeViewerPhaseStep = -1;
    // Holds the signed step that getVerticalStep returns, or the last value passed to
    // setVerticalStep, and feeds the equality test in setVerticalStep.
    private int eyeViewerVerticalStep = -1;
    // Polarity as last read or set; kept apart from the sign folded into the cached vertical step.
    private boolean eyeViewerVerticalPolarity = false;
    // Capability answers as last returned by hasEyeViewerVertical and hasEyeViewer1D.
    private boolean hasVerticalStep = false;
    private boolean has1DEyeMode = false;
    // Current 1D eye mode as last read or written. It supplies the old value for the event
    // set1DEyeMode fires.
    private boolean eyeViewer1DEyeModeEnabled = false;
    // Last lock answers from the GXB custom component, written after each lock query returns.
    private boolean rxLockedToRef=false;
    private boolean rxLockedToData = false;
    // Written by isDataClockRunning after each successful query.
    private boolean isDataClockRunning = false;
    // null means not yet known; hasBERChecker fills it.
    private Boolean designHasBERChecker = null;
    // Set by isBERCheckerEnabled from the eye viewer's answer.
    private boolean BERCheckerIsOutOfReset =false;
    // Passed as old and new values in the BERStarted events. startBERCounting and stopBERCounting
    // set it before their hardware call, and isBERCounting aligns it with the hardware.
    private boolean BERCheckerIsRunning = false;
    // Set by getDfeEnabled and setDfeEnabled. It provides the old value of the dfeEnabled event.
    private boolean dfeEnabled = false;
    // Adaptive mode as last read by getDfeAdaptive or written by setDfeAdaptiveMode.
    private int dfeAdaptiveMode = 0;
    // Tap cache, indexed by tap position.
    private int [] dfeValue = new int [] { 0, 0, 0, 0, 0, 0 };
    // Last known equalization mode. getEqualizationMode refreshes it, and the ADCE start and
    // disable methods set it before their hardware call. It supplies the old value of the
    // adceEnabled events.
    private ETransceiverEqualizationMode adceEnabled = ETransceiverEqualizationMode.MANUAL;
    // Caches for isAdceRunning, isAdceContinuousMode and getAdceValue, each rewritten after a
    // successful read.
    private boolean adceRunning = false;
    private boolean adceContinuousMode = false;
    private int adceValue = 0;
    // Besides caching reads and writes, this is the value reset writes back to hardware. It
    // therefore has to hold the intended setting, and it is false until the first read or set.
    private boolean wordAlignerEnabled=false;

    // Last sample from the checker, shared by the bit-count, error-count and BER getters.
    private IDataPatternChecker.IDataPatternCheckerData verifierData;

    // Action names, the same strings as the actionNames listed in the PropertyForm annotation.
    public static final String START = "Start";
    public static final String STOP = "Stop";
    public static final String RESETCOUNTERS = "Reset";
    // Same number as the interval given in the Polled annotations on the checker getters below.
    private static final int POLL_INTERVAL = 500;

    ////////////////code for retrieving every x seconds information

    public enum DataResultType {
        /**
         * Selectors for getRuntimeData: the newest period's rate, its difference from the period
         * before, and that difference relative to the newest rate.
         */
        BER_LAST_SAMPLING_PERIOD,
        BER_CHANGE_SINCE_LAST_SAMPLING_PERIOD,
        PERCENTAGE_BER_CHANGE_SINCE_LAST_SAMPLING_PERIOD
    };



    // The BER figures need three samples, which give two periods. The index arithmetic in
    // getRuntimeData assumes the ring wraps at historySize.
    private int historySize=3;
    // Slots stay null until insertData writes them. getRuntimeData reads them only once fillCount
    // shows all three are filled.
    private IDataPatternChecker.IDataPatternCheckerData[] history = new IDataPatternChecker.IDataPatternCheckerData[historySize];
    // currentLatest indexes the newest sample; fillCount counts the stored samples up to
    // historySize.
    private int currentLatest,fillCount=0;

    // Stores a sample in the three-slot ring. currentLatest always points at the newest entry, and
    // fillCount stops at historySize. Because currentLatest starts at 0 and is advanced before the
    // write, the first sample lands in slot 1. After samples A, B and C the slots hold C, A, B,
    // and currentLatest is 0.
    private void insertData(IDataPatternChecker.IDataPatternCheckerData data)
    {
        // Wrap test done before the advance: from the last slot the index returns to 0, from any
        // other slot it moves up by one.
        if(currentLatest == (historySize-1))
             currentLatest =0;
        else
            currentLatest++;

        // Once the ring is full, the slot after the newest entry holds the oldest sample, so this
        // write overwrites it. A fourth sample D therefore replaces A in slot 1.
        history[currentLatest] = data;

        // fillCount stops growing at historySize. getRuntimeData thus keeps producing figures
        // after the ring has wrapped.
        if(fillCount<historySize)
            fillCount++;
    }


    //returns a BER figure computed from the latest sampling periods
    @Override
    public BigDecimal getRuntimeData(DataResultType type) throws Exception {
        // Each sample holds running totals, so a period's figures are the difference of two
        // neighbouring samples. Until three samples exist, the result stays 0.
        BigDecimal result = new BigDecimal(0);

        // The walk below starts from the newest slot and steps forward twice, which visits the
        // other two samples from oldest to middle.
        int index=currentLatest;

        //can't calculate until we've received 3 samples.
        if( fillCount == historySize){

            IDataPatternChecker.IDataPatternCheckerData current,oldest,previous;
            current = history[index];

            // Stepping one slot past the newest sample, wrapping at the end, lands on the oldest
            // one, and one more step lands on the middle one. With C in slot 0, slot 1 holds A
            // (oldest) and slot 2 holds B (previous).
            if(index == (historySize-1)) index = 0;
            else index++;

            oldest = history[index];

            if(index == (historySize-1)) index = 0;
            else index++;

            previous = history[index];

            // The earlier period is previous minus oldest, and the latest period is current minus
            // previous. Bit counts of 1,000, 3,000 and 6,000 with error counts of 0, 2 and 8 give
            // 2 errors in 2,000 bits, then 6 errors in 3,000 bits.
            BigDecimal last_bit_count = new BigDecimal(previous.getBitsCount()-oldest.getBitsCount());
            BigDecimal last_error_count = new BigDecimal(previous.getErrorCount()-oldest.getErrorCount());

            // The deltas are computed before conversion to BigDecimal, which holds them exactly.
            // Precision is lost only in the rounded divisions below.
            BigDecimal current_bit_count = new BigDecimal(current.getBitsCount()-previous.getBitsCount());
            BigDecimal current_error_count = new BigDecimal(current.getErrorCount()-previous.getErrorCount());

            // A zero error delta gives a rate of 0 without dividing, so a period with no new bits
            // and no new errors never divides. Otherwise the quotient is rounded to five
            // significant digits: 2 / 2,000 gives 0.001 and 6 / 3,000 gives 0.002.
            BigDecimal last_error_rate = (BigDecimal.ZERO.equals(last_error_count)) ? new BigDecimal(0) : last_error_count.divide(last_bit_count, new MathContext(5));
            BigDecimal current_error_rate = (BigDecimal.ZERO.equals(current_error_count)) ? new BigDecimal(0) : current_error_count.divide(current_bit_count, new MathContext(5));

            // Nothing reaches this switch with fewer than three samples, so then any selector,
            // null included, gives 0. With the history full, a null type makes the switch throw
            // NullPointerException.
            switch(type){
                // Rate of the newest period only, 0.002 in the example above.
                case BER_LAST_SAMPLING_PERIOD:
                    result = current_error_rate;
                break;
                // Plain difference of the two rates, rounded to five significant digits. With
                // 0.001 and then 0.002 the result is 0.001.
                case BER_CHANGE_SINCE_LAST_SAMPLING_PERIOD:
                    //if ratios are the same, return 0.
                    result = current_error_rate.equals(last_error_rate) ? new BigDecimal(0) : current_error_rate.subtract(last_error_rate, new MathContext(5));
                break;
                // The change relative to the newest rate, as a fraction rather than a percent:
                // (0.002 - 0.001) / 0.002 = 0.5. A newest rate of 0 after errors gives -1, as
                // errors starting from 0 give 1.
                case PERCENTAGE_BER_CHANGE_SINCE_LAST_SAMPLING_PERIOD:
                    result = current_error_rate.equals(last_error_rate) ? new BigDecimal(0) : current_error_rate.signum() == 0 ? new BigDecimal(-1) : (current_error_rate.subtract(last_error_rate).divide(current_error_rate,new MathContext(5)));
                    break;
                // No current constant reaches this branch; a new constant needs its own case
                // above.
                default:
                    throw new RuntimeException("invalid datatype requested");
            }
        }

        return result;
    }

    // Listeners are called on the thread that made the change. The hardware setters fire only
    // after their task has finished, and only if the old and new values differ.
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    // Removal goes through the same PropertyChangeSupport. A listener added twice is held twice
    // and needs two removals.
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    // Created lazily by getFrequencyRatioManager, so each channel holds at most one manager.
    private FrequencyRatioManager frequencyRatioManager = null;

    // Registers this object as the node's ITransceiverChannelRX interface. The alias starts as the
    // node name and setName can change it.
    public TransceiverChannelRX(ISystemNode node) throws Exception {
        // The node field used by every lookup and executor call below is not declared here; it is
        // inherited from the superclass, which this call sets up.
        super(node);
        name = node.getName();
        this.node.putInterface(ITransceiverChannelRX.class, this);
    }

    @Override
    @PropertyAttributes(label = "Logical channel address:")
    public int getLogicalChannelNumber() throws Exception {
        // -1 means not yet read. A found parameter is parsed once and then cached. A missing
        // parameter leaves -1, so the next call tries again. A non-numeric value makes parseInt
        // throw NumberFormatException.
        if (channelNumber < 0) {
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            String numberStr = pathParam.getParameterValue("logical_channel_address");
            if (numberStr != null)
                channelNumber = Integer.parseInt(numberStr);
        }
        return channelNumber;
    }

    // Throws unless a logical address could be read; hasEyeViewer, hasDfe, hasDfeAdaptive and
    // hasBERChecker turn that throw into a negative answer.
    private void checkChannelNumberValid() throws Exception {
        // getLogicalChannelNumber may read and parse the parameter here, so a non-numeric value
        // throws from it rather than from the test below.
        int currentChannelNumber = getLogicalChannelNumber();
        if (currentChannelNumber < 0)
            throw new TransceiverGeneralException("Could not find the correct channel number.");
    }

    @Override
    @PropertyAttributes(label = "Receiver channel alias:")
    public String getName() throws Exception {
        return name;
    }

    // Throws TransceiverGeneralException while no analog reconfig can be found; hasRXReconfig
    // turns that into false.
    @Override
    public ITransceiverReconfigAnalog getRXReconfig() throws Exception {
        // The component is resolved once and cached. The reconfig_path parameter is resolved
        // relative to this node. That node's own interface is used if present, otherwise that of
        // its first descendant of this type. While nothing is found, each call repeats the lookup,
        // and the call ends in the exception.
        if (reconfigAnalog == null) {
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            String reconfigPath = null;
            if (pathParam != null)
                reconfigPath = pathParam.getParameterValue("reconfig_path");
            if (reconfigPath != null) {
                // The lookup starts from this channel's node, so the same relative path can point
                // to different reconfig nodes for different channels.
                ISystemNode reconfigNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, reconfigPath);
                if (reconfigNode != null) {
                    reconfigAnalog = reconfigNode.getInterface(ITransceiverReconfigAnalog.class);
                    if (reconfigAnalog == null) {
                        ISystemFilesystem fs = reconfigNode.getInterface(ISystemFilesystem.class);
                        // Only the first match is used.
                        for ( ISystemNode analogNode: fs.findDescendantsByType(reconfigNode, ITransceiverReconfigAnalog.class)) {
                            reconfigAnalog = analogNode.getInterface(ITransceiverReconfigAnalog.class);
                            break;
                        }
                    }
                }
            }
        }
        // Throws again on every call while the lookup keeps failing, since nothing is cached after
        // a failure.
        if (reconfigAnalog == null)
            throw new TransceiverGeneralException("reconfig doesn't exist");
        return reconfigAnalog;
    }

    @Override
    public ITransceiverGXBCustom getGXBCustom() throws Exception {
        // Same lookup as getRXReconfig, driven by the custom_gxb_path parameter.
        if (gxbCustom == null) {
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            String gxbCustomPath = null;
            if (pathParam != null)
                gxbCustomPath = pathParam.getParameterValue("custom_gxb_path");
            if (gxbCustomPath != null) {
                ISystemNode gxbCustomNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, gxbCustomPath);
                if (gxbCustomNode != null) {
                    // The node itself is tried first; the descendant search runs only when it has
                    // no ITransceiverGXBCustom interface.
                    gxbCustom = gxbCustomNode.getInterface(ITransceiverGXBCustom.class);
                    if (gxbCustom == null) {
                        ISystemFilesystem fs = gxbCustomNode.getInterface(ISystemFilesystem.class);
                        for ( ISystemNode analogNode: fs.findDescendantsByType(gxbCustomNode, ITransceiverGXBCustom.class)) {
                            gxbCustom = analogNode.getInterface(ITransceiverGXBCustom.class);
                            break;
                        }
                    }
                }
            }
        }
        if (gxbCustom == null)
            throw new TransceiverGeneralException("gxbCustom doesn't exist");
        return gxbCustom;
    }

    @Override
    public ISystemNode getReconfig() throws Exception {
        // Same lookup on reconfig_path, but the result is the reconfig node itself. That is the
        // node's ISystemNode interface, or else the grandparent of its first analog-reconfig
        // descendant.
        if (reconfig == null) {
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            String reconfigPath = null;
            if (pathParam != null)
                reconfigPath = pathParam.getParameterValue("reconfig_path");
            if (reconfigPath != null) {
                ISystemNode reconfigNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, reconfigPath);
                if (reconfigNode != null) {
                    // Asking the node for ISystemNode as an interface takes its own registration
                    // if it has one; only otherwise is an analog child searched for.
                    reconfig = reconfigNode.getInterface(ISystemNode.class);
                    if (reconfig == null) {
                        ISystemFilesystem fs = reconfigNode.getInterface(ISystemFilesystem.class);
                        for ( ISystemNode analogNode: fs.findDescendantsByType(reconfigNode, ITransceiverReconfigAnalog.class)) {
                            // Two levels up from the analog child is taken as the reconfig node.
                            reconfig = analogNode.getParent().getParent();
                            break;
                        }
                    }
                }
            }
        }
        // hasReconfig relies on this throw to answer false. The setChannelType path lets it reach
        // the caller.
        if (reconfig == null)
            throw new TransceiverGeneralException("reconfig doesn't exist");
        return reconfig;
    }

    @Override
    @PropertyAttributes(label = "DC gain:")
    public int getRxDCGain() throws Exception {
        // The guard relies on fields that only getRXReconfig and getLogicalChannelNumber fill, for
        // example from openService. Until then this throws.
        if (reconfigAnalog == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // The read runs as a task on the node's executor, and getInfo waits for its result.
            // Setting the channel address inside the same task keeps the address and the access
            // together.
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            // The executor is fetched from the node on every call rather than kept in a field.
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            // MUTATOR priority is used for reads as well as writes throughout this class. The
            // CallbackTask hands the getRequest result, or its exception, to sync.
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    // The analog reconfig is addressed per channel, so the address is set before
                    // every access.
                    reconfigAnalog.setLogicChannelAddr(channelNumber);
                    return reconfigAnalog.getRxDCGain();
                }
            });
            // The cache changes only after a successful read. A failed task makes getInfo throw
            // and leaves dcgain as it was.
            dcgain = sync.getInfo();
            return dcgain;
        }
    }

    @Override
    @PropertyAttributes(label = "Equalization control")
    public int getRxEqctrl() throws Exception {
        // Same guard as getRxDCGain: throws until both the analog reconfig and the logical address
        // are known.
        if (reconfigAnalog == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    reconfigAnalog.setLogicChannelAddr(channelNumber);
                    // The address was set on the line before, inside the same task, so the
                    // equalization read applies to this channel.
                    return reconfigAnalog.getRxEqctrl();
                }
            });
            // Updated only on success, like dcgain.
            eqctrl = sync.getInfo();
            return eqctrl;
        }
    }

    @Override
    public ITransceiverReconfigEyeViewer getEyeViewer() throws Exception {
        // The eye viewer, DFE and ADCE are all looked up under reconfig_path, so they are found
        // under the same node as the analog reconfig.
        if (eyeViewer == null) {
            // Looks up reconfig_path rather than a separate eye-viewer parameter, so the eye
            // viewer is expected under the analog reconfig's node or its descendants.
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            String eyeViewerPath = null;
            if (pathParam != null)
                eyeViewerPath = pathParam.getParameterValue("reconfig_path");
            if (eyeViewerPath != null) {
                ISystemNode eyeViewerNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, eyeViewerPath);
                if (eyeViewerNode != null) {
                    eyeViewer = eyeViewerNode.getInterface(ITransceiverReconfigEyeViewer.class);
                    if (eyeViewer == null) {
                        ISystemFilesystem fs = eyeViewerNode.getInterface(ISystemFilesystem.class);
                        for ( ISystemNode childNode: fs.findDescendantsByType(eyeViewerNode, ITransceiverReconfigEyeViewer.class)) {
                            eyeViewer = childNode.getInterface(ITransceiverReconfigEyeViewer.class);
                            break;
                        }
                    }
                }
            }
        }
        // Throws TransceiverGeneralException; hasEyeViewer catches it and clears the cache.
        if (eyeViewer == null)
            throw new TransceiverGeneralException("eyeViewer doesn't exist");
        return eyeViewer;
    }

    @Override
    public IDataPatternChecker getVerifier() throws Exception {
        // The checker has its own checker_path parameter.
        if (verifier == null) {
            // Uses checker_path, which may lead to a different part of the system tree than
            // reconfig_path.
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            String verifierPath = null;
            if (pathParam != null)
                verifierPath = pathParam.getParameterValue("checker_path");
            if (verifierPath != null) {
                ISystemNode verifierNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, verifierPath);
                if (verifierNode != null) {
                    verifier = verifierNode.getInterface(IDataPatternChecker.class);
                    if (verifier == null) {
                        ISystemFilesystem fs = verifierNode.getInterface(ISystemFilesystem.class);
                        for ( ISystemNode driverNode: fs.findDescendantsByType(verifierNode, IDataPatternChecker.class)) {
                            verifier = driverNode.getInterface(IDataPatternChecker.class);
                            break;
                        }
                    }
                }
            }
        }
        // Every checker method below tests verifier itself and throws CheckerNotAvailable when it
        // is null, so this lookup, normally run from openService, must succeed first.
        if (verifier == null)
            throw new TransceiverGeneralException("verifier doesn't exist");
        return verifier;
    }

    @Override
    public boolean hasGXBCustom() throws Exception {
        // A lookup failure becomes false. Clearing the cache makes the next call try the lookup
        // again.
        try {
            getGXBCustom();
        } catch (Exception e) {
            gxbCustom = null;
        }
        return gxbCustom != null;
    }

    @Override
    public boolean hasReconfig() throws Exception {
        // Same pattern as hasGXBCustom: a failed getReconfig clears reconfig and the answer is
        // false.
        try {
            getReconfig();
        } catch (Exception e) {
            reconfig = null;
        }
        return reconfig != null;
    }

    @Override
    public boolean hasRXReconfig() throws Exception {
        // Same pattern for the analog reconfig; compareTo calls this before reading the reconfig's
        // node name.
        try {
            getRXReconfig();
        } catch (Exception e) {
            reconfigAnalog = null;
        }
        return reconfigAnalog != null;
    }

    @Override
    public boolean hasEyeViewer() throws Exception {
        // Needs both the eye viewer and a valid logical address. An eye viewer that reports itself
        // restricted counts as absent.
        boolean ret = false;
        try {
            getEyeViewer();
            // Runs after getEyeViewer, so an invalid address also clears the cached eye viewer,
            // not just a missing component.
            checkChannelNumberValid();
        } catch (Exception e) {
            eyeViewer = null;
        }
        if (eyeViewer != null) {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            // The restriction query needs the address set first, as does every other eye-viewer
            // access.
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    return !eyeViewer.isRestricted();
                }
            });
            // Lookup failures above become false, but a failure of this restriction query is
            // thrown on to the caller by getInfo.
            ret = sync.getInfo();
        }
        return ret;
    }

    @Override
    public boolean hasVerifier() throws Exception {
        // Same pattern as hasGXBCustom, for the pattern checker.
        try {
            getVerifier();
        } catch (Exception e) {
            verifier = null;
        }
        return verifier != null;
    }


    @Override
    public void setName(String name) throws Exception {
        // A null or empty alias is rejected before anything changes.
        if (name == null || name.isEmpty())
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelTX.EmptyName"));
        // prev keeps the old alias for the event; the alias changes before listeners hear of it.
        String prev = this.name;
        this.name = name;
        // PropertyChangeSupport drops the event when the old and new alias are equal, so renaming
        // to the same alias notifies nobody.
        pcs.firePropertyChange("name", prev, name);
    }

    @Override
    public void setRxDCGain(int rxDCGain) throws Exception {
        if (reconfigAnalog == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // The cache is updated before the write. If the task fails, getInfo throws, dcgain
            // keeps the new value and no event fires.
            int prev = dcgain;
            dcgain = rxDCGain;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    reconfigAnalog.setLogicChannelAddr(channelNumber);
                    // The task sends the dcgain field, which was set to the new value just above,
                    // rather than the parameter.
                    reconfigAnalog.setRxDCGain(dcgain);
                    // The returned 1 only completes the request. getInfo is called to wait for the
                    // write and to surface its failure.
                    return 1;
                }
            });
            sync.getInfo();
            // The ints are compared before firing, so writing 3 over a cached 3 still reaches the
            // hardware but fires no event.
            pcs.firePropertyChange("rxDCGain", prev, rxDCGain);
        }
    }

    @Override
    public void setRxEqctrl(int rxEqctrl) throws Exception {
        if (reconfigAnalog == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // As in setRxDCGain, the cache changes before the write, and a failed write leaves it
            // changed with no event.
            int prev = eqctrl;
            eqctrl = rxEqctrl;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    reconfigAnalog.setLogicChannelAddr(channelNumber);
                    // Sends the eqctrl field set just above, with the channel address written
                    // first in the same task.
                    reconfigAnalog.setRxEqctrl(eqctrl);
                    return 1;
                }
            });
            sync.getInfo();
            // As with the DC gain, an unchanged value still goes to the hardware but fires
            // nothing.
            pcs.firePropertyChange("rxEqctrl", prev, rxEqctrl);
        }
    }

    @Override
    @PropertyAttributes(label = "EyeQ enabled:")
    public boolean getEyeViewerEnabled() throws Exception {
        // The guard tests only the eye viewer; the task sends channelNumber as it stands.
        if (eyeViewer == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<EEyeQOperatingMode> sync = new SyncInfoRequest<EEyeQOperatingMode>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<EEyeQOperatingMode>(TaskPriority.MUTATOR, sync) {
                @Override
                protected EEyeQOperatingMode getRequest() throws Exception {
                    // The mode is read after the address is set, inside one task, so it belongs to
                    // this channel.
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    EEyeQOperatingMode mode= eyeViewer.getEnabled();
                    return mode;
                }
            });
            eyeViewerEnabled=sync.getInfo();
            // Any mode other than OFF counts as enabled. The full mode stays cached, because both
            // eye-viewer setters decide from it.
            return !eyeViewerEnabled.equals(EEyeQOperatingMode.OFF);
        }
    }

    @Override
    @PropertyAttributes(label = "EyeQ phase step:")
    public int getPhaseStep() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // The step is read after the address is set, inside one task.
                    return eyeViewer.getPhaseStep();
                }
            });
            // Filling the cache matters for setPhaseStep, which compares against it: after reading
            // a step of 4, setPhaseStep(4) writes nothing.
            eyeViewerPhaseStep=sync.getInfo();
            return eyeViewerPhaseStep;
        }
    }

    @Override
    public void setEyeViewerEnabled(boolean enabled) throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // prev is both the input of the mode decision and the old value of the event.
            EEyeQOperatingMode prev=eyeViewerEnabled;
            // Disabling always writes OFF. Enabling leaves any mode other than OFF as it is, so
            // EYEQ_AND_BER_CHECKER survives, and only OFF becomes EYEQ_ONLY. The decision uses the
            // cached mode, which getEyeViewerEnabled refreshes from hardware.
            if(!enabled)
                eyeViewerEnabled=EEyeQOperatingMode.OFF;
            else if(prev.equals(EEyeQOperatingMode.OFF))
                eyeViewerEnabled=EEyeQOperatingMode.EYEQ_ONLY;

            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // The task sends the mode chosen above. Enabling from OFF writes EYEQ_ONLY;
                    // disabling from EYEQ_AND_BER_CHECKER writes OFF.
                    eyeViewer.setEnabled(eyeViewerEnabled);
                    return 1;
                }
            });
            sync.getInfo();
            // Enum values are compared before firing. Enabling while the cache already shows
            // EYEQ_ONLY rewrites the mode but fires no event.
            pcs.firePropertyChange("eyeViewerEnabled", prev, eyeViewerEnabled);
        }
    }

    @Override
    public void setPhaseStep(int value) throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // An equal value skips both the hardware write and the event.
            if (eyeViewerPhaseStep != value) {
                int prev=eyeViewerPhaseStep;
                // The cache takes the new step before the write. If the task fails, getInfo
                // throws, the cache keeps the new value and no event fires.
                eyeViewerPhaseStep = value;
                SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
                ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
                SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                    @Override
                    protected Integer getRequest() throws Exception {
                        eyeViewer.setLogicChannelAddr(channelNumber);
                        eyeViewer.setPhaseStep(eyeViewerPhaseStep);
                        return 1;
                    }
                });
                sync.getInfo();
                // The event carries the old and new steps, for example 3 to 5.
                pcs.firePropertyChange("phaseStep", prev, eyeViewerPhaseStep);
            }
        }
    }

    @Override
    public boolean hasEyeViewerVertical() throws Exception {
        // Throws instead of answering false when the eye viewer or the address is missing, unlike
        // hasEyeViewer.
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    return eyeViewer.hasVerticalStep();
                }
            });
            // Cached after each successful query.
            hasVerticalStep = sync.getInfo();
            return hasVerticalStep;
        }
    }

    @Override
    public boolean hasEyeViewer1D() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    return eyeViewer.has1DEye();
                }
            });
            // set1DEyeMode calls this first and stops quietly when the answer is false.
            has1DEyeMode = sync.getInfo();
            return has1DEyeMode;
        }
    }

    @Override
    public int getVerticalStep() throws Exception {
        // Throws until the eye viewer and a valid address are known.
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // Returns a signed step: the magnitude with a positive sign when polarity is
                    // true, negated otherwise. A step of 5 with polarity false reads as -5.
                    return eyeViewer.getVerticalPolarity() ? (eyeViewer.getVerticalStep()) : (-eyeViewer.getVerticalStep());
                }
            });
            // The cache holds the signed value, for example -5, which setVerticalStep later
            // compares against.
            eyeViewerVerticalStep = sync.getInfo();
            return eyeViewerVerticalStep;
        }
    }

    @Override
    public DataPattern.EDataPattern[] getAvailablePatterns() throws Exception {
        // Calls the checker directly on the caller's thread without the executor, as do the other
        // checker pass-throughs below.
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.getAvailablePatterns();
    }

    @Override
    public boolean hasBERChecker() throws Exception {
        Boolean ret = null;
        // designHasBERChecker is a three-state cache in which null means unknown. A missing or
        // restricted eye viewer fixes it at false for good. A successful query caches the hardware
        // answer. A failed query leaves null, so the next call asks again.
        if (designHasBERChecker == null && !hasEyeViewer())
            designHasBERChecker = false;
        if (designHasBERChecker == null) {
            try {
                // Throws into the catch below when the address is unknown, which leaves the state
                // unknown rather than false.
                checkChannelNumberValid();
                SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
                ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
                SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                    @Override
                    protected Boolean getRequest() throws Exception {
                        eyeViewer.setLogicChannelAddr(channelNumber);
                        // Asked only while the state is unknown; once a true or false answer is
                        // cached, later calls skip the hardware.
                        return eyeViewer.hasBERChecker();
                    }
                });
                designHasBERChecker = sync.getInfo();
            } catch (Exception e) {
                designHasBERChecker = null;
            }
        }
        // An unknown state is reported as false.
        ret = (designHasBERChecker == null) ? false : (boolean)designHasBERChecker;
        return ret;
    }

    @Override
    public boolean isBERCheckerEnabled() throws Exception {
        // Without a BER checker this answers false and does not touch the hardware.
        if (!hasBERChecker())
            return false;
        // Reached only when hasBERChecker answered true.
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // The address is set first in the same task, as elsewhere.
                    return eyeViewer.isBERCheckerEnabled();
                }
            });
            BERCheckerIsOutOfReset = sync.getInfo();
            return BERCheckerIsOutOfReset;
        }
    }

    @Override
    public void setBERCheckerEnabled(boolean enabled) throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // Shares eyeViewerEnabled with setEyeViewerEnabled, so enabling the checker also
            // switches the eye viewer on. Unlike isBERCheckerEnabled, this does not call
            // hasBERChecker first.
            EEyeQOperatingMode prev=eyeViewerEnabled;
            // Enabling always selects EYEQ_AND_BER_CHECKER. Disabling falls back to EYEQ_ONLY only
            // when the cached mode had the checker on; any other cached mode, including EYEQ_ONLY,
            // becomes OFF.
            if(enabled)
                eyeViewerEnabled=EEyeQOperatingMode.EYEQ_AND_BER_CHECKER;
            else if(prev.equals(EEyeQOperatingMode.EYEQ_AND_BER_CHECKER))
                eyeViewerEnabled=EEyeQOperatingMode.EYEQ_ONLY;
            else
                eyeViewerEnabled=EEyeQOperatingMode.OFF;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // One setEnabled call carries both the eye-viewer and the checker state
                    // through the mode value.
                    eyeViewer.setEnabled(eyeViewerEnabled);
                    return 1;
                }
            });
            sync.getInfo();
            // Fires under eyeViewerEnabled, the same property setEyeViewerEnabled uses. For
            // example EYEQ_ONLY changes to EYEQ_AND_BER_CHECKER when enabling.
            pcs.firePropertyChange("eyeViewerEnabled", prev, eyeViewerEnabled);
        }
    }

    @Override
    public void startBERCounting() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            boolean prev=BERCheckerIsRunning;
            // The flag is set before the write. If the write fails, the flag stays true and no
            // event fires.
            BERCheckerIsRunning = true;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // Counting starts on the channel addressed just before, inside one task.
                    eyeViewer.startBERCounting();
                    return 1;
                }
            });
            sync.getInfo();
            // Listeners get BERStarted with the old and new cached flags. PropertyChangeSupport
            // drops the event when they are equal, as when counting was already running.
            pcs.firePropertyChange("BERStarted", prev, BERCheckerIsRunning);
        }
    }

    @Override
    public void stopBERCounting() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            boolean prev=BERCheckerIsRunning;
            // Cleared before the write, mirroring startBERCounting.
            BERCheckerIsRunning = false;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    eyeViewer.stopBERCounting();
                    return 1;
                }
            });
            sync.getInfo();
            // Stopping a running counter fires BERStarted from true to false.
            pcs.firePropertyChange("BERStarted", prev, BERCheckerIsRunning);
        }
    }

    @Override
    public boolean isBERCounting() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // Read from the hardware each time, so counting started elsewhere is seen too.
                    return eyeViewer.isBERCounting();
                }
            });
            boolean isRunning=sync.getInfo();
            // Brings the cached running flag in line with the hardware, without an event.
            if(BERCheckerIsRunning != isRunning)
                BERCheckerIsRunning = isRunning;
            return isRunning;
        }
    }

    @Override
    public void resetBERCounters() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // Resets the eye viewer's counters on this channel. No cached field changes
                    // and no event fires.
                    eyeViewer.resetBERCounters();
                    return 1;
                }
            });
            sync.getInfo();
        }
    }

    @Override
    public ITransceiverReconfigBERChecker.ITransceiverBERCheckerData getBERData() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<ITransceiverReconfigBERChecker.ITransceiverBERCheckerData> sync = new SyncInfoRequest<ITransceiverReconfigBERChecker.ITransceiverBERCheckerData>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<ITransceiverReconfigBERChecker.ITransceiverBERCheckerData>(TaskPriority.MUTATOR, sync) {
                @Override
                protected ITransceiverReconfigBERChecker.ITransceiverBERCheckerData getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // Returned as read and not stored. It is separate from the checker samples
                    // that feed getRuntimeData.
                    return eyeViewer.getData();
                }
            });
            return sync.getInfo();
        }
    }

    @Override
    public void setVerticalStep(int value) throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // Compares against the cache, which getVerticalStep fills with the signed value. The
            // value is written to hardware as given. An equal value skips both the write and the
            // event.
            if (eyeViewerVerticalStep != value) {
                int prev=eyeViewerVerticalStep;
                // Set before the write; a failed write leaves the new value cached and fires no
                // event.
                eyeViewerVerticalStep = value;
                SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
                ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
                SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                    @Override
                    protected Integer getRequest() throws Exception {
                        eyeViewer.setLogicChannelAddr(channelNumber);
                        // The value is sent as given; a negative value is not split into magnitude
                        // and polarity here.
                        eyeViewer.setVerticalStep(eyeViewerVerticalStep);
                        return 1;
                    }
                });
                sync.getInfo();
                // Fired as verticalStep, the same property name set1DEyeMode uses.
                pcs.firePropertyChange("verticalStep", prev, eyeViewerVerticalStep);
            }
        }
    }

    @Override
    public boolean get1DEyeMode() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // Reads the current 1D state from hardware; set1DEyeMode uses the cached copy as its
            // old value.
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    return eyeViewer.get1DEyeMode();
                }
            });
            // Cached so set1DEyeMode can report the previous state.
            eyeViewer1DEyeModeEnabled = sync.getInfo();
            return eyeViewer1DEyeModeEnabled;
        }
    }

    @Override
    public void set1DEyeMode(boolean enabled) throws Exception {
        // Returns silently on devices without 1D eye support. hasEyeViewer1D itself throws when
        // the eye viewer or the address is missing.
        if (!hasEyeViewer1D())
            return;
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            boolean prev = eyeViewer1DEyeModeEnabled;
            // Set before the write; a failed write leaves it changed with no event.
            eyeViewer1DEyeModeEnabled = enabled;
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    // Sends the field set above, after addressing this channel.
                    eyeViewer.set1DEyeMode(eyeViewer1DEyeModeEnabled);
                    return true;
                }
            });
            sync.getInfo();
            // Published as verticalStep: the panels refresh the vertical step controls, 1D mode
            // included, on that event.
            pcs.firePropertyChange("verticalStep", prev, eyeViewer1DEyeModeEnabled);

        }
    }

    @Override
    public boolean getVerticalPolarity() throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    return eyeViewer.getVerticalPolarity();
                }
            });
            // A separate cache from the sign folded into eyeViewerVerticalStep.
            eyeViewerVerticalPolarity = sync.getInfo();
            return eyeViewerVerticalPolarity;
        }
    }

    @Override
    public void setVerticalPolarity(boolean polarity) throws Exception {
        if (eyeViewer == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            boolean prev = eyeViewerVerticalPolarity;
            // Set before the write, like the other eye-viewer setters.
            eyeViewerVerticalPolarity = polarity;
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    eyeViewer.setLogicChannelAddr(channelNumber);
                    eyeViewer.setVerticalPolarity(eyeViewerVerticalPolarity);
                    return true;
                }
            });
            sync.getInfo();
            // Setting the same polarity writes again but fires nothing, because the booleans
            // compare equal.
            pcs.firePropertyChange("verticalPolarity", prev, eyeViewerVerticalPolarity);
        }
    }

    @Override
    @PropertyAttributes(label = "Enable word aligner:")
    public boolean getWordAlignEnabled() throws Exception {
        // gxbCustom is only set by getGXBCustom, for example from openService. The address used is
        // gxbChannelNumber, which getGXBChannelNumber fills, also from openService.
        if (gxbCustom == null || !hasWordAligner())
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.WordAlignerUnavailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    // The GXB custom component is addressed by gxbChannelNumber, not by the
                    // logical address.
                    gxbCustom.setLogicChannelAddr(gxbChannelNumber);
                    return gxbCustom.getWordAlignEnabled();
                }
            });
            // Updated only after a successful read; reset writes this value back later.
            wordAlignerEnabled = sync.getInfo();
            return wordAlignerEnabled;
        }
    }

    @Override
    public void reset() throws Exception {
        // Re-applies the cached word-aligner setting to the hardware. No event fires, since
        // nothing changes locally.
        if (gxbCustom == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    gxbCustom.setLogicChannelAddr(gxbChannelNumber);
                    // Sends the cached flag. It is false until getWordAlignEnabled or
                    // setWordAlignEnabled has run.
                    gxbCustom.setWordAlignEnabled(wordAlignerEnabled);
                    return 1;
                }
            });
            sync.getInfo();
        }
    }

    @Override
    @PropertyAttributes(label = "Word aligner enabled:")
    public void setWordAlignEnabled(boolean enabled) throws Exception {
        // Two separate checks give two different messages: one for no component, one for a
        // component without a word aligner.
        if (gxbCustom == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else if (!hasWordAligner())
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.WordAlignerUnavailable"));
        else {
            boolean prev = wordAlignerEnabled;
            // Set before the write, so reset would resend it even if this write fails.
            wordAlignerEnabled = enabled;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    gxbCustom.setLogicChannelAddr(gxbChannelNumber);
                    gxbCustom.setWordAlignEnabled(wordAlignerEnabled);
                    return 1;
                }
            });
            sync.getInfo();
            // The event carries the old and new flags; an unchanged flag fires nothing.
            pcs.firePropertyChange("wordAlignEnabled", prev, wordAlignerEnabled);
        }
    }

    @Override
    public ITransceiverReconfigDFE getDfe() throws Exception {
        if (dfe == null) {
            // Same reconfig_path lookup as getEyeViewer and getAdce.
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            String dfePath = null;
            if (pathParam != null)
                dfePath = pathParam.getParameterValue("reconfig_path");
            if (dfePath != null) {
                ISystemNode dfeNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, dfePath);
                if (dfeNode != null) {
                    dfe = dfeNode.getInterface(ITransceiverReconfigDFE.class);
                    if (dfe == null) {
                        ISystemFilesystem fs = dfeNode.getInterface(ISystemFilesystem.class);
                        for ( ISystemNode childNode: fs.findDescendantsByType(dfeNode, ITransceiverReconfigDFE.class)) {
                            dfe = childNode.getInterface(ITransceiverReconfigDFE.class);
                            break;
                        }
                    }
                }
            }
        }
        if (dfe == null)
            throw new TransceiverGeneralException("DFE doesn't exist");
        // Unlike the other lookups, the DFE is pointed at this channel on every call, including
        // cached hits. It gets whatever channelNumber holds at that moment, which is -1 before the
        // address has been read.
        dfe.setLogicalChannelAddress(channelNumber);
        return dfe;
    }

    @Override
    public IDataPatternChecker.IDataPatternCheckerData getData() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else {
            // Read failures are printed and swallowed. The previous sample, possibly null, is
            // returned and the history is left unchanged.
            try {
                // Fetched directly from the checker, not through the executor.
                verifierData = verifier.getData();
                insertData(verifierData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return verifierData;
        }
    }

    @Override
    public boolean getDfeEnabled() throws Exception {
        // The guard tests only the DFE; the task sends channelNumber as it stands.
        if (dfe == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    // The address is set again inside the task even though getDfe already set it,
                    // so the read applies to this channel when the task runs.
                    dfe.setLogicalChannelAddress(channelNumber);
                    return dfe.isEnabled();
                }
            });
            // Cached after a successful read; setDfeEnabled uses it as the old value.
            dfeEnabled = sync.getInfo();
            return dfeEnabled;
        }
    }

    @Override
    @Polled(interval=500, triggerProperty="checking")
    @PropertyAttributes(label = "Number of bits tested")
    public long getBitCount() throws Exception {
        // A missing checker throws here, so the polled getters fail the same way until getVerifier
        // succeeds.
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else {
            long ret = 0;
            // Every bit-count poll stores a fresh sample in the history, so the spacing of the
            // runtime BER periods follows how often this getter or getData runs. On a read error
            // the trace is printed, no history entry is added and the previous sample is kept.
            try {
                verifierData = verifier.getData();
                insertData(verifierData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns 0 until a sample has been read successfully.
            if (verifierData != null)
                ret = verifierData.getBitsCount();
            return ret;
        }
    }

    @Override
    public int getDfeTapValue(int tapPosition) throws Exception {
        // The -1 never reaches the caller: the method either throws or overwrites it with the
        // hardware value.
        int value = -1;
        if (dfe == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    dfe.setLogicalChannelAddress(channelNumber);
                    // tapPosition is used inside the task, which works because the parameter is
                    // effectively final.
                    return dfe.getTapValue(tapPosition);
                }
            });
            // Read before the cache write, so a failed read leaves the cached tap unchanged.
            value = sync.getInfo();
            // dfeValue has six entries, so only tap positions 0 to 5 can be cached here.
            dfeValue[tapPosition] = value;
            return dfeValue[tapPosition];
        }
    }

    @Override
    @Polled(interval=500, triggerProperty="checking")
    @PropertyAttributes(label = "Number of error bits")
    public long getErrorCount() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else {
            long ret = 0;
            // There is no hardware read here. The error count comes from the sample fetched by the
            // last getBitCount or getData call, so bits and errors come from one snapshot. Before
            // any sample exists this returns 0.
            if (verifierData != null)
                ret = verifierData.getErrorCount();
            return ret;
        }
    }

    @Override
    public boolean hasDfe() throws Exception {
        // True only if the DFE resolves, the address is valid, the DFE is not restricted and the
        // channel has a DFE.
        boolean ret = false;
        try {
            getDfe();
            // An invalid address also clears the cached DFE, as in hasEyeViewer.
            checkChannelNumberValid();
        } catch (Exception e) {
            dfe = null;
        }
        if (dfe != null) {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    dfe.setLogicalChannelAddress(channelNumber);
                    // Short-circuit: channelHasDfe is not asked when the DFE is restricted.
                    return !dfe.isRestricted() && dfe.channelHasDfe();
                }
            });
            // A failure of this query is thrown by getInfo, unlike the lookup failures above.
            ret = sync.getInfo();
        }
        return ret;
    }

    @Override
    @Polled(interval=500, triggerProperty="checking")
    @PropertyAttributes(label = "Bit error rate(BER):")
    public String getBitErrorRate() throws Exception {
        // Throws while no checker is resolved, like the other polled getters.
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else {
            String ret = "0";
                // Also taken from the cached sample and formatted as text; it is "0" until a
                // sample has been read.
                if ( verifierData != null)
                    ret = Utility.formatBigDecimal(verifierData.getBitErrorRate());
            return ret;
        }
    }

    @Override
    public void setDfeEnabled(boolean enabled) throws Exception {
        if (dfe == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            boolean prev=dfeEnabled;
            // Set before the write; a failed write leaves it changed with no event.
            dfeEnabled = enabled;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    dfe.setLogicalChannelAddress(channelNumber);
                    dfe.setEnabled(dfeEnabled);
                    return 1;
                }
            });
            sync.getInfo();
            // Fires only when the flag actually changes, for example false to true.
            pcs.firePropertyChange("dfeEnabled", prev, dfeEnabled);
        }
    }

    @Override
    @PropertyAttributes(label = "Test pattern:")
    public DataPattern.EDataPattern getPattern() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.getPattern();
    }

    @Override
    @Polled(interval=500, triggerProperty="checking")
    @PropertyAttributes(label ="Data locked:")
    public boolean isDataPatternLocked() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.isDataPatternLocked();
    }

    @Override
    public void setDfeTapValue(int tapPosition, int tapValue) throws Exception {
        if (dfe == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // Tap positions count from 1 up to the maximum the DFE reports.
            if(tapPosition<1 || tapPosition>dfe.getMaxTaps())
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.InvalidTapPosition"));
            // prev comes from the local cache, which holds 0 for a position until getDfeTapValue
            // or an earlier set has filled it.
            int prev=dfeValue[tapPosition];
            dfeValue[tapPosition] = tapValue;
            // The value is copied to a final local for use inside the task.
            final int toSend=tapValue;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    dfe.setLogicalChannelAddress(channelNumber);
                    // Writes the tap on the channel addressed just before, inside one task.
                    dfe.setTapValue(tapPosition,toSend);
                    return 1;
                }
            });
            sync.getInfo();
            // The event reports the cached old and new tap values; setting the same value again
            // fires nothing.
            pcs.firePropertyChange("tapValue", prev, dfeValue[tapPosition]);
        }
    }

    @Override
    public void setPattern(DataPattern.EDataPattern pattern) throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else {
            // The previous pattern is read from the checker rather than from a cache, so the event
            // carries the real old value.
            DataPattern.EDataPattern prev=verifier.getPattern();
            // Written on the caller's thread without the executor, like the other checker calls.
            verifier.setPattern(pattern);
            // Setting the pattern that is already active fires nothing, because the enum values
            // compare equal.
            pcs.firePropertyChange("pattern", prev, pattern);
        }
    }

        @Override
        @Action(enabledProperty = "stopped")
        public void startChecking() throws Exception {
            // A running checker cannot be started again, so the events below always follow a real
            // start.
            if (verifier == null)
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
            else if (verifier.isChecking())
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerRunning"));
            else {
                // Starting does not touch the local history or cached sample; getRuntimeData keeps
                // using earlier samples until new ones arrive.
                verifier.startChecking();
                // The old and new values are fixed and differ, so PropertyChangeSupport always
                // delivers both events. They only signal that the state may have changed, and
                // listeners must re-read isChecking or isStopped.
                pcs.firePropertyChange("checking",1,0);
                pcs.firePropertyChange("stopped",1,0);

            }
        }

        @Override
        @Action(enabledProperty = "checking")
        public void stopChecking() throws Exception {
            if (verifier == null)
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
            else if (!verifier.isChecking())
                throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerStopped"));
            else {
                verifier.stopChecking();
                // Same fixed 1-to-0 pair as in startChecking; the numbers do not encode the new
                // state.
                pcs.firePropertyChange("checking",1,0);
                pcs.firePropertyChange("stopped",1,0);

            }
        }

    @Override
    @PropertyAttributes(label = "Test running status:")
    public boolean isChecking() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.isChecking();
    }

    @Override
    public boolean isStopped() throws Exception {
        // Throws like isChecking when no checker is resolved. It is the enabledProperty of
        // startChecking, so that action is enabled only while the checker is stopped.
        return !isChecking();
    }

    @Override
    public void resetCounters() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            verifier.resetCounters();
    }

    @Override
    public boolean hasWordAligner() throws Exception {
        // Used by both word-aligner accessors. It throws rather than answering false when
        // gxbCustom is unresolved, and calls the component directly without the executor.
        if (gxbCustom == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else
            return gxbCustom.hasWordAligner();
    }

    @Override
    public boolean gxbHasManagement() throws Exception {
        if (gxbCustom == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    // Uses the GXB address, like the lock queries below.
                    gxbCustom.setLogicChannelAddr(gxbChannelNumber);
                    return gxbCustom.hasManagement();
                }
            });
            rxLockedToData = sync.getInfo();
            return rxLockedToData;
        }
    }

    @Override
    public boolean is_rx_locked_to_data() throws Exception {
        if (gxbCustom == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    // Read from the hardware on each call, after the GXB address is set.
                    gxbCustom.setLogicChannelAddr(gxbChannelNumber);
                    return gxbCustom.is_rx_locked_to_data();
                }
            });
            rxLockedToData = sync.getInfo();
            return rxLockedToData;
        }
    }

    @Override
    public boolean is_rx_locked_to_ref() throws Exception {
        if (gxbCustom == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    // Same pattern as is_rx_locked_to_data, for lock to the reference.
                    gxbCustom.setLogicChannelAddr(gxbChannelNumber);
                    return gxbCustom.is_rx_locked_to_ref();
                }
            });
            rxLockedToRef = sync.getInfo();
            return rxLockedToRef;
        }
    }

    @Override
    public boolean isDataClockRunning() throws Exception {
        // There is no guard here; the task runs whether or not the checker was resolved.
        SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
        ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
        SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
            @Override
            protected Boolean getRequest() throws Exception {
                // Unlike the reconfig tasks, no channel address is set before this checker query.
                return verifier.isDataClockRunning();
            }
        });
        isDataClockRunning = sync.getInfo();
        return isDataClockRunning;
    }

    @Override
    public int getGXBChannelNumber() throws Exception {
        // -1 means not read yet; the parameter is parsed once, like the logical address.
        if (gxbChannelNumber < 0) {
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            // Parsed once and then cached; a missing parameter leaves -1 and the next call tries
            // again.
            String numberStr = pathParam.getParameterValue("gxb_channel_address");
            if (numberStr != null)
                gxbChannelNumber = Integer.parseInt(numberStr);
        }
        return gxbChannelNumber;
    }

    @Override
    public int hasDfeAdaptive() throws Exception {
        // A restricted DFE reports 0; otherwise the hardware's adaptive-mode value is passed
        // through.
        int ret = 0;
        try {
            getDfe();
            // An invalid address clears the cached DFE, as in hasDfe.
            checkChannelNumberValid();
        } catch (Exception e) {
            dfe = null;
        }
        if (dfe != null) {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    dfe.setLogicalChannelAddress(channelNumber);
                    return !dfe.isRestricted() ? dfe.hasAdaptiveMode() : 0;
                }
            });
            // A failure of this query propagates through getInfo.
            ret = sync.getInfo();
        }
        return ret;
    }

    @Override
    public int getDfeAdaptive() throws Exception {
        if (dfe == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    dfe.setLogicalChannelAddress(channelNumber);
                    return dfe.getAdaptiveMode();
                }
            });
            // Cached after a successful read.
            dfeAdaptiveMode = sync.getInfo();
            return dfeAdaptiveMode;
        }
    }

    @Override
    public void setDfeAdaptiveMode(int mode) throws Exception {
        if (dfe == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            // The old value is always reported as -1, so any mode other than -1 produces an event,
            // even when unchanged.
            int prev = -1;
            // Set before the write; a failed write leaves it changed with no event.
            dfeAdaptiveMode = mode;
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    dfe.setLogicalChannelAddress(channelNumber);
                    dfe.setAdaptiveMode(dfeAdaptiveMode);
                    return 1;
                }
            });
            sync.getInfo();
            // Setting mode 2 fires an event from -1 to 2.
            pcs.firePropertyChange("dfeAdaptiveMode", prev, dfeAdaptiveMode);
        }
    }

    @Override
    public boolean hasAdce() throws Exception {
        // Same test as hasDfe but for the ADCE, and without the address check.
        boolean ret = false;
        try {
            // getAdce also points the ADCE at channelNumber as it stands, which may still be -1
            // here.
            getAdce();
        } catch (Exception e) {
            adce = null;
        }
        if (adce != null) {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    adce.setLogicalChannelAddress(channelNumber);
                    // Short-circuit: channelHasAdce is not asked when the ADCE is restricted.
                    return !adce.isRestricted() && adce.channelHasAdce();
                }
            });
            // A failure of this query propagates through getInfo.
            ret = sync.getInfo();
        }
        return ret;
    }

    @Override
    protected void closeService() {
        // Closes whatever was resolved. The references stay cached, so a later openService reuses
        // them rather than looking them up again.
        if (verifier != null)
            verifier.close();
        if (reconfigAnalog != null)
            reconfigAnalog.close();
        if (eyeViewer != null)
            eyeViewer.close();
        if (dfe != null)
            dfe.close();
        if (adce != null)
            adce.close();
        if (gxbCustom != null)
            gxbCustom.close();
    }


    @Override
    protected void openService() throws Exception {
        // Every component is optional. Lookup failures are ignored, so a channel with only some
        // components still opens. The logical address is read last and is the one hard
        // requirement.
        try {
            // Each lookup has its own try block, so one missing component does not stop the later
            // lookups.
            getVerifier();
        } catch (Exception e) {
        }
        try {
            getRXReconfig();
        } catch (Exception e) {
        }
        try {
            getEyeViewer();
        } catch (Exception e) {
        }
        try {
            getDfe();
        } catch (Exception e) {
        }
        try {
            getAdce();
        } catch (Exception e) {
        }
        try {
            getGXBCustom();
        } catch (Exception e) {
        }
        try {
            // The GXB address is optional like the components; only the logical address below is
            // enforced.
            getGXBChannelNumber();
        } catch (Exception e) {
        }
        try {
            getLogicalChannelNumber();
        } catch (Exception e) {
        }
        // Components are opened only after the address check, so a missing address leaves none of
        // them open.
        if(channelNumber < 0)
            throw new Exception("Internal Error: invalid logical channel address, " + Integer.toString(channelNumber));
        // The open order differs from the lookup order: the analog reconfig opens first and GXB
        // custom last.
        if (reconfigAnalog != null)
            reconfigAnalog.open();
        if (verifier != null)
            verifier.open();
        if (eyeViewer != null)
            eyeViewer.open();
        if (dfe != null)
            dfe.open();
        if (adce != null)
            adce.open();
        if (gxbCustom != null)
            gxbCustom.open();
    }

    @Override
    public Class<? extends IChannelService> getFlavor() {
        // The same interface the constructor registers this object under.
        return ITransceiverChannelRX.class;
    }

    @Override
    public ITransceiverReconfigADCE getAdce() throws Exception {
        if (adce == null) {
            // Same reconfig_path lookup as getDfe.
            SOPCParameters pathParam = this.node.getInterface(SOPCParameters.class);
            String adcePath = null;
            if (pathParam != null)
                adcePath = pathParam.getParameterValue("reconfig_path");
            if (adcePath != null) {
                ISystemNode adceNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, adcePath);
                if (adceNode != null) {
                    adce = adceNode.getInterface(ITransceiverReconfigADCE.class);
                    if (adce == null) {
                        ISystemFilesystem fs = adceNode.getInterface(ISystemFilesystem.class);
                        for ( ISystemNode childNode: fs.findDescendantsByType(adceNode, ITransceiverReconfigADCE.class)) {
                            adce = childNode.getInterface(ITransceiverReconfigADCE.class);
                            break;
                        }
                    }
                }
            }
        }
        if (adce == null)
            throw new TransceiverGeneralException("AEQ doesn't exist");
        // Pointed at this channel on every call, like getDfe.
        adce.setLogicalChannelAddress(channelNumber);
        return adce;
    }

    @Override
    public boolean isAdceEnabled() throws Exception {
        // Derived from getEqualizationMode, so this also reads the hardware and throws when no
        // ADCE is resolved.
        return getEqualizationMode().isAdaptiveMode();
    }

    @Override
    public ETransceiverEqualizationMode getEqualizationMode() throws Exception {
        // The guard tests only the ADCE; the task sends channelNumber as it stands.
        if (adce == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<ETransceiverEqualizationMode> sync = new SyncInfoRequest<ETransceiverEqualizationMode>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<ETransceiverEqualizationMode>(TaskPriority.MUTATOR, sync) {
                @Override
                protected ETransceiverEqualizationMode getRequest() throws Exception {
                    adce.setLogicalChannelAddress(channelNumber);
                    // Maps two hardware flags onto one mode. Disabled means MANUAL whatever the
                    // continuous flag says. Enabled with the continuous flag set gives
                    // CONTINUOUS_ADAPTATION, and enabled without it gives ONE_TIME_ADAPTATION.
                    if (!adce.isEnabled())
                        return ETransceiverEqualizationMode.MANUAL;
                    if (adce.isContinuousMode())
                        return ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION;
                    else
                        return ETransceiverEqualizationMode.ONE_TIME_ADAPTATION;
                }
            });
            // Cached after each successful read and used as the old value by the ADCE start and
            // disable methods.
            adceEnabled = sync.getInfo();
            return adceEnabled;
        }
    }

    @Override
    public void disableAdce() throws Exception {
        if (adce == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            ETransceiverEqualizationMode prev = adceEnabled;
            // MANUAL matches what getEqualizationMode reports for a disabled ADCE.
            adceEnabled = ETransceiverEqualizationMode.MANUAL;
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    adce.setLogicalChannelAddress(channelNumber);
                    // Disables adaptation on the channel addressed just before, inside one task.
                    adce.disable();
                    return true;
                }
            });
            sync.getInfo();
            // The old value is an equalization mode and the new one is Boolean false. They never
            // compare equal, so this event always fires.
            pcs.firePropertyChange("adceEnabled", prev , false);
        }
    }

    @Override
    public boolean isAdceRunning() throws Exception {
        if (adce == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    adce.setLogicalChannelAddress(channelNumber);
                    return adce.isRunning();
                }
            });
            // Cached after a successful read.
            adceRunning = sync.getInfo();
            return adceRunning;
        }
    }

    @Override
    public void startAdceContinuousMode() throws Exception {
        if (adce == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            ETransceiverEqualizationMode prev = adceEnabled;
            // Set to the mode this start selects before the write; a failed write leaves it
            // changed with no event.
            adceEnabled = ETransceiverEqualizationMode.CONTINUOUS_ADAPTATION;
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    adce.setLogicalChannelAddress(channelNumber);
                    adce.startContinuousMode();
                    return true;
                }
            });
            sync.getInfo();
            // No event when the cache already showed CONTINUOUS_ADAPTATION.
            pcs.firePropertyChange("adceEnabled", prev, adceEnabled);
        }
    }

    @Override
    public void startAdceOneTimeMode() throws Exception {
        if (adce == null || channelNumber < 0)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            ETransceiverEqualizationMode prev = adceEnabled;
            // Set before the write, as in startAdceContinuousMode.
            adceEnabled = ETransceiverEqualizationMode.ONE_TIME_ADAPTATION;
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    adce.setLogicalChannelAddress(channelNumber);
                    adce.startOneTimeMode();
                    return true;
                }
            });
            sync.getInfo();
            // No event when the cache already showed ONE_TIME_ADAPTATION.
            pcs.firePropertyChange("adceEnabled", prev, adceEnabled);
        }
    }

    @Override
    public boolean isAdceContinuousMode() throws Exception {
        if (adce == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Boolean getRequest() throws Exception {
                    adce.setLogicalChannelAddress(channelNumber);
                    return adce.isContinuousMode();
                }
            });
            // Cached after a successful read.
            adceContinuousMode = sync.getInfo();
            return adceContinuousMode;
        }
    }

    @Override
    public int getAdceValue() throws Exception {
        if (adce == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));
        else {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    adce.setLogicalChannelAddress(channelNumber);
                    // Read from the hardware on each call after the address is set.
                    return adce.getConvergedValue();
                }
            });
            adceValue = sync.getInfo();
            return adceValue;
        }
    }

    @Override
    public int compareTo(ITransceiverChannelRX receiver2) {
        //compare using:
        // 1)GXB
        // 2)logical channel number
        // 3)test signal checker

        int returnValue = 0;
        // Orders by GXB path and channel, then by reconfig name and logical channel, then by
        // checker name. A component that is absent or fails gives an empty key, which sorts before
        // any non-empty one. The has* calls may query hardware and clear cached lookups.
        ITransceiverChannelRX receiver1 = this;

        String s1 = "";
        try {
            // hasGXBCustom runs the lookup first, so getGXBCustom on the next line returns the
            // cached reference.
            if (receiver1.hasGXBCustom())
                s1 = receiver1.getGXBCustom().getNode().getPath() + " : " + receiver1.getGXBChannelNumber();
        } catch (Exception e) {
        }
        String s2 = "";
        try {
            if (receiver2.hasGXBCustom())
                s2 = receiver2.getGXBCustom().getNode().getPath() + " : " + receiver2.getGXBChannelNumber();
        } catch (Exception e) {
        }
        // Keys compare as text, so a key ending in ": 10" sorts before one ending in ": 9" when
        // the paths are the same.
        returnValue = s1.compareTo(s2);
        if (returnValue == 0) {
            s1 = "";
            try {
                if (receiver1.hasRXReconfig())
                    s1 = receiver1.getRXReconfig().getNode().getName() + " : " + receiver1.getLogicalChannelNumber();
            } catch (Exception e) {
            }
            s2 = "";
            try {
                if (receiver2.hasRXReconfig())
                    s2 = receiver2.getRXReconfig().getNode().getName() + " : " + receiver2.getLogicalChannelNumber();
            } catch (Exception e) {
            }
            returnValue = s1.compareTo(s2);
        }
        if (returnValue == 0) {
            s1 = "";
            try {
                if (receiver1.hasVerifier())
                    s1 = receiver1.getVerifier().getNode().getName();
            } catch (Exception e) {
            }
            s2 = "";
            try {
                if (receiver2.hasVerifier())
                    s2 = receiver2.getVerifier().getNode().getName();
            } catch (Exception e) {
            }
            returnValue = s1.compareTo(s2);
        }
        // 0 only when all three keys match, including when all of them are empty on both sides.
        return returnValue;
    }

    @Override
    public int getRxEqctrlMax() {
        int ret = -1;
        // Reports -1 instead of throwing when the reconfig or the address is missing or the read
        // fails.
        if (reconfigAnalog != null && channelNumber >= 0) {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    reconfigAnalog.setLogicChannelAddr(channelNumber);
                    return reconfigAnalog.getRxEqctrlMax();
                }
            });
            // A failed read becomes -1 instead of an exception.
            try {
                ret = sync.getInfo();
            } catch (Exception e) {
                ret = -1;
            }
        }
        return ret;
    }

    @Override
    public int getRxDCGainMax() {
        int ret = -1;
        // Same -1 convention as getRxEqctrlMax.
        if (reconfigAnalog != null && channelNumber >= 0) {
            SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
                @Override
                protected Integer getRequest() throws Exception {
                    reconfigAnalog.setLogicChannelAddr(channelNumber);
                    return reconfigAnalog.getRxDCGainMax();
                }
            });
            // A failed read becomes -1, as in getRxEqctrlMax.
            try {
                ret = sync.getInfo();
            } catch (Exception e) {
                ret = -1;
            }
        }
        return ret;
    }

    @Override
    public ReceiverDeviceFamily getReceiverDeviceFamily() {
        ReceiverDeviceFamily ret = null;
        // Without an analog reconfig the family is UNKNOWN rather than null. A null result means
        // the task failed, and setChannelType and getChannelType treat null as a service that is
        // not open.
        if (reconfigAnalog != null) {
            SyncInfoRequest<ReceiverDeviceFamily> sync = new SyncInfoRequest<ReceiverDeviceFamily>();
            ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
            SystemExecutor.addTaskIfNecessary(exec, new CallbackTask<ReceiverDeviceFamily>(TaskPriority.MUTATOR, sync) {
                @Override
                protected ReceiverDeviceFamily getRequest() throws Exception {
                    try {
                        // Both the DFE and the analog reconfig are addressed to this channel
                        // before the family is derived from this object.
                        if (dfe != null)
                            dfe.setLogicalChannelAddress(channelNumber);
                        // Set before the family is derived, inside the same task.
                        reconfigAnalog.setLogicChannelAddr(channelNumber);
                        return Utility.getDeviceFamily(TransceiverChannelRX.this);
                    } catch (Exception e) {
                        // Failures inside the task become a null result rather than an exception.
                        return null;
                    }
                }
            });
            try {
                ret = sync.getInfo();
            } catch (Exception e) {
                // A failure reported through getInfo also becomes null.
                ret = null;
            }
        } else
            ret = new ReceiverDeviceFamily(DeviceFamily.EDeviceFamily.UNKNOWN);
        return ret;
    }

    @Override
    public int checkStatus() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.checkStatus();
    }

    @Override
    public int fCnterGetMaxCnt() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.fCnterGetMaxCnt();
    }

    @Override
    public void fCnterSetMaxCnt(int max_cycle_cnt) throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            verifier.fCnterSetMaxCnt(max_cycle_cnt);
    }

    @Override
    public void fCnterStop() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            verifier.fCnterStop();
    }

    @Override
    public int fCnterGetRefCnt() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.fCnterGetRefCnt();
    }

    @Override
    public int fCnterGetDesCnt() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.fCnterGetDesCnt();
    }

    @Override
    public boolean isBypassEnabled() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.isBypassEnabled();
    }

    @Override
    public boolean isAvalonSelected() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.isAvalonSelected();
    }

    @Override
    public int isSinkReady() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.isSinkReady();
    }

    @Override
    public int isSourceValid() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.isSourceValid();
    }

    @Override
    public boolean isFreqCnterEnabled() throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.isFreqCnterEnabled();
    }

    @Override
    public void fCnterStart(int maxCycleCnt) throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            verifier.fCnterStart(maxCycleCnt);
    }

    @Override
    public double fCnterReportRatio(boolean forceStop) throws Exception {
        if (verifier == null)
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString("TransceiverChannelRX.CheckerNotAvailable"));
        else
            return verifier.fCnterReportRatio(forceStop);
    }

    @Override
    public double calculateRatio() throws Exception {
        // Starts the frequency counter with a maximum count of 10000, then reads the ratio without
        // forcing a stop.
        this.fCnterStart(10000);
        // With no checker resolved, fCnterStart already throws the checker-missing message, so no
        // ratio is read.
        return fCnterReportRatio(false);
    }

    @Override
    public FrequencyRatioManager getFrequencyRatioManager() {
        // Created on first use and then reused for this channel.
        if (frequencyRatioManager == null)
            frequencyRatioManager = new FrequencyRatioManager(this);
        return frequencyRatioManager;
    }

    @Override
    public void setChannelType(int channelType) throws Exception {
        // The family is queried from the hardware on every call; a null result means the query
        // failed.
        ReceiverDeviceFamily fam = getReceiverDeviceFamily();
        if (fam == null)
            throw new TCLCommand.UserMsgLogException("Service not open!");
        // The channel type applies only to the STRATIX_V family. The mode is stored per reconfig
        // path and logical channel, not on this object.
        if (!fam.getRbcFamily().equals(DeviceFamily.EDeviceFamily.STRATIX_V.toString()))
            throw new TCLCommand.UserMsgLogException("Channel type is not a valid attribute for this device");
        // getReconfig may run the lookup here and throws when no reconfig node exists.
        String path = this.getReconfig().getPath();
        // 1 selects GT; any other value selects TENG.
        EChannelDataPathMode mode = (channelType == 1)?(EChannelDataPathMode.GT):(EChannelDataPathMode.TENG);
        // Stored under the reconfig path and channelNumber, so every object for the same logical
        // channel on the same reconfig shares one mode. Passing 0 or 2 stores TENG.
        TransceiverChannelRegistrator.put(path, channelNumber, mode);
    }

    @Override
    public EChannelDataPathMode getChannelType() throws Exception {
        ReceiverDeviceFamily fam = getReceiverDeviceFamily();
        if (fam == null)
            throw new TCLCommand.UserMsgLogException("Service not open!");
        if (!fam.getRbcFamily().equals(DeviceFamily.EDeviceFamily.STRATIX_V.toString()))
            throw new TCLCommand.UserMsgLogException("Channel type is not a valid attribute for this device");
        String path = this.getReconfig().getPath();
        // Reads back the mode stored under the same path and logical channel by setChannelType.
        return TransceiverChannelRegistrator.getMode(path, channelNumber);
    }
}
