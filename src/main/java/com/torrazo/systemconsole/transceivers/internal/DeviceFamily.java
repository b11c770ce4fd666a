/*
 * Wraps one device family and derives from it the reconfiguration group that chooses which analog
 * reconfig class getReconfig builds, which family name getRbcFamily reports, and which label
 * prefix and suffix to use. EDeviceFamily parses and prints display names, and ERbcConfiguration
 * groups families that share one configuration.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;

public class DeviceFamily {

	static protected String CSV_SEPARATOR_TEXT = ",";
	static protected String CSV_NEWLINE_TEXT = "\n";

	public static enum EDeviceFamily {
		STRATIX_IV {
			@Override
			public String toString() {
				return "Stratix IV";
			}
		},

		STRATIX_V {
			@Override
			public String toString() {
				return "Stratix V";
			}
		},

		STRATIX_V_GT {
			@Override
			public String toString() {
				return "Stratix V GT";
			}
		},

		ARRIA_II_GX {
			@Override
			public String toString() {
				return "Arria II GX";
			}
		},

		ARRIA_II_GZ {
			@Override
			public String toString() {
				return "Arria II GZ";
			}
		},

		ARRIA_V {
			@Override
			public String toString() {
				return "Arria V";
			}
		},

		ARRIA_V_GZ {
			@Override
			public String toString() {
				return "Arria V GZ";
			}
		},
		
		CYCLONE_V {
			@Override
			public String toString() {
				return "Cyclone V";
			}
		},

		UNKNOWN {
			@Override
			public String toString() {
				return "<html><i><font color=gray>&lt;&lt;Unknown&gt;&gt;</font></i></html>";
			}			
		},

		NONE {
			@Override
			public String toString() {
				return "<html><i><font color=gray>&lt;&lt;None&gt;&gt;</font></i></html>";
			}			
		};
		
		/**
		 * Matches the display name returned by toString, not the constant name. A non-null miss is
		 * passed to Utilities.logWarning, and null returns UNKNOWN with no warning.
		 */
		public static EDeviceFamily getDeviceFamily(String text) {
			if (text != null) {
				for (EDeviceFamily deviceFamily : EDeviceFamily.values()) {
					if (deviceFamily.toString().equals(text)) {
						return deviceFamily;
					}
				}
				Utilities.logWarning("Unknown device family: " + text);
			}
			
			return UNKNOWN;
		}
	}
	
	public static enum ERbcConfiguration {
		STRATIX_IV {
			@Override
			public String toString() {
				return "TGX_HSSI_CONFIG";
			}			
		},

		STRATIX_V {
			@Override
			public String toString() {
				return "STRATIXV_HSSI_CONFIG";
			}			
		},

		STRATIX_V_GT {
			@Override
			public String toString() {
				return "STRATIXV_HSSI_CONFIG";
			}			
		},

		ARRIA_V {
			@Override
			public String toString() {
				return "ARRIAV_HSSI_CONFIG";
			}			
		},
		
		NONE {
			@Override
			public String toString() {
				// NONE has no name: printing or concatenating it throws, so check hasRBC before
				// using the string.
				throw new RuntimeException("Invalid RBC configuration");
			}			
		};
	}
	
	private static ERbcConfiguration getRbcConfigurationForDevice(EDeviceFamily deviceFamily) {
		ERbcConfiguration rbc = null;
		
		switch (deviceFamily) {
		case STRATIX_IV:
		case ARRIA_II_GX:
		case ARRIA_II_GZ:
			rbc = ERbcConfiguration.STRATIX_IV;
			break;
			
		case STRATIX_V:
		case ARRIA_V_GZ:
			rbc = ERbcConfiguration.STRATIX_V;
			break;
		case STRATIX_V_GT:
			rbc = ERbcConfiguration.STRATIX_V_GT;
			break;

		case CYCLONE_V:
		case ARRIA_V:
			rbc = ERbcConfiguration.ARRIA_V;
			break;
			
		case UNKNOWN:
		case NONE:
			rbc = ERbcConfiguration.NONE;
			break;
			
		default:
			// Reached only if a family constant is added without a case here.
			throw new RuntimeException("Can't get RBC configuration for device: " + deviceFamily);
		}
		
		return rbc;
	}

	private final EDeviceFamily deviceFamily;
	private final ERbcConfiguration rbcConfiguration;

	DeviceFamily(EDeviceFamily deviceFamily) {
		// A null family becomes UNKNOWN, which maps to configuration NONE; hasDevice still returns
		// true for it.
		this.deviceFamily = (deviceFamily == null) ? EDeviceFamily.UNKNOWN : deviceFamily;
		this.rbcConfiguration = getRbcConfigurationForDevice(this.deviceFamily);
	}

	public ITransceiverReconfigAnalog getReconfig(ISystemNode node) {
		ITransceiverReconfigAnalog reconfig = null;
		switch (rbcConfiguration) {
		case STRATIX_IV:
			// Only this group passes the actual family on, for example ARRIA_II_GX; the other
			// groups pass a fixed family.
			reconfig = new TransceiverReconfigAnalog(node, deviceFamily);
			break;
		case ARRIA_V:
			reconfig = new TransceiverReconfigAnalogSV(node, EDeviceFamily.ARRIA_V);
			break;
		case STRATIX_V:
		case STRATIX_V_GT:
			reconfig = new TransceiverReconfigAnalogSV(node, EDeviceFamily.STRATIX_V);
			break;
		// Configuration NONE lands here and throws.
		default:
			throw new RuntimeException("Can't get reconfig for device: " + deviceFamily);
		}

		return reconfig;
	}

	public ERbcConfiguration getRbcConfiguration() {
		return rbcConfiguration;
	}

	public String getRbcFamily() {
		String rbcFamily;

		switch (deviceFamily) {
		case ARRIA_II_GZ:
			// Example: ARRIA_II_GZ reports the STRATIX_IV name, while ARRIA_II_GX keeps its own
			// name even though both share the STRATIX_IV configuration.
			rbcFamily = EDeviceFamily.STRATIX_IV.toString();
			break;

		case ARRIA_V_GZ:
		case STRATIX_V_GT:
			rbcFamily = EDeviceFamily.STRATIX_V.toString();
			break;

		default:
			rbcFamily = deviceFamily.toString();
			break;
		}

		return rbcFamily;
	}

	public boolean hasDevice() {
		return deviceFamily != EDeviceFamily.NONE;
	}

	public String getOctPrefix() {
		String octPrefix;

		// Only the STRATIX_V configuration, used by STRATIX_V and ARRIA_V_GZ, takes this form;
		// STRATIX_V_GT has its own configuration and takes the other branch.
		if (rbcConfiguration == ERbcConfiguration.STRATIX_V) {
			octPrefix = "INT_";
		} else {
			octPrefix = "OCT ";
		}

		return octPrefix;
	}

	public String getOctSuffix() {
		String octSuffix;

		if (rbcConfiguration == ERbcConfiguration.STRATIX_V) {
			octSuffix = "OHM";
		} else {
			octSuffix = " Ohms";
		}

		return octSuffix;
	}
	
	@Override
	public String toString() {
		return deviceFamily.toString();
	}

	public boolean hasRBC() {
		return (rbcConfiguration != ERbcConfiguration.NONE);
	}

}
