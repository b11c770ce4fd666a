package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Observers receive one notification for each interval change that actually alters a value.
 * Setting a value equal to the current one sends nothing.
 */
public class AutoSweepControllerPMAAnalog extends Observable implements ITransceiverPMAAnalogSweep {
    private ReceiverDeviceFamily receiverFamily;
    private TransmitterDeviceFamily transmitterFamily;

    /**
     * volatile covers only the map reference, not the entries inside the HashMap. hasData reads
     * whichever map the field currently points to.
     */
    private volatile Map<ITransceiverTestCase, TestRunResults> testCases = new HashMap<>();
    /**
     * Every sampling interval starts at 1. The setters store any int exactly as given, including 0
     * or a negative value.
     */
    int vodCtrlInterval = 1;
    int preEmphPreTapInterval = 1;
    int preEmph1stPostTapInterval = 1;
    int preEmph2ndPostTapInterval = 1;

    int dcGainInterval = 1;
    /**
     * This is the mode passed to createInitialTestCase, so changing the default changes the first
     * case of every sweep.
     */
    ETransceiverEqualizationMode equalizationMode = ETransceiverEqualizationMode.MANUAL;
    int eqCtrlInterval = 1;

    int dfe1stTapInterval = 1;
    int dfe2ndTapInterval = 1;
    int dfe3rdTapInterval = 1;
    int dfe4thTapInterval = 1;
    int dfe5thTapInterval = 1;

    /**
     * This is the pattern that createInitialTestCase puts into the first case of the sweep.
     */
    DataPattern.EDataPattern dataPattern = DataPattern.EDataPattern.PRBS7;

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
     * Every interval setter raises this when its value actually changes. Any cached combination
     * total should be treated as out of date while it is set.
     */
    private boolean totalNeedsRecalculation;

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
