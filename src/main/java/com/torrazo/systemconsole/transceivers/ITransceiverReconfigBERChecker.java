/*
 * Drives a BER checker through commands that reset its counters, start and stop counting, and
 * report whether it is enabled or counting. Its counters come back as a separate data object.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.scripting.TCLCommand;

public interface ITransceiverReconfigBERChecker {

    @Command(name = "ber_checker_is_enabled", help = "EYEV_BER_GET_ENABLED")
    public abstract boolean isBERCheckerEnabled() throws Exception;

    @Command(name = "ber_checker_reset_counters", help = "EYEV_BER_RESET_COUNTERS", exampleUsage = "EYEV_BER_EXAMPLE")
    public abstract void resetBERCounters() throws Exception;

    @Command(name = "ber_checker_start", help = "EYEV_BER_START", exampleUsage = "EYEV_BER_EXAMPLE")
    public abstract void startBERCounting() throws Exception;

    @Command(name = "ber_checker_stop", help = "EYEV_BER_STOP", exampleUsage = "EYEV_BER_EXAMPLE")
    public abstract void stopBERCounting() throws Exception;

    @Command(name = "ber_checker_is_running", help = "EYEV_BER_IS_RUNNING", exampleUsage = "EYEV_BER_EXAMPLE")
    public abstract boolean isBERCounting() throws Exception;

    // returns the counter data of the BER checker
    public abstract ITransceiverBERCheckerData getData() throws Exception;

    // Bit, error and exception counts read from the BER checker
    public interface ITransceiverBERCheckerData {

        /**
         * The counts are long values, and these getters throw TCLCommand.UserMsgLogException
         * instead of the plain Exception used by the checker methods, so callers can catch the
         * narrower failure type.
         */
        public abstract long getTotalBitsCounted() throws TCLCommand.UserMsgLogException;

        public abstract long getErroredBitsCounted() throws TCLCommand.UserMsgLogException;

        public abstract long getExceptionsCounted() throws TCLCommand.UserMsgLogException;
    }
}
