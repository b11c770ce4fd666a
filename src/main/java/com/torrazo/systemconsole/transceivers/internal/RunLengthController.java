/*
 * Decides when a measurement run should stop, using up to three optional criteria: elapsed
 * wall-clock time, a bit count, and the ratio of errors to bits tested. Settings are mantissa and
 * exponent pairs that can only be changed while unlocked. The caller must call lockSettings, then
 * startChecking, which turns the settings into fixed run limits. It then polls checkForStop with
 * running bit and error counts until it returns true, and calls stopChecking, after which
 * unlockSettings is allowed again. Every effective state or setting change notifies the
 * Observable's observers without an argument.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverRunLengthControl;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;

import java.math.BigDecimal;
import java.util.Observable;

/**
 * Observers are the only outward signal of changes; each change is followed by setChanged and a
 * no-argument notifyObservers.
 */
public class RunLengthController extends Observable implements ITransceiverRunLengthControl {
	/**
	 * By default only the time criterion is enabled; within the rate criterion both the below and
	 * exceeds checks are enabled but take effect only if errorRateLimitOn is set.
	 */
	private boolean timeLimitOn = true;
	private boolean maxBitsOn = false;
	private boolean errorRateLimitOn = false;
	private boolean errorRateLimitBelowOn = true;
	private boolean errorRateLimitExceedsOn = true;

	private double timeLimit = 0;
	private ETimeUnit timeLimitUnit = ETimeUnit.SECONDS;
	/**
	 * Each count or rate setting is a mantissa times ten to its exponent, so the default maximum
	 * is 3 × 10^12 bits.
	 */
	private double maximumTestedBits = 3;
	private int maximumTestedBitsExponent = 12;
	/**
	 * Rate checks begin only after more than 1 × 10^8 bits by default.
	 */
	private double startCheckingAfterBits = 1;
	private int startCheckingAfterBitsExponent = 8;
	/**
	 * Default rate thresholds are 1 × 10^-12 for the below check and 1 × 10^-8 for the exceeds
	 * check.
	 */
	private double errorRateBelow = 1;
	private int errorRateBelowExponent = -12;
	private double errorRateExceeds = 1;
	private int errorRateExceedsExponent = -8;

	/**
	 * Run-time limits derived in startChecking; each Done flag latches true once its criterion is
	 * met and is cleared only when that criterion is restarted.
	 */
	private long startTime;
	private int countDown;
	private boolean countDownDone;
	private long maxBitLimit;
	private boolean maxBitLimitDone;
	private long checkAfterLimit;
	private double errorBelowLimit;
	private double errorExceedsLimit;
	private boolean errorRateLimitDone;
	private boolean minBitsDone;
	private boolean useErrorBelow;
	private boolean useErrorExceeds;


	/**
	 * runStarted blocks unlocking and a second start; stopConditionReached latches for the whole
	 * run.
	 */
	private boolean runStarted = false;
	private boolean stopConditionReached = false;
	private boolean settingsLocked = false;

	public void lockSettings() throws Exception {
		// Locking twice is an error rather than a no-op, so lock and unlock calls must stay
		// paired.
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot lock settings when already locked");
		}
		settingsLocked = true;
		setChanged();
		notifyObservers();
	}

	public void unlockSettings() throws Exception {
		if (!settingsLocked) {
			throw new TransceiverGeneralException("Cannot unlock settings when not locked");
		}
		// Refusing to unlock during a run keeps the limits computed at start consistent with the
		// visible settings.
		if (runStarted) {
			throw new TransceiverGeneralException("Cannot unlock settings when run in progress");
		}
		settingsLocked = false;
		setChanged();
		notifyObservers();
	}

	public boolean isSettingsLocked() {
		return settingsLocked;
	}

	private void startTimeLimit(int seconds) {
		countDown = seconds;
		countDownDone = false;
		// Wall-clock milliseconds, so changing the system clock shifts the measured elapsed time.
		startTime = System.currentTimeMillis();
	}

	private boolean checkTimeLimitStop() {
		if (!countDownDone) {
			// Integer division truncates to whole seconds: with countDown 5, 4999 ms gives 4 and
			// does not stop, 5000 ms stops; a countDown of 0 stops on the first check.
			if ((System.currentTimeMillis() - startTime) / 1000 >= countDown) {
				countDownDone = true;
			}
		}
		return countDownDone;
	}

	private void startMaxBitsTested(long limit) {
		maxBitLimit = limit;
		maxBitLimitDone = false;
	}

	private boolean checkMaxBitsTested(long current) {
		if (!maxBitLimitDone) {
			// The comparison is strict, so a limit of 3 × 10^12 stops only once current reaches
			// 3000000000001.
			if (maxBitLimit < current) {
				maxBitLimitDone = true;
			}
		}
		return maxBitLimitDone;
	}

	private void startRateLimit(long minBits, boolean usingErrorBelow, double errorBelow, boolean usingErrorExceeds, double errorExceeds) {
		errorRateLimitDone = false;
		minBitsDone = false;
		useErrorBelow = usingErrorBelow;
		useErrorExceeds = usingErrorExceeds;
		checkAfterLimit = minBits;
		errorBelowLimit = errorBelow;
		errorExceedsLimit = errorExceeds;
	}

	private boolean checkRateLimit(long bitsTested, long errors) {
		if (!errorRateLimitDone) {
			if (!minBitsDone) {
				// Strictly more than checkAfterLimit bits are required; once passed, minBitsDone
				// stays set for the rest of the run.
				if (bitsTested > checkAfterLimit) {
					minBitsDone = true;
				}
			}
			if (minBitsDone && !errorRateLimitDone) {
				// The rate is errors divided by bits; zero errors skip the division and stay 0.
				// For example, 50 errors over 10^9 bits gives 5 × 10^-8, above the default 1 ×
				// 10^-8 exceeds threshold.
				double ber = errors;
				// Guards the division when no bits have been counted yet.
				if (bitsTested != 0) {
					if (ber != 0) {
						ber = ber / (double)bitsTested;
					}
					// The below and exceeds checks are independent and either alone ends the run;
					// if both are disabled, the rate criterion never stops it.
					if (useErrorBelow) {
						if (ber < errorBelowLimit) {
							errorRateLimitDone = true;
						}
					}
					if (useErrorExceeds) {
						if (ber > errorExceedsLimit) {
							errorRateLimitDone = true;
						}
					}
				}
			}
		}
		return errorRateLimitDone;
	}

	/**
	 * Requires locked settings and no active run; converts only the enabled criteria, so limits
	 * for disabled ones keep whatever values they last held.
	 */
	public void startChecking() throws Exception {
		if (!settingsLocked) {
			throw new TransceiverGeneralException("Cannot start checking without locking settings");
		}
		if (runStarted) {
			throw new TransceiverGeneralException("cannot call start when already running");
		}
		if (timeLimitOn) {
			int seconds = 0;
			// A negative converted time is rejected here, before any run state changes.
			seconds = timeLimitUnit.convertToSeconds(timeLimit);
			if (seconds < 0) {
				throw new TransceiverGeneralException("invalid value for time entered");
			}
			startTimeLimit(seconds);
		}
		if (maxBitsOn) {
			// The mantissa times the power of ten is wrapped in BigDecimal and truncated by
			// longValue, so 3 × 10^12 becomes 3000000000000 and any fractional bit is dropped.
			BigDecimal bits = new BigDecimal(maximumTestedBits * (Math.pow(10, maximumTestedBitsExponent)));
			startMaxBitsTested(bits.longValue());
		}
		if (errorRateLimitOn) {
			BigDecimal minBits = new BigDecimal(startCheckingAfterBits * (Math.pow(10, startCheckingAfterBitsExponent)));
			// Both thresholds come back out as doubles equal to the original products; the
			// BigDecimal round trip does not change them.
			BigDecimal errorBelow = new BigDecimal(errorRateBelow * (Math.pow(10, errorRateBelowExponent)));
			BigDecimal errorExceeds = new BigDecimal(errorRateExceeds * (Math.pow(10, errorRateExceedsExponent)));
			startRateLimit(minBits.longValue(), errorRateLimitBelowOn, errorBelow.doubleValue(), errorRateLimitExceedsOn, errorExceeds.doubleValue());
		}
		// Clearing the latch here lets a controller be reused for a new run after stopChecking.
		stopConditionReached = false;
		runStarted = true;
		setChanged();
		notifyObservers();
	}

	/**
	 * Stopping leaves the settings locked; unlockSettings must be called separately before they
	 * can be edited.
	 */
	public void stopChecking() throws Exception {
		if (!runStarted) {
			throw new TransceiverGeneralException("cannot call stop when not running");
		}
		runStarted = false;
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean isChecking() {
		return runStarted;
	}

	/**
	 * Criteria are evaluated in the order time, bits, rate, and later ones are skipped once one
	 * has fired. The result latches, so every later call in the same run returns true without
	 * re-reading the clock or counts. Calling this outside a run throws.
	 */
	public boolean checkForStop(long currentBitsTested, long currentErrorBits) throws Exception {
		if (!runStarted) {
			throw new TransceiverGeneralException("cannot check stop condition when run length controller is not running");
		}
		if (timeLimitOn && !stopConditionReached) {
			stopConditionReached = checkTimeLimitStop();
		}
		if (maxBitsOn && !stopConditionReached) {
			stopConditionReached = checkMaxBitsTested(currentBitsTested);
		}
		if (errorRateLimitOn && !stopConditionReached) {
			stopConditionReached = checkRateLimit(currentBitsTested, currentErrorBits);
		}
		return stopConditionReached;
	}

	@Override
	public boolean isTimeLimitOn() {
		return timeLimitOn;
	}

	@Override
	public void setTimeLimitOn(boolean timeLimitOn) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.timeLimitOn != timeLimitOn) {
			this.timeLimitOn = timeLimitOn;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public boolean isMaxBitsOn() {
		return maxBitsOn;
	}

	@Override
	public void setMaxBitsOn(boolean maxBitsOn) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.maxBitsOn != maxBitsOn) {
			this.maxBitsOn = maxBitsOn;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public boolean isErrorRateLimitOn() {
		return errorRateLimitOn;
	}

	@Override
	public void setErrorRateLimitOn(boolean errorRateLimitOn) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.errorRateLimitOn != errorRateLimitOn) {
			this.errorRateLimitOn = errorRateLimitOn;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public boolean isErrorRateLimitBelowOn() {
		return errorRateLimitBelowOn;
	}

	@Override
	public void setErrorRateLimitBelowOn(boolean errorRateLimitBelowOn) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.errorRateLimitBelowOn != errorRateLimitBelowOn) {
			this.errorRateLimitBelowOn = errorRateLimitBelowOn;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public boolean isErrorRateLimitExceedsOn() {
		return errorRateLimitExceedsOn;
	}

	@Override
	public void setErrorRateLimitExceedsOn(boolean errorRateLimitExceedsOn) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.errorRateLimitExceedsOn != errorRateLimitExceedsOn) {
			this.errorRateLimitExceedsOn = errorRateLimitExceedsOn;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public double getTimeLimit() {
		return timeLimit;
	}

	@Override
	public void setTimeLimit(double timeLimit) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.timeLimit != timeLimit) {
			this.timeLimit = timeLimit;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public ETimeUnit getTimeLimitUnit() {
		return timeLimitUnit;
	}

	@Override
	public void setTimeLimitUnit(ETimeUnit timeLimitUnit) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.timeLimitUnit != timeLimitUnit) {
			this.timeLimitUnit = timeLimitUnit;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public double getMaximumTestedBits() {
		return maximumTestedBits;
	}

	@Override
	public void setMaximumTestedBits(double maximumTestedBits) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.maximumTestedBits != maximumTestedBits) {
			this.maximumTestedBits = maximumTestedBits;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getMaximumTestedBitsExponent() {
		return maximumTestedBitsExponent;
	}

	@Override
	public void setMaximumTestedBitsExponent(int maximumTestedBitsExponent)
			throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.maximumTestedBitsExponent != maximumTestedBitsExponent) {
			this.maximumTestedBitsExponent = maximumTestedBitsExponent;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public double getStartCheckingAfterBits() {
		return startCheckingAfterBits;
	}

	@Override
	public void setStartCheckingAfterBits(double startCheckingAfterBits)
			throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.startCheckingAfterBits != startCheckingAfterBits) {
			this.startCheckingAfterBits = startCheckingAfterBits;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getStartCheckingAfterBitsExponent() {
		return startCheckingAfterBitsExponent;
	}

	@Override
	public void setStartCheckingAfterBitsExponent(
			int startCheckingAfterBitsExponent) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.startCheckingAfterBitsExponent != startCheckingAfterBitsExponent) {
			this.startCheckingAfterBitsExponent = startCheckingAfterBitsExponent;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public double getErrorRateBelow() {
		return errorRateBelow;
	}

	@Override
	public void setErrorRateBelow(double errorRateBelow) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.errorRateBelow != errorRateBelow) {
			this.errorRateBelow = errorRateBelow;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getErrorRateBelowExponent() {
		return errorRateBelowExponent;
	}

	@Override
	public void setErrorRateBelowExponent(int errorRateBelowExponent)
			throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.errorRateBelowExponent != errorRateBelowExponent) {
			this.errorRateBelowExponent = errorRateBelowExponent;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public double getErrorRateExceeds() {
		return errorRateExceeds;
	}

	@Override
	public void setErrorRateExceeds(double errorRateExceeds) throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.errorRateExceeds != errorRateExceeds) {
			this.errorRateExceeds = errorRateExceeds;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public int getErrorRateExceedsExponent() {
		return errorRateExceedsExponent;
	}

	@Override
	public void setErrorRateExceedsExponent(int errorRateExceedsExponent)
			throws Exception {
		if (settingsLocked) {
			throw new TransceiverGeneralException("Cannot change settings while run length controller locked");
		}
		if (this.errorRateExceedsExponent != errorRateExceedsExponent) {
			this.errorRateExceedsExponent = errorRateExceedsExponent;
			setChanged();
			notifyObservers();
		}
	}

}
