package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;

/**
 * Exposed to the console as the alt_xcvr_reconfig_dfe service. The set and get methods below take
 * and return plain ints, not enum values.
 */
@ISystemPlugin.Service(name = ITransceiverReconfigDFE.SERVICE_NAME)
public interface ITransceiverReconfigDFE extends ITransceiverSimpleWriteLock, IChannelService {
	String SERVICE_NAME = "alt_xcvr_reconfig_dfe";

	/**
	 * Mode values 0, 1 and 2 must stay equal to the integers documented for set_adaptive_mode and
	 * get_adaptive_mode.
	 */
	public enum EDFERunMode {
		MANUAL(0), CONTINUOUS_ADAPTATION(1), TRIGGERED_ADAPTATION(2);

		private int val;

		EDFERunMode(int val) {
			this.val = val;
		}

		public int getModeVal() {
			return val;
		}

		/**
		 * Same result as getModeVal(). A null mode throws NullPointerException.
		 */
		public static int modeToInt(EDFERunMode mode) {
			return mode.val;
		}

		/***
		 * Returns null if integer is not in the enum.
		 */
		public static EDFERunMode intToMode(int v) {
			// Linear scan over all constants. Each val is unique, so at most one constant can
			// match.
			for (EDFERunMode mode : EDFERunMode.values()) {
				if (mode.val == v)
					return mode;
			}
			// Any integer other than 0, 1 or 2 ends here, so callers must check for null before
			// using the result.
			return null;
		}
	}

	/**
	 * initializes the channel address.
	 * 
	 * @param address
	 *            logical channel address
	 * @throws Exception
	 */
	@ISystemPlugin.Command(name = "set_logical_channel_address", paramNames = { "address" }, help = "DFE_SET_LOGICAL_CHANNEL_ADDR", exampleUsage = "DFE_EXAMPLE")
	public void setLogicalChannelAddress(int address) throws Exception;

	/**
	 * \brief Returns the logical channel address associated with this DFE
	 * controler
	 * 
	 */
	@ISystemPlugin.Command(name = "get_logical_channel_address", help = "DFE_GET_LOGICAL_CHANNEL_ADDR", exampleUsage = "DFE_EXAMPLE")
	public int getLogicalChannelAddress() throws Exception;

	@ISystemPlugin.Command(name = "is_enabled", help = "DFE_GET_ENABLED", exampleUsage = "DFE_EXAMPLE")
	boolean isEnabled() throws Exception;

	@ISystemPlugin.Command(name = "set_enabled", help = "DFE_SET_ENABLED", paramNames = { "enabled" }, exampleUsage = "DFE_EXAMPLE")
	void setEnabled(boolean enable) throws Exception;

	/**
	 * Returns the value of the given DFE tap.
	 */
	@ISystemPlugin.Command(name = "get_tap_value", help = "DFE_GET_TAP_VALUE", exampleUsage = "DFE_EXAMPLE")
	public int getTapValue(int tap) throws Exception;

	/**
	 * Sets the value of the given DFE tap.
	 */
	@ISystemPlugin.Command(name = "set_tap_value", help = "DFE_SET_TAP_VALUE", exampleUsage = "DFE_EXAMPLE")
	void setTapValue(int tap, int value) throws Exception;

	/**
	 * Returns the number of taps.
	 */
	@ISystemPlugin.Command(name = "get_max_taps", help = "DFE_GET_MAX_TAPS", exampleUsage = "DFE_EXAMPLE")
	int getMaxTaps();

	/**
	 * Sets adaptive mode. Specify one of 0 (manual), 1 (continuous adaptation),
	 * 2 (triggered adaptation)
	 */
	@ISystemPlugin.Command(name = "set_adaptive_mode", help = "DFE_SET_ADAPTIVE_MODE", paramNames = { "mode" }, exampleUsage = "DFE_EXAMPLE")
	void setAdaptiveMode(int mode) throws Exception;

	/**
	 * Returns adaptive mode. 0 = manual. 1 = continuous adaptation. 2 =
	 * triggered adaptation.
	 */
	@ISystemPlugin.Command(name = "get_adaptive_mode", help = "DFE_GET_ADAPTIVE_MODE", exampleUsage = "DFE_EXAMPLE")
	public int getAdaptiveMode() throws Exception;

	/**
	 * Checks the adaptive state machine to see if it exists. 
	 * Returns 0 if adaptive state machine does not exist
	 * otherwise returns 1
	 */
	 @ISystemPlugin.Command(name = "has_adaptive_mode", help = "DFE_HAS_ADAPTIVE_MODE", exampleUsage = "DFE_EXAMPLE")
	 public int hasAdaptiveMode() throws Exception;

	@ISystemPlugin.Command(name = "set_reference_level", help = "DFE_SET_REFERENCE_LEVEL", paramNames = { "value" }, exampleUsage = "DFE_EXAMPLE")
	void setReferenceLevel(int value) throws Exception;

	@ISystemPlugin.Command(name = "get_reference_level", help = "DFE_GET_REFERENCE_LEVEL", exampleUsage = "DFE_EXAMPLE")
	public int getReferenceLevel() throws Exception;

	/**
	 * Unlike the other commands, set_direct and get_direct give no help key. They address a
	 * register by processor ID, module ID and register number.
	 */
	@ISystemPlugin.Command(name = "set_direct")
	void setRegister(int procID, int moduleID, int register, int value) throws Exception;

	@ISystemPlugin.Command(name = "get_direct")
	int getRegister(int procID, int moduleID, int register) throws Exception;

	/**
	 * These two queries carry no Command annotation, so no console command name is declared for
	 * them.
	 */
	boolean isRestricted();

	boolean channelHasDfe();
}
