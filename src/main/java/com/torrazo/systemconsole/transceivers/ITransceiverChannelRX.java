/*
 * Declares the Java contract for a receive-side transceiver channel, which bundles pattern
 * checking, analog RX reconfiguration, device-family lookup and frequency-ratio lookup from its
 * four parent interfaces. Methods marked @Command are exposed as named console commands with help
 * and example keys; unannotated methods are reachable only from Java. Features come in has/get or
 * has/control groups (verifier, RX reconfig, eye viewer, DFE, ADCE, word aligner, BER checker): a
 * has* query reports the feature, and the matching methods act on it. Every method except
 * compareTo and addPropertyChangeListener declares Exception.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.ISystemPlugin.Service;
import com.torrazo.systemconsole.transceivers.internal.EChannelDataPathMode;
import com.torrazo.systemconsole.transceivers.internal.ETransceiverEqualizationMode;
import com.torrazo.systemconsole.transceivers.internal.IFrequencyRatioProvider;
import com.torrazo.systemconsole.transceivers.internal.TransceiverChannelRX;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;

/**
 * Registers the interface under the service name transceiver_channel_rx, so every implementation
 * must also supply the methods of all four extended interfaces.
 */
@Service(name = "transceiver_channel_rx")
public interface ITransceiverChannelRX extends
        IDataPatternChecker,
        ITransceiverReconfigAnalogRX,
        ITransceiverReceiverDeviceFamilyProvider,
        IFrequencyRatioProvider {

    /**
     * get_name and set_name are the same command names used by the TX channel and debug link
     * services.
     */
    @Command(name = "get_name")
    String getName() throws Exception;

    @Command(name = "set_name")
    void setName(String name) throws Exception;

    boolean hasVerifier() throws Exception;

    /**
     * Returns an IDataPatternChecker reference separate from this object, even though this
     * interface itself extends IDataPatternChecker.
     */
    IDataPatternChecker getVerifier() throws Exception;

    boolean hasRXReconfig() throws Exception;

    /**
     * Return type is the general ITransceiverReconfigAnalog, not the ITransceiverReconfigAnalogRX
     * type that this interface extends.
     */
    ITransceiverReconfigAnalog getRXReconfig() throws Exception;

    /**
     * Eye viewer commands use the eyeq prefix in their command names, while the Java methods say
     * EyeViewer.
     */
    @Command(name = "has_eyeq", help = "EYEV_HAS", exampleUsage = "EYEV_EXAMPLE")
    boolean hasEyeViewer() throws Exception;

    /**
     * Vertical and 1D support are queried separately from has_eyeq, so a channel can report one
     * capability without the others.
     */
    @Command(name = "has_eyeq_vertical", help = "EYEV_HAS_VERTICAL", exampleUsage = "EYEV_EXAMPLE")
    boolean hasEyeViewerVertical() throws Exception;

    @Command(name = "has_eyeq_1d", help = "EYEV_HAS_1D")
    boolean hasEyeViewer1D() throws Exception;

    /**
     * Gives paramNames as an array with one entry, while the eyeq setters below pass a single
     * string.
     */
    @Command(name = "set_1deye_mode", help = "EYEV_SET_1DEYE_MODE", paramNames = { "enabled" })
    void set1DEyeMode(boolean enabled) throws Exception;

    @Command(name = "get_1deye_mode", help = "EYEV_GET_1DEYE_MODE")
    boolean get1DEyeMode() throws Exception;

    /**
     * Has no command, so Java callers get the ITransceiverReconfigEyeViewer object directly
     * instead of going through the eyeq commands.
     */
    ITransceiverReconfigEyeViewer getEyeViewer() throws Exception;

    @Command(name = "has_dfe", help = "DFE_HAS", exampleUsage = "DFE_EXAMPLE")
    boolean hasDfe() throws Exception;

    /**
     * Returns int, unlike hasDfe's boolean, so the answer can be more than a yes or no.
     */
    @Command(name = "has_dfe_adaptive", help = "DFE_HAS_ADAPT", exampleUsage = "DFE_EXAMPLE")
    int hasDfeAdaptive() throws Exception;

    ITransceiverReconfigDFE getDfe() throws Exception;

    @Command(name = "has_adce", help = "ADCE_HAS", exampleUsage = "ADCE_EXAMPLE")
    boolean hasAdce() throws Exception;

    ITransceiverReconfigADCE getAdce() throws Exception;

    boolean hasGXBCustom() throws Exception;

    /**
     * Returns the general ISystemNode type, unlike getRXReconfig's typed analog interface;
     * hasReconfig below is its presence check.
     */
    ISystemNode getReconfig() throws Exception;

    boolean hasReconfig() throws Exception;

    @Override
    ITransceiverGXBCustom getGXBCustom() throws Exception;

    /**
     * Two separate int numberings identify the channel: this GXB number and the logical number
     * below.
     */
    int getGXBChannelNumber() throws Exception;

    int getLogicalChannelNumber() throws Exception;

    /**
     * Bit and error totals are long, and neither method has a command.
     */
    long getBitCount() throws Exception;

    long getErrorCount() throws Exception;

    @Command(name = "is_eyeq_enabled", help = "EYEV_GET_ENABLED", exampleUsage = "EYEV_EXAMPLE")
    boolean getEyeViewerEnabled() throws Exception;

    @Command(name = "get_eyeq_phase_step", help = "EYEV_GET_PHASE_STEP", exampleUsage = "EYEV_EXAMPLE")
    int getPhaseStep() throws Exception;

    @Command(name = "get_eyeq_vertical_step", help = "EYEV_GET_VERTICAL_STEP", exampleUsage = "EYEV_EXAMPLE")
    int getVerticalStep() throws Exception;

    @Command(name = "get_eyeq_vertical_polarity", help = "EYEV_GET_VERTICAL_POLARITY", exampleUsage = "EYEV_EXAMPLE")
    boolean getVerticalPolarity() throws Exception;

    /**
     * paramNames here is one string, as in the other eyeq setters.
     */
    @Command(name = "set_eyeq_enabled", help = "EYEV_SET_ENABLED", paramNames = "enabled", exampleUsage = "EYEV_EXAMPLE")
    void setEyeViewerEnabled(boolean enabled) throws Exception;

    @Command(name = "set_eyeq_phase_step", help = "EYEV_SET_PHASE_STEP", paramNames = "phase step", exampleUsage = "EYEV_EXAMPLE")
    void setPhaseStep(int phaseStep) throws Exception;

    @Command(name = "set_eyeq_vertical_polarity", help = "EYEV_SET_VERTICAL_POLARITY", paramNames = "vertical polarity", exampleUsage = "EYEV_EXAMPLE")
    void setVerticalPolarity(boolean verticalPolarity) throws Exception;

    @Command(name = "set_eyeq_vertical_step", help = "EYEV_SET_VERTICAL_STEP", paramNames = "vertical step", exampleUsage = "EYEV_EXAMPLE")
    void setVerticalStep(int verticalStep) throws Exception;

    @Command(name = "is_dfe_enabled", help = "DFE_GET_ENABLED", exampleUsage = "DFE_EXAMPLE")
    boolean getDfeEnabled() throws Exception;

    /**
     * Despite the is_ name, this returns an int, the same type as the mode passed to
     * set_dfe_adaptive.
     */
    @Command(name = "is_dfe_adaptive", help = "DFE_GET_ADAPTIVE", exampleUsage = "DFE_EXAMPLE")
    int getDfeAdaptive() throws Exception;

    /**
     * Takes the same tap position argument as setDfeTapValue.
     */
    @Command(name = "get_dfe_tap_value", help = "DFE_GET_TAP_VALUE", paramNames = "tap position", exampleUsage = "DFE_EXAMPLE")
    int getDfeTapValue(int tapPosition) throws Exception;

    @Command(name = "set_dfe_enabled", help = "DFE_SET_ENABLED", paramNames = "enabled", exampleUsage = "DFE_EXAMPLE")
    void setDfeEnabled(boolean enabled) throws Exception;

    /**
     * The int mode is the same type that is_dfe_adaptive returns, so a value read there can be
     * written back here.
     */
    @Command(name = "set_dfe_adaptive", help = "DFE_SET_ADAPTIVE", paramNames = "mode", exampleUsage = "DFE_EXAMPLE")
    void setDfeAdaptiveMode(int mode) throws Exception;

    /**
     * paramNames is one string naming both arguments in order: tap position, then tap value.
     */
    @Command(name = "set_dfe_tap_value", help = "DFE_SET_TAP_VALUE", paramNames = "tap position, tap value", exampleUsage = "DFE_EXAMPLE")
    void setDfeTapValue(int tapPosition, int tapValue) throws Exception;

    @Command(name = "is_adce_enabled", help = "ADCE_IS_ENABLED", exampleUsage = "ADCE_EXAMPLE")
    boolean isAdceEnabled() throws Exception;

    /**
     * Has no command. It reports the mode as one ETransceiverEqualizationMode instead of the
     * separate ADCE booleans.
     */
    ETransceiverEqualizationMode getEqualizationMode() throws Exception;

    /**
     * These ADCE commands take adce_ names on the channel, while ITransceiverReconfigADCE
     * registers its own is_running, disable and start_one_time commands.
     */
    @Command(name = "is_adce_running", help = "ADCE_IS_RUNNING", exampleUsage = "ADCE_EXAMPLE")
    boolean isAdceRunning() throws Exception;

    @Command(name = "disable_adce", help = "ADCE_DISABLE", exampleUsage = "ADCE_EXAMPLE")
    void disableAdce() throws Exception;

    @Command(name = "is_adce_continuous", help = "ADCE_IS_CONTINUOUS", exampleUsage = "ADCE_EXAMPLE")
    boolean isAdceContinuousMode() throws Exception;

    /**
     * ITransceiverReconfigADCE declares startContinuousMode and isContinuousMode without commands,
     * so start_adce_continuous and is_adce_continuous are the only commands for continuous mode in
     * these files.
     */
    @Command(name = "start_adce_continuous", help = "ADCE_START_CONTINUOUS", exampleUsage = "ADCE_EXAMPLE")
    void startAdceContinuousMode() throws Exception;

    @Command(name = "start_adce_one_time", help = "ADCE_START_ONE_TIME", exampleUsage = "ADCE_EXAMPLE")
    void startAdceOneTimeMode() throws Exception;

    /**
     * On the ADCE service the matching command is get_converged_value.
     */
    @Command(name = "get_adce_value", help = "ADCE_GET_VALUE", exampleUsage = "ADCE_EXAMPLE")
    int getAdceValue() throws Exception;

    /**
     * Uses the XCVR_CUSTOM help keys, which group it with the word aligner and lock queries below.
     */
    @Command(name = "reset", help = "XCVR_CUSTOM_RESET", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    void reset() throws Exception;

    boolean hasWordAligner() throws Exception;

    @Command(name = "is_word_aligner_enabled", help = "XCVR_CUSTOM_IS_WORD_ALIGNER_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean getWordAlignEnabled() throws Exception;

    /**
     * Reuses the help key of is_word_aligner_enabled instead of a setter key of its own.
     */
    @Command(name = "set_word_aligner_enabled", paramNames = { "enabled" }, help = "XCVR_CUSTOM_IS_WORD_ALIGNER_ENABLED", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    void setWordAlignEnabled(boolean enabled) throws Exception;

    /**
     * The snake-case Java name matches the command name. is_rx_locked_to_data and is_tx_pll_locked
     * follow the same form here and in ITransceiverGXBCustom.
     */
    @Command(name = "is_rx_locked_to_ref", help = "XCVR_CUSTOM_IS_RX_LOCKED_TO_REF", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean is_rx_locked_to_ref() throws Exception;

    /**
     * Management and data clock queries have no command and are reachable only from Java.
     */
    boolean gxbHasManagement() throws Exception;

    @Command(name = "is_rx_locked_to_data", help = "XCVR_CUSTOM_IS_RX_LOCKED_TO_DATA", exampleUsage = "XCVR_CUSTOM_EXAMPLE")
    boolean is_rx_locked_to_data() throws Exception;

    boolean isDataClockRunning() throws Exception;

    /**
     * Typed to ITransceiverChannelRX, not Object, so it orders RX channels only against each
     * other.
     */
    int compareTo(ITransceiverChannelRX other);

    /**
     * No matching remove method is declared here, and this method declares no exception.
     */
    void addPropertyChangeListener(PropertyChangeListener handler);

    boolean isStopped() throws Exception;

    /**
     * The rate comes back as a String, while getRuntimeData returns its results as BigDecimal,
     * chosen by DataResultType.
     */
    String getBitErrorRate() throws Exception;

    /**
     * DataResultType is nested in the internal TransceiverChannelRX class, and the caller picks
     * with it which BigDecimal is returned.
     */
    BigDecimal getRuntimeData(TransceiverChannelRX.DataResultType type) throws Exception;

    /**
     * BER checker control has no commands here; ITransceiverReconfigBERChecker gives the same
     * operations ber_checker_ command names.
     */
    boolean hasBERChecker() throws Exception;

    boolean isBERCheckerEnabled() throws Exception;

    void setBERCheckerEnabled(boolean enabled) throws Exception;

    /**
     * Start, stop, state query and counter reset are separate calls, and none of them is exposed
     * as a command on the channel.
     */
    void startBERCounting() throws Exception;

    void stopBERCounting() throws Exception;

    boolean isBERCounting() throws Exception;

    void resetBERCounters() throws Exception;

    /**
     * Returns the data type nested in ITransceiverReconfigBERChecker, so BER results share one
     * type with that service.
     */
    ITransceiverReconfigBERChecker.ITransceiverBERCheckerData getBERData() throws Exception;

    /**
     * The setter takes a raw int, but the getter returns EChannelDataPathMode, so the two are not
     * the same type.
     */
    @Command(name = "set_channel_type", help = "SET_CHANNEL_TYPE")
    void setChannelType(int type) throws Exception;

    /**
     * Returns the enum, while setChannelType above takes a raw int.
     */
    @Command(name = "get_channel_type", help = "GET_CHANNEL_TYPE")
    EChannelDataPathMode getChannelType() throws Exception;
}
