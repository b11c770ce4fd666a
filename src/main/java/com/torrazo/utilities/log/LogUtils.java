package com.torrazo.utilities.log;

import java.util.logging.Logger;

/**
 * Shared loggers.
 */
public class LogUtils {
	/** The console's debug logger, configured by the shell like the other core code. */
	public static Logger getDebugLogger() {
		return Logger.getLogger("com.torrazo.debug.core");
	}
}
