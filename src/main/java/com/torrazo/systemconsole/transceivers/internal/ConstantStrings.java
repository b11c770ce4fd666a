/*
 * Holds package-private string literals for module kind identifiers, interface names and their
 * prefixes or suffixes, parameter and assignment keys, path node names, device family labels and
 * configuration identifiers. The literal-valued fields are compile-time constants, so references
 * to them are inlined and do not trigger class initialization. Only the service name fields are
 * computed at run time, by asking AnnotationParser for the service name declared on each service
 * interface.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;

/**
 * Some well-known constant string literals that are used
 * to compare or construct paths.
 */
final class ConstantStrings {
	/**
	 * Comparisons against module kind identifiers are exact string matches, so case and
	 * underscores must stay as written.
	 */
	static final String MODULE_KIND_STR_DATA_GENERATOR = "altera_avalon_data_pattern_generator"; 	

	// Interface names for DataPatternGenerator
	static final String INTERFACE_NAME_DATA_GENERATOR_STREAMING = "pattern_out";
	static final String INTERFACE_NAME_DATA_GENERATOR_CONDUIT = "conduit_pattern_out";
	/**
	 * Same value as INTERFACE_NAME_DATA_CHECKER_SLAVE, so a slave interface name alone does not
	 * tell a generator from a checker; the module kind has to be checked as well.
	 */
	static final String INTERFACE_NAME_DATA_GENERATOR_SLAVE = "csr_slave";

	static final String MODULE_KIND_STR_DATA_CHECKER = "altera_avalon_data_pattern_checker"; 	

	// Interface names for DataPatternChecker
	static final String INTERFACE_NAME_DATA_CHECKER_STREAMING = "pattern_in";
	static final String INTERFACE_NAME_DATA_CHECKER_CONDUIT = "conduit_pattern_in";
	static final String INTERFACE_NAME_DATA_CHECKER_SLAVE = "csr_slave";
	
	// Assignment constants for finding JTAG master
	static final String ASSIGNMENT_KEY_PROVIDES_SERVICES = "debug.providesServices";
	/**
	 * Equal in value to INTERFACE_NAME_JTAG_MASTER but kept separate: this one is matched against
	 * the value of the debug.providesServices assignment, the other against an interface name.
	 */
	static final String ASSIGNMENT_VALUE_SERVICE_MASTER = "master";
	static final String INTERFACE_NAME_JTAG_MASTER = "master";
	
	// Reconfig SV
	static final String MODULE_KIND_STR_RECONFIG_SV = "alt_xcvr_reconfig";
	static final String INTERFACE_NAME_RECONFIG_SV_POSTFIX = "reconfig_to_xcvr";
	static final String INTERFACE_NAME_RECONFIG_SV_SLAVE = "reconfig_mgmt";	
	
	// GXBs
	static final String MODULE_KIND_STR_GXB = "altera_xcvr_custom_phy";
	static final String MODULE_KIND_STR_GXB_LL = "altera_xcvr_low_latency_phy";

	/**
	 * The two native kinds appear twice, once with a longer leading prefix and once without; each
	 * spelling is its own constant, so a match on one does not cover the other.
	 */
	static final String MODULE_KIND_STR_ALTERA_GXB_NATIVE_SV = "altera_xcvr_native_sv";
	static final String MODULE_KIND_STR_ALTERA_GXB_NATIVE_AVGZ = "altera_xcvr_native_avgz";
	static final String MODULE_KIND_STR_GXB_NATIVE = "xcvr_native_sv";
	static final String MODULE_KIND_STR_GXB_NATIVE_AVGZ = "xcvr_native_avgz";
	/**
	 * Named as prefixes rather than complete interface names, so a full equality test against them
	 * would match only an interface with exactly this text.
	 */
	static final String INTERFACE_NAME_GXB_TX_STREAMING_PREFIX = "tx_parallel_data";
	static final String INTERFACE_NAME_GXB_RX_STREAMING_PREFIX = "rx_parallel_data";
	/**
	 * Starts with an underscore so it can be appended straight to a base name:
	 * PATH_NODE_NAME_RECONFIG followed by this suffix spells the same text as
	 * INTERFACE_NAME_RECONFIG_SV_POSTFIX.
	 */
	static final String INTERFACE_NAME_GXB_RECONFIG_POSTFIX = "_to_xcvr";
	static final String INTERFACE_NAME_GXB_SLAVE = "phy_mgmt";
	
	// Reconfig Analog, EyeViewer, DFE
	static final String MODULE_KIND_STR_RECONFIG_ANALOG = "alt_xcvr_reconfig_analog";
	static final String MODULE_KIND_STR_RECONFIG_EYE_VIEWER = "alt_xcvr_reconfig_eyemon";
	static final String MODULE_KIND_STR_RECONFIG_DFE = "alt_xcvr_reconfig_dfe";
	static final String MODULE_KIND_STR_RECONFIG_ADCE = "alt_xcvr_reconfig_aeq";
	static final String MODULE_KIND_STR_RECONFIG_MIF_WRITER = "alt_xcvr_reconfig_mifwriter";

	// Parameter class names
	static final String PARAMETER_CLASS_PARAM_CHECKER_PATH = "checker_path";
	static final String PARAMETER_CLASS_PARAM_GENERATOR_PATH = "generator_path";
	static final String PARAMETER_CLASS_PARAM_CUSTOM_GXB_PATH = "custom_gxb_path";
	static final String PARAMETER_CLASS_PARAM_RECONFIG_PATH = "reconfig_path";	
	static final String PARAMETER_CLASS_PARAM_LOGICAL_CHANNEL_ADDRESS = "logical_channel_address";
	static final String PARAMETER_CLASS_PARAM_GXB_CHANNEL_ADDRESS = "gxb_channel_address";
	static final String PARAMETER_CLASS_PARAM_GXB_DATA_PATH_TYPE = "gui_data_path_type";
	static final String PARAMETER_CLASS_PARAM_TX_CHANNEL_PATH = "tx_path";
	static final String PARAMETER_CLASS_PARAM_RX_CHANNEL_PATH = "rx_path";
	static final String PARAMETER_CLASS_PARAM_BYPASS_ENABLED = "BYPASS_ENABLED";
	
	
	// Parameter strings
	static final String PARAMETER_MODULE_PARAM_DEVICE_FAMILY = "deviceFamily";
	static final String PARAMETER_MODULE_PARAM_GXB_DATA_RATE = "data_rate";
	static final String PARAMETER_MODULE_PARAM_GXB_CHANNELS = "channels";
	static final String PARAMETER_MODULE_PARAM_GXB_DATA_LANE_SIZE = "lanes";
	static final String PARAMETER_MODULE_PARAM_GXB_TX_OCT = "tx_termination";
	static final String PARAMETER_MODULE_PARAM_GXB_RX_OCT = "rx_termination";
	static final String PARAMETER_MODULE_PARAM_GXB_PLL_REFCLK_FREQ = "pll_refclk_freq";
	/**
	 * Upper-case value, unlike the other module parameters; the exact spelling has to be kept for
	 * lookups.
	 */
	static final String PARAMETER_MODULE_PARAM_GXB_MANAGEMENT_CLOCK_RATE = "AUTO_PHY_MGMT_CLK_CLOCK_RATE";
	static final String PARAMETER_MODULE_PARAM_GXB_SERIALIZATION_FACTOR = "serialization_factor";
	static final String PARAMETER_MODULE_PARAM_GXB_SERIALIZATION_BASE_FACTOR = "ser_base_factor";
	static final String PARAMETER_MODULE_PARAM_GXB_SERIALIZATION_WORDS = "ser_words";
	
	// Path names for reconfig interfaces
	static final String PATH_NODE_NAME_RECONFIG = "reconfig";
	static final String PATH_NODE_NAME_RECONFIG_ANALOG = "analog";
	/**
	 * Path node names differ from the module kinds they relate to: the eye viewer node is eyeQ in
	 * mixed case rather than eyemon, and the ADCE node uses aeq like its module kind.
	 */
	static final String PATH_NODE_NAME_RECONFIG_EYE_VIEWER = "eyeQ";
	static final String PATH_NODE_NAME_RECONFIG_DFE = "dfe";
	static final String PATH_NODE_NAME_RECONFIG_ADCE = "aeq";
	static final String PATH_NODE_NAME_RECONFIG_MIFWRITER = "mifwriter";
	
	
	// Service names
	static final String SERVICE_NAME_GENERATOR = AnnotationParser.getServiceName(IDataPatternGenerator.class);
	static final String SERVICE_NAME_CHECKER = AnnotationParser.getServiceName(IDataPatternChecker.class);
	static final String SERVICE_NAME_GXB_CUSTOM = AnnotationParser.getServiceName(ITransceiverGXBCustom.class);
	static final String SERVICE_NAME_RECONFIG_ANALOG = AnnotationParser.getServiceName(ITransceiverReconfigAnalog.class);
	static final String SERVICE_NAME_RECONFIG_EYE_VIEWER = AnnotationParser.getServiceName(ITransceiverReconfigEyeViewer.class);
	static final String SERVICE_NAME_RECONFIG_DFE = AnnotationParser.getServiceName(ITransceiverReconfigDFE.class);
	static final String SERVICE_NAME_CHANNEL_RX = AnnotationParser.getServiceName(ITransceiverChannelRX.class);
	static final String SERVICE_NAME_CHANNEL_TX = AnnotationParser.getServiceName(ITransceiverChannelTX.class);
	static final String SERVICE_NAME_LINK = AnnotationParser.getServiceName(ITransceiverDebugLink.class);
	
	
	// Device family names
	static final String RBC_DEVICE_FAMILY_STRATIXIV = "Stratix IV";
	static final String RBC_DEVICE_FAMILY_STRATIXV = "Stratix V";
	static final String RBC_DEVICE_FAMILY_STRATIXV_GT = "Stratix V GT";
	static final String RBC_DEVICE_FAMILY_ARRIAIIGX = "Arria II GX";
	static final String RBC_DEVICE_FAMILY_ARRIAIIGZ = "Arria II GZ";
	static final String RBC_DEVICE_FAMILY_ARRIAV = "Arria V";
	static final String RBC_DEVICE_FAMILY_ARRIAVGZ = "Arria V GZ";
	static final String RBC_DEVICE_FAMILY_CYCLONEV = "Cyclone V";
	
	/**
	 * Configuration identifiers, distinct from the family labels above; each ends in _HSSI_CONFIG.
	 */
	static final String RBC_TGX_CONFIGURATION = "TGX_HSSI_CONFIG";
	static final String RBC_STRATIXV_CONFIGURATION = "STRATIXV_HSSI_CONFIG";
	static final String RBC_ARRIAV_CONFIGURATION = "ARRIAV_HSSI_CONFIG";
	
	/**
	 * A non-null marker meaning no path is selected; test for it with equals, since it is a real
	 * string and not null or empty.
	 */
	static final String EMPTY_PATH_SELECTION = "<None>";
	

}
