package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelService;

import java.math.BigDecimal;

/**
 * Published as the "data_pattern_checker" channel service. Only check_status, fcnter_start and
 * fcnter_report carry Command annotations.
 */
@ISystemPlugin.Service(name = IDataPatternChecker.SERVICE_NAME)
public interface IDataPatternChecker extends ITransceiverSimpleWriteLock, IChannelService {

	public static final String SERVICE_NAME = "data_pattern_checker";
	
	/**
	 * Counts are longs. The rates are BigDecimal values, one of them the 95% confidence bit error
	 * rate.
	 */
	public interface IDataPatternCheckerData {

		public long getBitsCount();
	
		public long getErrorCount();

		public BigDecimal getBitErrorRate();

		public BigDecimal get95ConfidenceBitErrorRate();
		
	}
	
	public void startChecking() throws Exception;
	
	public void stopChecking() throws Exception;
	
	public boolean isChecking() throws Exception;

	public void resetCounters() throws Exception;

	/**
	 * Reports whether the checker is locked to the incoming data pattern.
	 */
	public boolean isDataPatternLocked() throws Exception;

	public boolean isDataClockRunning() throws Exception;

	public void setPattern(DataPattern.EDataPattern pattern) throws Exception;
	
	public DataPattern.EDataPattern getPattern() throws Exception;
	
	public DataPattern.EDataPattern[] getAvailablePatterns() throws Exception;
	
	/**
	 * Returns the bit count, error count and rate values together in one object.
	 */
	public IDataPatternCheckerData getData() throws Exception;
	

	// XXX BELOW methods do not conform to conventions in this plugin,
	// the methods name should better match control methods naming convention.
	// i.e. setCheckingStatus() and getCheckingStatus() family
	
	/**
	 * Enable or extract check status of verification of data pattern checker
	 */
	@ISystemPlugin.Command(name = "check_status",
			help = "CHECKER_START_CHECK_STATUS",
			exampleUsage = "DATA_PATTERN_CHECKER")
	public int checkStatus() throws Exception;
	
	/**
	 * Read maximum clock cycle count being used during calculation of 
	 * reference clock cycle number count and designated clock cycle 
	 * number count period for comparison
	 */
	public int fCnterGetMaxCnt() throws Exception;

	/**
	 * Set maximum clock cycle count to calculate the number of cycles of
	 * the reference clock and designated clock generated during a preset period of
	 * time specified by the caller
	 */
	public void fCnterSetMaxCnt(int value) throws Exception;

	/**
	 * Enables the frequency counter to iterate and countup cycle of
	 * reference and designated clock cycles with the frequency counter
	 */
	@ISystemPlugin.Command(name = "fcnter_start",
			help = "CHECKER_START_CHECKING_FREQ",
			exampleUsage = "DATA_PATTERN_CHECKER")
	public void fCnterStart(int value) throws Exception;

	/**
	 * Acquire the reference clock and designated clock cycle number
	 * count ratio
	 */
	@ISystemPlugin.Command(name = "fcnter_report",
			help = "CHECKER_REPORT_CLOCK_RATIO",
			exampleUsage = "DATA_PATTERN_CHECKER")
	public double fCnterReportRatio(boolean useLowFidelityRatio) throws Exception;

	/**
	 * Disables the frequency counter
	 */
	public void fCnterStop() throws Exception;

	/**
	 * Reference clock cycle numberer count
	 */
	public int fCnterGetRefCnt() throws Exception;

	/**
	 * Designated clock cycle number count
	 */
	public int fCnterGetDesCnt() throws Exception;

	/**
	 * Retrieve bypass setting
	 */
	public boolean isBypassEnabled() throws Exception;

	/**
	 * Check if avalon selected
	 */
	public boolean isAvalonSelected() throws Exception;

	/**
	 * Check if sink ready
	 */
	public int isSinkReady() throws Exception;

	/**
	 * Check the validity of the source core
	 */
	public int isSourceValid() throws Exception;

	/**
	 * Retrieve the enable status of the frequency counter
	 */
	public boolean isFreqCnterEnabled() throws Exception;
	
}
