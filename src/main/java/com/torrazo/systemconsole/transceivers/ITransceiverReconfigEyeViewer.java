/*
 * Declares the eye-viewer service for one transceiver channel. A logical channel address picks the
 * channel. Phase step, vertical step with its polarity, and an optional 1D-eye mode then set the
 * sampling point. The has_* queries report which of these features the hardware has. The interface
 * joins the write-lock and channel-service contracts and also extends the BER checker interface,
 * which the service annotation lists as a secondary interface.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.transceivers.internal.EEyeQOperatingMode;

/**
 * Listing ITransceiverReconfigBERChecker as a secondary interface matches the extends clause
 * below, so every implementation of this service also implements the BER checker methods.
 */
@ISystemPlugin.Service(name = ITransceiverReconfigEyeViewer.SERVICE_NAME, secondaryInterfaces = { ITransceiverReconfigBERChecker.class })
public interface ITransceiverReconfigEyeViewer extends ITransceiverSimpleWriteLock, IChannelService, ITransceiverReconfigBERChecker {
	String SERVICE_NAME = "alt_xcvr_reconfig_eye_viewer";

	/**
	 * Sets the logical channel address
	 * 
	 * @param address
	 *            logical channel address
	 * @throws Exception
	 */
    @ISystemPlugin.Command(name = "set_logical_channel_address", paramNames = { "address" }, help = "EYEV_SET_LOGICAL_CHANNEL_ADDR", exampleUsage = "EYEV_EXAMPLE")
	public void setLogicChannelAddr(int address) throws Exception;

    @ISystemPlugin.Command(name = "get_logical_channel_address", help = "EYEV_GET_LOGICAL_CHANNEL_ADDR", exampleUsage = "EYEV_EXAMPLE")
	public int getLogicChannelAddr() throws Exception;

	// Unlike the boolean setter below, the enabled state reads back as an EEyeQOperatingMode.
	// Neither this getter nor the two setEnabled overloads carries a Command annotation.
	public EEyeQOperatingMode getEnabled() throws Exception;

	public void setEnabled(EEyeQOperatingMode mode) throws Exception;

	public void setEnabled(boolean enable) throws Exception;

    @ISystemPlugin.Command(name = "get_phase_step", help = "EYEV_GET_PHASE_STEP", exampleUsage = "EYEV_EXAMPLE")
	int getPhaseStep() throws Exception;

    @ISystemPlugin.Command(name = "set_phase_step", help = "EYEV_SET_PHASE_STEP", paramNames = { "phase step" }, exampleUsage = "EYEV_EXAMPLE")
	public void setPhaseStep(int phase) throws Exception;

    // has_1deye, has_vertical_step and has_ber_checker each return whether a feature is present,
    // so a caller can check before using the matching getters and setters.
    @ISystemPlugin.Command(name = "has_1deye", help = "EYEV_HAS_1DEYE")
	boolean has1DEye() throws Exception;

    @ISystemPlugin.Command(name = "set_1deye_mode", help="EYEV_SET_1DEYE_MODE", paramNames={"enabled"})
	void set1DEyeMode(boolean en) throws Exception;

    @ISystemPlugin.Command(name = "get_1deye_mode", help="EYEV_GET_1DEYE_MODE")
	boolean get1DEyeMode() throws Exception;

    @ISystemPlugin.Command(name = "get_vertical_step", help = "EYEV_GET_VERTICAL_STEP", exampleUsage = "EYEV_EXAMPLE")
	int getVerticalStep() throws Exception;

    @ISystemPlugin.Command(name = "get_vertical_polarity", help = "EYEV_GET_VERTICAL_POLARITY", exampleUsage = "EYEV_EXAMPLE")
	boolean getVerticalPolarity() throws Exception;

    @ISystemPlugin.Command(name = "set_vertical_step", help = "EYEV_SET_VERTICAL_STEP", paramNames = { "vertical step" }, exampleUsage = "EYEV_EXAMPLE")
	public void setVerticalStep(int vertStep) throws Exception;

    // The boolean is passed as isDown, and getVerticalPolarity returns the same flag.
    @ISystemPlugin.Command(name = "set_vertical_polarity", help = "EYEV_SET_VERTICAL_POLARITY", paramNames = { "vertical polarity" }, exampleUsage = "EYEV_EXAMPLE")
	public void setVerticalPolarity(boolean isDown) throws Exception;

    @ISystemPlugin.Command(name = "has_vertical_step", help = "EYEV_HAS_VERTICAL_STEP", exampleUsage = "EYEV_EXAMPLE")
	boolean hasVerticalStep() throws Exception;

    @ISystemPlugin.Command(name = "has_ber_checker")
	boolean hasBERChecker() throws Exception;

	// isRestricted carries no Command annotation, like the enabled-state methods above.
	boolean isRestricted();
}
