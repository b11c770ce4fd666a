/*
 * Declares the run-length limits of a bit-error check. Each stopping condition (time limit,
 * maximum tested bits, error rate below or above a threshold) pairs an on/off flag with its value.
 * Bit counts and error rates are each held as a double plus a separate integer exponent. Only
 * is_checking and use_time_limit carry Command annotations.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.transceivers.internal.ETimeUnit;

@ISystemPlugin.Service(name = ITransceiverRunLengthControl.SERVICE_NAME)
public interface ITransceiverRunLengthControl {
	public static final String SERVICE_NAME = "run_length_control";


	@ISystemPlugin.Command(name = "is_checking", help = "IS_CHECKING_HELP")
	boolean isChecking();

	boolean isTimeLimitOn();

    @ISystemPlugin.Command(name = "use_time_limit", paramNames = {"on" }, help = "SET_TIME_LIMIT_HELP")
	void setTimeLimitOn(boolean en) throws Exception;

	boolean isMaxBitsOn();

	void setMaxBitsOn(boolean en) throws Exception;

	boolean isErrorRateLimitOn();

	void setErrorRateLimitOn(boolean en) throws Exception;

	boolean isErrorRateLimitBelowOn();

	void setErrorRateLimitBelowOn(boolean en) throws Exception;

	boolean isErrorRateLimitExceedsOn();

	void setErrorRateLimitExceedsOn(boolean en) throws Exception;

	// getters / setters
	double getTimeLimit();

	void setTimeLimit(double val) throws Exception;

	/**
	 * The time limit value is paired with this ETimeUnit, so the number alone does not fix a
	 * duration.
	 */
	ETimeUnit getTimeLimitUnit();

	void setTimeLimitUnit(ETimeUnit val) throws Exception;

	/**
	 * The maximum tested bits are split into this double and the exponent from
	 * getMaximumTestedBitsExponent, with a matching setter for each half.
	 */
	double getMaximumTestedBits();

	void setMaximumTestedBits(double val) throws Exception;

	int getMaximumTestedBitsExponent();

	void setMaximumTestedBitsExponent(int exp) throws Exception;

	double getStartCheckingAfterBits();

	void setStartCheckingAfterBits(double val) throws Exception;

	int getStartCheckingAfterBitsExponent();

	void setStartCheckingAfterBitsExponent(int exp) throws Exception;

	double getErrorRateBelow();

	void setErrorRateBelow(double val) throws Exception;

	int getErrorRateBelowExponent();

	void setErrorRateBelowExponent(int exp) throws Exception;

	// error rate exceeds
	double getErrorRateExceeds();

	void setErrorRateExceeds(double val) throws Exception;

	int getErrorRateExceedsExponent();

	void setErrorRateExceedsExponent(int exp) throws Exception;

}
